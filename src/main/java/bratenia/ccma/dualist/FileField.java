/*
 * Lets the user choose one path or collect several, shows them in a read-only text field and fires
 * an ActionEvent on itself when the choice changes. Button clicks go through one shared action
 * handler and file drops through a DragDropHandler. Both write into selectedPaths and
 * pathsSnapshot, and an invalidation listener on selectedPaths calls updateDisplay to redraw the
 * text, the tooltips and the choose button. selectedPaths holds the whole current choice, while
 * pathsSnapshot holds only the paths from the latest choose, drop or clear; in multi-open mode the
 * snapshot can be smaller than the selection.
 */
package bratenia.ccma.dualist;

import static bratenia.ccma.core.CommonMessages.fileFieldChooserButtonToolTip$;
import static bratenia.ccma.core.CommonMessages.fileFieldClearButtonText$;
import static bratenia.ccma.core.CommonMessages.fileFieldClearButtonToolTip$;
import static bratenia.ccma.core.CommonMessages.fileFieldDirChooserButtonText$;
import static bratenia.ccma.core.CommonMessages.fileFieldDirSummaryText$;
import static bratenia.ccma.core.CommonMessages.fileFieldFileSummaryText$;
import static bratenia.ccma.core.CommonMessages.fileFieldFileToolTip$;
import static bratenia.ccma.core.CommonMessages.fileFieldFilesChooserButtonText$;
import static bratenia.ccma.core.CommonMessages.fileFieldSummaryText$;
import static bratenia.ccma.core.CommonMessages.plural;
import static bratenia.ccma.core.CommonMessages.pluralize;
import static bratenia.ccma.core.CommonMessages.printf;
import static bratenia.ccma.core.CommonMessages.singular;

import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.rangefield.IconTextField;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Shows the chosen files or directories and offers buttons to choose or clear them.
 */
public final class FileField extends Region {

    /**
     * Picks the dialog and the layout. The three single-path modes show a choose button beside the
     * field, while MULTI_OPEN leaves that button out and shows a row of files, directory and clear
     * buttons instead.
     */
    public static enum ChooserMode {
        FILE_SAVE,
        FILE_OPEN,
        DIRECTORY,
        MULTI_OPEN
    }

    private final FileDialog dialogs;

    private final ChooserMode mode;
    private final boolean clearable;

    /**
     * Insertion-ordered, so getSelectedPath returns the earliest added path and a list of several
     * paths is shown in the order they were added.
     */
    private final ObservableSet<Path> selectedPaths = FXCollections.observableSet(new LinkedHashSet<>());
    /**
     * Holds only the paths from the most recent choose, drop or clear. In MULTI_OPEN it is
     * replaced on each addition while selectedPaths keeps growing: choosing a and then b leaves
     * selectedPaths {a, b} and the snapshot {b}. No listener watches it, so changing it does not
     * redraw.
     */
    private final ObservableSet<Path> pathsSnapshot = FXCollections.observableSet(new LinkedHashSet<>());

    /**
     * When true, a single path is shown through FileUtils.toDisplayPath instead of being
     * abbreviated to the field width.
     */
    private final BooleanProperty relativeDisplay = new SimpleBooleanProperty(false);

    private final IconTextField pathField = new IconTextField();
    private final ImageView icon = new ImageView();
    /**
     * Text-less button whose icon and tooltip updateDisplay switches between add and clear; it is
     * only placed in the layout for the single-path modes.
     */
    private final Button chooseButton = new MnemonicButton(null, icon);
    private final Button filesButton = new MnemonicButton("  " + fileFieldFilesChooserButtonText$ + "  ");
    private final Button dirButton = new MnemonicButton("  " + fileFieldDirChooserButtonText$ + "  ");
    private final Button clearButton = new MnemonicButton(fileFieldClearButtonText$);

    public FileField(String title, FileDialog dialogs, ChooserMode mode) {
        this(title, dialogs, mode, false);
    }

    public FileField(String title, FileDialog dialogs, ChooserMode mode, boolean clearable) {
        Preconditions.checkNotNull(dialogs);
        Preconditions.checkNotNull(mode);
        this.mode = mode;
        this.dialogs = dialogs;
        this.clearable = clearable;
        // In the single modes, the dialog's initial path seeds both sets, so the field starts out
        // showing it; MULTI_OPEN always starts empty.
        if (mode != ChooserMode.MULTI_OPEN && dialogs.getInitialPath() != null) {
            selectedPaths.add(dialogs.getInitialPath());
            pathsSnapshot.add(dialogs.getInitialPath());
        }
        pathField.setFocusTraversable(false);  // Never want this to be focusable
        setFocusTraversable(false);
        // buildLayout must run before installListeners and updateDisplay, because both attach to
        // and fill the controls it places.
        buildLayout(title);
        installListeners();
        updateDisplay();
    }

