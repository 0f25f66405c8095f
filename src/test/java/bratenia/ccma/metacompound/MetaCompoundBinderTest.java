/*
 * Round-trips a reference card through MetaCompoundBinder save and load, and drives the Reference
 * Editor over a reference card folder under a temporary directory. One test saves a new card into
 * that folder and expects the save to create it. Another cancels the save and expects the folder
 * gone, while the editor's location store still points at an existing directory. A third exits an
 * unsavable card, answers Yes and expects the window to close. editorOver starts the platform once
 * for the whole class and sets the preferences each editor reads.
 */
package bratenia.ccma.metacompound;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.metacompound.action.file.SaveMetaCompoundAction;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.metacompound2.ChemicalSource;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.refeditor.refcards.action.ExitRefEditorCommand;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reference Editor: a reference card is saved as .xmc the way SaveMetaCompoundAction saves it
 * (MetaCompoundBinder.save) and read again the way the editor and the library read it (MetaCompoundBinder.load).
 * File > Exit of a card that cannot be saved asks whether to close it anyway.
 */
class MetaCompoundBinderTest
{
    @TempDir
    Path dir;

    @Test
    void referenceCardSavedAsXmcReadsBackEqual()
    {
        // Builds a card with every kind of field filled, including KEGG and HMDB identifiers, so
        // that equality after loading covers more than the name.
        MetaCompound card = MetaCompound.create(4711L, "L-Alanine", "an amino acid", Set.of("amino acid"), null,
                "C3H7NO2", new Formula(89.09), "", null, Map.of(ChemicalSource.KEGG, "C00041", ChemicalSource.HMDB, "HMDB0000161"),
                "test card", "tests", "", Map.of("pKa", "2.34"), true);
        Path file = dir.resolve("alanine.xmc");

        // save reports success as a boolean, which must be true before the file is read back.
        assertTrue(new MetaCompoundBinder().save(card, file));
        MetaCompound back = new MetaCompoundBinder().load(file);

        // Both the whole card and chosen fields are compared, so a broken equals method alone
        // could not hide a lost molar mass or identifier.
        assertEquals(card, back);
        assertEquals(89.09, back.getFormula().getMolarMass(), 1e-9);
        assertEquals("C00041", back.getAtomLabels().get(ChemicalSource.KEGG));
    }

    /** A new card saved into the reference card folder, which the save creates, is written there. */
    @Test
    void newCardIsSavedIntoTheReferenceCardFolderItCreates() throws Exception
    {
        // The folder only exists as a path; editorOver points the editor's preferences at it
        // before anything creates it.
        Path folder = dir.resolve("Reference Cards");
        RefCardModule editor = editorOver(folder);
        Path file = folder.resolve("Alanine.xmc");
        onFx(() -> {
            editor.getRefCard().setCcid(100001L);
            editor.getRefCard().setCommonName("Alanine");
            editor.getRefCard().setMolFormula("C3H7NO2");
            editor.getRefCard().setMolWeight(new Formula(89.09));
            // The location's second argument is true, which the existing comment says makes Save
            // write without asking for a path.
            editor.getRefCard().setFile(new DocumentState.DocumentLocation(file, true));   // Save writes it without asking
            return null;
        });

        // runTask starts the save without waiting for it, so the test polls up to ten seconds for
        // the file to appear.
        editor.runTask(new SaveMetaCompoundAction(editor, false));
        for (int i = 0; i < 100 && !Files.exists(file); i++)
            Thread.sleep(100);

        // If the file is missing after waiting, the message names the case where the folder was
        // deleted before the write.
        assertTrue(Files.exists(file), "the folder was removed before the card was written");
        // Reading the file back checks that the written content loads and keeps the common name.
        assertEquals("Alanine", new MetaCompoundBinder().load(file).getName());
    }

