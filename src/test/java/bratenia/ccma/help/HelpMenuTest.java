/*
 * Exercises Help menus. In the Processor it follows About to License Activation and dismisses the
 * activation dialog with Cancel. In the Library Manager it checks the Help entries, read without
 * mnemonic underscores, for the absence of Open a Sample File. It also requires the Processor's
 * top-level menus to use distinct mnemonic letters.
 */
package bratenia.ccma.help;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import java.util.HashSet;
import java.util.List;
import javafx.scene.control.MenuBar;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** The Help menu of a module: About > License Activation, and Open a Sample File where the module has a sample. */
class HelpMenuTest
{
    @Test
    void aboutLicenseActivationShowsTheActivationDialog() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        // The window is shown first so that press can find the About and activation dialogs it
        // owns.
        Window window = onFx(() -> { processor.getWindow().show(); return processor.getWindow(); });
        onFx(() -> { processor.getHelpActions().aboutAction.fire(); return null; });
        TestProcessor.press(window, ApplicationMessages.activationShowDialogActionName$);
        // Cancel closes the activation dialog that the previous press opened, so no dialog stays
        // open after the test.
        TestProcessor.press(window, ApplicationMessages.activationDialogCancelButtonText$);   // the activation dialog
    }

    @Test
    void libraryManagerOffersNoSampleFile() throws Exception
    {
        TestProcessor.start();
        // The compound manager and library database are initialized before the Library Manager is
        // built on the FX thread.
        MetaCompoundManager.initialize();
        LibraryDatabase.getInstance().initialize();
        List<String> help = onFx(() -> {
            LibmanModule libman = new LibmanModule();
            MenuBar bar = (MenuBar) libman.getWindow().getScene().getRoot().lookup(".menu-bar");
            // The last menu in the bar is taken to be Help.
            return bar.getMenus().get(bar.getMenus().size() - 1).getItems().stream()
                .map(item -> String.valueOf(item.getText()).replace("_", "")).toList();   // without mnemonics
        });
        assertFalse(help.contains(CommonMessages.openSampleFileActionName$), help.toString());
    }

    /** The Processor's top-level menus (File, Edit, ..., Export, ...) each get a mnemonic letter of their own. */
    @Test
    void topLevelMenusHaveDistinctMnemonics() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        List<String> titles = onFx(() -> {
            MenuBar bar = (MenuBar) processor.getWindow().getScene().getRoot().lookup(".menu-bar");
            return bar.getMenus().stream().map(menu -> String.valueOf(menu.getText())).toList();
        });
        // Only titles with an underscore before their last character count; the letter after the
        // first underscore is upper-cased, so "_File" gives 'F' and a title without '_' is
        // skipped.
        List<Character> letters = titles.stream().filter(t -> t.indexOf('_') >= 0 && t.indexOf('_') < t.length() - 1)
            .map(t -> Character.toUpperCase(t.charAt(t.indexOf('_') + 1))).toList();
        // A repeated letter makes the set smaller than the list, so any shared mnemonic fails the
        // test.
        assertEquals(letters.size(), new HashSet<>(letters).size(), titles.toString());
    }
}
