/*
 * Recomputes each selected compound's similarity to the current spectrum and stores it in the
 * meta-profile. The run method only schedules the work: the loop runs later on the FX thread, and
 * nothing is scheduled when no meta-profile is loaded. The class name serves as the actor for the
 * profile's mass-update calls, both around the scheduling and inside the scheduled loop.
 */
package bratenia.ccma.ui.action.tasks;

import bratenia.ccma.application.research.SpectrumComparator;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * For all selected compounds, recomputes the similarity to the current spectrum and stores it in the meta-profile.
 */
public final class RefreshCompoundValues extends BackgroundTask
{

    private final ProfilerWindow controller;

    public RefreshCompoundValues( ProfilerWindow controller )
    {
        super( true, false );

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
        MetaProfile profile = overlay.getMetaProfile();
        Spectrum2 spectrum = overlay.getSpectrum();

        // The class name identifies this task as the actor in every setMassUpdate call below.
        String actor = getClass().getName();

        if( profile != null )
        {
            try
            {
                profile.setMassUpdate( actor, false );

                // runLater returns after queuing, so the outer finally runs before the loop has.
                // The overlay, profile and spectrum used in the loop are the ones read at the
                // start of run.
                FxThread.runLater( () ->
                {
                    try
                    {
                        for( final Compound compound : overlay.getSelectedCompounds() )
                        {
                            final Compound _compound = overlay.getCompoundModel()
                                    .lookup( compound );

                            if( _compound != null )
                            {
                                // Only the first element of the returned array is used.
                                final double similarity = SpectrumComparator.computeSimilarity( _compound, spectrum )[0];

                                // The value is stored under the selected compound, not the
                                // looked-up instance used for the computation.
                                profile.setSimilarity( compound, similarity );
                            }
                        }
                    }
                    finally
                    {
                        // Ensure resumed
                        profile.setMassUpdate( actor, false );
                    }
                } );
            }
            finally
            {
                // Ensure resumed
                profile.setMassUpdate( actor, false );
            }
        }
    }
}
