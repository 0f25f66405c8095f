/*
 * All tests share the LibraryDatabase singleton, which is initialised once after
 * MetaCompoundManager. Each test removes the compounds and sets it adds, and checks the removal.
 * Compounds come from a helper that gives each one a random UUID, one cluster and one peak.
 * Queries on compound sets run through FxSupplier. Pack files are written to, and read from, a
 * temporary directory made for each test.
 */
package bratenia.ccma.device;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.search.rule.FilterOperator;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.search.rule.SearchField;
import bratenia.ccma.search.rule.SearchRules;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import org.junit.jupiter.api.BeforeAll;
import bratenia.ccma.application.activation.EvaluationActivation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Library Manager: the Derby compound library of a fresh profile. A compound is added, a compound set holding it
 * is created, renamed and deleted, the set filters the library, the compound is exported as a .pack the way
 * CompoundExportTask writes it, and removed. The shipped reference pack imports as the reference set of its
 * field strength, its compounds keeping their author; a user's compound of that field strength is no member and
 * stays when the pack is installed again.
 */
class LibraryDatabaseTest
{
    /**
     * The singleton keeps its state from one test to the next, which is why every test cleans up
     * after itself.
     */
    private static final LibraryDatabase db = LibraryDatabase.getInstance();

    @TempDir
    Path dir;

    @BeforeAll
    static void library() throws Exception
    {
        EvaluationActivation.ensure();   // temp profile, unactivated user
        FxToolkit.start();
        // The meta-compound manager is initialised first, and both must succeed before any test
        // runs.
        assertTrue(MetaCompoundManager.initialize());
        assertEquals(LibraryDatabase.State.OK, db.initialize());
    }

    private static Compound compound(String name)
    {
        // A random UUID makes every call a new compound, even with a repeated name.
        Compound c = new Compound(UUID.randomUUID(), System.currentTimeMillis(), name);
        c.addCluster();
        // Adds a single peak to the cluster just created, with values parsed from expression text.
        c.insertPeak(0, 0, Expression.parse("3.21"), Expression.parse("1"), Expression.parse("0.8"));
        return c;
    }

    @Test
    void compoundAndCompoundSetLiveInTheLibrary() throws Exception
    {
        Compound glucose = compound("Glucose test");
        Compound other = compound("Other test");
        assertTrue(db.addCompound(glucose, null));
        assertTrue(db.addCompound(other, null));
        assertTrue(db.containsCompound(glucose));

        UUID setId = UUID.randomUUID();
        ListCompoundSet set = new ListCompoundSet(setId, "Sugars", Set.of(glucose));
        assertTrue(db.addCompoundSet(set));
        assertEquals("Sugars", db.loadCompoundSet(setId).getName());

        // A copy of the set with the same id but a new name, added again, replaces the stored
        // name.
        assertTrue(db.addCompoundSet(new ListCompoundSet(set, "Renamed sugars")));
        assertEquals("Renamed sugars", db.loadCompoundSet(setId).getName());

        // Filtering by the set must find glucose only, not the other compound that was also added.
        Set<UUID> found = db.findCompounds(db.loadCompoundSet(setId), null, null).stream()
                .map(Compound::getUuid).collect(Collectors.toSet());
        assertEquals(Set.of(glucose.getUuid()), found);

        Path pack = dir.resolve("sugars.pack");
        assertTrue(db.performTask(new LibraryDatabase.Performable()
        {
            @Override
            public boolean perform()
            {
                // The compound is reloaded from the library, so the pack holds the stored version,
                // not the object built in memory.
                return PackFiles.write(pack, "Sugars", List.of(db.loadCompound(glucose)), 1, false, CancelCheck.NEVER, ProgressListener.NONE);
            }
        }, false));
        List<Compound> packed = PackFiles.readEntries(pack);
        assertEquals(List.of(glucose.getUuid()), packed.stream().map(Compound::getUuid).collect(Collectors.toList()));

        // Cleanup removes the set, then each compound, and checks that removing glucose leaves the
        // other compound in place.
        assertTrue(db.removeCompoundSet(setId));
        assertNull(db.loadCompoundSet(setId));
        assertTrue(db.removeCompound(glucose, null));
        assertFalse(db.containsCompound(glucose));
        assertTrue(db.containsCompound(other));
        assertTrue(db.removeCompound(other, null));
    }

    /** A pack export cancelled before it ends is deleted and reported as not written. */
    @Test
    void cancelledPackWriteReportsFailure()
    {
        Path pack = dir.resolve("cancelled.pack");
        CancelCheck cancel = new CancelCheck();
        // The cancel is raised before the write starts, so the write sees it from its first check.
        cancel.cancel();
        assertFalse(PackFiles.write(pack, "Cancelled", List.of(compound("Cancel test")), 1, false, cancel, ProgressListener.NONE));
        assertFalse(Files.exists(pack));
    }

