/*
 * Cluster entry that resolves its compound through the chart's overlay settings: updateValues
 * looks up the compound model entry for the key's cluster, and a null result is returned
 * unchanged.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.a.c.c.valuelabel.PeakCluster;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;

final class ClusterEntry extends PeakCluster {
    private final ClusterKey index;

    ClusterEntry(ProfilerWindow context, ClusterKey index) {
        super(context, index);
        this.index = index;
    }

    @Override
    protected LoadedCompound updateValues() {
        // The chart settings are cast to OverlaySettings, so this entry only works on charts whose
        // settings are of that type.
        LoadedCompound compound = ((OverlaySettings)getChart().getSettings()).getCompoundModel().getEntry(index.getCluster());
        // Assert that compound of this index is returned
        assert compound == null || compound.hasCluster(index.getIndex());
        return compound;
    }
}
