/*
 * Builds the right-click menu for the compound set list. The constructor wraps actions from the
 * module's LibManMenu into menu items once, and populateItems rebuilds the visible item list from
 * those same objects every time the popup is about to show. A right-click on blank space, an empty
 * cell or any anchor that is not a list cell offers the three creation items. A right-click on the
 * selected set offers edit, rename, remove or clear, then export. A right-click on a set that is
 * not selected adds nothing. The parent popup's populateItems then makes the final show decision.
 */
package bratenia.ccma.d.compoundset;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.libman.LibManMenu;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.LibManMessages;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;

/**
 * This class implements the context menu for CompoundSets in the compound set list.
 *
 */
final class CompoundSetContextMenu
    extends ColorPalettePopup {

    private final ActionMenuItem createSetItem;
    private final ActionMenuItem createFromSelectionItem;
    private final ActionMenuItem importItem;
    private final ActionMenuItem editSmartItem;
    private final ActionMenuItem removeItem;
    private final ActionMenuItem clearItem;
    private final ActionMenuItem renameItem;
    private final DisableableMenu exportMenu;
    private final DisableableMenu simulateExportMenu;

    /**
     * Creates a new compound set context menu owned by the given context.
     *
     * @throws NullPointerException if context is null
     */
    public CompoundSetContextMenu (final LibmanModule context) {
        Preconditions.checkNotNull(context);

        // The menu whose actions every item below wraps is fetched before any item is built.
        LibManMenu menu = context.getLibManMenu();

        createSetItem = new ActionMenuItem(menu.newSmartCompoundSetAction);
        createFromSelectionItem = new ActionMenuItem(menu.newCompoundSetAction);
        importItem = new ActionMenuItem(menu.newCompoundSetFromProfileAction);
        editSmartItem = new ActionMenuItem(menu.editSmartCompoundSetAction);
        // Edit, rename and remove get context-menu labels through setText. The other items are
        // left with whatever text their ActionMenuItem gives them.
        editSmartItem.setText(LibManMessages.editSmartCSContextActionName$);
        renameItem = new ActionMenuItem(menu.renameCompoundSetAction);
        renameItem.setText(LibManMessages.startRenameCSContextActionName$);
        removeItem = new ActionMenuItem(menu.deleteCompoundSetAction);
        removeItem.setText(LibManMessages.removeSelectedActionName$);
        clearItem = new ActionMenuItem(menu.removeCompoundsFromSetAction);

        // Both export submenus are built here once and reused on every show, so their children are
        // added only in this constructor and never touched by populateItems.
        exportMenu =
                new DisableableMenu(LibManMessages.exportCompExportFromSetMenuName$,
                        ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png"));

        exportMenu.getItems().addAll(
                new ActionMenuItem(menu.exportReferencePackAction),
                new ActionMenuItem(menu.exportReferenceFilesAction));

        simulateExportMenu =
                new DisableableMenu("Simulate and Export",
                        ImageUtils.loadImageView("/graphics/icons/common/24x24/export.png"));

        simulateExportMenu.getItems().addAll(
                new ActionMenuItem(menu.exportPackWithRefsAction),
                new ActionMenuItem(menu.exportFilesWithRefsAction));

    }

    @Override
    protected boolean populateItems(Node anchor) {
        // Both stay null unless the anchor is a CompoundSetListCell. For a cell, showSelection is
        // the list's selected set and showClicked is the cell's item, which is null for an empty
        // cell and so falls into the creation branch.
        CompoundSet showSelection = null;
        CompoundSet showClicked = null;
        if (anchor instanceof CompoundSetListCell) {
            CompoundSetListCell cell = (CompoundSetListCell) anchor;
            showSelection = cell.getListView().getSelectionModel().getSelectedItem();
            showClicked = cell.getItem();
        }

        boolean show;
        // The same popup instance is reused for every right-click, so the previous show's items
        // must be removed before new ones are added.
        getItems().clear();
        if (showClicked == null) {
            getItems().addAll(createFromSelectionItem, importItem, createSetItem);
        }
        else if (showSelection == showClicked) {
            // This branch is reached only when the clicked set is the very instance that is
            // selected. Right-clicking any other set leaves the item list empty when it is passed
            // to the parent.
            boolean isSmart = showClicked instanceof SmartCompoundSet;
            // Edit is offered only for a SmartCompoundSet whose isNegated is true, and rename for
            // any set whose isNegated is true.
            boolean isSelectionList = showClicked.isNegated();

            if (isSmart && isSelectionList) {
                getItems().add(editSmartItem);
            }

            if (isSelectionList) {
                getItems().add(renameItem);
            }

            // the ALL set can't be deleted, only cleared
            if (showClicked == CompoundSet.ALL) {
                getItems().add(clearItem);
            }
            else {
                getItems().add(removeItem);
            }

            // Either clear or remove has just been added, so the list is never empty here and the
            // separator always sits before the export menu.
            if (!getItems().isEmpty()) {
                getItems().add(new SeparatorMenuItem());
            }

            getItems().add(exportMenu);

            // The simulate-and-export submenu appears only when activation reports CMX authoring.
            if (Activation.getInstance().isCmxAuthoring()) {
                getItems().add(simulateExportMenu);
            }
        }
        show = super.populateItems(anchor);
        return show;
    }
}
