package bratenia.ccma.libman.ui;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.table.ContextMenuBase;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.libman.AddToCompoundSetMenu;
import bratenia.ccma.libman.LibManMenu;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * The context pop-menu for the list of compound within a compound table.
 */
final class CompoundContextMenu extends ContextMenuBase {

    private final ActionMenuItem saveItem, deleteItem;
    private final AddToCompoundSetMenu actions;
    private final DisableableMenu exportMenu, simulateExportMenu;

    private final LibmanModule model;

    /**
     * Constructs a new CompoundContextMenu.
     * 
     * @param model the module that this menu is associated with.
     */
    CompoundContextMenu(LibmanModule model) {
        this.model = model;
        // A null module fails here, before any menu is built from it.
        Preconditions.checkNotNull(this.model);

        LibManMenu menu = model.getLibManMenu();

        // A single "Add To" menu is kept for the menu's lifetime and rebuilt on each popup.
        actions = new AddToCompoundSetMenu(model);

        saveItem = new ActionMenuItem(menu.sendToCompoundBuilderAction);

        deleteItem = new ActionMenuItem(menu.removeCompoundsAction);

        ActionMenuItem exportPack = new ActionMenuItem(menu.exportPackAction);
        ActionMenuItem exportTemplateCSV = new ActionMenuItem(menu.exportFilesAction);

        exportMenu = new DisableableMenu(LibManMessages.exportCompExportFromSetMenuName$);
        exportMenu.setGraphic(ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png"));
        exportMenu.getItems().setAll(exportPack, exportTemplateCSV);

        // create the simulate and export menu
        simulateExportMenu = new DisableableMenu("Simulate and Export",
                ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png"));
        simulateExportMenu.getItems()
                .addAll(new ActionMenuItem(menu.exportPackWithRefsAction), new ActionMenuItem(menu.exportFilesWithRefsAction));
    }

    @Override
    public void dispose() {
        // The "Add To" menu has its own listeners, which are released before the base menu is
        // disposed.
        actions.dispose();
        super.dispose();
    }

    @Override
    protected boolean populateItems(Node targ) {
        // The base populate fills in default items, which are saved and then appended after this
        // menu's own entries.
        super.populateItems(targ);

        // store the subitems menu
        ArrayList<MenuItem> subitems = Lists.newArrayList(getItems());

        // rebuild the "Add To" menu
        actions.rebuild();
        // Saved base items are re-added at the end, so nothing from the base is lost by this
        // clear.
        getItems().clear(); // clear the default base items

        // add items to the root compound menu

        getItems().addAll(actions, saveItem, new SeparatorMenuItem(), exportMenu);
        // add the simulate and export menu only
        // when cmx authoring is activated
        if (Activation.getInstance().isCmxAuthoring()) {
            // The simulate-and-export submenu appears only when CMX authoring is activated.
            getItems().add(simulateExportMenu);
        }
        getItems().addAll(new SeparatorMenuItem(), deleteItem);
        getItems().addAll(subitems);
        // An empty menu reports false.
        return !getItems().isEmpty();
    }

}
