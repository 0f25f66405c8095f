package bratenia.ccma.document.command;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.document.command.DocumentState.DocumentEvent;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.module.ModuleStage;
import bratenia.utils.OperatingSystem;
import bratenia.utils.extension.FileUtils;

import com.google.common.base.Preconditions;

/**
 * This {@link ModuleStage} is used to set the title of this module's
 * document.
 */
public class DocumentWindowTitle extends ModuleStage {

    //----------------------------------------------------------------------

    private final DocumentState         documentState;
    /**
     * This stays null until addTitleListener registers a listener. removeTitleListener may
     * therefore be asked to remove a null listener.
     */
    private StateListener  titleListener = null;

    //======================================================================

    /**
     * Create a {@link ModuleStage} for a particular {@link DocumentState}, and title
     * string.
     * @param moduleId the module this stage belongs to
     * @param documentState the nonNull document state to pull settings from
     * @param title the title to be displayed
     */
    public DocumentWindowTitle(ModuleId moduleId, DocumentState documentState, String title) {
        super(moduleId, documentState, title);
        Preconditions.checkNotNull(documentState);
        this.documentState = documentState;

        // Listen to the document state
        addTitleListener();
    }

    //----------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // The title listener is removed before disposal so the state does not keep this stage
        // reachable.
        removeTitleListener();
        super.dispose();
    }

    //----------------------------------------------------------------------

    /**
     * Update the title whenever the document state changes.
     */
    private void addTitleListener() {

        // Remove any previous title listener
        removeTitleListener();

        // Update the title when the file, save-needed or read-only state changes
        titleListener = event -> setTitle(buildTitle());
        documentState.addStateListener(titleListener,
                DocumentEvent.DOCUMENT_FILE,
                DocumentEvent.DOCUMENT_SAVE_NEEDED,
                DocumentEvent.DOCUMENT_FILE_READ_ONLY);
    }

    //----------------------------------------------------------------------

    /**
     * Removes the title listener from the document state.
     */
    private void removeTitleListener() {
        documentState.removeStateListener(titleListener);
    }

    //======================================================================

    /**
     * Creates the title from the file in the DocumentState, followed by
     * the title from super.buildTitle().
     */
    @Override
    protected String buildTitle() {

        // When no file is open the title is only super.buildTitle(), with no separator.
        StringBuffer title = new StringBuffer();

        // Set the filename as the stage title
        if (documentState != null && documentState.getFile() != null) {

            DocumentLocation file = documentState.getFile();
            boolean saveNeeded = documentState.isSaveNeeded();
            boolean readOnly = documentState.isReadOnly();

            // Make a title out of the document open change state
            title.append(FileUtils.getFileName(file.getPath()));

            // See if we need an explicit save marker
            if (saveNeeded && OperatingSystem.current() != OperatingSystem.MAC) {
                // The save-needed marker is not added on macOS.
                title.append(CommonMessages.documentStageSaveNeededFlag$);
            }

            // See if we're read-only
            if (file.isReadOnly() && readOnly) {
                title.append(CommonMessages.documentStageReadOnlyFlag$);
            }

            // Add a separator between filename and title
            title.append(CommonMessages.documentStageTitleTextSeparator$);
        }

        // Make sure the original title comes after the filename
        title.append(super.buildTitle());
        return title.toString();
    }

    //======================================================================
}
