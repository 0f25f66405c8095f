/*
 * Writes the spectrum's CSI details to the log, then one tab-separated line for each selected
 * item. Selected clusters take precedence: when any exist, each line holds the compound name,
 * cluster UUID, serial and index. Otherwise the selected compounds are listed with name, UUID and
 * serial only.
 */
package bratenia.ccma.ui.action.tasks;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;

import java.util.UUID;

public final class LogCompoundList extends BackgroundTask
{

    private final ProfilerWindow controller;

    public LogCompoundList( ProfilerWindow controller )
    {
        super( false, false );

        if( controller == null )
        {
            throw new IllegalArgumentException();
        }

        this.controller = controller;
    }

    @Override
    public void run()
    {
        super.run();

        OverlaySettings overlay = controller.getModel();
        Spectrum2 spectrum = overlay.getSpectrum();

        Log.logObject( "==================================" );
        Log.logObject( "information about CSI:" );
        // The CSI block is logged on every run, before the selection is looked at and whatever it
        // holds.
        Log.logObject( "origine Pts: " + spectrum.getCsi().getOriginPts() );
        Log.logObject( "width Pts: " + spectrum.getCsi().getWidthPts() );
        Log.logObject( "height Pts: " + spectrum.getCsi().getHeightPts() );
        Log.logObject( "concentration (mM): " + spectrum.getCsi().getConcentration().getValue() );
        Log.logObject( "CSI name: " + spectrum.getCsi().getRefCsi().getName() );
        Log.logObject( "==================================" );

        // Compounds are listed only when no cluster is selected.
        if( !overlay.getSelectedClusters().isEmpty() )
        {
            for( final ClusterKey cluster : overlay.getSelectedClusters() )
            {
                Compound compound = cluster.getCluster();

                Long id = cluster.getSerial();
                UUID uuid = cluster.getUuid();

                // Columns in order: compound name, UUID, serial, cluster index.
                Log.logObject( compound.getName() + "\t" + uuid.toString() + "\t" + id + "\t" + cluster.getIndex() );
            }
        }
        else
        {
            for( final Compound compound : overlay.getSelectedCompounds() )
            {
                final Long id = compound.getSerial();
                final UUID uuid = compound.getUuid();

                // Three columns here; this branch has no index column.
                Log.logObject( compound.getName() + "\t" + uuid.toString() + "\t" + id );
            }
        }
    }
}
