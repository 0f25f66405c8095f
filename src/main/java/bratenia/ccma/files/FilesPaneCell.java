/*
 * Draws one entry of the files pane as an indented label with an icon, plus an arrow that marks
 * the document's current file. Once the cell is first placed in a FilesPane, it listens to the
 * pane's open-folder set and current item, and it redraws only when its own open state or arrow
 * visibility would change. A double click on the selected item activates it through the pane.
 */
package bratenia.ccma.files;

import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.extension.FileUtils;

import java.nio.file.Path;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

final class FilesPaneCell extends ListCell<FileItem> {

    private final ImageView icon = new ImageView();
    private final HBox container = new HBox(UiScale.scale(0.25));
    private final Label label = new Label();
    private final ImageView arrow = ImageUtils.loadImageView(
            "/graphics/icons/common/16x16/left.arrow.png");
    // This keeps the last drawn open or closed state so the cell is rebuilt only when its own
    // folder changes, not on every change to the set.
    private boolean lastState = false;

    public FilesPaneCell() {
        setPrefWidth(1);

        //Listener on open folder paths -> refresh this cell when its folder is opened or closed
        final InvalidationListener filePathsListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // For example, opening some other folder does not change this cell's membership,
                // so nothing is redrawn; opening this cell's own folder flips the state, and the
                // icon then changes.
                final FilesPane filesPane = (FilesPane) getListView();
                final boolean nextSelectedState = getItem() != null
                        && filesPane.getFilePaths().contains(getItem().getPath());
                if (lastState != nextSelectedState) {
                    updateCell(getItem(), isEmpty());
                    lastState = nextSelectedState;
                }
            }
        };
        // Redraws only when the arrow's visibility no longer matches whether this cell's item
        // equals the pane's current item.
        final InvalidationListener currentItemListener = (obs) -> {
            final FilesPane filesPane = (FilesPane) getListView();
            final boolean nextSelectedState = getItem() != null
                    && ObjectUtils.equalsNullSafe(getItem(), filesPane.currentItemProperty().get());
            if (arrow.isVisible() != nextSelectedState) {
                updateCell(getItem(), isEmpty());
            }
        };

        //add the invalidation listeners once the cell is attached to a files pane
        listViewProperty().addListener(new ChangeListener<ListView<?>>() {
            @Override
            public void changed(ObservableValue<? extends ListView<?>> ov, ListView<?> t, ListView<?> t1) {
                // The listeners are attached the first time the cell lands in a FilesPane, and
                // this listener then removes itself so they are never attached twice.
                if (t1 instanceof FilesPane) {
                    final FilesPane filesPane = (FilesPane) t1;
                    filesPane.getFilePaths().addListener(filePathsListener);
                    filesPane.currentItemProperty().addListener(currentItemListener);
                    listViewProperty().removeListener(this);
                }
            }
        });
        // The selected-item check keeps a double click from activating an item that this cell does
        // not show.
        this.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY
                    && ((FilesPane) getListView()).getSelectionModel().getSelectedItem() == getItem()) {
                ((FilesPane) getListView()).activateSelected();
            }
        });

        label.setGraphic(icon);
        label.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        // A hidden arrow takes up no layout space, so the label can use the full width.
        this.arrow.managedProperty().bind(this.arrow.visibleProperty());
        container.getChildren().addAll(label, arrow);
    }

    @Override
    protected void updateItem(FileItem item, boolean bln) {
        updateCell(item, bln);
    }

    protected void updateCell(FileItem item, boolean bln) {
        final FilesPane filesPane = (FilesPane) getListView();
        super.updateItem(item, bln);

        // Non-empty cells show everything through the container graphic, which is why the text is
        // cleared.
        if (item != null && !bln) {
            setText(null);

            //figure out text for item
            final Path path = item.getRelativePath();
            final String text = FileUtils.leafName(path).toString();
            // Indents by one scaled unit for each level below the current folder; for example, a
            // relative path b/c/file has three names and gets two units.
            final double pad = (path.getNameCount() - 1) * UiScale.scale(1);
            container.setPadding(new Insets(0, 0, 0, pad));
            label.setText(text);

            //figure out icon for item
            Image nextIcon = FileType.detect(item.getPath()).getIcon();
            if (nextIcon == null && item.isFolder()) {
                if (filesPane.containsPath(item.getPath())) {
                    nextIcon = ImageUtils.loadImage("/graphics/icons/common/16x16/document.folder.png");
                } else {
                    nextIcon = ImageUtils.loadImage("/graphics/icons/common/16x16/folder.closed.png");
                }
            }
            icon.setImage(nextIcon);
            // Records the drawn state so the open-folder listener can tell when this cell actually
            // changes.
            lastState = filesPane.getFilePaths().contains(item.getPath());

            setGraphic(container);
            boolean nextSelectedState = ObjectUtils.equalsNullSafe(item, filesPane.currentItemProperty().get());
            arrow.setVisible(nextSelectedState);
        } else {
            setGraphic(null);
            setText(null);
            // Empty cells reset the state, so a reused cell starts out as closed.
            lastState = false;
        }

    }

}
