/*
 * Holds the Customizer module's user-visible texts as public static String fields that Eclipse NLS
 * fills from a properties bundle when the class is first initialized. Each field receives the
 * value of the bundle key whose name matches it exactly, including the trailing dollar sign, so a
 * field and its key must always be renamed together. The ProGuard keep annotation matters for the
 * same reason: NLS finds the fields by their names through reflection, and a renamed member would
 * no longer match its key. Other classes read the fields directly, set them as menu text, or pass
 * them to the printf, plural and pluralize helpers reached through this class, as the status bar
 * does for cluster and peak counts.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.model.math.ConverterBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * CustomizerMessages holds the localizable messages of the Customizer module.
 */
@KeepPublicClassMembers
@SuppressWarnings("javadoc")
public final class CustomizerMessages extends ConverterBase {

  /**
   * The fields are left non-final and have no initializers because NLS assigns each one
   * reflectively in the static block below. A final field could not be set that way, and any
   * initializer would be overwritten when the block runs. Undo and redo labels come in pairs, so
   * each direction of a command has its own text.
   */
  public static String addPeakRedoMenuName$;
  public static String addPeakUndoMenuName$;
  public static String adjustPeaksRedoMenuName$;
  public static String adjustPeaksUndoMenuName$;
  public static String adjustPeakCentersRedoMenuName$;
  public static String adjustPeakCentersUndoMenuName$;
  public static String adjustPeakHeightsRedoMenuName$;
  public static String adjustPeakHeightsUndoMenuName$;
  public static String adjustPeakWidthsRedoMenuName$;
  public static String adjustPeakWidthsUndoMenuName$;

  public static String adjustTransformClearStatusBarMsg$;
  public static String adjustTransformAdjustStatusBarMsg$;

  public static String authorDialogLabelText$;
  public static String authorDialogTitleText$;
  public static String authorDialogBadAuthorText$;

  public static String adjustTransformWindowsRedoMenuName$;
  public static String adjustTransformWindowsUndoMenuName$;
  public static String clearTransformWindowsRedoMenuName$;
  public static String clearTransformWindowsUndoMenuName$;
  public static String clearSelectedTransformWindowsActionName$;
  public static String defaultTransformWindowsRedoMenuName$;
  public static String defaultTransformWindowsUndoMenuName$;
  public static String defaultTransformWindowsSelectedActionName$;

  public static String centerPanelFrequencyWarningText$;
  public static String centerPanelSelectionLabelText$;
  public static String centerPanelCenterLabelText$;
  public static String centerPanelWidthLabelText$;
  public static String centerPanelAmpLabelText$;
  public static String centerPanelAreaLabelText$;
  public static String centerPanelEditButtonText$;
  public static String centerPanelVariousWidthText$;

  /**
   * Action names and their hot keys are separate fields backed by separate bundle keys, so
   * changing the wording of a menu label in the bundle leaves its hot key string untouched, and
   * each can be edited without the other.
   */
  public static String closeCompoundFileActionName$;
  public static String closeCompoundFileActionHotKey$;

  public static String clusterNavPhSensitiveText$;
  public static String clusterNavNotPhSensitiveText$;

  public static String exitCustomizerActionName$;

