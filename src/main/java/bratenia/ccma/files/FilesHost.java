package bratenia.ccma.files;

import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.overlay.Component;

/**
 * A module that shows a files pane: it opens the files chosen there, tells the pane which
 * document is open, and lets the navigator move through the files.
 */
public interface FilesHost extends Component
{
    /**
     * @return the files pane of the module
     */
    FilesPane2 getFilesPane();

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
     * @param listener run each time the module refreshes its sidebars
     */
    void addRefreshListener(Runnable listener);
}
