package bratenia.ccma.simulator;

import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;

import com.google.common.base.Preconditions;

import javafx.scene.control.MenuItem;

/**
 * Sets up a context menu for the selected spin definitions
 */
public class SpinDefPopupMenu extends ColorPalettePopup {

	/**
	 * Constructor
	 * @param simulator the simulator whose actions and selection the menu uses
	 */
	public SpinDefPopupMenu (final Simulator simulator) {
		Preconditions.checkNotNull (simulator);
		
		final SimulatorActions actions = simulator.getSimulatorActions ();
		// Anything other than exactly one selected definition, including none, uses the plural
		// wording.
		final boolean plural = simulator.getModel ().getSelectedSpinDefs ().size () != 1;
		
		// Uses the action's own label, unlike the two items below, which take a text that depends
		// on how many definitions are selected.
		addItem (new ActionMenuItem (actions.addJModifierAction));
		
		MenuItem item = new ActionMenuItem (actions.reassignSpinDefAction);
		item.setText (SimulatorMessages.pluralize (SimulatorMessages.reassignSpinDefPopupName$, plural));
		addItem (item);
		
		item = new ActionMenuItem (actions.removeSpinDefAction);
		item.setText (SimulatorMessages.pluralize (SimulatorMessages.removeSpinDefinitionPopupName$, plural));
		addItem (item);
	}
}
