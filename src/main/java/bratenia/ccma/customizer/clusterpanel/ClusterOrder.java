package bratenia.ccma.customizer.clusterpanel;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;

import com.google.common.base.Preconditions;

import java.util.Comparator;

/**
 * Orders the peaks of a compound by their position along the spectrum (ppm, low to high), so the
 * neighbours of a peak in this order are its neighbours on the chart. Peaks at the same position
 * are ordered by their cluster and peak indexes.
 */
public final class ClusterOrder implements Comparator<CellIndex>
{
    private final Compound dataset;

    public ClusterOrder(final Compound dataset)
    {
        Preconditions.checkNotNull(dataset);
        this.dataset = dataset;
    }

    @Override
    public int compare(final CellIndex a, final CellIndex b)
    {
        // Double.compare gives a NaN centre a fixed place after all numbers, so the order stays
        // consistent.
        int result = Double.compare(dataset.getCenter(a.getCluster(), a.getPeak()),
                                    dataset.getCenter(b.getCluster(), b.getPeak()));
        if (result == 0)
        {
            // Ties fall back to the index order, so peaks at the same centre are ordered as
            // CellIndex orders them.
            result = a.compareTo(b);
        }
        return result;
    }
}
