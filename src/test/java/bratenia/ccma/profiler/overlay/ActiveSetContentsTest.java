package bratenia.ccma.profiler.overlay;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ProfiledCompound;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profiler compound table: the rows are the compounds of the active compound sets
 * (OverlaySettings.getActiveSetContents, read by CompoundTable); a field strength's reference set
 * holds the reference compounds profiled at that frequency.
 */
class ActiveSetContentsTest
{
    /**
     * One database instance is shared by every test here and is initialized only once, in
     * library().
     */
    private static final LibraryDatabase db = LibraryDatabase.getInstance();

    @BeforeAll
    static void library() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
        // A failed initialize stops the whole class here instead of surfacing later as a false
        // addCompound.
        assertEquals(LibraryDatabase.State.OK, db.initialize());
    }

    private static Compound compound(String name, double frequency)
    {
        // A random UUID keeps each test compound apart from whatever the shared database already
        // holds, so rows can be compared by id.
        Compound c = new Compound(UUID.randomUUID(), System.currentTimeMillis(), name);
        // The frequency is stored through setScore; the reference set at 600 is expected to select
        // by it.
        c.setScore(frequency);
        c.addCluster();
        c.insertPeak(0, 0, Expression.parse("1.47"), Expression.parse("1"), Expression.parse("0.8"));
        return c;
    }

    @Test
    void referenceSetListsTheCompoundsProfiledAtItsFrequency()
    {
        Compound at600 = compound("Alanine 600", 600);
        at600.setFormula("Bratenia");   // a reference compound: the author, which the model keeps as its formula field (see CompoundBean)
        Compound at400 = compound("Alanine 400", 400);
        at400.setFormula("Bratenia");
        Compound own = compound("Own Alanine 600", 600);   // the user's own compound: no reference set member
        assertTrue(db.addCompound(at600, null));
        assertTrue(db.addCompound(at400, null));
        assertTrue(db.addCompound(own, null));

        Set<UUID> rows = new FxSupplier<Set<UUID>>()
        {
            @Override
            public Set<UUID> compute()
            {
                OverlaySettings settings = new OverlaySettings();
                settings.setActiveCsets(Set.<CompoundSet>of(new ProfiledCompound(600, null)));
                return settings.getActiveSetContents().stream().map(Compound::getUuid).collect(Collectors.toSet());
            }
        }.evaluate();

        // Set equality, not containment: at400 must be dropped by frequency and own by formula.
        // Any other reference compound at 600 already in the database would also fail this.
        assertEquals(Set.of(at600.getUuid()), rows);
    }
}