    public ObservableSet<Path> getPathsSnapshot() {
        return pathsSnapshot;
    }

    public ObservableSet<Path> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * First path in insertion order, or null when nothing is chosen.
     */
    public Path getSelectedPath() {
        return selectedPaths.isEmpty() ? null : selectedPaths.iterator().next();
    }

    public FileDialog getDialogs() {
        assert dialogs != null;
        return dialogs;
    }

    public BooleanProperty relativeDisplayProperty() {
        return relativeDisplay;
    }

    /**
     * The handler only sees the ActionEvents this field fires for itself after a selection change,
     * because the button handler consumes the buttons' own action events before they can bubble up
     * here.
     */
    public void setActionHandler(EventHandler<ActionEvent> handler) {
        this.setEventHandler(ActionEvent.ACTION, handler);
    }

    public final IconTextField getPathField() {
        return pathField;
    }

    /**
     * Sends focus to the choose button when it is in the layout (single modes) and otherwise to
     * the files button of MULTI_OPEN, so the path field never takes focus.
     */
    @Override
    public void requestFocus() {
        // No focus on the label
        if (chooseButton.getParent() != null)
            chooseButton.requestFocus();
        else
            filesButton.requestFocus();
    }

    /**
     * Each managed child (here only the frame box) gets the whole area inside the insets,
     * centered, with its baseline placed at half the region height.
     */
    @Override
    protected void layoutChildren() {
        List<Node> managedChildren = getManagedChildren();
        final double width = getWidth();
        final double height = getHeight();
        final double top = getInsets().getTop();
        final double right = getInsets().getRight();
        final double left = getInsets().getLeft();
        final double bottom = getInsets().getBottom();
        for (int i = 0, size = managedChildren.size(); i < size; i++)
            layoutInArea(managedChildren.get(i), left, top, width - left - right, height - top - bottom, height / 2,
                    HPos.CENTER, VPos.CENTER);
    }

    private void buildLayout(String title) {
        setMinWidth(UiScale.scale(37));
        setMinHeight(Region.USE_PREF_SIZE);
        setPrefWidth(Region.USE_COMPUTED_SIZE);
        setPrefHeight(Region.USE_COMPUTED_SIZE);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the field never grows
        // past its preferred size.
        setMaxWidth(Double.NEGATIVE_INFINITY);
        setMaxHeight(Double.NEGATIVE_INFINITY);

        VBox frameBox = new VBox(UiScale.scale(0.583333)); // outer frame
        HBox controlBox = new HBox(UiScale.scale(0.5));  // path text field and "Open" button
        HBox.setHgrow(pathField, Priority.ALWAYS);
        Image leftIcon;
        if (mode == ChooserMode.DIRECTORY)
            leftIcon = ImageUtils.loadImage("/graphics/icons/common/16x16/folder.open.png");
        else
            leftIcon = ImageUtils.loadImage("/graphics/icons/common/16x16/document.png");
        pathField.setLeftIcon(leftIcon, null);
        pathField.setEditable(false);
        pathField.setFocusTraversable(false);
        pathField.setMaxWidth(Double.MAX_VALUE);
        controlBox.getChildren().add(pathField);
        // The choose button exists in every mode but only gets a parent in the single modes;
        // requestFocus relies on that parent to pick its target.
        if (mode != ChooserMode.MULTI_OPEN) {
            chooseButton.setMinWidth(USE_PREF_SIZE);
            controlBox.getChildren().add(chooseButton);
        }

        // Buttons for file and directory choosers plus a clear button
        HBox chooserButtonsBox = new HBox(UiScale.scale(1.0));
        chooserButtonsBox.setAlignment(Pos.CENTER);
        filesButton.setMaxWidth(Double.MAX_VALUE);
        dirButton.setMaxWidth(Double.MAX_VALUE);
        clearButton.setMaxWidth(Double.MAX_VALUE);
        chooserButtonsBox.getChildren().addAll(filesButton, dirButton, clearButton);

        if (!StringUtils2.isBlank(title)) {
            Label titleLabel = new Label(title);
            frameBox.getChildren().add(titleLabel);
        }

        frameBox.getChildren().addAll(controlBox);
        // The chooser row is only attached in MULTI_OPEN; in the other modes it never becomes part
        // of the scene.
        if (mode == ChooserMode.MULTI_OPEN)
            frameBox.getChildren().add(chooserButtonsBox);
        else
            chooserButtonsBox.setVisible(false);  // not shown
        getChildren().add(frameBox);
    }