    /** Cancelling the save's chooser removes the folder the save created, and the editor's choosers leave it. */
    @Test
    void cancelledSaveLeavesNoChooserInTheRemovedFolder() throws Exception
    {
        Path folder = dir.resolve("Reference Cards");
        RefCardModule editor = editorOver(folder);
        onFx(() -> {
            editor.getRefCard().setFile(new DocumentState.DocumentLocation(folder.resolve("X.xmc"), true));
            return null;
        });

        // An anonymous subclass marks the action cancelled before the real path resolution runs,
        // as a dismissed chooser would.
        new SaveMetaCompoundAction(editor, false) {
            @Override protected Path resolveSavePath() {
                setCancelled(true);   // as the chooser gives when dismissed
                return super.resolveSavePath();
            }
        }.run();

        // run is called directly, so the folder's removal can be checked as soon as it returns.
        assertFalse(Files.exists(folder));
        // The location store must point at a directory that still exists, so the next chooser does
        // not open in the one just removed.
        assertTrue(Files.isDirectory(editor.getLocationStore().getDirectory()), "the choosers open in the removed folder");
    }

    /** File > Exit of a card lacking its required fields asks whether to close it without saving; Yes closes it. */
    @Test
    void exitOfACardThatCannotBeSavedAsksToCloseIt() throws Exception
    {
        RefCardModule editor = editorOver(dir.resolve("Reference Cards"));
        Window window = onFx(() -> {
            editor.getEditorWindow().show();
            editor.getRefCard().setCommonName("Tmp");
            return editor.getEditorWindow();
        });
        // Setting only a common name leaves the card unsavable, which is what makes Exit ask
        // instead of save.
        assertTrue(editor.getRefCard().isSaveProhibited());

        editor.runTask(new ExitRefEditorCommand(editor));
        String question = null;
        // The sleep sits in the loop's update step, so the dialog is first looked for immediately
        // and then every 100 ms, up to about ten seconds.
        for (int i = 0; i < 100 && question == null; i++, Thread.sleep(100))
            question = onFx(() -> {
                // Looks for a showing Stage owned by the editor window and joins the texts of its
                // first styled text flow into one string.
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof Stage s && s.getOwner() == window)
                        for (var flow : w.getScene().getRoot().lookupAll(".styled-text-flow"))
                            return ((TextFlow) flow).getChildren().stream().map(t -> ((Text) t).getText()).reduce("", String::concat);
                return null;
            });
        // The question only has to end with a question mark; its wording is not checked.
        assertTrue(question.endsWith("?"), question);
        // Pressing Yes must close the editor window, which is polled for up to ten seconds.
        TestProcessor.press(window, bratenia.ccma.dialog.MessageDialog.yesButtonName);
        for (int i = 0; i < 100 && onFx(window::isShowing); i++)
            Thread.sleep(100);
        assertFalse(onFx(window::isShowing));
    }

    /**
     * Shared by all tests so that activation, the toolkit and the databases are started only once.
     */
    private static boolean started;

    /** The Reference Editor over a reference card folder that does not exist yet. */
    private static RefCardModule editorOver(Path folder) throws Exception
    {
        if (!started)
        {
            EvaluationActivation.ensure();
            FxToolkit.start();
            while (LauncherService.getInstance().getActions() == null)
                Thread.sleep(50);
            MetaCompoundManager.initialize();
            LibraryDatabase.getInstance().initialize();
            started = true;
        }
        // Points the reference card location at the given folder and turns off the save-folder
        // introduction before each new editor.
        Prefs.setValue("platform.refcards.override.location", folder.toString());
        Prefs.setBoolean("refeditor.introduce.savefolder", false);
        // The module is built on the FX thread after the preferences are set, so it reads the new
        // folder.
        return onFx(RefCardModule::new);
    }

    @Test
    void cardWithoutNameOrWithBadIdIsNotCreated()
    {
        // Each call changes one input from an otherwise acceptable card: a blank name, an id of 0,
        // and Formula.UNKNOWN as the mass; every one must give null.
        assertNull(MetaCompound.create(1L, " ", "", null, null, "C3H7NO2", new Formula(89.09), "", null, null, "", "", "", null, true));
        assertNull(MetaCompound.create(0L, "X", "", null, null, "C3H7NO2", new Formula(89.09), "", null, null, "", "", "", null, true));
        assertNull(MetaCompound.create(2L, "X", "", null, null, "C3H7NO2", Formula.UNKNOWN, "", null, null, "", "", "", null, true));
    }

    @Test
    void unreadableCardGivesNull() throws Exception
    {
        // A file that is not XML must make load return null rather than throw.
        assertNull(new MetaCompoundBinder().load(Files.writeString(dir.resolve("bad.xmc"), "not xml at all")));
    }
}
