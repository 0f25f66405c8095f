package bratenia.ccma.profiler;

import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.RadioItem;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.overlay.OverlaySettings;

import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/** Allows selection of compound concentration unit.
 * 
 *
 */
public final class ConcUnitsMenu extends DisableableMenu {
	
	/** The profiler view. */
	private final ProfilerWindow profiler;
	
	/** Group for radio buttons representing concentration unit selection.  */
	private final ToggleGroup unitGroup;
	
	/** Listener for concentration unit changes. */
	private StateListener unitListener;
	
	/** Create a menu for selecting concentration units.
	 * 
	 * @param profiler
	 *            the profiler module (not null)
	 * @throws NullPointerException
	 *             if <code>profiler</code> is null
	 */
	public ConcUnitsMenu(final ProfilerWindow profiler) {
		// The toggle group must exist before buildItems runs, since each item joins it there.
		super(ProfilerMessages.menuBarConcUnitsSubmenuName$);
		unitGroup = new ToggleGroup();
		unitListener = null;
		this.profiler = profiler;
		// Items are built and a unit selected before the listener is attached, so the initial
		// selection raises no listener callback from this menu.
		buildItems();
		init();
	}
	
	private void init() {
		// Re-selects the matching radio item whenever the model's concentration unit changes.
		unitListener = key -> selectCurrentUnit();
		profiler.getModel().addListener(unitListener, OverlaySettings.SettingKey.CONC_UNIT);
	}
	
	/** Create menu items and add them to the menu. */
	private void buildItems() {
		final ProfilerMenuController menuController = profiler.getProfilerState();
		
		// All three items share one toggle group, so at most one unit is shown selected at a time.
		final RadioItem mmolItem = new RadioItem(menuController.mmolPerLitreAction);
		mmolItem.setMnemonicParsing(false);	// don't want leading underscore messing up the name
		mmolItem.setUserData(ConcentrationUnit.MMOL_PER_LITRE);
		mmolItem.setToggleGroup(unitGroup);
		
		final RadioItem micromolItem = new RadioItem(menuController.micromolPerLitreAction);
		micromolItem.setMnemonicParsing(false);	// don't want leading underscore messing up the name
		micromolItem.setUserData(ConcentrationUnit.MICROMOL_PER_LITRE);
		micromolItem.setToggleGroup(unitGroup);
		
		final RadioItem mgItem = new RadioItem(menuController.mgPerDlAction);
		mgItem.setMnemonicParsing(false);	// don't want leading underscore messing up the name
		mgItem.setUserData(ConcentrationUnit.MG_PER_DLITRE);
		mgItem.setToggleGroup(unitGroup);
		
		/* Add items to the menu. */
		this.getItems().addAll(mmolItem, micromolItem, mgItem);
		
		// Done here so the menu opens with the model's current unit already checked.
		selectCurrentUnit();
	}
	
	/** Select the button corresponding to the currently-selected unit. */
	private void selectCurrentUnit() {
		final ConcentrationUnit targetUnit = profiler.getModel().getConcUnit();
		
		for (final Toggle toggle : unitGroup.getToggles()) {
			// Reference comparison works because the user data holds the enum constants
			// themselves.
			if (toggle.getUserData() == targetUnit) {
				toggle.setSelected(true);
				break;
			}
		}
		
		/* If we didn't select a button, start with the first one.*/
        if (unitGroup.getSelectedToggle() == null) {
        	((RadioItem) this.getItems().get(0)).fire();
        }
	}
	
}
