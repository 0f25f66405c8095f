/*
 * Checks that a profile listener registered on the overlay filter of fresh OverlaySettings still
 * hears concentration changes from a meta profile installed afterwards. The library is initialized
 * once before the test, after activation and the FX toolkit start. The test body runs in an
 * FxSupplier's compute, and evaluate hands back the list of compound names the listener collected.
 */
package bratenia.ccma.profiler.overlay;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.utils.fxthread.FxSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Profiler compound table: the listeners the views register on the settings' profile filter (as
 * CompoundTableBinder does) hear the concentration changes of the meta profile opened after them.
 */
class ProfileEventsTest
{
    @BeforeAll
    static void toolkit() throws Exception
    {
        // Activation and toolkit start come first, and setup fails unless the library database
        // reports OK.
        EvaluationActivation.ensure();
        FxToolkit.start();
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());
    }

    @Test
    void listenerHearsTheProfileOpenedLater()
    {
        List<String> heard = new FxSupplier<List<String>>()
        {
            @Override
            public List<String> compute()
            {
                List<String> names = new ArrayList<>();
                OverlaySettings settings = new OverlaySettings();
                // The listener is added before any meta profile exists, so the assertion only
                // passes if the filter forwards events from profiles set later.
                settings.getOverlayFilter().addListener(false, new NoOpProfileListener()
                {
                    @Override
                    public void onStateChanged(Compound key, Concentration prev, Concentration now, boolean batch)
                    {
                        names.add(key.getName());
                    }
                });
                MetaProfile profile = new MetaProfile();
                // A mutable ArrayList copy is handed over rather than the immutable List.of
                // result.
                settings.setMetaProfiles(new ArrayList<>(List.of(profile)));
                // A single concentration change on the compound named Alanine should reach
                // onStateChanged once, with that compound as its key.
                profile.setConc(new Compound(UUID.randomUUID(), 1L, "Alanine"), Concentration.ofMmol(2.0));
                return names;
            }
        }.evaluate();

        // Exactly one entry: none would mean the change never reached the listener, and two would
        // mean it was delivered twice.
        assertEquals(List.of("Alanine"), heard);
    }
}
