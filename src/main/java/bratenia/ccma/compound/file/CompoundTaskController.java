/*
 * Specializes the base close command for a customizer. Whether to prompt depends on activation,
 * saving uses a non-forced SaveCompoundFileTask, and closing empties the document's selections and
 * its dataset.
 */
package bratenia.ccma.compound.file;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.CloseDocumentCommand;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.command.Command;

/**
 * Command to close a customizer document.
 */
public final class CompoundTaskController extends CloseDocumentCommand {

    /**
     * Create command around a customizer context.
     * @param editor compound editor context information
     * @param promptOnClose prompt user when closing
     */
    public CompoundTaskController(CustomizerController editor, boolean promptOnClose) {
        super(editor, promptOnClose);
    }

    protected CustomizerController getCompoundEditor() {
        // Calls the superclass getModule, not the override below, so the override can delegate
        // here without recursing.
        return (CustomizerController)super.getModule();
    }

    @Override
    protected boolean shouldPrompt() {
        // Prompting to save is tied to whether activation reports customizer saving as available.
        return Activation.getInstance().isCustomizerSave();
    }

    @Override
    protected Command createSaveCommand() {
        CustomizerController editor = getCompoundEditor();
        return new SaveCompoundFileTask(editor, false);
    }

    @Override
    protected void closeDocument() {
        final CustomizerController context = getCompoundEditor();
        final OverlayLinesCustomizer document = context.getDocumentStore();
        // Both selections are set to null before the dataset, leaving a document with no compound
        // and nothing selected.
        document.setSelectedClusters(null);
        document.setSelectedLineIds(null);
        document.setDataset(null);
    }

    @Override
    protected AutosaveModule getModule() {
        return getCompoundEditor();
    }
}
