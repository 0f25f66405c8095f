/*
 * Changes the meta-profile's concentrations and then sets them back. It takes a snapshot of the
 * concentrations, then applies a map with one newly built compound inside a mass update. The
 * snapshot is reapplied later on the FX thread inside a second mass update. Nothing happens when
 * no meta-profile is loaded.
 */
package bratenia.ccma.ui.action.tasks;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

/**
 * Test action to aid regeneration of sumlines.
 */
public final class RegenerateSumline extends BackgroundTask
{

    private final ProfilerWindow controller;

    public RegenerateSumline( ProfilerWindow controller )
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

        MetaProfile profile = controller.getModel().getMetaProfile();

        String actor = getClass().getName();

        if( profile != null )
        {
            try
            {
                // Taken before any change; the FX-thread step passes it back to setConcentrations.
                final SortedMap<Compound, Concentration> snapshot = profile.getConcentrations();

                final Map<Compound, Concentration> needToChange = Maps.newHashMap();

                // The map holds only this one compound, built from fixed identifiers with a fixed
                // concentration.
                needToChange.put( new Compound( new UUID( 0x4cbL, 0x539L ), 0x539L, "regen sumline compound" ),
                        Concentration.ofMmol( 1.337 ) );

                // The first change is wrapped in its own mass update, ended right after
                // setConcentrations returns.
                profile.setMassUpdate( actor, true );
                profile.setConcentrations( needToChange );
                profile.setMassUpdate( actor, false );

                // Queued rather than run here, so the restore happens after run has returned. Its
                // own finally ends that mass update even if setConcentrations throws.
                FxThread.runLater( () ->
                {
                    try
                    {
                        profile.setMassUpdate( actor, true );
                        profile.setConcentrations( snapshot );
                    }
                    finally
                    {
                        profile.setMassUpdate( actor, false );
                    }
                } );
            }
            finally
            {
                // Runs right after queuing. It also ends the mass update when reading the snapshot
                // or applying the first change throws.
                profile.setMassUpdate( actor, false );
            }
        }
    }
}