  public static String compDetailsRedoMenuName$;
  public static String compDetailsUndoMenuName$;
  public static String compDetailsActionName$;
  public static String compDetailsTitleText$;
  public static String compDetailsGeneralTabTitleText$;
  public static String compDetailsAdvancedTabTitleText$;
  public static String compDetailsCommentTabTitleText$;
  public static String compDetailsNameLabelText$;
  public static String compDetailsAuthorLabelText$;
  public static String compDetailsUUIDLabelText$;
  public static String compDetailsGenerateButtonText$;
  public static String compDetailsFrequencyLabelText$;
  public static String compDetailsConcentrationLabelText$;
  public static String compDetailsFitStyleLabelText$;
  public static String compDetailsPeakBasedRadioText$;
  public static String compDetailsRegionBasedRadioText$;
  public static String compDetailsLastSaveLabelText$;
  public static String compDetailsLastSaveDateFormat$;
  public static String compDetailsCCIDLabelText$;
  public static String compDetailsPHRangeLabelText$;
  public static String compDetailsPulseSequenceLabelText$;
  public static String compDetailsNameDescription$;
  public static String compDetailsAuthorDescription$;
  public static String compDetailsUUIDDescription$;
  public static String compDetailsFrequencyDescription$;
  public static String compDetailsConcentrationDescription$;
  public static String compDetailsPeakBasedDescription$;
  public static String compDetailsRegionBasedDescription$;
  public static String compDetailsLastSaveDescription$;
  public static String compDetailsCCIDDescription$;
  public static String compDetailsValidPHDescription$;
  public static String compDetailsPulseSequenceDescription$;
  public static String compDetailsBadNameText$;
  public static String compDetailsBadUUIDText$;
  public static String compDetailsBrateniaIDStatus$;
  public static String compDetailsDefaultNameText$;
  public static String compDetailsNameChangedDialogText$;
  public static String compDetailsNameChangedDialogTitle$;

  public static String compoundLinePopupSelectPeakMenuName$;
  public static String compoundLinePopupSelectClusterMenuName$;

  public static String editPeaksDialogSummaryText$;
  public static String editPeaksDialogCenterLabelText$;
  public static String editPeaksDialogAmplitudeLabelText$;
  public static String editPeaksDialogWidthLabelText$;
  public static String editPeaksDialogSameWidthStatusText$;
  public static String editPeaksDialogAmpTooHighText$;
  public static String editPeaksDialogAmpTooLowText$;
  public static String editPeaksDialogCenterTooHighText$;
  public static String editPeaksDialogCenterTooLowText$;
  public static String editPeaksDialogWidthTooHighText$;
  public static String editPeaksDialogWidthTooLowText$;
  public static String editPeaksDialogNoVarsText$;

  public static String editPeaksActionName$;
  public static String editPeaksActionHotKey$;
  public static String editPeaksActionToolTip$;

  public static String editTransformWindowActionName$;
  public static String editTransformWindowActionHotKey$;

  public static String phSensitivitiesRedoMenuName$;
  public static String phSensitivitiesUndoMenuName$;
  public static String phSensitivitiesActionName$;
  public static String phSensitivitiesActionHotKey$;
  public static String phSensitivitiesCenterExpn$;
  public static String phSensitivitiesXformExpn$;
  public static String phSensitivitiesDataPointsDialogTitle$;
  public static String phSensitivitiesDataPointsFileFieldLabel$;
  public static String phSensitivitiesDataPointsDescText$;
  public static String phSensitivitiesDataPointsNoCompsMsg$;
  public static String phSensitivitiesDataPointsCompsSelectedMsg$;
  public static String phSensitivitiesDialogTitleText$;
  public static String phSensitivitiesSetPointsButtonText$;
  public static String phSensitivitiesSetPointsButtonTooltip$;
  public static String phSensitivitiesOptimizeButtonText$;
  public static String phSensitivitiesOptimizeButtonTooltip$;
  public static String phSensitivitiesSnapCheckBoxText$;
  public static String phSensitivitiesSnapCheckBoxTooltip$;
  public static String phSensitivitiesAcceptButtonText$;
  public static String phSensitivitiesCancelButtonText$;
  public static String phSensitivitiesMorePointsStatus$;
  public static String phSensitivitiesOptimizeNowStatus$;
  public static String phSensitivitiesAcceptNowStatus$;
  public static String phSensitivitiesNoOverlayStatus$;
  public static String phSensitivitiesReadingPointsDelayText$;
  public static String phSensitivitiesOptimizingDelayText$;
  public static String phSensitivitiesCantReadPointsText$;
  public static String phSensitivitiesBadPhRangeText$;
  public static String phSensitivitiesBadNumClustersText$;
  public static String phSensitivitiesWarningDialogTitle$;
  public static String phSensitivitiesChartTitleText$;
  public static String phSensitivitiesCenterLineTitle$;
  public static String phSensitivitiesXformLinesTitle$;
  public static String phSensitivitiesOrigCenterTitle$;
  public static String phSensitivitiesDataPointsTitle$;
  public static String phSensitivitiesClusterTabText$;
  public static String phSensitivitiesXAxisTitle$;
  public static String phSensitivitiesYAxisTitle$;

