/*
 * Holds the simulator's user-visible texts as public static String fields, which Eclipse NLS fills
 * from the bundle named in the static block when the class is first used. Each field takes the
 * value of the bundle key that matches its name exactly, dollar sign included, so renaming a field
 * means renaming its key as well. Other code reads the fields directly, or passes them to the
 * pluralize and printf helpers inherited from ConverterBase to fit in a count or an index. The
 * class has no instances and no state besides these fields.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.model.math.ConverterBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Tells ProGuard to keep the public members, because NLS looks the fields up by name at run time
 * and so needs each of them to exist under exactly the name declared here.
 */
@KeepPublicClassMembers
public final class SimulatorMessages extends ConverterBase {
	static {
		// NLS loads the properties file that matches this bundle name and assigns each key's text
		// to the field of the same name. Java runs static blocks and field initializers in textual
		// order, so an initializer added to any field below would overwrite the text loaded here.
		NLS.initializeMessages ("messages.en_US.simulator-messages", SimulatorMessages.class);
	}

	/**
	 * Private, so the class is used only through its static fields and the static helpers it
	 * inherits.
	 */
	private SimulatorMessages() {
		// cannot create instance
	}

	/**
	 * Every field from here on has no initializer, so the value NLS set stays in place. A field
	 * whose key is missing from the bundle gets an NLS missing-message text rather than null, so
	 * the user interface shows that text instead of failing.
	 */
	public static String addSpinDefinitionRedoMenuName$;
	public static String addSpinDefinitionUndoMenuName$;
	public static String addSpinSystemActionName$;
	public static String addSpinSystemRedoMenuName$;
	public static String addSpinSystemUndoMenuName$;
	public static String addJModifierActionName$;
	public static String addJModifierActionToolTip$;
	public static String addJModifierActionHotKey$;
	public static String addJModifierRedoMenuName$;
	public static String addJModifierUndoMenuName$;
	public static String adjustCentersRedoMenuName$;
	public static String adjustCentersUndoMenuName$;
	public static String adjustCentersAndScalingFactorRedoMenuName$;
	public static String adjustCentersAndScalingFactorUndoMenuName$;
	public static String adjustScalingFactorRedoMenuName$;
	public static String adjustScalingFactorUndoMenuName$;
	public static String adjustWidthRedoMenuName$;
	public static String adjustWidthUndoMenuName$;
	public static String closeSimulationActionHotKey$;
	public static String closeSimulationActionName$;
	public static String exitSimulatorActionName$;
	public static String clusterNavigatorTitle$;
	public static String clusterNavHoverTitle$;
	public static String clusterNavSpinSysHoverTitle$;
	public static String centrePaneSpinDefListTitle$;
	public static String centrePaneSpinSystemLabelText$;
	public static String spindDefPaneAllContentText$;
	public static String spindDefPaneAllContentEmptyText$;
	public static String spindDefPaneCenterLabelText$;
	public static String spindDefPaneJumpToolTip$;
	public static String spindDefPaneJModifiersLabelText$;
	public static String spindDefPaneProtonsLabelText$;
	public static String spindDefPaneTitleLabelText$;
	public static String spindDefPaneWidthLabelText$;
	public static String spindDefPaneSplitText$;
	public static String spindDefPaneCouplingText$;
	public static String spindDefPaneAddJModifierButtonText$;
	public static String spindDefPaneEditJModifierButtonText$;
	public static String spindDefPaneRemoveJModifierButtonText$;
	public static String infoPaneFreqLabelText$;
	public static String infoPanelNumTransitionsLabelText$;
	public static String infoPanelNumTransitionsContentText$;
	public static String infoPanelNumJModifiersLabelText$;
	public static String infoPaneNumSpinSysLabelText$;
	public static String infoPaneTitleLabelText$;
	public static String infoPaneFreqLockedWarningText$;
	public static String editJModifierActionName$;
	public static String editJModifierActionToolTip$;
	public static String editJModifierRedoMenuName$;
	public static String editJModifierUndoMenuName$;
	public static String editFrequencyRedoMenuName$;
	public static String editFrequencyUndoMenuName$;
	public static String editJValueRedoMenuName$;
	public static String editJValueUndoMenuName$;
	public static String editProtonsRedoMenuName$;
	public static String editProtonsUndoMenuName$;
	public static String frequencySimLinePopupMenuSelectDefMenuItemName$;
	/**
	 * Used as a printf pattern with the selected spin system index as its only argument. The
	 * status bar item also formats it once with 99, only to size its label before any spin system
	 * is selected.
	 */
	public static String statusBarSpinSysText$;
	public static String graphInfoLinesAddingModeText$;
	public static String graphInfoLinesSpinSystemText$;
	public static String graphInfoLinesSpinDefsText$;
	public static String graphInfoLinesCenterText$;
	public static String graphInfoLinesSumlineAreaText$;
	public static String groupJModifierActionName$;
	public static String groupJModifierRedoMenuName$;
	public static String groupJModifierUndoMenuName$;
	public static String ungroupJModifierActionName$;
	public static String ungroupJModifierRedoMenuName$;
	public static String ungroupJModifierUndoMenuName$;
	/**
	 * NLS matches fields by name only, so the order and grouping of these declarations have no
	 * effect on which text each field gets.
	 */
	public static String jModifierDialogAddTitle$;
	public static String jModifierDialogEditTitle$;
	public static String jModifierDialogJValueLabelText$;
	public static String jModifierDialogUncoupledRadioButtonText$;
	public static String jModifierDialogSplitCountLabelText$;
	public static String jModifierDialogCoupledRadioButtonText$;
	public static String jModifierDialogToLabelText$;
	public static String jModifierDialogUsingLabelText$;
	public static String jModifierDialogToComboBoxRendererText$;
	public static String jModifierDialogUsingComboBoxCurrentSplitText$;
	public static String jModifierDialogUsingComboBoxNewSplitText$;
	public static String jModifierDialogUsingComboBoxSplitText$;
	public static String jModifierDialogWarningText$;
	public static String jModifierListPopupAddJModifierText$;
	public static String jModifierListPopupEditJModifierText$;
	public static String jModifierListPopupRemoveJModifierText$;
	public static String jModifierListPopupUncoupleJModifierText$;
	public static String jModifierListPopupUngroupJModifierText$;
	public static String jModifierListPopupGroupJModifierText$;
	public static String jvaluesDraggerUndisplayableLabelText$;
	public static String jvaluesDraggerCouplingLabelText$;
	public static String jvaluesDraggerSplitLabelText$;
	public static String jvaluesDraggerHzValueText$;
	public static String legendSimLineDescriptionText$;
	public static String legendSimLineLabel$;
	public static String legendSelectionLineDescriptionText$;
	public static String legendSelectionLineLabel$;
	public static String menuBarEditMenuName$;
	public static String menuBarFileMenuName$;
	public static String menuBarFileMenuExportSubmenuName$;
	public static String menuBarSimulationMenuName$;
	public static String menuBarToolsMenuName$;
	public static String menuBarViewMenuName$;
	public static String openSimulationNewActionHotKey$;
	public static String openSimulationNewActionName$;
	public static String openSimulationDefaultNewFilename$;
	public static String openSimulationFileDelayDialogText$;
	public static String openSimulationFileFileChooserTitle$;
	public static String openSimulationFileOpenActionHotKey$;
	public static String openSimulationFileOpenActionName$;
	public static String openSimulationFileOpenRecentActionName$;
	public static String reassignSpinDefRedoMenuName$;
	public static String reassignSpinDefUndoMenuName$;
	public static String reassignSpinDefActionName$;
	/**
	 * Passed to pluralize with a flag that is true whenever the number of selected spin
	 * definitions is not one, for example zero or two, so the context menu label follows the size
	 * of the selection.
	 */
	public static String reassignSpinDefPopupName$;
	public static String reassignSpinDefDlgTitle$;
	public static String reassignSpinDefDlgMainText$;
	public static String reassignSpinDefDlgNewDefText$;
	public static String reassignSpinDefDlgCoupledText$;
	public static String reassignSpinDefDlgSpinSysText$;
	public static String reassignSpinDefDlgBrokenCouplngsMsg$;
	public static String reassignSpinDefDlgOkProceedMsg$;
	public static String removeJModifierActionName$;
	public static String removeJModifierActionToolTip$;
	public static String removeJModifierRedoMenuName$;
	public static String removeJModifierUndoMenuName$;
	public static String removeSpinDefinitionActionName$;
	/**
	 * Also passed through pluralize with the same selection-size flag, to label the context menu's
	 * remove item.
	 */
	public static String removeSpinDefinitionPopupName$;
	public static String removeSpinDefinitionRedoMenuName$;
	public static String removeSpinDefinitionUndoMenuName$;
	public static String removeSpinDefinitionActionHotKey$;
	public static String removeSpinSystemActionName$;
	public static String removeSpinSystemRedoMenuName$;
	public static String removeSpinSystemUndoMenuName$;
	public static String saveSimulationFileDelayDialogText$;
	public static String saveSimulationFileFileChooserTitle$;
	public static String saveSimulationFileSaveActionHotKey$;
	public static String saveSimulationFileSaveActionName$;
	public static String saveSimulationFileSaveAsActionName$;
	public static String selectAllActionHotKey$;
	public static String selectAllActionName$;
	public static String simulationWarningTitle$;
	public static String simulationWarningText$;
	public static String simulationWarningShortText$;
	public static String spinDefPaneSideBarName$;
	public static String spinDefListCellText$;
	public static String toggleJValuesDraggerActionName$;
	public static String toggleSpinNavigatorActionName$;
	public static String toggleAddSpinDefModeOnActionName$;
	public static String toggleAddSpinDefModeOffActionName$;
	public static String toggleAddModeActionHotKey$;
	public static String toggleAddModeIntroduceTitle$;
	public static String toggleAddModeIntroduceText$;
	public static String uncoupleJModifierActionName$;
	public static String uncoupleJModifierRedoMenuName$;
	public static String uncoupleJModifierUndoMenuName$;
	public static String zoomToClusterNextName$;
	public static String zoomToClusterPrevName$;
	public static String unitTestString$;

	/**
	 * Loaded by the same static block as the fields above; the blank line before these two makes
	 * no difference to NLS.
	 */
	public static String welcomeDialogMainText$;
	public static String welcomeDialogSampleText$;
}
