/*
 * Builds the right-click menu for file list cells. Its items are created once and wired to the
 * owning pane's open, open-in-new-window and overlay operations, all acting on the list's current
 * selection. `populateItems` rebuilds the visible items each time the menu is shown, based on
 * whether the selected item is a folder, whether its path exists, and whether the host's document
 * is loaded with data.
 */
package bratenia.ccma.files;

import static bratenia.ccma.core.CommonMessages.*;

import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.overlay.Component;
import bratenia.utils.OperatingSystem;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

final class FilesPaneContextMenu extends ColorPalettePopup {
    private static final Image folderIcon =
        ImageUtils.loadImage("/graphics/icons/common/24x24/document.folder.png");
    private static final Image closedFolderIcon =
        ImageUtils.loadImage("/graphics/icons/common/24x24/folder.closed.png");
    private static final Image warningIcon =
        ImageUtils.loadImage("/graphics/icons/common/16x16/warning.png");
    
    private final MenuItem openItem;
    private final MenuItem openNewWindowItem;
    private final MenuItem revealItem;
    private final MenuItem addToOverlaysItem;
    private final MenuItem expandItem;
    private final MenuItem missingItem;
    
    FilesPaneContextMenu(FilesPane browser) {
        Preconditions.checkNotNull(browser);
        
        openItem =
            new ActionMenuItem(filesPaneOpenActionName$, ImageUtils.loadImageView(
                "/graphics/icons/common/24x24/open.png"));
        openNewWindowItem =
            new ActionMenuItem(filesPaneOpenNewWinActionName$, ImageUtils.loadImageView(
                "/graphics/icons/common/24x24/open.png"));
        // The reveal icon is chosen by operating system, falling back to the generic open icon on
        // any other system.
        String revealImg;
        if (OperatingSystem.isMac()) {
            revealImg = "/graphics/icons/common/24x24/mac.png";
        }
        else if (OperatingSystem.isWindows()) {
            revealImg = "/graphics/icons/common/24x24/windows.png";
        }
        else if (OperatingSystem.isLinux()) {
            revealImg = "/graphics/icons/common/24x24/linux.png";
        }
        else {
            revealImg = "/graphics/icons/common/24x24/open.png";
        }
        revealItem =
            new ActionMenuItem(filesPaneRevealInOSActionName$, ImageUtils.loadImageView(revealImg));
        addToOverlaysItem =
            new ActionMenuItem(filesPaneAddToOverlaysActionName$, ImageUtils.loadImageView(
                "/graphics/icons/common/24x24/add.overlays.png"));
        
        expandItem = new ActionMenuItem(filesPaneExpandActionName$,
            new ImageView(folderIcon));
        missingItem = new ActionMenuItem(fileCannotBeFound$,
            new ImageView(warningIcon));
        
        // Handlers read the selection when clicked rather than capturing an item, so one menu
        // instance serves every cell.
        AbstractFilesPane manager = browser.getOwner();
        openItem.setOnAction(e -> manager.openItem(false, 
            browser.getSelectionModel().getSelectedItem()));
        openNewWindowItem.setOnAction(e -> manager.openItem(true,
            browser.getSelectionModel().getSelectedItem()));
        addToOverlaysItem.setOnAction(e -> manager.openInTab(
            browser.getSelectionModel().getSelectedItem()));
        // Reveal browses to the parent folder of the selected item rather than the item itself.
        revealItem.setOnAction(e -> DesktopUtils.browse(browser.getSelectionModel().getSelectedItem().getPath().getParent().toUri()));
        
        // Toggles whether the folder's path is held by the list: it is removed if present and
        // added otherwise. `populateItems` labels the item to match.
        expandItem.setOnAction(e -> {
            final FileItem item = browser.getSelectionModel().getSelectedItem();
            if (browser.containsPath(item.getPath())) {
                browser.removePath(item.getPath());
            }
            else {
                browser.addPath(item.getPath());
            }
        });
    }
    
    @Override
    protected boolean populateItems(Node owner) {
        final FilesPaneCell o = (FilesPaneCell) owner;
        final FilesPane list = (FilesPane) o.getListView();
        final FileItem item = list.getSelectionModel().getSelectedItem();
        getItems().clear();
        // Items are shown only when the clicked cell holds the very same selected object;
        // otherwise the menu stays empty.
        if (item != null && item == o.getItem()) {
            // Folders get the expand or collapse toggle with a matching icon, plus reveal. A
            // folder whose path no longer exists shows only the warning item.
            if (item.isFolder()) {
                if (list.containsPath(item.getPath())) {
                    expandItem.setText(filesPaneCollapseActionName$);
                    ((ImageView) expandItem.getGraphic()).setImage(closedFolderIcon);
                }
                else {
                    expandItem.setText(filesPaneExpandActionName$);
                    ((ImageView) expandItem.getGraphic()).setImage(folderIcon);
                }
                if (item.getPath().toFile().exists()) {
                    getItems().addAll(expandItem, revealItem);
                }
                else {
                    getItems().addAll(missingItem);
                }
            }
            else if (item.getPath().toFile().exists()) {
                getItems().addAll(openItem, openNewWindowItem, revealItem);
                // Adding to overlays is offered only when the host's document is loaded and has
                // data, which the overlay task needs.
                Component component = (Component)list.getOwner().getHost();
                if (component.getDocument().isLoaded() &&
                    component.getDocument().getData() != null) {
                    getItems().add(addToOverlaysItem);
                }
            }
            else {
                getItems().addAll(missingItem);
            }
        }
        return super.populateItems(owner);
    }
}