  public static String phcFinderClusterCenterExpnText$;
  public static String phcFinderXformBoundExpnText$;

  public static String generateClusterRedoMenuName$;
  public static String generateClusterUndoMenuName$;
  public static String generateClusterActionName$;
  public static String generateClusterActionHotKey$;
  public static String generateClusterDelayDialogText$;
  public static String generateClusterMaxPeaksText$;
  public static String generateClusterMaxPeaksTitle$;
  public static String generateClusterNoPeaksText$;
  public static String generateClusterNoPeaksTitle$;
  public static String generateClusterTooWideText$;
  public static String generateClusterTooWideTitle$;

  public static String graphPopupMenuAddPeakItemName$;
  public static String graphInfoLinesAddingPeaksText$;
  public static String graphInfoLinesClusterIDText$;

  public static String graphInfoLinesClustersText$;
  public static String graphInfoLinesPeaksText$;
  public static String graphInfoLinesCenterText$;
  public static String graphInfoLinesCompLineAreaText$;
  public static String graphInfoLinesPhSensitiveText$;

  public static String groupPeaksRedoMenuName$;
  public static String groupPeaksUndoMenuName$;
  public static String groupPeaksActionName$;
  /**
   * PeakActionMenu builds its group peaks item from the toolbar action and then replaces the
   * item's text with this value. The shorter wording therefore appears only in that popup, while
   * the toolbar action keeps whatever text it was given elsewhere.
   */
  public static String groupPeaksShortActionName$;
  public static String groupPeaksActionHotKey$;

  public static String importCompoundFileActionName$;
  public static String importCompoundFileFileChooserTitle$;
  public static String importCompoundFileFileDialogChooserTitle$;
  public static String importCompoundFileFileDialogChooserFilterText$;
  public static String importCompoundFileEnvDialogTitle$;
  public static String importCompoundFileEnvDialogText$;
  public static String importCompoundFileEnvDialogSpectrumRadioButtonText$;
  public static String importCompoundFileEnvDialogDefaultRadioButtonText$;
  public static String importCompoundFileSimulatingText$;

  public static String legendCompoundLineDescText$;
  public static String legendCompoundLineLabel$;
  public static String legendSelectionLineDescText$;
  public static String legendSelectionLineLabel$;

  public static String manageClusterIDsActionName$;
  public static String manageClusterIDsDialogLabelText$;
  public static String manageClusterIDsDialogTitle$;
  public static String manageClusterIDsListCellPeakText$;
  public static String manageClusterIDsListCellText$;
  public static String manageClusterIDsListCellWasText$;
  public static String manageClusterIDsRedoMenuName$;
  public static String manageClusterIDsUndoMenuName$;
  public static String manageClusterIDsStatusBarText$;

  public static String menuBarFileMenuName$;
  public static String menuBarFileMenuExportSubmenuName$;
  public static String menuBarEditMenuName$;
  public static String menuBarViewMenuName$;
  public static String menuBarCompoundMenuName$;
  /**
   * PeakActionMenu uses this as the title of its transform windows submenu, which it builds only
   * when it is constructed with transform windows enabled. When that flag is false, the text does
   * not appear in that popup.
   */
  public static String menuBarTransformWindowMenuName$;
  public static String menuBarToolsMenuName$;

  public static String openCompoundFileDelayDialogText$;

  public static String openCompoundFileFileChooserTitle$;
  public static String openCompoundFileOpenActionHotKey$;
  public static String openCompoundFileOpenActionName$;
  public static String openCompoundFileRecentActionName$;

  public static String openCompoundFileNewActionHotKey$;
  public static String openCompoundFileNewActionName$;