    private void installListeners() {
        // A single path is abbreviated to fit the field's width, so a resize has to recompute the
        // text.
        pathField.widthProperty().addListener((o) -> updateDisplay());

        // One handler serves all four buttons and tells them apart by event source.
        // selectionChanged is set only after a clear or when a dialog returns a result, so
        // cancelling a single-mode dialog fires no event.
        EventHandler<ActionEvent> actionHandler = e -> {
            Object source = e.getSource();
            Window w = getScene().getWindow();
            boolean selectionChanged = false;
            if (source == clearButton) {
                // Reset to select nothing and clear also the path snapshot
                selectedPaths.clear();
                pathsSnapshot.clear();
                selectionChanged = true;
            } else if (source == chooseButton) {
                Path path = null;
                // When clearable, the choose button acts as a clear button once something is
                // chosen, which matches the clear icon and tooltip that updateDisplay sets.
                if (clearable && !selectedPaths.isEmpty()) {
                    // Same button is used as choose and as clear.
                    selectionChanged = true;
                    selectedPaths.clear();
                    pathsSnapshot.clear();
                } else if (mode == ChooserMode.FILE_OPEN) {
                    path = dialogs.chooseOpenFile(w);
                } else if (mode == ChooserMode.FILE_SAVE) {
                    // The save dialog starts from the current selection, or from null when nothing
                    // is chosen.
                    dialogs.setInitialPath(getSelectedPath());  // initial file..
                    path = dialogs.chooseSaveFile(w);
                } else if (mode == ChooserMode.DIRECTORY) {
                    path = dialogs.chooseDirectory(w);
                }
                // Choosing the path that is already selected still fires an event, but both sets
                // stay untouched, so no redraw follows.
                if (path != null) {
                    selectionChanged = true;
                    if (!selectedPaths.contains(path)) {
                        selectedPaths.clear();
                        selectedPaths.add(path);
                        pathsSnapshot.clear();
                        pathsSnapshot.add(path);
                    }
                }
            } else if (mode == ChooserMode.MULTI_OPEN) {
                Collection<Path> dropInPaths = Sets.newHashSet();
                if (source == filesButton) {
                    dropInPaths = dialogs.chooseOpenFiles(w);
                } else if (source == dirButton) {
                    Path p = dialogs.chooseDirectory(w);
                    if (p != null)
                        dropInPaths.add(p);
                }
                // chooseOpenFiles may return null, which counts as no change. Otherwise the paths
                // are appended to the selection, the set drops duplicates, and the snapshot is
                // replaced by just these paths.
                if (dropInPaths != null) {
                    selectionChanged = true;
                    selectedPaths.addAll(dropInPaths);
                    pathsSnapshot.clear();
                    pathsSnapshot.addAll(dropInPaths);
                }
            }
            // Consuming the button's event stops it from bubbling to this field's ACTION handler,
            // so listeners only see the event fired below, whose source is this field.
            e.consume();
            if (selectionChanged)
                this.fireEvent(new ActionEvent(this, this));
        };
        chooseButton.setOnAction(actionHandler);
        filesButton.setOnAction(actionHandler);
        dirButton.setOnAction(actionHandler);
        clearButton.setOnAction(actionHandler);
        // Changes to selectedPaths or to the relative-display flag redraw the field, as do width
        // changes.
        selectedPaths.addListener((InvalidationListener) obs -> updateDisplay());
        relativeDisplay.addListener((InvalidationListener) obs -> updateDisplay());

        // Support dragging files onto this control...
        Boolean foldersAccepted = mode == ChooserMode.DIRECTORY || mode == ChooserMode.MULTI_OPEN;
        // The single modes take only one dropped path, and folders are accepted only in DIRECTORY
        // and MULTI_OPEN.
        Boolean multiSelectAccepted = mode == ChooserMode.MULTI_OPEN;
        List<String> extensions = new ArrayList<>();
        for (FileChooser.ExtensionFilter f : dialogs.getFilters()) {
            for (String s : f.getExtensions()) {
                // Cuts the first character off each filter pattern, so "*.png" becomes ".png",
                // before the list is handed to the drop handler.
                extensions.add(s.substring(1));
            }
        }
        DragDropHandler dragDropHandler = new DragDropHandler(foldersAccepted, extensions.toArray(new String[0])) {
            @Override
            protected void onFilesDropped(List<Path> files) {
                // In a single mode, a drop of several paths is ignored entirely and fires no
                // event. One dropped path replaces the selection, while MULTI_OPEN appends to it.
                if (files.size() > 1 && !multiSelectAccepted)
                    return;
                if (!multiSelectAccepted)
                    selectedPaths.clear();
                selectedPaths.addAll(files);
                pathsSnapshot.clear();
                pathsSnapshot.addAll(files);
                // Unlike the button handler, a drop always fires an event, even when the dropped
                // path was already selected.
                FileField.this.fireEvent(new ActionEvent(FileField.this, FileField.this));
            }
        };
        setOnDragOver(dragDropHandler);
        setOnDragDropped(dragDropHandler);
    }

