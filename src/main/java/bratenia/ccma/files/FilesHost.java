package bratenia.ccma.files;

import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.ui.subtraction.SubtractionPair;

/**
 * A module that shows a files pane: it opens the files chosen there, tells the pane which
 * document is open, and lets the navigator move through the files.
 */
public interface FilesHost extends Component
{
    /**
     * @return the files pane of the module
     */
    AbstractFilesPane getFilesPane();

    /**
     * @return the state of the module's document
     */
    DocumentState getDocumentState();

    /**
     * @return the folder the file choosers of the module start in
     */
    FileLocation getDefaultDirectory();

    /**
     * @return the navigator that opens the next and previous files of the pane
     */
    FileNavigator getNavigator();

    /**
     * Returns the same navigator as getNavigator(), so implementers override only that method and
     * both names stay in step.
     */
    default FileNavigator getFileNavigator() {
        return getNavigator();
    }

    /**
     * @param listener run each time the module refreshes its sidebars
     */
    void addRefreshListener(Runnable listener);

    /**
     * @return the chart layer that draws the subtraction line of the module
     */
    SubtractionController getSubtractionController();

    /**
     * @return the operands of the subtraction shown on the module's chart
     */
    SubtractionPair getSubtractionPair();

    /**
     * @param listener told when the module's document location changes
     */
    void addListener(DocumentListener listener);

    /**
     * @param listener a listener given to {@link #addListener(DocumentListener)}
     */
    void removeListener(DocumentListener listener);
}