    @Test
    void duplicateAddAndMissingRemoveAreRefused()
    {
        Compound c = compound("Twice test");
        assertTrue(db.addCompound(c, null));
        // The second add of the same compound is refused, and so is the second remove below.
        assertFalse(db.addCompound(c, null));
        assertTrue(db.removeCompound(c, null));
        assertFalse(db.removeCompound(c, null));
        // Removing a set id that was never stored is also refused.
        assertFalse(db.removeCompoundSet(UUID.randomUUID()));
    }

    @Test
    void compoundSetSurvivesReopeningTheLibrary()
    {
        UUID setId = UUID.randomUUID();
        assertTrue(db.addCompoundSet(new ListCompoundSet(setId, "Kept", Set.of())));
        // Initialising again makes the set load from storage rather than from anything already
        // held in memory.
        assertEquals(LibraryDatabase.State.OK, db.initialize());
        CompoundSet kept = db.loadCompoundSet(setId);
        assertNotNull(kept);
        assertEquals("Kept", kept.getName());
        assertTrue(db.removeCompoundSet(setId));
    }

    /** A smart set's field strength threshold keeps the compounds made at that frequency or above. */
    @Test
    void smartSetThresholdIsALowestFrequency()
    {
        Compound c = compound("600 MHz threshold test");
        // The score, 600, is the value both thresholds are compared with: 600 passes the 500
        // threshold and fails the 700 one.
        c.setScore(600.0);
        assertTrue(db.addCompound(c, null));
        SmartCompoundSet from500 = new SmartCompoundSet(UUID.randomUUID(), "From 500", 500.0, true);
        SmartCompoundSet from700 = new SmartCompoundSet(UUID.randomUUID(), "From 700", 700.0, true);
        assertEquals(List.of(true, false), new FxSupplier<List<Boolean>>()
        {
            @Override
            protected List<Boolean> compute()
            {
                return List.of(from500.matches(c.getBaseModel()), from700.matches(c.getBaseModel()));
            }
        }.evaluate());
        assertEquals(500.0, from500.getThreshold());
        assertTrue(db.removeCompound(c, null));
    }

    @Test
    void shippedPackImportsAsReferenceSet()
    {
        ReferencePacks.PackFile pack = ReferencePacks.listPackFiles().first();
        assertEquals(600, pack.frequency);
        assertNotNull(DeviceSpec.fromUuid(pack.uuid));
        Compound own = compound("Own 600 MHz test");   // a user's compound of the pack's field strength
        own.setScore(600.0);
        assertTrue(db.addCompound(own, null));

        assertTrue(ReferencePacks.importReferencePacks(null, null, Set.of(600)));
        // A second import must also succeed and must keep the user's compound, which is not a
        // member of the reference set.
        assertTrue(ReferencePacks.importReferencePacks(null, null, Set.of(600)));   // installed again, as Update Reference Compounds does
        assertTrue(db.containsCompound(own));

        List<String> authors = new FxSupplier<List<String>>()
        {
            @Override
            protected List<String> compute()
            {
                CompoundSet reference = LibraryDatabase.getCompoundSets().getProfiledCompoundSet(600);
                assertNotNull(reference);
                return LibraryDatabase.getCompounds().findKeys(reference, false).stream()
                        .map(k -> LibraryDatabase.getCompounds().getItem(k).getDescription()).collect(Collectors.toList());
            }
        }.evaluate();
        // The reference set holds four compounds, each with the same author text.
        assertEquals(List.of("Bratenia", "Bratenia", "Bratenia", "Bratenia"), authors);

        // a smart set of the rule Author contains "brat" picks them
        SmartCompoundSet byAuthor = new SmartCompoundSet(UUID.randomUUID(), "By author", Double.NEGATIVE_INFINITY, true,
                SearchRules.newRule(SearchField.AUTHOR, FilterOperator.CONTAINS, new FilterValue("brat", FilterOperator.FilterArgType.STRING)));
        long picked = new FxSupplier<Long>()
        {
            @Override
            protected Long compute()
            {
                CompoundSet reference = LibraryDatabase.getCompoundSets().getProfiledCompoundSet(600);
                return LibraryDatabase.getCompounds().findKeys(reference, false).stream().filter(byAuthor::matches).count();
            }
        }.evaluate();
        assertEquals(4, picked);
        assertTrue(db.removeCompound(own, null));
    }
}
