/*
 * Builds the right-click menu for the coupling and split list, where each entry wraps one of the
 * simulator's shared actions so enabling and firing follow those actions, while the labels come
 * from popup-specific messages. Entries are added in a fixed order: add, edit and remove, a
 * separator, uncouple, a separator, then the group toggle. Only the group toggle's label changes
 * after construction. It is recomputed each time the menu is populated, from the group action's
 * current text, so the menu offers grouping or ungrouping to match that action.
 */
package bratenia.ccma.spindef;

import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorActions;
import bratenia.ccma.simulator.SimulatorMessages;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Context menu for J coupling/split modifiers.
 */
final class ModifierListPopup extends ColorPalettePopup
{
    private final Simulator owner;
    /**
     * Kept as a field because its label is rewritten on every populate, unlike the other entries
     * whose text is fixed here.
     */
    private final MenuItem toggleGroupItem;

    /**
     * The simulator must be non-null. It supplies the actions and is kept for reading the group
     * action's text later.
     */
    ModifierListPopup(Simulator simulator)
    {
        Preconditions.checkNotNull(simulator);
        this.owner = simulator;

        SimulatorActions simulatorActions = simulator.getSimulatorActions();

        MenuItem item = new ActionMenuItem(simulatorActions.addJModifierAction);
        item.setText(SimulatorMessages.jModifierListPopupAddJModifierText$);
        addItem(item);
        item = new ActionMenuItem(simulatorActions.editJModifierAction);
        item.setText(SimulatorMessages.jModifierListPopupEditJModifierText$);
        addItem(item);
        item = new ActionMenuItem(simulatorActions.removeJModifierAction);
        item.setText(SimulatorMessages.jModifierListPopupRemoveJModifierText$);
        addItem(item);
        addItem(new SeparatorMenuItem());

        item = new ActionMenuItem(simulatorActions.uncoupleJModifierAction);
        item.setText(SimulatorMessages.jModifierListPopupUncoupleJModifierText$);
        addItem(item);

        addItem(new SeparatorMenuItem());

        toggleGroupItem = new ActionMenuItem(simulatorActions.groupJModifierAction);
        addItem(toggleGroupItem);
    }

    @Override
    protected boolean populateItems(Node anchorNode)
    {
        String text;
        // The group action's text is compared by reference against the ungroup action name. On a
        // match the ungroup label is shown, otherwise the group label.
        if(owner.getSimulatorActions().groupJModifierAction.getText() == SimulatorMessages.ungroupJModifierActionName$)
        {
            text = SimulatorMessages.jModifierListPopupUngroupJModifierText$;
        }
        else
        {
            text = SimulatorMessages.jModifierListPopupGroupJModifierText$;
        }
        toggleGroupItem.setText(text);
        // The label is set before delegating so the populated menu carries the current text.
        return super.populateItems(anchorNode);
    }
}
