/*
 * Owns the open-next and open-previous file actions and keeps their enabled state in step with the
 * document state and the files pane. Listeners on the pane's current folder and item list are
 * attached whenever the host fires its refresh callback, and removed on `dispose`. The actions
 * open the neighbouring non-folder item that the pane computes, through the host's open command.
 */
package bratenia.ccma.files;

import bratenia.ccma.sidebar.ApplicationContext;
import static bratenia.ccma.core.CommonMessages.*;

import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;

public class FileNavigator extends SidebarManager {
    public final Action openNextAction =
        ActionBuilder.builder().text(filesPaneOpenNextFileActionName$)
            .graphicFromPath("/graphics/icons/common/filespane/24x24/open.next.png")
            .acceleratorFromText(filesPaneOpenNextFileActionHotKey$)
            .onAction(this::openNextFile)
            .create();
    public final Action openPrevAction =
        ActionBuilder.builder().text(filesPaneOpenPrevFileActionName$)
            .graphicFromPath("/graphics/icons/common/filespane/24x24/open.previous.png")
            .acceleratorFromText(filesPaneOpenPrevFileActionHotKey$)
            .onAction(this::openPrevFile)
            .create();
 
    private ChangeListener<Path> pathListener;
    private InvalidationListener itemsListener;
    
    private FilesHost filesHost = null;
    
    public FileNavigator(FilesHost host) {
        // Every files host is a module, so it is an application context.
        super((ApplicationContext) host);
        filesHost = host;
        // Listeners are attached on refresh rather than here, since the host's files pane is read
        // only when they are attached.
        host.addRefreshListener(this::addListeners);
    }
    
    //
    //---( Overrides )--------------------------------------------------
    //
    
    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }
    
    private void addListeners() {
        AbstractFilesPane filesPane = filesHost.getFilesPane();
        pathListener = (bv,ov,nv) -> onStateChanged();
        filesPane.getCurrentPath().addListener(pathListener);
        // Bursts of list invalidations are coalesced: the flag is set on each one, and only the
        // first queued runnable to see it set triggers a state update on a later FX pass.
        itemsListener = new InvalidationListener() {
            private boolean pending = false;
            
            @Override
            public void invalidated(Observable arg0) {
                pending = true;
                FxThread.runLater(() -> {
                    if (pending) {
                        pending = false;
                        onStateChanged();
                    }
                });
                
            }
            
        };
        filesPane.getFileItems().addListener(itemsListener);
    }
    
    private void removeListeners() {
        AbstractFilesPane filesPane = filesHost.getFilesPane();
        // The listeners are removed only when addListeners has run.
        if (pathListener != null) {
            filesPane.getCurrentPath().removeListener(pathListener);
            filesPane.getFileItems().removeListener(itemsListener);
        }
    }
    //
    //---( State )------------------------------------------------------
    //
    
    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        final DocumentState state = filesHost.getDocumentState();
        DocumentState.DocumentLocation o = state.getFile();
        final AbstractFilesPane filesPane = filesHost.getFilesPane();
        final boolean active = state.isEnabled();
        // Both actions need an enabled state and a read-only document whose item is present in the
        // listing. This check also keeps `getNextItem` and `getPreviousItem` from throwing, since
        // they require the current item in the list. Short-circuiting skips them when the pane is
        // null.
        final boolean readOnly = o != null && o.isReadOnly();
        final boolean hasPath = (filesPane != null) && readOnly &&
            filesPane.getFileItems().contains(new FileItem(o.getPath(), filesPane.getCurrentPath().get()));
        openNextAction.setEnabled(active && hasPath && filesPane.getNextItem() != null);
        openPrevAction.setEnabled(active && hasPath && filesPane.getPreviousItem() != null);
    }
    
    //
    //---( Action Implementation )--------------------------------------
    //
    
    private void openPrevFile(ActionEvent e) {
        // Relies on the action being enabled only when a previous item exists; a null result would
        // fail on `getPath`.
        final AbstractFilesPane filesPane = filesHost.getFilesPane();
        FileItem o = filesPane.getPreviousItem();
        filesHost.execute(new OpenFileCommand(filesHost, o.getPath()));
    }
    /**
     * Same precondition as `openPrevFile`, using the next item.
     */
    private void openNextFile(ActionEvent e) {
        final AbstractFilesPane filesPane = filesHost.getFilesPane();
        FileItem o = filesPane.getNextItem();
        filesHost.execute(new OpenFileCommand(filesHost, o.getPath()));
    }
    
}
