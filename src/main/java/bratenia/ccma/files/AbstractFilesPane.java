/*
 * Provides a sidebar pane that lists the files of one folder and lets the user open, overlay and
 * step through them. The current folder lives in a path property that is restored from and saved
 * to preferences under the subclass's key; each change refreshes the folder field and spinner. A
 * listener on the host's document state moves the folder to the parent of a newly opened read-only
 * document unless `setUpdating(true)` is in effect. Subclasses supply the file filter and the open
 * and launch handlers, and register boolean options that appear as check items in the options menu
 * and persist on `dispose`.
 */
package bratenia.ccma.files;

import static bratenia.ccma.core.CommonMessages.*;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.menus.ToggleMenuItem;
import bratenia.ccma.dialog.ProfileSetup;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MenuButton;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class AbstractFilesPane extends Region {
    
    public static final SideBarItem filesSidebarEntry =
        new SideBarItem(filesPaneSideBarName$, "files",
            ImageUtils.loadImage("/graphics/icons/common/24x24/document.folder.png"), 60);
    
    /**
     * Option names shared with subclasses; the overlays option is split into singular and plural
     * forms of the same message.
     */
    protected static final String preserveZoomOptionName = filesPanePreserveZoomOptionName$;
    protected static final String preserveOverlaysSingular = singular(filesPanePreserveOverlaysOptionName$);
    protected static final String preserveOverlaysPlural = plural(filesPanePreserveOverlaysOptionName$);
    
    //
    //---( Instance )--------------------------------------------------
    //
    
    private ObjectProperty<Path> currentPath = new PathProperty();
    /**
     * Flipping the busy flag refreshes the display, which switches the wait cursor and the spinner
     * in the path field.
     */
    private BooleanProperty loadingProperty = new SimpleBooleanProperty(false) {
        @Override
        protected void invalidated() {
            refreshDisplay();
            super.invalidated();
        }
    };
    
    private final FilesPane fileList;
    private final FileField pathCombo;
    private final Image refreshSpinnerImage =
        ImageUtils.loadImage("/graphics/icons/common/16x16/refresh.spinner.gif");
    
    private final FilesHost host;
    private final List<OptionEntry> optionEntries = new ArrayList<>();
    private final MenuButton optionsMenuButton = new MenuButton();
    private final String preferenceKey;
    
    /**
     * While true, document-file events do not move the current folder, so code that opens a file
     * itself can keep the listing where it is.
     */
    private boolean updatingPath = false;
    private StateListener activeFileListener;
    
    //
    //---( Construction )----------------------------------------------
    //
    
    public AbstractFilesPane(FilesHost host, String preferenceKey) {
        // The key must be non-blank because the current folder is read from and written back to
        // preferences under it.
        checkNotNull(host);
        checkArgument(!StringUtils2.isBlank(preferenceKey));
        this.host = host;
        this.preferenceKey = preferenceKey;
        // Child controls are created before `buildUi` and `bindListeners`, which use them. The
        // stored folder is applied last so its invalidation can refresh controls that already
        // exist.
        this.fileList = new FilesPane(this);
        pathCombo = new FileField(null, 
            new FileDialog(host.getDefaultDirectory()),
            FileField.ChooserMode.DIRECTORY);
        
        buildUi();
        bindListeners();
        refreshDisplay();
        getStyleClass().addAll("sidebar-pane");
        currentPath.set(Paths.get(Prefs.getString(preferenceKey)));
    }
    
    /**
     * Each check item is matched to its option by label, unbound, and its last value saved to
     * preferences. `get()` throws if a check item has no entry with the same label, so labels must
     * stay unique and in step with `optionEntries`.
     */
    public void dispose() {
        fileList.tearDown();
        optionsMenuButton.getMenu().getItems().stream().forEach(x -> {
            if (x instanceof CheckMenuItem) {
                CheckMenuItem o = (CheckMenuItem)x;
                OptionEntry entry = optionEntries.stream().filter(f -> f.label.equals(x.getText())).findFirst().get();
                o.selectedProperty().unbindBidirectional(entry.property);
                Prefs.setValue(entry.preferenceKey, entry.property.get());
            }
        });
        optionsMenuButton.getMenu().getItems().clear();
        optionEntries.clear();
        unbindListeners();
    }
    
    protected abstract PathMatcher createFileFilter();
    protected abstract OpenDocumentCommand createFileInfo(Path path);
    protected abstract LaunchTask createFileHandler(Path path);
    
    /**
     * The options menu is rebuilt on every call: existing check items are kept by label, the menu
     * is cleared, a title row is added, then one item per registered option is added in
     * registration order. Only the new option gets a fresh toggle item, initialised from its
     * preference and bound both ways to its property.
     */
    protected final void addOption(String label, String preferenceKey, BooleanProperty property) {
        optionEntries.add(new OptionEntry(label, preferenceKey, property));
        final Map<String, CheckMenuItem> tempItems = new HashMap<>();
        optionsMenuButton.getMenu().getItems().stream().forEach(x -> {
            if (x instanceof CheckMenuItem) {
                CheckMenuItem o = (CheckMenuItem)x;
                tempItems.put(o.getText(), o);
            }
        });
        optionsMenuButton.getMenu().getItems().clear();
        
        // The title names the previous and next buttons; underscores are removed so mnemonic
        // markers do not show as text.
        Label title = new Label(printf(filesPaneOptionMenuLabel$,
            filesPanePrevButtonText$.replaceAll("_", ""),
            filesPaneNextButtonText$.replaceAll("_", "")));
        CustomMenuItem customItem = new CustomMenuItem(title);
        // The title row is a plain label, so clicking it leaves the menu open.
        customItem.setHideOnClick(false);
        customItem.getStyleClass().add("label-item");
        optionsMenuButton.getMenu().getItems().add(customItem);
        optionEntries.stream().forEach(x -> { 
            CheckMenuItem item = tempItems.get(x.label);
            if (item == null) {
                assert(label == x.label);
                item = new ToggleMenuItem(label);
                property.set(Prefs.getBoolean(preferenceKey));
                item.selectedProperty().bindBidirectional(property);
            }
            
            optionsMenuButton.getMenu().getItems().add(item);
        });
    }
    
    //
    //---( Browser Accessors )------------------------------------------
    //
    
    protected FilesHost getHost() {
        return host;
    }
    
    //
    //---( Layout )-----------------------------------------------------
    //
    
    @Override
    protected void layoutChildren() {
        // Every managed child fills the area inside the insets, centred, with the baseline offset
        // set to half the height.
        List<Node> children = this.getManagedChildren();
        double w = this.getWidth();
        double h = this.getHeight();
        double top = this.getInsets().getTop();
        double right = this.getInsets().getRight();
        double left = this.getInsets().getLeft();
        double bottom = this.getInsets().getBottom();
        for (int i = 0, size = children.size(); i < size; i++) {
            layoutInArea(children.get(i), left, top, w - left - right, h - top - bottom,
                h/2, HPos.CENTER, VPos.CENTER);
        }
    }
    
    //
    //---( Internal Accessors )-----------------------------------------
    //
    
    final void setUpdating(boolean value) {
        // Must be called on the FX thread, where the document listener reads the flag.
        FxThread.assertThread(true);
        updatingPath = value;
    }
    
    final ObjectProperty<Path> getCurrentPath() {
        return currentPath;
    }
    
    final BooleanProperty getBusyProperty() {
        return loadingProperty;
    }
    
    /**
     * Scans forward from the current document's position and wraps past the end, skipping folders.
     * Example: items [F(folder), A, B], current B at index 2, size 3: n wraps to 0 (F, skipped),
     * then 1 gives A. If no other file exists, the scan returns to the current index and null is
     * returned. Throws when no read-only document is open or when its item is not in the list.
     */
    final FileItem getNextItem() {
        FileItem current = currentSelection();
        checkNotNull(current);
        FileItem next = null;
        final int size = fileList.getItems().size();
        int indexOf = fileList.getItems().indexOf(current);
        checkElementIndex(indexOf, size);
        int iter = indexOf;
        do {
            int n = (iter + 1 == size ? 0 : iter + 1);
            checkElementIndex(n, size);
            next = fileList.getItems().get(n);
            checkNotNull(next);
            iter = n;
        }
        while (next.isFolder() && iter != indexOf);
        if (next == null || next.equals(current)) {
            next = null;
        }
        return next;
    }
    
    /**
     * Mirror of `getNextItem`, scanning backwards and wrapping from index 0 to size - 1. Example:
     * items [A, F(folder), B], current A: n becomes 2, giving B.
     */
    final FileItem getPreviousItem() {
        FileItem current = currentSelection();
        checkNotNull(current);
        FileItem prev = null;
        final int size = fileList.getItems().size();
        int indexOf = fileList.getItems().indexOf(current);
        checkElementIndex(indexOf, size);
        int iter = indexOf;
        do {
            int n = (iter == 0 ? size - 1 : iter - 1);
            checkElementIndex(n, size);
            prev = fileList.getItems().get(n);
            checkNotNull(prev);
            iter = n;
        }
        while (prev.isFolder() && iter != indexOf);
        if (prev == null || prev.equals(current)) {
            prev = null;
        }
        return prev;
    }
    
    final ObservableList<FileItem> getFileItems() {
        return fileList.getItems();
    }
    
    /**
     * Null items and folders are ignored. A missing file shows an error dialog. Otherwise `newWin`
     * schedules the subclass's launch task, and without it the file is opened in the host.
     */
    final void openItem(boolean newWin, FileItem item) {
        if (item != null && !item.isFolder()) {
            if (!item.getPath().toFile().exists()) {
                String string = printf(fileCannotBeFoundError$,
                    item.getPath().toString());
                host.execute(new ProfileSetup(host, string, "Error"));
            }
            else {
                if (newWin) {
                    final LaunchTask launchTask =
                        createFileHandler(item.getPath());
                    launchTask.schedule();
                }
                else {
                    host.execute(new OpenFileCommand(host, item.getPath()));
                }
            }
        }
    }
    
    /**
     * Same checks as `openItem`, then the single file is handed to an overlay task; the host must
     * also be a `Component` for the cast to succeed.
     */
    final void openInTab(FileItem item) {
        if (item != null && !item.isFolder()) {
            if (!item.getPath().toFile().exists()) {
                String string = printf(fileCannotBeFoundError$,
                    item.getPath().toString());
                host.execute(new ProfileSetup(host, string, "Error"));
            }
            else {
                List<Path> paths = Arrays.asList(item.getPath());
                host.execute(new SpectrumOverlayTask((Component)host, null, paths));
            }
        }
    }
    
    /**
     * Returns an item for the host's document only when its location is read-only; the item is
     * built relative to the current folder so it compares with list entries.
     */
    private FileItem currentSelection() {
        DocumentState.DocumentLocation o = host.getDocumentState().getFile();
        FileItem item = null;
        if (o != null && o.isReadOnly()) {
            item = new FileItem(o.getPath(), currentPath.get());
        }
        return item;
    }
    
    //
    //---( Construction )-----------------------------------------------
    //
    
    private void buildUi() {
        pathCombo.setMinWidth(0);
        pathCombo.setMaxWidth(Double.MAX_VALUE);
        pathCombo.relativeDisplayProperty().set(true);
        pathCombo.setStyle("-fx-font-weight: bold;");
        
        fileList.setMinWidth(0);
        
        // Navigation buttons reuse the navigator's actions, so their enablement follows the
        // navigator; only the icon is dropped and the label replaced.
        Button nextButton = new MnemonicButton(host.getNavigator().openNextAction);
        nextButton.setGraphic(null);
        nextButton.setText(filesPaneNextButtonText$);
        
        Button prevButton = new MnemonicButton(host.getNavigator().openPrevAction);
        prevButton.setGraphic(null);
        prevButton.setText(filesPanePrevButtonText$);
        
        StackPane spacer = new StackPane();
        spacer.setPrefWidth(UiScale.scale(1));
        spacer.setMinWidth(0);
        
        // A negative left margin of half a scaled unit pulls the options button against the next
        // button.
        HBox.setMargin(optionsMenuButton, new Insets(0, 0, 0, -UiScale.scale(1d/2)));
        HBox buttonBox = new HBox(UiScale.scale(1), spacer, prevButton, nextButton, optionsMenuButton);
        // A negative-infinity maximum holds the box at its preferred width, so the top-centre
        // alignment of the outer box centres the buttons.
        buttonBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        
        // The file list takes all spare height; the path field and buttons keep their preferred
        // heights.
        VBox.setVgrow(fileList, Priority.ALWAYS);
        VBox v = new VBox(UiScale.scale(1), pathCombo, fileList, buttonBox);
        v.setAlignment(Pos.TOP_CENTER);
        v.setPadding(new Insets(UiScale.scale(1)));
        getChildren().add(v);
    }
    
    private void bindListeners() {
        final DocumentState state = host.getDocumentState();
        // For a read-only document the folder becomes the parent of its absolute path; for other
        // documents the folder is left alone. The display is refreshed in every case.
        activeFileListener = source -> {
            if (!updatingPath) {
                Path path = null;
                DocumentState.DocumentLocation o = state.getFile();
                if (o != null && o.isReadOnly()) {
                    path = o.getPath().toAbsolutePath().getParent();
                }
                if (path != null) {
                    currentPath.set(path);
                }
            }
            refreshDisplay();
        };
        state.fire(activeFileListener, DocumentState.DocumentEvent.DOCUMENT_FILE);
        
        pathCombo.setActionHandler(e -> {
            currentPath.set(pathCombo.getSelectedPath());
        });
        
        DragDropHandler dragDrop = new DragDropHandler(true) {
            @Override
            protected void onFilesDropped(List<Path> files) {
                // One folder becomes the current folder; one file selects its parent folder. More
                // than one dropped item only shows a message.
                if (files.size() > 1) {
                    host.execute(new ProfileSetup(host,
                        "You can only drag a single folder or files in this sidebar", "File Directory Listing"));
                }
                else if (files.get(0).toFile().isDirectory()) {
                    currentPath.set(files.get(0));
                }
                else {
                    currentPath.set(files.get(0).getParent());
                }
                refreshDisplay();
            }
        };
        setOnDragOver(dragDrop);
        setOnDragDropped(dragDrop);
    }
    private void unbindListeners() {
        host.getDocumentState().fire(activeFileListener);
        pathCombo.setActionHandler(null);
    }
    
    /**
     * The field's selection is replaced only when it does not already contain the current folder,
     * which avoids resetting it on every refresh.
     */
    private void refreshDisplay() {
        Path p = currentPath.get();
        if (p != null && !pathCombo.getSelectedPaths().contains(p)) {
            pathCombo.getSelectedPaths().clear();
            pathCombo.getSelectedPaths().add(p);
        }
        fileList.setCursor(loadingProperty.get() ? Cursor.WAIT : null);
        pathCombo.getPathField().setIndicator(loadingProperty.get() ? refreshSpinnerImage : null, null);
    }
    
    //
    //---( Inner Classes )----------------------------------------------
    //
    
    private static class OptionEntry {
        private final String label;
        private final String preferenceKey;
        private final BooleanProperty property;
        
        private OptionEntry(String label, String preferenceKey, BooleanProperty property) {
            this.label = label;
            this.preferenceKey = preferenceKey;
            this.property = property;
        }
    }
    
    /**
     * Property for the current folder. Every set persists the absolute path to preferences and
     * refreshes the display.
     */
    private class PathProperty extends UniqueObjectProperty {
        final AbstractFilesPane owner = AbstractFilesPane.this;
        
        public void setPathValue(Path value) {
            // Setting the same path still fires invalidation and change events, so listeners such
            // as the navigator re-evaluate even when the folder is reselected.
            if (ObjectUtils.equal(get(), value)) {
                invalidated();
                fireValueChangedEvent();
                // same value: notify anyway
            }
            super.set(value);
        }
        @Override
        protected void invalidated() {
            Path p = (Path) get();
            // A null folder is rejected here, so the property can never be cleared.
            checkNotNull(p);
            owner.refreshDisplay();
            Prefs.setValue(owner.preferenceKey, (p).toAbsolutePath().toString());
            super.invalidated();
        }
        @Override
        public void set(Object value) {
            setPathValue((Path)value);
        }
    }
}
