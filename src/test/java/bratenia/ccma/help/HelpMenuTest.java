package bratenia.ccma.help;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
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
        Window window = onFx(() -> { processor.getWindow().show(); return processor.getWindow(); });
        onFx(() -> { processor.getHelpActions().aboutAction.fire(); return null; });
        TestProcessor.press(window, ApplicationMessages.activationShowDialogActionName$);
        TestProcessor.press(window, ApplicationMessages.activationDialogCancelButtonText$);   // the activation dialog
    }

    @Test
    void libraryManagerOffersNoSampleFile() throws Exception
    {
        TestProcessor.start();
        MetaCompoundManager.initialize();
        LibraryDatabase.getInstance().initialize();
        List<String> help = onFx(() -> {
            LibmanModule libman = new LibmanModule();
            MenuBar bar = (MenuBar) libman.getWindow().getScene().getRoot().lookup(".menu-bar");
            return bar.getMenus().get(bar.getMenus().size() - 1).getItems().stream()
                .map(item -> String.valueOf(item.getText()).replace("_", "")).toList();   // without mnemonics
        });
        assertFalse(help.contains(CommonMessages.openSampleFileActionName$), help.toString());
    }
}
