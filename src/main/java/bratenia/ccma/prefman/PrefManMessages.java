/*
 * Holds the localized user-facing strings of the preferences dialog as public static String
 * fields, grouped by the panel or screen that shows them. A static initializer hands the class to
 * NLS, which fills each field from the bundle entry whose key equals the field's exact name,
 * trailing $ included. Other classes read the fields directly, for example for the dialog's button
 * labels, the GENERAL mode name and the window's status line.
 */
package bratenia.ccma.prefman;

import bratenia.ccma.model.math.ConverterBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * PrefManMessages contains static fields for localized strings
 * used in the preferences manager.
 * <p>
 * This singleton - like class controls the
 * strings used in the application by looking up the key in the localized message
 * file for the default locale.
 * <p>
 * In order to use the localization system, this class needs to be modified to
 * have entries for all the resource strings being read in.
 */
@KeepPublicClassMembers
public final class PrefManMessages extends ConverterBase {

    static {
        // Runs once, when the class is first initialized. PrefMode.GENERAL reads
        // generalModeDisplayName$ in its constant initializer, which loads this class and fills
        // every field first. The fields stay public, static and non-final so that NLS can assign
        // them.
        NLS.initializeMessages("messages.en_US.prefman-messages", PrefManMessages.class);
    }

    /** ################# UI_CLOSE_PREFMAN ################# */
    public static String closePrefManCommandOKActionName$;

    /**
     * Read as the Cancel action's label, while the field above labels the OK action. Both values
     * are read when those actions are built, so assigning these fields later does not relabel the
     * buttons.
     */
    public static String closePrefManCommandCancelActionName$;

    public static String closePrefManCommandApplyDelayDialogMsg$;

    /** ################# UI_CUSTOMIZER_FILE_PREFERENCES_PANEL ################# */
    public static String customizerFilePanelTitle$;

    public static String customizerGraphPanelTitle$;

    public static String customizerRecentFilesLabelText$;
    public static String customizerSelectlineLabel$;
    public static String customizerSublineCheckbox$;
    public static String customizerComplineCheckbox$;
    public static String customizerOverlayLinesLabel$;
    public static String customizerUseZoomCheckboxText$;

    /** ################# UI_FILE_LOCATION_PREFERENCES_PANEL ################# */
    public static String fileLocPanelDirChooserTitle$;

    public static String fileLocPanelLastDirChoiceText$;

    public static String fileLocPanelStandardDirChoiceText$;

    public static String fileLocPanelTitle$;

    /** ################# UI_GENERAL_PREFERENCES_PANEL ################# */
    public static String generalAdvancedButtonText$;

    public static String generalAllowHwAccelCheckboxText$;

    public static String generalWelcomeButtonText$;

    /**
     * Becomes the display name of PrefMode.GENERAL. The PrefMode constructor throws when that name
     * is null or blank, so this key must carry text.
     */
    public static String generalModeDisplayName$;

    public static String generalPrefsPanelAnimatedZoomLabelText$;

    public static String generalUpdatesAutoButtonText$;

    /**
     * Labels the check-updates action in the buttons controller; the Advanced button's label is
     * the first field of this group.
     */
    public static String generalUpdatesCheckButtonText$;

    public static String generalUpdatesPanelTitle$;

    public static String generalZoomboxColorLabelText$;

    public static String generalGraphicsPaneTitle$;
    
    /**
     * The bundle keys must be spelled exactly like these two field names, genenal included, or the
     * lookup will not match them.
     */
    public static String genenalTransformPaneTitle$;
    
    public static String genenalSearchPaneTitle$;
    
    public static String generalMinTransfWindowLabel$;
    
    public static String generalSearchAllowedToleranceLabel$;

    /** ################# UI_LIBRARY_MANAGER_PREFERENCES_PANEL ################# */

    public static String libmanRefLocationPanelTitle$;

    public static String libmanRefLocationDirChooserTitle$;

    /** ################# UI_PREFERENCE_OVERRIDES ################# */
    public static String prefOverrideDialogTitle$;

    public static String prefOverrideDialogHeaderText$;

    public static String prefOverrideDialogOkStatusText$;

    public static String prefOverrideDialogBadPrefStatusText$;

    /** ################# UI_PREFMAN_STAGE ################# */
    public static String prefmanStageApplyChangesStatus$;

    /**
     * This text and the apply-changes text above are the two messages the window's status line
     * shows when changes are pending and no condition is set; this one is chosen when a restart is
     * required.
     */
    public static String prefmanStageRestartRequiredStatus$;

    /** ################# UI_PROCESSOR_FILE_PREFERENCES_PANEL ################# */
    public static String processorFilePanelTitle$;

    public static String processorGraphPanelTitle$;

    public static String processorRecentFilesLabelText$;
    public static String processorSpectrumCheckboxText$;

    public static String processorUseZoomCheckboxText$;
    public static String processorCSILineLabel$;
    public static String processorOverlayLinesLabel$;
    public static String processorProcessingToolsLabel$;

    /** ################# UI_PROFILER_FILE_PREFERENCES_PANEL ################# */
    public static String profilerFilePanelTitle$;

    public static String profilerGraphPanelTitle$;

    public static String profilerDefaultCmpSetPanelTitle$;

    public static String profilerConcFittingPanelTitle$;

    public static String profilerAutofittingPanelTitle$;

    public static String profilerOverlayLinesLabel$;

    public static String profilerRecentFilesLabelText$;

    public static String profilerSpectrumCheckboxText$;
    
    public static String profilerSublineCheckbox$;

    public static String profilerSumlineCheckbox$;

    public static String profilerUseZoomCheckboxText$;
    
    public static String profilerSelectionLineLabel$;

    public static String profilerRefCompoundLoadingLabel$;

    public static String profilerCustomCompoundLoadingLabel$;

    public static String profilerPeakAnnotationFontSizeLabel$;

    public static String profilerAutoCompoundSetLabel$;

    public static String profilerOptionOffHintLabel$;

    /**
     * These two keys carry no profiler prefix but sit in the profiler group; the lookup depends
     * only on the field name, not on the group.
     */
    public static String linearFittingDefaultOptionsLabel$;

    public static String automatedfittingDefaultOptionsLabel$;

    /** ################# UI_SIMULATOR_FILE_PREFERENCES_PANEL ################# */
    public static String simulatorFilePanelTitle$;

    public static String simulatorGraphPanelTitle$;

    public static String simulatorRecentFilesLabelText$;

    public static String simulatorOverlayLinesLabel$;

    public static String simulatorSelectlineLabel$;

    public static String simulatorSublineCheckbox$;

    public static String simulatorSimlineCheckbox$;

    public static String simulatorUseZoomCheckboxText$;

    /** ################# UNITTEST STRINGS ################# */
    public static String unitTestString$;



    /**
     * Not instantiable.
     */
    private PrefManMessages() {}

}