  public static String optimizePeaksRedoMenuName$;
  public static String optimizePeaksUndoMenuName$;
  public static String optimizePeaksActionName$;
  /**
   * PeakActionMenu uses this the same way as groupPeaksShortActionName$: after building its
   * optimize item from the toolbar action, it sets this value as the item's text.
   */
  public static String optimizePeaksShortActionName$;
  public static String optimizePeaksActionHotKey$;
  public static String optimizePeaksDelayDialogText$;
  public static String optimizePeaksMaxPeaksText$;
  public static String optimizePeaksMaxPeaksTitle$;
  public static String optimizePeaksBadOptimizationText$;
  public static String optimizePeaksBadOptimizationTitle$;

  public static String peakPaneClustersLabelText$;
  public static String peakPanePeaksLabelText$;

  public static String removePeaksRedoMenuName$;
  public static String removePeaksUndoMenuName$;
  public static String removePeaksActionName$;
  public static String removePeaksActionHotKey$;

  public static String cleanPeaksRedoMenuName$;
  public static String cleanPeaksUndoMenuName$;
  public static String cleanPeaksActionName$;

  public static String saveCompoundFileFileChooserTitle$;
  public static String saveCompoundFileDelayDialogText$;
  public static String saveCompoundFileSaveActionHotKey$;
  public static String saveCompoundFileSaveActionName$;
  public static String saveCompoundFileSaveAsActionName$;
  public static String saveCompoundFileAskDetailsDialogTitle$;
  public static String saveCompoundFileAskDetailsDialogText$;

  /**
   * The key in the bundle must match this field name character for character, exactly as written.
   * Renaming the field without renaming the key leaves it holding the NLS placeholder in place of
   * the dialog text.
   */
  public static String undefinedTrandformWindowsDialogText$;
  public static String undefinedTrandformWindowsDialogTitle$;

  public static String selectAllActionName$;
  public static String selectAllActionHotKey$;
  public static String selectRegionSelectActionName$;

  /**
   * StatusBarPresenter passes each of these through pluralize, with a flag that is true for any
   * count other than one, and then through printf with that count. For example, with 1 cluster and
   * 3 peaks it formats the singular clusters text with 1 and appends the plural peaks text
   * formatted with 3. The two results are joined with no separator, so any spacing between them
   * has to come from the bundle values. The presenter also sets its label width from the plural
   * peaks text formatted with 999.
   */
  public static String statusBarPeaksText$;
  public static String statusBarClustersText$;

  public static String toggleAddPeakModeOnActionName$;
  public static String toggleAddPeakModeOffActionName$;
  public static String toggleAddModeActionHotKey$;
  public static String toggleAddPeakModeIntroduceTitle$;
  public static String toggleAddPeakModeIntroduceText$;

  public static String toggleClusterNavigatorActionName$;
  public static String toggleOverlayDelayDialogText$;
  public static String toggleOverlayMismatchedFrequencyTitle$;
  public static String toggleOverlayMismatchedFrequencyText$;

  public static String toggleSelectionModeActionName$;
  public static String toggleSelectionModeActionHotKey$;
  public static String toggleSelectionModeClusterStatusBarText$;
  public static String toggleSelectionModePeakStatusBarText$;

  public static String transformWindowDialogTitleText$;
  public static String transformWindowDialogCenterText$;
  public static String transformWindowDialogNoWindowLabelText$;
  public static String transformWindowDialogLimitLabelText$;
  public static String transformWindowDialogAndText$;
  public static String transformWindowDialogCenterNotIncludedText$;

  public static String unitTestString$;

  public static String welcomeDialogMainText$;
  public static String welcomeDialogSampleText$;
  public static String welcomeDialogBenchtopSampleText$;

  // static initialize
  static {
    // This block runs once, when the class is first initialized, which happens on the first read
    // of any of its static fields. Every field is therefore filled before a caller can see it. NLS
    // loads the named bundle through this class's class loader and copies each key's value into
    // the field of the same name. A field whose key is missing from the bundle gets an NLS
    // placeholder message, not null.
    NLS.initializeMessages("messages.en_US.customizer-messages", CustomizerMessages.class);

  }

  // no instances
  private CustomizerMessages() {}

}
