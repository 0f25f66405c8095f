/*
 * Builds the Processor module's menu bar and a separate tool bar from the actions held in the
 * module's ProcessorActions, so a menu item and a tool bar button for the same action share one
 * Action object. The constructor fills the menus first and then the tool bar. Both are built only
 * there, and dispose empties them before handing over to the superclass.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.MnemonicMenuBar;
import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.module.ModuleMenuBar;
import bratenia.ccma.ui.action.Action;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

/**
 * The menu bar of the Processor and the tool bar shown under it. Every item runs one of the
 * module's actions, so items enable and disable with their actions.
 */
final class TopBar extends ModuleMenuBar {

    private final ProcessorModule processor;
    private final ToolBar toolBar;

    TopBar(final ProcessorModule processor) {
        super(processor);
        Preconditions.checkNotNull(processor);
        // Must be assigned before the two build calls below, which both reach the actions through
        // this field.
        this.processor = processor;
        buildMenus();
        // Built after the menus, so it is never part of getMenus(); getToolBar is the only way to
        // reach it.
        toolBar = buildToolBar();
    }

    /**
     * The tool bar with the most used actions, placed under the menu bar by the window.
     */
    public ToolBar getToolBar() {
        return toolBar;
    }

    @Override
    public void dispose() {
        // Empties both containers before the superclass disposes. Nothing refills them, because
        // the build methods run only from the constructor, so a disposed bar stays empty.
        getMenus().clear();
        toolBar.getItems().clear();
        super.dispose();
    }

    /**
     * The menus are added in their left-to-right order; mnemonics are assigned once all exist.
     */
    private void buildMenus() {
        final ProcessorActions actions = processor.getProcessorActions();
        // Each null in the argument list becomes a separator. The File menu gets nine entries: six
        // action items split into four groups by three separators.
        getMenus().add(buildMenu(Messages.menuBarFileMenuName$,
                actions.openAction, actions.closeAction, null,
                actions.saveAction, actions.saveAsAction, null,
                actions.sendToProfilerAction, null,
                actions.exitAction));
        getMenus().add(buildMenu(Messages.menuBarEditMenuName$,
                actions.undoAction, actions.redoAction, null,
                actions.editEffectAction, actions.clearEffectAction));
        getMenus().add(buildMenu(Messages.menuBarProcessMenuName$,
                actions.phasingAction, actions.baselineCorrectionAction, actions.shimCorrectionAction,
                actions.lineBroadeningAction, actions.regionDeletionAction, actions.reverseAction, null,
                actions.addSubtractSpectrumAction));
        getMenus().add(buildMenu(Messages.menuBarCalibrateMenuName$,
                actions.csiAction, actions.customCsiAction, actions.phAction));
        getMenus().add(buildMenu(Messages.menuBarExportMenuName$,
                actions.exportJCampAction, actions.exportFreqTraceAction, actions.exportTimeTraceAction, null,
                actions.exportGraphAction));
        getMenus().add(buildMenu(Messages.menuBarBatchMenuName$,
                actions.batchConvertAction, actions.batchProcessAction, null,
                actions.batchExportJcampAction, actions.batchExportTraceAction));
        // addMenu and addCommonMenus run after the six menus above and before mnemonics are
        // assigned, so the last step sees whatever those superclass calls put on the bar.
        addMenu(ModuleId.PROCESSOR);
        addCommonMenus(actions);
        MnemonicMenuBar.assignMnemonics(this);
    }

    /**
     * A menu with one item per action; a null action stands for a separator.
     */
    private static Menu buildMenu(final String name, final Action... actions) {
        // The actions are taken in argument order, which becomes the top-to-bottom order of the
        // items. An empty argument list gives an empty menu, and a repeated action gives two items
        // for it.
        final Menu menu = new DisableableMenu(name);
        final List<MenuItem> items = menu.getItems();
        for (final Action action : actions) {
            items.add(action == null ? new SeparatorMenuItem() : new ActionMenuItem(action));
        }
        return menu;
    }

    /**
     * Holds a subset of the menu actions, added left to right: thirteen buttons in five groups
     * split by four separators. For example, customCsiAction is in the Calibrate menu but has no
     * button.
     */
    private ToolBar buildToolBar() {
        final ProcessorActions actions = processor.getProcessorActions();
        final ToolBar bar = new ToolBar();
        final List<Node> items = bar.getItems();
        items.add(new ToolbarButton(actions.openAction));
        items.add(new ToolbarButton(actions.saveAction));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.undoAction));
        items.add(new ToolbarButton(actions.redoAction));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.phasingAction));
        items.add(new ToolbarButton(actions.baselineCorrectionAction));
        items.add(new ToolbarButton(actions.shimCorrectionAction));
        items.add(new ToolbarButton(actions.lineBroadeningAction));
        items.add(new ToolbarButton(actions.regionDeletionAction));
        items.add(new ToolbarButton(actions.reverseAction));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.csiAction));
        items.add(new ToolbarButton(actions.phAction));
        items.add(new Separator());
        items.add(new ToolbarButton(actions.sendToProfilerAction));
        return bar;
    }
}