    private void updateDisplay() {
        // The clear button is only enabled while there is something to clear.
        clearButton.setDisable(selectedPaths.isEmpty());
        if (mode != ChooserMode.MULTI_OPEN) {
            // Add or Clear, DocFolder icon or Document icon
            Image iconImage;
            // Follows the same rule as the choose button's action: the clear icon and tooltip when
            // clearable and non-empty, otherwise the add-folder or add-document icon depending on
            // the mode.
            if (clearable && !selectedPaths.isEmpty())
                iconImage = ImageUtils.loadImage("/graphics/icons/common/16x16/clear.png");
            else if (mode == ChooserMode.DIRECTORY)
                iconImage = ImageUtils.loadImage("/graphics/icons/common/16x16/add.folder.png");
            else
                iconImage = ImageUtils.loadImage("/graphics/icons/common/16x16/add.document.png");
            icon.setImage(iconImage);
            String choiceString;
            if (clearable && !selectedPaths.isEmpty()) {
                // Uses the same button in clear mode when paths are set and clearable
                choiceString = fileFieldClearButtonToolTip$;
            } else {
                choiceString = fileFieldChooserButtonToolTip$;
            }
            chooseButton.setTooltip(new WrappingTooltip(pluralize(choiceString, mode == ChooserMode
                    .DIRECTORY)));
        }
        if (selectedPaths.isEmpty()) {
            pathField.setText("");
            pathField.setTooltip(null);
        } else if (selectedPaths.size() == 1) {
            String absPathStr = getSelectedPath().toAbsolutePath().toString();
            String pathStr;
            if (relativeDisplay.get()) {
                pathStr = FileUtils.toDisplayPath(getSelectedPath().toAbsolutePath()).toString();
            } else {
                // The abbreviated text must fit within the field width minus its left and right
                // insets; the tooltip always shows the full absolute path.
                Insets insets = pathField.getInsets();
                double availableWidth = pathField.getWidth() - insets.getRight() - insets.getLeft();
                pathStr = FileUtils.abbreviate(absPathStr, availableWidth, pathField.getFont());
            }
            pathField.setText(pathStr);
            pathField.setTooltip(new WrappingTooltip(printf(singular(fileFieldFileToolTip$),
                    getSelectedPath().toAbsolutePath().toString())));
        } else {
            // Several paths are shown as quoted display paths separated by spaces, so a and b
            // become "a" "b" once the trailing space is cut. There are at least two paths here, so
            // the buffer is never empty when the space is deleted.
            StringBuffer sb = new StringBuffer();
            for (Path file : selectedPaths) {
                sb.append('"').append(FileUtils.toDisplayPath(file)).append("\" ");
            }
            int sbLen = sb.length();
            sb.delete(sbLen - 1, sbLen);  // Remove trailing space
            String text = sb.toString();
            // If the quoted list is wider than the space inside the insets, file and directory
            // counts replace it. The tooltip lists the paths in full for up to eight and gives
            // counts beyond that.
            if (StringUtils2.measureWidth(text, pathField.getFont()) > pathField.getWidth() - pathField.getInsets().getLeft
                    () - pathField.getInsets().getRight())  // Text doesn't fit in available width
                pathField.setText(summarize(true));
            else
                pathField.setText(text);
            pathField.setTooltip(new WrappingTooltip(summarize(false)));
        }
    }

    /**
     * Builds text for several paths: counts when abbr is set or when there are more than eight
     * paths, otherwise one path per line.
     */
    private String summarize(boolean abbr) {
        String summary = null;
        if (abbr || selectedPaths.size() > 8) {
            // Give separate counts of files and directories
            int fileCount = 0;
            int dirCount = 0;
            for (Path path : selectedPaths) {
                // Files.isDirectory checks the file system at call time, so a path that no longer
                // exists is counted as a file.
                if (Files.isDirectory(path))
                    dirCount++;
                else
                    fileCount++;
            }
            String fileSummary = fileCount == 0 ? null : printf(pluralize(fileFieldFileSummaryText$, fileCount > 1),
                    fileCount);
            String dirSummary = dirCount == 0 ? null : printf(pluralize(fileFieldDirSummaryText$, dirCount > 1),
                    dirCount);
            // When both kinds are present, the plural summary form takes both counts, for example
            // 3 files and 2 directories; when only one kind is present, the singular form takes
            // just that count. summary stays null only for an empty set, and updateDisplay never
            // calls this with one.
            if (fileSummary != null && dirSummary != null)
                summary = printf(plural(fileFieldSummaryText$), fileSummary, dirSummary);
            else if (fileSummary != null)
                summary = printf(singular(fileFieldSummaryText$), fileSummary);
            else if (dirSummary != null)
                summary = printf(singular(fileFieldSummaryText$), dirSummary);
        } else { // Up to 8 items
            summary = Joiner.on('\n').join(selectedPaths);
        }
        return summary;
    }

}
