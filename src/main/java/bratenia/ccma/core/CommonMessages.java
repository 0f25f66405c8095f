package bratenia.ccma.core;

import org.eclipse.osgi.util.NLS;

import bratenia.ccma.model.math.ConverterBase;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Eclipse NLS fills these fields by reflection, matching each field name to a key in the bundle.
 * Keeping public members stops ProGuard from renaming or stripping them. A renamed field would no
 * longer match its key and would never be filled.
 */
@KeepPublicClassMembers
public final class CommonMessages extends ConverterBase {
    /**
     * There are no instances because every message is a static field. The class is only a holder
     * that the static initializer fills once, when the class is first used.
     */
    private CommonMessages() {
        // Private constructor to prevent instantiation.
    }

    // Version number of the application.
    public static String aboutPaneVersionText$; 

    // Build number of the application
    public static String aboutPaneBuildNumberText$;

    // Line item describing what JVM we are running on
    public static String aboutPaneJVMDetailsText$;

    // Line item describing where the JVM is running
    public static String aboutPaneJVMLocationText$;

    // Click this button to view the End User License Agreement
    public static String aboutPaneEULAButtonText$;

    // Title text for End User License Agreement dialog
    public static String aboutPaneEULADialogTitle$;

    // Text to display in place of End User License Agreement if it does not exist
    public static String aboutPaneNoEULADialogText$;

    // Click this button to exit modal License Agreement dialog
    public static String aboutPaneOKButtonText$;

    // Acceleration libraries
    public static String aboutPaneAccelLibText$;
    /**
     * This is shown in place of the acceleration library line when there is nothing to list. The
     * bundle key must be spelled exactly like this field, including the trailing dollar sign.
     */
    public static String aboutPaneNoAccelLibText$;

    // Keys that trigger action to auto vertical zoom
    public static String autoVerticalZoomActionHotKey$;

    // Name of action to auto vertical zoom on selected overlay
    public static String autoVerticalZoomActionName$;

    /**
     * Description of auto vertical zoom on selected overlay Action
     * Good description would be something like, 
     * "Auto Vertical Zoom To Select Region". 
     */
    public static String autoZoomSelectedRegionName$;

    /**
     * Localizable text for Breakpoint Frequency selector label in
     * Baseline Correction Settings dialog.
     */
    public static String bcSettingsBreakpointFreqLabel$;

    /**
     * Localizable text for "Low" Breakpoint Frequency spinner item
     * in Baseline Correction Settings dialog.
     */
    public static String bcSettingsBreakpointFreqLowItemTxt$;

    /**
     * Localizable text for "Normal" Breakpoint Frequency spinner item
     * in Baseline Correction Settings dialog.
     */
    public static String bcSettingsBreakpointFreqNormalItemTxt$;

    /**
     * Localizable text for "High" Breakpoint Frequency spinner item
     * in Baseline Correction Settings dialog.
     */
    public static String bcSettingsBreakpointFreqHighItemTxt$;

    /**
     * Localizable text for "Very High" Breakpoint Frequency spinner item
     * in Baseline Correction Settings dialog.
     */
    public static String bcSettingsBreakpointFreqVhighItemTxt$;

    /**
     * Localizable text for "Extreme" Breakpoint Frequency spinner item
     * in Baseline Correction Settings dialog.
     */
    public static String bcSettingsBreakpointFreqExtremeItemTxt$;

    /**
     * Localizable text for "Custom" Breakpoint Frequency spinner item
     * in Baseline Correction Settings dialog.
     */
    public static String bcSettingsBreakpointFreqCustomItemTxt$;

    /**
     * Localizable text for Whittaker lambda label in Baseline Correction
     * Settings dialog.
     */
    public static String bcSettingsWhitLambdaLabel$;

    /**
     * Localizable text for "Low" Whitaker lambda slider extreme in Baseline
     * Correction Settings dialog.
     */
    public static String bcSettingsWhitLambdaSliderLowTxt$;

    /**
     * Localizable text for "Normal" Whitaker lambda slider extreme in Baseline
     * Correction Settings dialog.
     */
    public static String bcSettingsWhitLambdaSliderNormalTxt$;

    /**
     * Localizable text for "High" Whitaker lambda slider extreme in Baseline
     * Correction Settings dialog.
     */
    public static String bcSettingsWhitLambdaSliderHighTxt$;

    /**
     * The label for the DownSampleVerticalRuler that is displayed in the
     * Baseline Correction Settings dialog when the user selects the
     * "Custom" Frequency Breakpoint spinner item.
     */
    public static String bcSEttingsCustomBPDividerTxt$;

    /**
     * The pattern used to format the date associated with an overlay in a
     * Binning Definition file Comment string.
     */
    public static String binningFilesDateFormat$;

    /**
     * The template for the first line of the comment header in a binning
     * definition file.
     */
    public static String binDefFileCommentLine1$;

    /**
     * The template for the second line of the comment header in a binning
     * definition file.
     */
    public static String binDefFileCommentLine2$;

    /**
     * The template for the third line of the comment header in a binning
     * definition file.
     */
    public static String binDefFileCommentLine3$;

    /**
     * The template for the fourth line of the comment header in a binning
     * definition file.
     */
    public static String binDefFileCommentLine4$;

    /**
     * The template for the fifth line of the comment header in a binning
     * definition file.
     */
    public static String binDefFileCommentLine5$;

    /**
     * Generic name of Cancel button on modal Question/Message Box dialog.
     */
    public static String buttonDialogCancelButtonText$;

    /**
     * Generic name of OK button on modal Question/Message Box dialog.
     */
    public static String buttonDialogOKButtonText$;

    /**
     * Custom button that is right of the Cancel button.
     */
    public static String buttonDialogCustomRightButtonText$;

    /**
     * Custom button that is left of the OK Button
     */
    public static String buttonDialogCustomLeftButtonText$;

    /**
     * Text string for "Today" button on CalendarView, for going to today.
     * Should not be wider than longest month name.
     */
    public static String calViewTodayButtonTxt$;

    /**
     * Text string used for the lower decades title text in DecadeCalendarView.
     * This can be a simple format of a MessageFormat object, with an input
     * parameter of 0.  Brackets '{', '}' are not valid, therefore, they must be
     * enclosed within single-quotes.
     */
    public static String calViewDecadesTitleTxt$;

    /**
     * Popup dialog message for when the Save As operation dection failes
     * because the file is unchangeable for some reason
     */
    public static String cantSaveDialogText$;

    /**
     * Popup dialog title for when the Save As operation dection failes
     * because the file is unchangeable for some reason
     */
    public static String cantSaveDialogTitle$;

    /**
     * Debug variant of the snapshot description below. Like every field here, it stays null only
     * if the class is not initialized; NLS assigns a value even when the key is missing from the
     * bundle.
     */
    public static String ccaSnapshotDescDebugText$;

    /**
     * Description of a captured snapshot.
     */
    public static String ccaSnapshotDescText$;

    /**
     * Name of change comment action that can be redone.
     */
    public static String changeCommentRedoMenuName$;

    /**
     * Name of change comment action that can be undone.
     */
    public static String changeCommentUndoMenuName$;

    /**
     * Name of action to change compound table columns.
     */
    public static String changeCompoundTableColumnsActionName$;

    /**
     * Question of the dialog that appears when user attempts to "close" a dirty
     * document that cannot be saved (Yes closes it, No keeps it).
     */
    public static String closeDocumentCantSaveCancelText$;

    /**
     * Text of title of the dialog that appears when user attempts
     * to "close" a dirty document.
     */
    public static String closeDocumentCantSaveCancelTitle$;

    /**
     * Text of main dialog that asks if this dirty file should be saved.
     */
    public static String closeDocumentOfferSaveText$;

    /**
     * Text of title that appears on the dialog that asks if this dirty file
     * should be saved.
     */
    public static String closeDocumentOfferSaveTitle$;

    /**
     * Default file name that the path suggester offers for an untitled document. Renaming this
     * field means renaming its key in the common-messages bundle at the same time.
     */
    public static String cnxPathSuggesterUntitledFilename$;

    /**
     * The color picker strings are grouped by field name only. Each is resolved separately, so
     * removing one key affects only that field.
     */
    public static String colorPickerChooserDialogTitle$;
    /**
     * Label for the selected color in the chooser dialog.
     */
    public static String colorPickerChooserDialogSelectedLabel$;
    /**
     * Menu item that clears a color.
     */
    public static String colorPickerClearColorMenuItemName$;
    /**
     * Menu item that opens the custom color chooser.
     */
    public static String colorPickerCustomColorMenuItemName$;
    /**
     * Status message shown when the chooser holds an invalid color.
     */
    public static String colorPickerChooserDialogInvalidStatusMsg$;

    /**
     * Title of the column chooser dialog.
     */
    public static String columnChooserDialogTitle$;
    /**
     * Error text of the column chooser dialog. Its key must match this field name exactly.
     */
    public static String columnChooserDialogErrorText$;

    /**
     * The unexpected error text to display asking you to save the output.
     */
    public static String commonErrUnexpectedErrorText$;

    /**
     * The unknown error title to display in the error dialog.
     */
    public static String commonErrUnknownErrTitle$;

    /**
     * The unknown error message to display to the user.
     */
    public static String commonErrUnknownErrText$;

    /**
     * The unknown library database error message to display to the user.
     */
    public static String commonErrUnknownLibraryDbErrText$;
    /**
     * Title paired with the unknown library database error text above.
     */
    public static String commonErrUnknownLibraryDbErrTitle$;

    /**
     * The unknown error button text for the save log button 
     */
    public static String commonErrUnknownErrSaveLogButtonText$;

    /**
     * The unknown error button text for the cancel button 
     */
    public static String commonErrUnknownErrCancelButtonText$;


    /**
     * The default author name for built-in compounds
     */
    public static String compoundDefaultBrateniaAuthorName$;


    /**
     * The default name for a compound not found in a reference library.
     */
    public static String compoundDefaultDisplayName$;

    /**
     * Name of All compound set. Should have no trailing/leading whitespace.
     */
    public static String compoundSetAllSetName$;

    /**
     * Tool tip text for the "All" item in the reference compound set 
     */
    public static String compoundSetAllToolTipText$;

    /**
     * Name that should be inserted for compound cells that refer to unloaded
     * compound sets.
     */
    public static String csComboBoxlUnknownSetName$;

    /**
     * Additional text described a Combo Box (Compound Table)
     * cell's reference compound set.
     */
    public static String compoundSetCellRefSetToolTipDesc$;

    /**
     * Descriptive text shown by quick filter search field when it has no
     * active text to search for.
     */
    public static String compoundQuickFilterFieldText$;

    /**
     * Keys that trigger action to focus on quick filter search field.
     */
    public static String compoundQuickFilterFocusHotKey$;

    /**
     * Name of action to copy the graph to the clipboard.
     */
    public static String copyGraphToClipboardActionName$;

    /**
     * Text of the dialog message for error when copying graph to clipboard.
     */
    public static String copyGraphToClipboardErrorDialogText$;

    /**
     * Text of the dialog title for when error when copying graph to clipboard.
     */
    public static String copyGraphToClipboardErrorDialogTitle$;

    /**
     * The text contained in the status bar message that's displayed when
     * the spectrum graph has been successfully copied to the clipboard.
     */
    public static String copyGraphToClipboardSucceededStatusBarText$;

    /**
     * The text contained in the status bar message that's displayed when
     * the spectrum graph has been NOT been copied to the clipboard.
     */
    public static String copyGraphToClipboardFailedStatusBarText$;

    /**
     * Name of the compound set list side bar.
     */
    public static String csListSideBarName$;

    /**
     * Text for "time elapsed" in Delay Dialig.
     */
    public static String delayDialogElapsedTimeText$;

    /**
     * Text for "time remaining" in Delay Dialog.
     */
    public static String delayDialogRemainingTimeText$;

    /**
     * Name of the button that cancels a dialog that cannot cancel its task.
     */
    public static String delayDialogCancelButtonText$;

    /**
     * Name of the button that stops a dialogs cancellable task.
     */
    public static String delayDialogStopButtonText$;

    /**
     * The text for the title of the dialog that is displayed when the
     * app fails to open a (local) file with the system app.
     */
    public static String desktopUtilsFailedOpenTitle$;

    /**
     * The text for the dialog message that is displayed when the
     * app fails to open a (local) file with the system app.
     */
    public static String desktopUtilsFailedOpenText$;

    /**
     * The text for the title of the dialog that is displayed when the
     * app fails to mail the log file with the system mail program.
     */
    public static String desktopUtilsFailedMailTitle$;

    /**
     * The text for the dialog message that is displayed when the
     * app fails to mail the log file with the system mail program.
     */
    public static String desktopUtilsFailedMailText$;


    /**
     * The text for the title of the dialog that is displayed when the
     * app fails to open a URL with the system Web browser.
     */
    public static String desktopUtilsFailedBrowseTitle$;

    /**
     * The text for the dialog message that is displayed when the
     * app fails to open a URL with the system Web browser.
     */
    public static String desktopUtilsFailedBrowseText$;

    /**
     * The text for the button that copies a URL that failed to
     * open in the Web browser.
     */
    public static String desktopUtilsFailedBrowseCopyButton$;

    /**
     * Words indicating that the current document is read-only. It should be
     * uppercase. It is likely to be displayed in parentheses. For example:
     *
     * ( RO ) CCA Profiler Project Name
     */
    public static String documentStageReadOnlyFlag$;

    /**
     * Words indicating that the there are unsaved changes to the document.
     * It will be used as a modifier to the dirty file indicator. For example:
     *
     * * Document Number 1 || ( RO ) CCA Profiler Project Name
     */
    public static String documentStageSaveNeededFlag$;

    /**
     * A separator string which will indicate that the author and updater
     * information will follow the current title.
     */
    public static String documentStageTitleTextSeparator$;

    /**
     * The default watermarked text in dual-list component search field.
     */
    public static String dualListSearchWatermarkText$;

    /**
     * The tool-tip for the checkbox to move field to top of list.
     */
    public static String dualListIncludeListReorderTooltip$;

    /**
     * The text for the left to right and right to left movement buttons in the context menu of the
     * dual list box.
     */
    public static String dualListContextMenuLeftRightText$;

    /**
     * The text for the up and down movement buttons in the context menu of the 
     * dual list box.
     */
    public static String dualListContextMenuUpDownText$;

    /**
     * Name of action to expand currently selected region.
     */
    public static String expandSelectedRegionActionName$;

    /**
     * Text describing what is being done while exporting some compounds
     * to a compound pack.
     */
    public static String exportCompDelayDialogText$;

    /**
     * Text describing what is failed during an attempt to export some compounds
     * to a compound pack.
     */
    public static String exportCompFailureDialogText$;

    /**
     * Summary line to be concatenated with an exception message describing
     * the reason compound pack export failed.
     */
    public static String exportCompFailureDialogSummary$;

    /**
     * Status bar message text to report to the user when some compounds
     * were exported, and some were not exported, for reasons not known
     * at this time.
     */
    public static String exportCompNumExportedFinishedDialogText$;

    /**
     * Status bar message text to report to the user how many compounds
     * were not exported.
     */
    public static String exportCompNumMissingFinishedDialogText$;

    /**
     * Summary line of the dialog shown when compound pack export
     * has finished.
     */
    public static String exportCompFinishedDialogSummary$;

    /**
     * Status  bar 
     * message text which should be displayed when we have warned the user
     * that we will not export a certain numer of compounds due to naming
     * collisions.
     */
    public static String exportCompDialogMissingWarnStatusMsg$;

    /**
     * The export-compound dialog status messages follow. Each field is filled from the key of the
     * same name, so adding a status means adding both the field and the key.
     */
    public static String exportCompDialogNoCompsStatusMsg$;
    /**
     * Status shown when the pack name field is empty.
     */
    public static String exportCompDialogEmptyNameStatusMsg$;
    /**
     * Status shown when the dialog input is acceptable.
     */
    public static String exportCompDialogOKStatusMsg$;
    /**
     * Label of the pack name field.
     */
    public static String exportCompDialogPackNameLabelText$;
    /**
     * Title of the export compound dialog.
     */
    public static String exportCompDialogTitle$;

    /**
     * Name of action to export current graph.
     */
    public static String exportGraphActionName$;

    /**
     * Text of the message that tells user when a large graphic is being 
     * created.
     */
    public static String exportGraphDelayDialogText$;

    /**
     * Text of the message that tells user when error when exporting graph.
     */
    public static String exportGraphErrorDialogText$;

    /**
     * Text of the title for the dialog that tells user when error
     * when exporting graph.
     */
    public static String exportGraphErrorDialogTitle$;

    /**
     * Title of the export graph wizard
     */
    public static String exportGraphWizardTitle$;

    /**
     * Summary text for export graph wizard page 1.
     */
    public static String exportGraphWiz1Summary$;

    /**
     * Text for export graph wizard page 1 that describes what choice means.
     */
    public static String exportGraphWiz1DescriptionBorderTitle$;

    /**
     * Text of the checkbox to allow user to choose indicate when regions
     * should be shaded in the exported image.
     */
    public static String exportGraphWiz1ShadeAreaCheckBoxText$;

    /**
     * Summary text for export graph wizard page 2.
     */
    public static String exportGraphWiz2Summary$;

    /**
     * Text of radio button that allows user to select to export a graph
     * at default (screen) size.
     */
    public static String exportGraphWiz2DefaultSizeRadioText$;

    /**
     * Text of the radio button that allows user to specify a height
     * and width that the exported graph should be.
     */
    public static String exportGraphWiz2CustomSizeRadioText$;

    /**
     * Text of the checkbox that tells user that a custom size graph should 
     * maintain the aspect ratio of the default size. 
     */
    public static String exportGraphWiz2AspectRatioText$;

    /**
     * Text of the label for the width field of custom size image. 
     */
    public static String exportGraphWiz2WidthText$;

    /**
     * Text of the label for the height field of custom size image. 
     */
    public static String exportGraphWiz2HeightText$;

    /**
     * Text of the label for the units of the width and the height fields
     * of custom size image.
     */
    public static String exportGraphWiz2PixelsText$;

    /**
     * Text of the status message for indicating the user has selected 
     * export graph size that do not match the current aspect ratio.
     */
    public static String exportGraphWiz2BadAspectRatioText$;

    /**
     * Summary text for export graph wizard page 3.
     */
    public static String exportGraphWiz3Summary$;


    /**
     * Text of radio button that allows user to select to export a graph
     * at default line width (1 pixel).
     */
    public static String exportGraphWiz3DefaultLineRadioText$;

    /**
     * Text of radio button that allows user to select to export a graph
     * at the same line width as displayed in the diagram.
     */
    public static String exportGraphWiz3DiagramLineRadioText$;


    /**
     * Summary text for export graph wizard page 4.
     */
    public static String exportGraphWiz4Summary$;

    /**
     * The label name for the field that specifies output file.
     */
    public static String exportGraphWiz4OutputFilefieldText$;

    /**
     * The title for the file chooser associated with the
     * export graph wizard.
     */
    public static String exportGraphWiz4FileChooserTitle$;

    /**
     * Text describing that when the export graph is committed, the
     * file chosen for output will be overwritten if it already exists.
     */
    public static String exportGraphWiz4WillOverwriteInfoText$;

    /**
     * String  specifying  that the
     * export graph function is unable to write to the specified
     * filename, do to a permissions problem (or misspelled,
     * missing, directory-path).
     */
    public static String exportGraphNoWritePermissions$;

    /**
     * The display name for the PNG exported image type
     */
    public static String exportGraphFormatPNGDisplayName$;

    /**
     * The description for the PNG exported image type
     */
    public static String exportGraphFormatPNGDescription$;

    /**
     * The display name for the GIF exported image type
     */
    public static String exportGraphFormatGIFDisplayName$;

    /**
     * The description for the GIF exported image type
     */
    public static String exportGraphFormatGIFDescription$;

    /**
     * The display name for the SVG exported image type
     */
    public static String exportGraphFormatSVGDisplayName$;

    /**
     * The description for the SVG exported image type
     */
    public static String exportGraphFormatSVGDescription$;

    /**
     * The display name for the PDF exported image type
     */
    public static String exportGraphFormatPDFDisplayName$;

    /**
     * The description for the PDF exported image type
     */
    public static String exportGraphFormatPDFDescription$;

    /**
     * The display name for the EPS exported image type
     */
    public static String exportGraphFormatEPSDisplayName$;

    /**
     * The description for the EPS exported image type
     */
    public static String exportGraphFormatEPSDescription$;

    /**
     * Localizable title for expression editor dialog
     */
    public static String expEditorTitleText$;

    // Localizable text for the status of the expression in the editor
    public static String expEditorHeaderText$;
    /**
     * The expression editor status strings begin here. Each one is a separate key; none is derived
     * from another.
     */
    public static String expEditorWellFormed$;
    /**
     * Status shown for an undefined expression.
     */
    public static String expEditorUndefined$;
    /**
     * Status shown for unknown variables.
     */
    public static String expEditorUnknownVars$;
    /**
     * Status shown for an empty expression.
     */
    public static String expEditorEmptyExpression$;
    /**
     * Status shown for a missing term.
     */
    public static String expEditorMissingTerm$;
    /**
     * Status shown for unmatched brackets.
     */
    public static String expEditorUnmatchedBrackets$;
    /**
     * Status shown for a wrong number of arguments.
     */
    public static String expEditorWrongNumArgs$;
    /**
     * Status shown for an unterminated comment.
     */
    public static String expEditorUnterminatedComment$;
    /**
     * Status shown for a general syntax error.
     */
    public static String expEditorSyntaxError$;

    /**
     * Name of action to extract peaks from a selected spectrum.
     */
    public static String extractTutorialActionName$;

    /**
     * Text describing what is happening while opening some
     * extract-tutorial.
     */
    public static String extractTutorialDelayDialogMsg$;

    /**
     * Text describing what errant error-dialog title text
     */
    public static String extractTutorialErrorDialogTitle$;

    /**
     * Text describing what errant error-dialog message text
     */
    public static String extractTutorialErrorDialogMsg$;

    /**
     * Localizable name for All files, in file chooser filter
     */
    public static String fileFilterAll$;

    /**
     * Localizable name for CNX files, in file chooser filter
     */
    public static String fileFilterCNX$;

    /**
     * Localizable name for CNXLIC files, in file chooser filter
     */
    public static String fileFilterCNXLIC$;

    /**
     * Localizable name for convertible files, in file chooser filter
     */
    public static String fileFilterConvertible$;

    /**
     * Localizable name for NMRPipe files, in file chooser filter
     */
    public static String fileFilterNMRPipe$;

    /**
     * Localizable name for CSV files, in file chooser filter
     */
    public static String fileFilterCSV$;

    /**
     * Localizable name for Spectrum Data files, in file chooser filter
     */
    public static String fileFilterSpectrumData$;

    /**
     * Localizable name for TSV files, in file chooser filter
     */
    public static String fileFilterTSV$;

    /**
     * Localizable name for XLSX files, in file chooser filter
     */
    public static String fileFilterXLSX$;

    /**
     * Localizable name for XMC files, in file chooser filter
     */
    public static String fileFilterXMC$;

    /**
     * Localizable name for XSS files, in file chooser filter
     */
    public static String fileFilterXSS$;

    /**
     * Localizable name for XCPD files, in file chooser filter
     */
    public static String fileFilterXCPD$;

    /**
     * Localizable name for PACK files, in file chooser filter
     */
    public static String fileFilterPACK$;

    /**
     * Localizable words to append after file name describing
     * file-chooser display options file summary text
     */
    public static String fileFieldFileSummaryText$;

    /**
     * Localizable words to append after file name describing
     * file-chooser display options 'folder' summary text
     */
    public static String fileFieldDirSummaryText$;

    /**
     * Localizable words to append after file name describing
     * file summary text.
     */
    public static String fileFieldSummaryText$;

    /**
     * Localizable tooltip for File Field's File Chooser button
     */
    public static String fileFieldChooserButtonToolTip$;

    /**
     * Tooltip for File Field's Clear Button
     */
    public static String fileFieldClearButtonToolTip$;

    /**
     * Clear "x" Button text for File Field's Clear Button
     */
    public static String fileFieldClearButtonText$;

    /**
     * Localized description of a FileField component. Will be combined with
     * iFileChooser and be used to describe this component to screen readers.
     */
    public static String fileFieldFileToolTip$;

    /**
     * Text for the button that allows user to select a folder.
     */
    public static String fileFieldDirChooserButtonText$;

    /**
     * Text for the button that allows user to select files.
     */
    public static String fileFieldFilesChooserButtonText$;

    /**
     * Localizable text for the button that opens the next file.
     */
    public static String filesPaneNextButtonText$;

    /**
     * Localizable text for the button that opens the previous file.
     */
    public static String filesPanePrevButtonText$;

    /**
     * Name of the Files side bar. Used to generate tooltip for button
     * where you will be able to open the files side bar.
     */
    public static String filesPaneSideBarName$;

    /**
     * Name of Open (spectrum file) Action. Should be "Open", or translation
     * thereof.
     */
    public static String filesPaneOpenActionName$;

    /**
     * Name of 'Open in New Window' Files Pane context menu item.
     */
    public static String filesPaneOpenNewWinActionName$;

    /**
     * Name of 'Reveal in ...' file manager context menu item.
     */
    public static String filesPaneRevealInOSActionName$;

    /**
     * Name of 'Add to Overlays' Files Pane context menu item.
     */
    public static String filesPaneAddToOverlaysActionName$;

    /**
     * Text of 'Expand All' Action
     */
    public static String filesPaneExpandActionName$;

    /**
     * Text of 'Collapse All' menu item on overlay file list.
     */
    public static String filesPaneCollapseActionName$;

    /**
     * A short, and speakable noun phrae that describes the 'Options' menu
     * in our files side bar.
     */
    public static String filesPaneOptionMenuLabel$;

    /**
     * Name of the 'Preserves Overlay'  option of the Files side bar.
     */
    public static String filesPanePreserveOverlaysOptionName$;

    /**
     * Name of the 'Preserves Zoom' option of the Files side bar.
     */
    public static String filesPanePreserveZoomOptionName$;

    /**
     * Text describing to the user that Open Spectrum failed because the
     * files they asked to open do not exist.
     */
    public static String fileCannotBeFound$;

    /**
     * Text of error message box title text for 'file cannot be found'
     * situation.
     */
    public static String fileCannotBeFoundError$;

    /**
     * A message that is displayed when the user has chosen to overwrite
     * a file that already exists.
     */
    public static String fileutilsOverwriteText$;

    /**
     * A title that is displayed when the user has chosen to overwrite
     * a file that already exists.
     */
    public static String fileutilsOverwriteTitle$;

    /**
     * A text string that represents the concept of Concentration Fitting that
     * is based only on a single peak per standard compound.
     */
    public static String fitStylePeakBasedName$;

    /**
     * A text string that represents the concept of Concentration Fitting that
     * is based on all of the spectral data available for a given region.
     */
    public static String fitStyleRegionBasedName$;

    /**
     * The title text of the Repair Library Directory dialog.
     */
    public static String repairLibDirDialogTitle$;

    /**
     * Localizable text that describes what the Repair Permissions button in the
     * Repair Library Directory dialog does for the user.
     */
    public static String repairLibDirExplanationText$;

    /**
     * Localizable text that will be displayed while the user waits for 
     * permissions to be changed in the Repair Library Directory dialog.
     */
    public static String repairLibDirDelayDialogText$;

    /**
     * The text that will appear on the button that will cause the permissions
     * log to be saved.
     */
    public static String repairLibDirSaveLogButtonText$;

    /**
     * The text that will appear as the tool tip for Save Log permissions button.
     */
    public static String repairLibDirSaveLogToolTipText$;

    /**
     * The text that will appear on the button that will cause the dialog to
     * attempt repair of the permissions of the Application Support Directory.
     */
    public static String repairLibDirAcceptButtonText$;

    /**
     * The text that will appear as the tool tip for Accept permissions button.
     */
    public static String repairLibDirAcceptToolTipText$;

    /**
     * The text that will appear on the button that will cause the dialog to 
     * be dismissed without attempting to repair permissions of the Application 
     * Support Directory.
     */
    public static String repairLibDirCancelButtonText$;

    /**
     * The text that will appear as the tool tip for Cancel permissions button.
     */
    public static String repairLibDirCancelToolTipText$;

    /**
     * The error text that will appear in the error message dialog when
     * the library should have been initialized but was found not to be, in
     * an attempt to editor permissions of all files in the library directory.
     */
    public static String repairLibDirInitErrorText$;

    /**
     * The error title that will appear in the error message dialog when
     * the library should have been initialized but was found not to be, in
     * an attempt to editor permissions of all files in the library directory.
     */
    public static String repairLibDirInitErrorTitle$;

    /**
     * The text displayed in the status bar after attempting to zoom out
     * beyond the maximum zoom level.
     */
    public static String graphOverZoomedStatusBarText$;

    /**
     * The text displayed in the status bar while the user is selecting a
     * region to zoom to in the spectrum graph.
     */
    public static String graphSelectRegionStatusBarText$;

    /**
     * The text displayed in the status bar while adjusting the display
     * of the horizontal (X) scale.
     */
    public static String graphSetXScaleStatusBarText$;

    /**
     * The text displayed in the status bar while adjusting the display
     * of the vertical (Y) scale.
     */
    public static String graphSetYScaleStatusBarText$;

    /**
     * The text displayed in the status bar while the user is selecting a
     * location (such as a region baseline) in the spectrum graph.
     */
    public static String graphLocationStatusBarText$;

    /**
     * The text displayed in the status bar while adjusting the display
     * of the magnet frequency slider.
     */
    public static String graphMagnetFreqStatusBarText$;

    /**
     * The text displayed in the status bar while adjusting the display
     * of the pH slider.
     */
    public static String graphPHStatusBarText$;

    /**
     * Name of Overview Action. Should be "Overview", or translation thereof.
     */
    public static String graphOverviewActionName$;

    /**
     * Text of the name of the help menu on the menu bar.
     */
    public static String helpMenuBarMenuName$;

    /**
     * Title that appears on file chooser dialog when chooser is presented
     * in FileField component for DIRECTORY selection.
     */
    public static String iFileChooserDirTitle$;

    /**
     * Title that appears on file chooser dialog when chooser is presented
     * in FileField component for file opening.
     */
    public static String iFileChooserOpenTitle$;

    /**
     * Title that appears on file chooser dialog when chooser is presented
     * in FileField component for saving.
     */
    public static String iFileChooserSaveTitle$;

    /**
     * Title that appears on file chooser dialog when chooser is presented
     * in FileField component for multiple file opening.
     */
    public static String iFileChooserMultiOpenTitle$;

    /**
     * Localized string representing who has the copyright on an embedded
     * bitmap, metadata etc.
     */
    public static String imageUtilsCopyrightString$;

    /**
     * Localized Text describing effect of button
     */
    public static String dateFieldCalToolTip$;

    /**
     * Localized description of a DateField component. Will be combined with
     * its DateController and be used to describe this component to screen
     * readers.
     */
    public static String dateFieldToolTip$;

    /**
     * A snippet of text used to describe that a field (probably a date
     * field) is NOT valid. Will probably be followed by a colon, and
     * then the description.
     */
    public static String dateFieldInvalidStatusText$;

    /**
     * Menu text for the expression option of an expression field.
     */
    public static String expFieldExpressionMenuText$;
    /**
     * Tooltip for the expression icon of an expression field.
     */
    public static String expFieldExpIconTooltip$;

    /**
     * A snippet of text used to describe that a field (probably a number
     * field) is NOT valid. Will probably be followed by a colon, and
     * then the description.
     */
    public static String numFieldInvalidStatusText$;

    /**
     * These number-field statuses sit beside numFieldInvalidStatusText$ above. A rename must be
     * made in both the field and the bundle key.
     */
    public static String numFieldNotNumberStatusText$;
    /**
     * Status shown when a value is below the allowed minimum.
     */
    public static String numFieldTooLowStatusText$;
    /**
     * Status shown when a value is above the allowed maximum.
     */
    public static String numFieldTooHighStatusText$;
    /**
     * Status shown when a string field holds null.
     */
    public static String stringFieldIsNullStatusText$;

    /**
     * A snippet of text used to describe that a field (probably a number
     * range field) is NOT valid. Will probably be followed by a colon, and
     * then the description.
     */
    public static String nrangeFieldInvalidStatusText$;

    /**
     * Status shown when a number range is too small.
     */
    public static String nrangeFieldTooSmallStatusText$;
    /**
     * Status shown when only one end of a number range is filled.
     */
    public static String nrangeFieldHalfFilledStatusText$;
    /**
     * Counterpart of the status above, for the "d" range field.
     */
    public static String drangeFieldHalfFilledStatusText$;

    /**
     * Error message when region min and max baseline values are invalid.
     */
    public static String baselineRegionFieldInvalidStatusText$;

    /**
     * Status returned for a parameterless range
     */
    public static String baselineRegionParamRangeText$;

    /**
     * Error message when region min and max weight values are invalid.
     */
    public static String weightRegionFieldInvalidStatusText$;

    /**
     * Status returned for a parameterless range
     */
    public static String weigthRegionParamRangeText$;

    /**
     * Name of the Legend Pane. Used to generate tooltip for button
     * where you will be able to open the legend side bar.
     */
    public static String legendSideBarName$;

    /**
     * Category name of legend item that describes the the focused spectrum
     * data set.
     */
    public static String legendModuleCategoryName$;

    /**
     * Category name and description of legend item that shows a single 
     * overlay.
     */
    public static String legendEntryDescriptionText$;

    /**
     * Tool tip text for checkbox that allows user to make a spectrum hidden or
     * displayed within the spectrum graph.
     */
    public static String legendVisibilityCheckboxToolTipText$;

    /**
     * Tool-tip text for button that opens a color picker for a spectrum.
     */
    public static String legendColorPickerToolTipText$;

    /**
     * Category name and description of legend item that shows the focused
     * spectrum, if one exists.
     */
    public static String legendSpectrumDescriptionText$;

    /**
     * Text of the legend sidebar context menu item to check or uncheck
     * all entries at once.
     */
    public static String legendCheckUncheckAllActionName$;

    /**
     * Text of the legend sidebar context menu item to show or hide
     * all overlays' sliders at once at once.
     */
    public static String legendShowHideAllSlidersActionName$;

    /**
     * The name that is to be inserted into Reference Compounds tab in
     * the spectrum footer when we cannot get version qualifier from
     * library.
     */
    public static String libraryUtilsRefSetUnknownVerString$;

    /**
     * String to represent the concept of "debug mode"
     */
    public static String licenseFeatureDebugMode$;

    /**
     * String to represent a feature of a license: Profiler
     */
    public static String licenseFeatureProfiler$;

    /**
     * String to represent a feature of a license: Customizer
     */
    public static String licenseFeatureCustomizer$;

    /**
     * String to represent a feature of a license: Simulator
     */
    public static String licenseFeatureSimulator$;

    /**
     * String to represent a feature of a license: Library Management
     */
    public static String licenseFeatureLibMan$;

    /**
     * String to represent a feature of a license: Processor
     */
    public static String licenseFeatureProcessor$;

    /**
     * String to represent a feature of a license: CMX Authoring
     */
    public static String licenseFeatureCMXAuthoring$;

    /**
     * String to represent a feature of a license: CMX Editing
     */
    public static String licenseFeatureCMXEditing$;

    /**
     * String to represent the concept of a beta flag that can get 
     * attached to the name of a feature that is beta-level, not ready
     * for GA release
     */
    public static String licenseFeatureBeta$;

    /**
     * String to represent a feature of a license: Profiler Save 
     */
    public static String licenseFeatureProfilerSave$;

    /**
     * String to represent a feature of a license: Customizer Save
     */
    public static String licenseFeatureCustomizerSave$;

    /**
     * String to represent a feature of a license: Simulator save
     */
    public static String licenseFeatureSimulatorSave$;

    /**
     * String to represent a feature of a license: Processor save
     */
    public static String licenseFeatureProcessorSave$;

    /**
     * String to represent a feature of a license: Library Updates (delta DBs)
     */
    public static String licenseFeatureInternalUpdater$;

    /**
     * String to represent a feature of a license: Batch Pack Import
     */
    public static String licenseFeatureProcBatchImport$;

    /**
     * String to represent a feature of a license: Batch Process
     */
    public static String licenseFeatureProcBatchProcess$;

    /**
     * String to represent a feature of a license: Profiler Specialty Binning
     */
    public static String licenseFeatureProfSpecBinning$;

    /**
     * String to represent a feature of a license: Profiler Batch Edit
     */
    public static String licenseFeatureProfBatchEdit$;

    /**
     * String to represent a feature of a license: Evaluation Fitting
     */
    public static String licenseFeatureProfEvalFitting$;

    /**
     * String to represent a feature of a license: Profiler DM Export
     */
    public static String licenseFeatureProfDMExport$;

    /**
     * Localized string, describing the name of the license feature, "Benchtop".
     */
    public static String licenseFeatureBenchtop$;

    /**
     * Localized String describing a licensed feature, "DEBUG".
     */
    public static String licenseKeyOneDescription$;

    /**
     * Localized String describing a licensed feature, "Profiler".
     */
    public static String licenseKeyTwoDescription$;

    /**
     * Localized String describing a licensed feature, "Customizer".
     */
    public static String licenseKeyThreeDescription$;

    /**
     * Localized String describing a licensed feature, "Quantitator".
     */
    public static String licenseKeyFourDescription$;

    /**
     * Localized String describing a licensed feature, "Library Manager".
     */
    public static String licenseKeyFiveDescription$;

    /**
     * Localized String describing a licensed feature, "Processor".
     */
    public static String licenseKeySixDescription$;

    /**
     * Localized String describing a licensed feature, "CMX Authoring".
     */
    public static String licenseKeySevenDescription$;

    /**
     * Localized String describing a licensed feature, "CMX Editing".
     */
    public static String licenseKeyEightDescription$;

    /**
     * Localized String describing a licensed feature, "BETA".
     */
    public static String licenseKeyNineDescription$;

    /**
     * Localized String describing a licensed feature, "PROFILER_SAVE".
     */
    public static String licenseKeyTenDescription$;

    /**
     * Localized String describing a licensed feature, "CUSTOMIZER_SAVE".
     */
    public static String licenseKeyElevenDescription$;

    /**
     * Localized String describing a licensed feature, "QUANT_SAVE".
     */
    public static String licenseKeyTwelveDescription$;

    /**
     * Localized String describing a licensed feature, "PROCESSOR_SAVE".
     */
    public static String licenseKeyThirteenDescription$;

    /**
     * Localized String describing a licensed feature, "INTERNAL_UPDATER".
     */
    public static String licenseKeyFourteenDescription$;

    /**
     * Localized String describing a licensed feature, "PROCESSOR_BATCH_IMPORT".
     */
    public static String licenseKeyFifteenDescription$;

    /**
     * Localized String describing a licensed feature, "PROCESSOR_BATCH_PROCESS".
     */
    public static String licenseKeySixteenDescription$;

    /**
     * Localized String describing a licensed feature, "PROFILER_SPEC_BINNING".
     */
    public static String licenseKeySeventeenDescription$;

    /**
     * Localized String describing a licensed feature, "PROFILER_BATCH_EDIT".
     */
    public static String licenseKeyEighteenDescription$;

    /**
     * Localized String describing a licensed feature, "PROFILER_EXTENDED_SUPPORT".
     */
    public static String licenseKeyNineteenDescription$;

    /**
     * Header text of the compound table column that shows whether a compound
     * matches the user selected region(s).
     */
    public static String cmpTableStatusColumnHeaderText$;

    /**
     * Name of column in compound table describing the name of a compound. 
     */
    public static String cmpTableNameColumnHeaderText$;

    /**
     * Name of column in compound table describing the magnet freq of compound. 
     */
    public static String cmpTableMagnetFreqHeaderText$;

    /**
     * Name of units used to describe the magnet freq of compound. 
     */
    public static String cmpTableMagnetFreqHeaderUnitText$;

    /**
     * Name of column in compound table describing the valid pH range of compound. 
     */
    public static String cmpTableValidPHHeaderText$;

    /**
     * Name of column in compound table describing the compound category IDs. 
     */
    public static String cmpTableCCIDHeaderText$;

    /**
     * Name of column in compound table describing a comma-delimited list of 
     * associated compound peak clusters.
     */
    public static String cmpTableClustersHeaderText$;

    /**
     * Name of column in compound table describing the pulse sequence of compound. 
     */
    public static String cmpTablePulseSeqHeaderText$;

    /**
     * Name of column in compound table describing the molecular weight of 
     * compound. 
     */
    public static String cmpTableMolWeightHeaderText$;

    /**
     * Name of units used to describe the molecular weight of compound. 
     */
    public static String cmpTableMolWeightHeaderUnitText$;

    /**
     * Name of column in compound table describing the short chemical formula 
     * of compound, when it exists. 
     */
    public static String cmpTableMolFormulaHeaderText$;

    /**
     * Name of column in compound table which displays a compound's comment.
     */
    public static String cmpTableCommentHeaderText$;

    /**
     * Name of column in compound table which displays a compound's 
     * modification date. It is NOT displaying the date the compound 
     * was created. It is NOT displaying the date of last user modification 
     * of the compound, either.
     */
    public static String cmpTableModifiedHeaderText$;

    /**
     * Name of column in compound table which displays a compound's ID.
     */
    public static String cmpTableUUIDHeaderText$;

    /**
     * Name of column in compound table which displays the Concentration 
     * Fitting style.
     */
    public static String cmpTableFitStyleHeaderText$;

    /**
     * Name of column in compound table describing the author of compound. 
     */
    public static String cmpTableAuthorHeaderText$;

    /**
     * Format to use when formatting date for compound table. Will need to 
     * pass parameters in the exact same order as java.util.Formatter
     * needs them in: year, then month, then day, etc.
     */
    public static String cmpTableDateFormat$;

    /**
     * Format to use when formatting the range of acceptable PH for compound table. Will 
     * need to pass parameters in the exact same order as java.util.Formatter
     * needs them.
     */
    public static String cmpTablePHRangeFormat$;

    /**
     * Dash used to indicate that PulseSeq for a compound is unknown
     */
    public static String cmpTableUnknownPulseSeqText$;

    /**
     * Dash used to indicate that mol weight for a compound is unknown
     */
    public static String cmpTableUnknownMolWeightText$;

    /**
     * Text used to indicate that mol formula for a compound is unknown
     */
    public static String cmpTableUnknownMolForumlaText$;

    /**
     * Dash used to indicate that compound ID for a compound is unknown.
     */
    public static String cmpTableUnknownCCIDText$;

    /**
     * Text used in table column when a compound's fitting style is
     * UNDEFINED.
     */
    public static String cmpTableUnknownFitStyleText$;

    /**
     * Text used to identify situations in the compound table where 
     * something is wrong with the compound associated with the row.
     */
    public static String cmpTableCompoundMissingText$;

    /**
     * Name of compound table context menu item that tells application 
     * to copy compound table data to the clipboard.
     */
    public static String cmpTableCopyToClipboardActionName$;

    /**
     * Text representation of boolean value 'true'.
     */
    public static String cmpTableYesRenderString$;

    /**
     * Text representation of boolean value 'false'.
     */
    public static String cmpTableNoRenderString$;

    /**
     * Search text in compound table title bar, to be concatenated
     * after user's search expression.
     */
    public static String cmpTableTitleBarSearchText$;

    /**
     * String that will be used as the name of the submenu for the
     * X Axis menu on the menu bar. Note that X Axis and Y Axis 
     * should be translated identically.
     */
    public static String menuBarViewMenuXScaleSubmenuText$;

    /**
     * String that will be used as the name of the submenu for the
     * Y Axis menu on the menu bar. Note that X Axis and Y Axis
     * should be translated identically.
     */
    public static String menuBarViewMenuYScaleSubmenuText$;

    /**
     * String that will be used as the name of the submenu for the
     * Zoom menu on the menu bar.
     */
    public static String menuBarViewMenuZoomSubmenuText$;

    /**
     * Displayed name of the KEGG compound service
     */
    public static String metaCompoundExtDbKeggName$;

    /**
     * Displayed name of the ChEBI compound service
     */
    public static String metaCompoundExtDbChebiName$;

    /**
     * Displayed name of the PubChem compound service
     */
    public static String metaCompoundExtDbPubchemName$;

    /**
     * Displayed name of the HMDB compound service
     */
    public static String metaCompoundExtDbHmdbName$;

    /**
     * URL for external data for a KEGG compound id
     */
    public static String metaCompoundExtDbKeggUrl$;

    /**
     * URL for external data for a ChEBI compound id
     */
    public static String metaCompoundExtDbChebiUrl$;

    /**
     * URL for external data for a PubChem compound id
     */
    public static String metaCompoundExtDbPubchemUrl$;

    /**
     * URL for external data for a HMDB compound id
     */
    public static String metaCompoundExtDbHmdbUrl$;

    /**
     * Text to display when in Evaluation version.
     */
    public static String moduleStageEvaluationEditionText$;

    /**
     * Text to append after days-left part of Evaluation Edition message.
     */
    public static String moduleStageExpiryDaysLeftText$;

    /**
     * Text of the name of the modules menu on the menu bar.
     */
    public static String moduleMenuBarModulesMenuName$;

    /**
     * Localizable format snippet used to describe familues/families of spectrum
     * file types being added in multi-overlay dialog.
     */
    public static String multiOverlayDialogFFText$;

    /**
     * Localizable title of the dialog asking the user if he wants to open
     * additional overlays: For example: "Add Overlays"
     */
    public static String multiOverlayDialogChooserTitle$;

    /**
     * Text that accompanies a color picker chooser for a single color
     * dialog.
     */
    public static String multiOverlayDialogSingleColorText$;

    /**
     * Text that accompanies a color picker chooser for auto-color
     * operation.
     */
    public static String multiOverlayDialogAutoColorText$;

    /**
     * Localizable 'DialogText String' that 
     * formats the number and types spectrum data files 
     * that have been selected to open as a single 
     * overlay. For example: "Open 3 files of type Jeol AS, Varian/Magemed, or Bruker(2D)
     * as 3 overlays?"
     */
    public static String multiOverlayDialogTitleText$;

    /**
     * Localizable DialogDescription String' that formats the number and types spectrum data files 
     * that have been selected to open as a single 
     * overlay. For example: "You have 3 files of type Jeol AS, Varian/Magemed, or Bruker(2D)."
     */
    public static String multiOverlayDialogDDText$;

    /**
     * Localizable text used for the title of dialog that appears when there are too many spectrum files
     * to fit into overlay panel. For example: Too Many Spectra!
     */
    public static String multiOverlayTooManySpecsTitle$;

    /**
     * Localizable text used for the short description of dialog that appears when there are too many spectrum files
     * to fit into overlay panel. For example: Unable to open additional spectra. Close some file overlays and try again.
     */
    public static String multiOverlayTooManyShortText$;

    /**
     * Localizable text used for the long description of dialog that appears when there are too many spectrum files
     * to fit into overlay panel. For example: You have requested too many spectra for us to overlay. Close some files 
     * and try again.
     */
    public static String multiOverlayTooManyLongText$;

    /**
     * The text contained in the status bar message that's displayed when
     * user has attempted to Open additional spectra but no spectra are selected.
     */
    public static String multiOverlayNoSpecsStatusText$;

     /**
     * The text contained in the status bar message that's displayed when
     * user has attempted to Open additional spectra but there are too many to fit into overlay panel.
     */
    public static String multiOverlayTooManyStatusText$;
    
    /**
     * Status shown when the multi-overlay selection is acceptable.
     */
    public static String multiOverlayOkStatusText$;
    
    /**
     * Question of the dialog that appears when user attempts to "open" a file
     * over a dirty document that cannot be saved (Yes opens it, No keeps the document).
     */
    public static String openDocumentCantSaveCancelText$;

    /**
     * Text of title of the dialog that appears when user attempts
     * to "open" a dirty document.
     */
    public static String openDocumentCantSaveCancelTitle$;

    /**
     * Text that displays the Save Needed message, that is displayed
     * when the user has attempted to "open" a "Dirty" document.
     */
    public static String openDocumentCheckForSaveText$;
    
    /**
     * Title paired with openDocumentCheckForSaveText$.
     */
    public static String openDocumentCheckForSaveTitle$;

    /**
     * Status bar text after a document opens.
     */
    public static String openDocumentOKStatusBarText$;
    /**
     * Status bar text after an open is cancelled.
     */
    public static String openDocumentCancelledStatusBarText$;
    /**
     * Dialog text shown when a document cannot be opened.
     */
    public static String openDocumentCannotOpenText$;
    /**
     * Title of that dialog.
     */
    public static String openDocumentCannotOpenTitle$;

    /**
     * Error message that is used to report the error condition where 
     * a spectrum file is open and the user tries to open a spectrum
     * of magnet frequency that is too large to fit in our buffers.
     */
    public static String openDocumentMHzExceeded$;

    /**
     * Text that shows up in dialog when user attempts to edit a built-in
     * compound.
     */
    public static String openDocumentCannotEditBrateniaCompound$;

    // High-level message that describes why we cannot open the requested 
    // spectrum file.
    public static String openFileNoLongerExists$;
    /**
     * Shown when the file exists but cannot be read.
     */
    public static String openFileReadPermissionError$;

    // Name of action that opens next overlaid spectrum file in file list.
    public static String filesPaneOpenNextFileActionName$;

    // Key strokes that trigger action that opens next file in file list.
    public static String filesPaneOpenNextFileActionHotKey$;

    // Name of action that opens previous overlaid file in file list.
    public static String filesPaneOpenPrevFileActionName$;

    // Key strokes that trigger action that opens previous file in file list.
    public static String filesPaneOpenPrevFileActionHotKey$;

    // Name of Open (prefman) Action. Should be "Open", or translation
    // thereof.
    public static String openPrefManActionName$;


    /**
     * Name of the action that opens a sample file.
     */
    public static String openSampleFileActionName$;

    /**
     * Translatable name for spectrum area of displayed spectrum.
     */
    public static String overlayInfoLinesSpectrumArea$;

    /**
     * The add-overlay strings follow. They are all resolved from keys of the same names.
     */
    public static String addOverlayDelayDialogOverlayingText$;
    /**
     * Dialog text shown when adding an overlay fails.
     */
    public static String addOverlayProblemDialogText$;
    /**
     * Title of that dialog.
     */
    public static String addOverlayProblemDialogTitleText$;
    /**
     * Title of the file chooser used to pick overlays.
     */
    public static String addOverlayFileChooserTitleText$;
    /**
     * Name of the add-overlay action.
     */
    public static String addOverlayActionName$;
    /**
     * Hotkey text for the add-overlay action.
     */
    public static String addOverlayActionHotkey$;

    /**
     * Name of Remove Overlay Action.  Should be "Remove {0}" or translation thereof.
     */
    public static String removeOverlaysActionName$;

    /**
     * Text of the rescale overlay action.
     */
    public static String rescaleOverlayActionText$;

    /**
     * Name of Stack Overlays Action. Should be "Stack Overlays", or translation thereof.
     */
    public static String stackOverlaysActionName$;

    /**
     * Name of Manual Scaling Ratio Action.
     */
    public static String manualScalingRatioActionName$;

    /**
     * Title of manual scaling dialog. Should be "Manual Scaling Ratio", or translation thereof.
     */
    public static String scalingRatioDialogTitle$;

    /**
     * Label for the spinner control used to enter the scaling ratio. Should be "Scaling ratio:", or translation thereof.
     */
    public static String scalingRatioLabel$;

    /**
     * Text of message shown when an operation runs out of memory.
     * 
     * Because the ammounts of memory required cannot be translated
     * in their own right, this is a single string, not broken up into
     * nmemory required/ memory available.
     * 
     * Format should be such that we expect inserts to occur in the 
     * correct order using java.util.Formatter.
     */
    public static String outOfMemoryDialogText$;

    /**
     * Title paired with outOfMemoryDialogText$.
     */
    public static String outOfMemoryDialogTitleText$;

    /**
     * The legend overlay strings follow.
     */
    public static String legendOverlayCategoryName$;
    /**
     * Tooltip of the per-overlay remove button.
     */
    public static String legendRemoveOverlayToolTipText$;
    /**
     * Name of the action that removes all overlays.
     */
    public static String legendRemoveAllOverlaysActionName$;
    /**
     * Name of the action that gives all overlays a single color.
     */
    public static String legendSingleColorAllOverlaysActionName$;
    /**
     * Name of the action that colors all overlays automatically.
     */
    public static String legendAutoColorAllOverlaysActionName$;

    /**
     * The label for the yes button in a modal message dialog.
     */
    public static String messageDialogYesButtonName$;

    /**
     * The label for the no button in a modal message dialog.
     */
    public static String messageDialogNoButtonName$;

    /**
     * The label for the cancel button in a modal message dialog.
     */
    public static String messageDialogCancelButtonName$;

    /**
     * The label for the OK button in a modal message dialog.
     */
    public static String messageDialogOKButtonName$;

    /**
     * Name of pH Indicator Creatinine, excluding any compatability flags.
     */
    public static String pHIndicatorCreatinine$;

    /**
     * Name of pH Indicator 1-H-Imidazole, excluding any compatability flags.
     */
    public static String pHIndicatorImidazole$;

    /**
     * Name of pH Indicator DFTMP, excluding any compatability flags.
     */
    public static String pHIndicatorDFTMP$;

    /**
     * Text describing the dialog for advanced filtering/search.
     */
    public static String quickFilterFieldTitleText$;

    /**
     * Name of the default, all-quick-filter option.
     */
    public static String quickFilterAllQFTypeName$;

    /**
     * Connector text in between from and to numbers in a range field.
     */
    public static String rangeFieldToConnectorText$;

    /**
     * Connector text in between two range field pairs.
     */
    public static String rangeFieldAndConnectorText$;

    /**
     * Keys that trigger action that redoes a previous zoom action.
     */
    public static String redoZoomActionHotKey$;

    /**
     * Name of action that redo a previous zoom action.
     */
    public static String redoZoomActionName$;

    /**
     * Name of category which holds Reference CAS IDs on reference
     * panel side bar. Maximum length of about 12 characters may be 
     * suggested.
     */
    public static String refPaneCasCategoryText$;

    /**
     * Name of the reference side bar.
     */
    public static String refPaneSideBarName$;

    /**
     * Name of category which holds Reference InChI on reference
     * panel side bar. Maximum length of about 12 characters may be 
     * suggested.
     */
    public static String refPaneInchiCategoryText$;

    /**
     * Name of category which holds Reference SMILES on reference
     * panel side bar. Maximum length of about 12 characters may be 
     * suggested.
     */
    public static String refPaneSmilesCategoryText$;

    /**
     * Name of an external reference link to KEGG.
     */
    public static String refPaneExtRefKeggLinkName$;

    /**
     * Name of an external reference link to ChEBI.
     */
    public static String refPaneExtRefChebiLinkName$;

    /**
     * Name of an external reference link to PubChem.
     */
    public static String refPaneExtRefPubchemLinkName$;

    /**
     * Name of an external reference link to HMDB.
     */
    public static String refPaneExtRefHmdbLinkName$;

    /**
     * Label for the unit to use when displaying a region's length 
     * in hertz (Hz).
     */
    public static String regionInfoLinesLengthHz$;

    /**
     * Label for the unit to use when displaying a region's length 
     * in points.
     */
    public static String regionInfoLinesLengthPts$;

    /**
     * Name of the area statistic for a region in spectral data mode.
     */
    public static String regionInfoLinesSpectrumArea$;

    /**
     * Name of save application log Action. 
     */
    public static String saveApplicationLogActionName$;

    /**
     * Save log file chooser suggested filename.
     */
    public static String saveApplicationLogSuggestedFilename$;

    /**
     * Localizable file chooser title
     */
    public static String saveApplicationLogFileChooserTitle$;

    /**
     * Localizable file chooser filter name.
     */
    public static String saveApplicationLogFileFilterDesc$;

    /**
     * Save log file chooser filter extension
     */
    public static String saveApplicationLogFileFilterExt$;

    /**
     * Localizable message notifying of the save
     */
    public static String saveApplicationLogDelayDialogText$;

    /**
     * Localizable message giving error message upon failure to save
     */
    public static String saveApplicationLogErrorDialogText$;

    /**
     * Localizable message giving title of error dialog upon failure to save
     */
    public static String saveApplicationLogErrorDialogTitle$;

    /**
     * Locailzable message giving dialog text upon success.
     */
    public static String saveApplicationLogSuccessDialogText$;

    /**
     * Locailzable message giving dialog title upon success.
     */
    public static String saveApplicationLogSuccessDialogTitle$;

    /**
     * Text of the dialog that appears when a document cannot be saved.
     */
    public static String saveDocumentCannotSaveText$;

    /**
     * Text of title of the dialog that appears when a document cannot
     * be saved.
     */

    public static String saveDocumentCannotSaveTitle$;
    /**
     * Status bar text after a save succeeds.
     */
    public static String saveDocumentOKStatusBarText$;
    /**
     * Status bar text after a save is cancelled.
     */
    public static String saveDocumentCancelledStatusBarText$;
    /**
     * Status bar text after an autosave.
     */
    public static String saveDocumentAutosaveStatusBarText$;

    /**
     * Header for the search field in a query field box.
     */
    public static String searchFieldCompound$;

    /**
     * Name of contains search operator. (Will be displayed to user)
     * Its inverse is DOES_NOT_CONTAIN
     */
    public static String searchOpContains$;

    /**
     * Name of does not contain string search filter operator.
     * (Will be displayed to user)
     * Its inverse is CONTAINS
     */
    public static String searchOpDoesNotContain$;

    /**
     * Name of is search operator (Will be displayed to user).
     * Its inverse is IS_NOT
     */
    public static String searchOpIs$;

    /**
     * Name of is not string search filter operator. 
     * (Will be displayed to user)
     * Its inverse is IS
     */
    public static String searchOpIsNot$;

    /**
     * The remaining search operator names continue the list above. Each name is shown to the user
     * and read from the key of the same name.
     */
    public static String searchOpStartsWith$;
    /**
     * Name of the ends-with operator.
     */
    public static String searchOpEndsWith$;
    /**
     * Name of the is-unspecified operator.
     */
    public static String searchOpIsUnspecified$;
    /**
     * Name of the greater-than operator.
     */
    public static String searchOpIsGreaterThan$;
    /**
     * Name of the less-than operator.
     */
    public static String searchOpIsLessThan$;
    /**
     * Name of the is-after operator.
     */
    public static String searchOpIsAfter$;
    /**
     * Name of the is-before operator.
     */
    public static String searchOpIsBefore$;
    /**
     * Name of the contains-range operator.
     */
    public static String searchOpContainsRange$;
    /**
     * Name of the does-not-contain-range operator.
     */
    public static String searchOpDoesNotContainRange$;
    /**
     * Name of the in-range operator.
     */
    public static String searchOpInRange$;
    /**
     * Name of the is-known operator.
     */
    public static String searchOpIsKnown$;
    /**
     * Name of the is-unknown operator.
     */
    public static String searchOpIsUnknown$;
    /**
     * Name of the in-compound-set operator.
     */
    public static String searchOpInCompoundSet$;
    /**
     * Name of the not-in-compound-set operator.
     */
    public static String searchOpNotInCompoundSet$;

    /**
     * Key accelerator which may enable or disable region selection.
     */
    public static String selectRegionActionHotKey$;

    /**
     * Text of name of action that disables selection of regions within
     * the spectrum graph.
     */
    public static String selectRegionDisableActionName$;

    /**
     * Text of name of action that enables selection of regions within
     * the spectrum graph.
     */
    public static String selectRegionEnableActionName$;

    /**
     * Free snippet of text used in title of snapshot-select dialog.
     */
    public static String selectSnapshotDialogTitle$;

    /**
     * Free snippet of text used to describe originating elements in a
     * snapshot-select dialog.
     */
    public static String selectSnapshotDialogLabelText$;

    /**
     * Free snippet of text used on OK button in 
     * snapshot-select dialog.
     */
    public static String selectSnapshotDialogOKButtonText$;

    /**
     * Text (name) of Set Zoom Action.
     */
    public static String setZoomActionName$;

    /**
     * Name of Show About Dialog Action.
     */
    public static String showAboutDialogActionName$;

    /**
     * Name of 'Check for Update' command item.
     */
    public static String checkForUpdateCommandText$;

    /**
     * Name of the sidebar submenu
     */
    public static String sideBarsSubMenuName$;

    /**
     * Name of the left sidebar label
     */
    public static String sideBarsSubMenuLeftLabelName$;

    /**
     * Name of the right sidebar label
     */
    public static String sideBarsSubMenuRightLabelName$;

    /**
     * Error text indicating a cycle was detected in a smartlist
     */
    public static String smartCSCyclicErrorMsg$;

    /**
     *  Error text indicating a missing term or sublist in a smartlist. 
     */
    public static String smartCSMissingErrorMsg$;

    /**
     * Name of the Specdetails side bar. Used to generate tooltip for button
     * where you will be able to open the Specdetails side bar.
     */
    public static String specPaneSideBarName$;

    /**
     * Text for spectrum details group box describing acquired data.
     */
    public static String specDetailsPaneAcquisitionGroupText$;

    /**
     * Text for spectrum details panel that labels a date value display
     * showing if this format has it as 'Acquisition Date' or some such text.
     */
    public static String specDetailsPaneAcqDateLabelText$;

    /**
     * Text for spectrum details panel that describes calibrations group
     * box
     */
    public static String specDetailsPaneCalibrationGroupText$;

    /**
     * Text for spectrum details panel that describes user comment field
     */
    public static String specDetailsPaneCommentLabelText$;

    /**
     * Text for spectrum details panel that describes field strength if this
     * format have it.
     */
    public static String specDetailsPaneFieldLabelText$;

    /**
     * Text for spectrum details panel that describes a pH value if this
     * format have it.
     */
    public static String specDetailsPanePHLabelText$;

    /**
     * Text for spectrum details panel that describes pulse sequence if this
     * format have it.
     */
    public static String specDetailsPanePulseSeqLabelText$;

     /**
     * Text for spectrum details panel that describes concentration
     * if shape indicator if this format has it.
     */    
    public static String specDetailsPaneShapeIndConcLabelText$;
     
    /**
     * Text for spectrum details panel that describes shape indicator 
     * if this format has it.
     */
    public static String specDetailsPaneShapeIndLabelText$;

    /**
     * Text for spectrum details panel that describes frequency
     * if this format has it.
     */
    public static String specDetailsPaneSpecFreqLabelText$;

    /**
     * Text for an abbreviated units label that describes what is appended
     * to the frequency if this format has it.
     */
    public static String specDetailsPaneSpecFreqUnitText$;

    /**
     * Text for spectrum details panel that describes spectral width
     * if this format has it.
     */
    public static String specDetailsPaneSpectralWidthLabelText$;

    /**
     * Text for an abbreviated units label that describes what is appended
     * to the spectrum width if this format has it.
     */
    public static String specDetailsPaneSpectralWidthUnitText$;

    /**
     * Text for spectrum details panel that describes temperature
     * if this format have it.
     */
    public static String specDetailsPaneTempLabelText$;

    /**
     * Text for an abbreviated units label that describes what is appended
     * to the temperature if this format has it.
     */
    public static String specDetailsPaneTempUnitText$;

    /**
     * Text for spectrum details panel with number of acquisitions.
     */
    public static String specDetailsPaneTransientsLabelText$;

    /**
     * The text for the frequency domain label that precedes the frequency
     * domain start and end values.
     */
    public static String specDetailsPaneFreqDomainLabelText$;

    /**
     * Slangy text for points.
     */
    public static String specDetailsPanePointsText$;

    /**
     * The text for the time domain label
     */
    public static String specDetailsPaneTimeDomainLabelText$;

    /**
     * Text for spectrum details panel that indicates the source of the spectrum's digital filter.
     */
    public static String specDetailsPaneSourceLabelText$;

    /**
     * Generic uniform spectral data set parameter unknown value text
     */
    public static String specDetailsPaneUknownValueText$;

    /**
     * The text used as the title of the dialog used to enter the information
     * for the new overlaid stack.
     */
    public static String stackOverlaysDialogTitleText$;

    /**
     * The text used to ask for the new overlays folder name
     */
    public static String stackOverlaysDialogStackText$;

    /**
     * The text used to describe the dialog for the new overlaid stack.
     */
    public static String stackOverlaysDialogDescText$;

    /**
     * Human-speakable label that would indicate that this box holds a 
     * sub line, such as "Sub-line:"
     */
    public static String subLineManSubLineLabelText$;

    /**
     * Human-speakable word or phrase that describes a sub line, such as
     * "(Chemical shift adjustment)"
     */
    public static String subLineManSubLineDescText$;

    /**
     * Title of unlicensed feature dialog.
     */
    public static String unlicensedFeatureDialogTitle$;

    /**
     * Summary text of unlicensed feature dialog.
     */
    public static String unlicensedFeatureDialogText$;

    /**
     * Text describing what additional license feature is needed to
     * enable user fitting feature in evaluation edition of Profiler.
     */
    public static String evalFittingFeatureDialogText$;

    /**
     * Additional description added to what limitation exist if 
     * user cannot do a save after they import a Pack (no
     * permission to SAVE).
     */
    public static String processorSaveFeatureAddlDialogText$;

    /**
     * Human meaningful name for reference compounds name.
     */
    public static String libraryUtilsRefCompsName$;

    /**
     * Text of "Close" button that is part of the dialog that appears when
     * user views a text.
     */
    public static String textViewerDialogCloseButtonText$;

    /**
     * Text of "Save" button that is part of the dialog that appears when
     * user views a text.
     */
    public static String textViewerDialogSaveButtonText$;

    /**
     * Text to be put in file dialog with filename when attempting
     * to save a text file.
     */
    public static String textViewerDialogSaveDelayMsg$;

    /**
     * Text of main dialog that tells user that save text FAILED.
     */
    public static String textViewerDialogCantSaveDialogTxt$;

    /**
     * Text of title that appears on the dialog which tells user 
     * that save-to-file failed.
     */
    public static String textViewerDialogCantSaveDialogSummary$;

    /**
     * Cut menu item text for standard text context menu.
     */
    public static String textContextMenuCutItemText$;

    /**
     * Copy menu item text for standard text context menu.
     */
    public static String textContextMenuCopyItemText$;

    /**
     * Paste menu item text for standard text context menu.
     */
    public static String textContextMenuPasteItemText$;

    /**
     * Select All menu item text for standard text context menu.
     */
    public static String textContextMenuSelectAllItemText$;

    /**
     * Name of the action that toggles gridlines.
     */
    public static String toggleGridlinesActionName$;
    /**
     * Hotkey text for the gridline toggle.
     */
    public static String toggleGridlinesHotkey$;

    /**
     * Name of the toggle side bar action The name 
     * is on the context menu of the main window, or
     * on the side bar's toggle button in the
     * toolbar, or on the spectrum displays' tab. 
     */
    public static String toggleSideBarActionName$;

    /**
     * Tool tip text associated with side bar toggle button. 
     */
    public static String toggleSideBarActionToolTipText$;

    /**
     * Text of the button on far left of spectrum graph header bar
     */
    public static String toggleSideBarLeftText$;

    /**
     * Text of the button on the far-right corner of the spectrum graph header bar
     */
    public static String toggleSideBarRightText$;

    /**
     * Name of the action that toggles the stack slider.
     */
    public static String toggleStackSliderActionName$;

    /**
     * Title of tutorial dialog.
     */
    public static String tutorialDialogTitleText$;

    /**
     * First label of the tutorial dialog.
     */
    public static String tutorialDialogDescLabelText$;

    /**
     * Name of the general undo action.
     */
    public static String undoRedoUndoActionName$;
    /**
     * Hotkey text for undo.
     */
    public static String undoRedoUndoActionHotKey$;

    /**
     * Name of the general redo action.
     */
    public static String undoRedoRedoActionName$;
    /**
     * Hotkey text for redo.
     */
    public static String undoRedoRedoActionHotKey$;

    /**
     * Keys that trigger action that undoes a previous zoom action.
     */
    public static String undoZoomActionHotKey$;

    /**
     * Name of action that undos a previous zoom action.
     */
    public static String undoZoomActionName$;

    /**
     * Name of the user compound set.
     */
    public static String userCompoundSetName$;

    /**
     * Human readable name for concentration units: Micromolar
     */
    public static String concUnitMicroMolar$;

    /**
     * Human readable name for concentration units: mg/dL
     */
    public static String concUnitMilligramsPerDecilitre$;

    /**
     * Human readable name for concentration units: Millimolar
     */
    public static String concUnitMillimolar$;

    /**
     * Text to present in confirmation dialog. This should
     * be a question, along the lines of : 
     *  "Are you sure you want to do that?"
     */
    public static String updateRefCompsConfirmDialogText$;

    /**
     * Text of reference compounds update confirmation dialog. It should 
     * read like a warning message. For example:
     *  "All existing reference compounds will be replaced."
     *  "All the work you had done on the reference compounds will now be erased."
     */
    public static String updateRefCompsConfirmDialogSummary$;

    /**
     * Text that will be displayed while the user waits for the update
     * to reference compounds library to complete.
     */
    public static String updateRefCompsDelayDialogText$;

    /**
     * The error text that will appear in the error message dialog when
     * the library should have been initialized before an update to 
     * reference compounds was attempted.
     */
    public static String updateRefCompsErrorDialogText$;

    /**
     * The error title that will appear in the error message dialog when
     * the library should have been initialized before an update to 
     * reference compounds was attempted.
     */
    public static String updateRefCompsErrorDialogTitle$;

    /**
     * Keys which decreases vertical zoom (take away slop) to current regio
     */
    public static String verticalZoomDecreaseActionHotKey$;

    /**
     * Text (name) of Decrease Vertical Zoom Action.
     */
    public static String verticalZoomDecreaseActionName$;

    /**
     * Keys which increases vertical zoom (add more slop) to current region
     */
    public static String verticalZoomIncreaseActionHotKey$;

    /**
     * Text (name) of Increase Vertical Zoom Action.
     */
    public static String verticalZoomIncreaseActionName$;

    /**
     * Keys which decrease horizontal zoom to current region
     */
    public static String horizontalZoomDecreaseActionHotKey$;

    /**
     * Text (name) of Decrease Horizontal Zoom Action.
     */
    public static String horizontalZoomDecreaseActionName$;

    /**
     * Key associated with horizontal zoom-increase action.
     */
    public static String horizontalZoomIncreaseActionHotKey$;

    /**
     * Text (name) of Increase Horizontal Zoom Action.
     */
    public static String horizontalZoomIncreaseActionName$;

    /**
     * Text displayed in Welcome Dialog to indicate if we are to show
     * welcome next startup or not. A checked check box means: DO NOT show it.
     */
    public static String welcomeDialogDontShowCheckbox$;
    /**
     * Title of the welcome dialog.
     */
    public static String welcomeDialogTitle$;
    /**
     * Yes button of the welcome dialog.
     */
    public static String welcomeDialogYesButton$;
    /**
     * No button of the welcome dialog.
     */
    public static String welcomeDialogNoButton$;
    /**
     * OK button of the welcome dialog.
     */
    public static String welcomeDialogOKButton$;
    /**
     * Welcome text shown in the evaluation edition.
     */
    public static String welcomeDialogEvaluationText$;

    /**
     * Name of the Add Overlay/Batch Process Open Spectra Dialog's cancel button
     */
    public static String wizardCancelButtonText$;

    /**
     * Name of the Add Overlay/Batch Process Open Spectra Dialog's final commit button
     */
    public static String wizardFinishButtonText$;

    /**
     * Name of the Add Overlay/Batch Process Open Spectra Dialog's next button that
     * will drive user to final page.
     */
    public static String wizardNextButtonText$;

    /**
     * Name of the Add Overlay/Batch Process Open Spectra Dialog's previous button that
     * will allow user to adjust views.
     */
    public static String wizardPreviousButtonText$;

    /**
     * Text that will display the steps in a wizard; includes current step 
     * number and total step count.
     */
    public static String wizardStepTitleText$;

    /**
     * X scale unit labels. Each one is a separate bundle key.
     */
    public static String xScaleHZ$;
    /**
     * Label for the PPM x scale.
     */
    public static String xScalePPM$;
    /**
     * Label for the points x scale.
     */
    public static String xScalePTS$;

    /**
     * Y scale unit labels. Each one is a separate bundle key.
     */
    public static String yScaleNI$;
    /**
     * Label for the points y scale.
     */
    public static String yScalePTS$;
    /**
     * Label for the SI y scale.
     */
    public static String yScaleSI$;

    /**
     * Text of title of the dialog to allow user to choose how to zoom.
     */
    public static String zoomDialogTitle$;

    /**
     * Text that will accompany the X axis zoom options.
     */
    public static String zoomDialogXAxisBorderTitle$;

    /**
     * Border title for the Y axis zoom options, paired with the X axis title above.
     */
    public static String zoomDialogYAxisBorderTitle$;

    /**
     * Radio button text for zooming to the maximum.
     */
    public static String zoomDialogMaxZoomRadioButtonText$;
    /**
     * Radio button text for zooming to a range.
     */
    public static String zoomDialogRangeRadioButtonText$;
    /**
     * Hotkey text for zooming out fully.
     */
    public static String zoomOutFullyActionHotKey$;
    /**
     * Name of the zoom-out-fully action.
     */
    public static String zoomOutFullyActionName$;

    /**
     * Key accelerator which will allow for zooming to next cluster.
     */
    public static String zoomToClusterNextHotKey$;

    /**
     * Text (name) of Next Cluster Zoom Action.
     */
    public static String zoomToClusterNextName$;

    /**
     * Key accelerator which will allow for zooming to previous cluster.
     */
    public static String zoomToClusterPrevHotKey$;

    /**
     * Text (name) of Prev Cluster Zoom Action.
     */
    public static String zoomToClusterPrevName$;

    /**
     * Label to describe the rounding that will occur
     * internal to the concentration fitting algorithm
     */
    public static String internalRoundLabel$;

    /**
     * tool-tip to describe the rounding that will occur
     * internal to the concentration fitting algorithm
     */
    public static String internalRoundTooltip$;

    /**
     * Label to describe the use of Monte Carlo search algorithm
     * within concentration fitting
     */
    public static String monteCarloLabel$;

    /**
     * tool-tip to describe the use of Monte Carlo search algorithm
     * within concentration fitting
     */
    public static String monteCarloTooltip$;

    /**
     * Label to describe the CPU parallelization that will occur
     * in concentration fitting computation
     */
    public static String cpuLabel$;

    /**
     * tool-tip to describe the CPU parallelization that will occur
     * in concentration fitting computation
     */
    public static String cpuTooltip$;

    /**
     * Label to describe region selection within fitting dialog.
     */
    public static String regionSelectionLabel$;

    /**
     * Label to describe explicit regions to be included within fitting dialog.
     */
    public static String includedRegionsLabel$;

    /**
     * Label to describe explicit regions to be excluded within fitting dialog.
     */
    public static String excludedRegionsLabel$;

    /**
     * Label to describe weighting regions to be included within fitting dialog.
     */
    public static String weightRegionsLabel$;

    /**
     * Error message in situations where inclusion and exclusion regions
     * leave no resulting net regions.
     */
    public static String noResultingNetRegionsErr$;

    /**
     * Title of a concentration fitting results display.
     */
    public static String concentrationFittingTitle$;
    /**
     * Label to describe compound selection description within fitting dialog.
     */
    public static String compoundSelectionLabel$;

    /**
     * Label to describe concentration fitting options within fitting dialog.
     */
    public static String concFittingOptionsLabel$;

    /**
     * Label for the bin size field within fitting dialog.
     */
    public static String binSizeLabel$;

    /**
     * Label for the overfitting penalty field within fitting dialog.
     */
    public static String overfittingPenaltyLabel$;

    /**
     * Label for the concentration options section within fitting dialog.
     */
    public static String concOptionsLabel$;

    /**
     * Label to describe threshold unconstrained compound option
     */
    public static String unconstrainedLabel$;

    /**
     * Label for a noun or verb like 'Use this threshold' that follows
     * something like 'Linear fit unconstrained below <spinbox>'
     */
    public static String useLabel$;

    /**
     * Label to describe threshold potential conc line option
     */
    public static String potConcLineLabel$;

    /*
     * Tool-tip for the resolution compensation field
     */
    public static String resolutionToolTip$;

    /**
     * Tool-tip for the penalty field on the fitting dialog
     */
    public static String penaltyTooltipLabel$;

    /**
     * First line of a warning that will be offered to a user if 
     * wnats to do linear-threshold concentration fitting with
     * an invalid lower threshold value.
     */
    public static String linearFitWarning1Label$;

    /**
     * Second line of a warning that will be offered to a user if 
     * he/she wants to do linear threshold concentration fitting with
     * an invalid lower threshold value.
     */
    public static String linearFitWarning2Label$;

    /**
     * Tool-tip for the inclusion regions within fitting dialog.
     */
    public static String inclusionRegionToolTipLabel$;

    /**
     * Tool-tip for the exclusion regions within fitting dialog.
     */
    public static String exclusionRegionToolTipLabel$;

    /*
     * Tool-tip for the weight regions within fitting dialog.
     */
    public static String weightRegionToolTipLabel$;

    /**
     * Default label that will be used by rescale overlays dialog when
     * there is no overlays label descriptor to associate.
     */
    public static String rescaleOverlayDialogLabel$;

    /**
     * The rescale overlay dialog strings continue here. This one is the overlay type label.
     */
    public static String overlayTypeLabel$;

    /**
     * Label of the scaling options section.
     */
    public static String scalingOptionsLabel$;

    /**
     * Label of the default scaling choice.
     */
    public static String defaultScalingLabel$;

    /**
     * Label of the custom scaling choice.
     */
    public static String customScalingLabel$;

    /**
     * It is filled from the bundle like every other field, so its key must exist or NLS
     * substitutes its missing-message text.
     */
    public static String unitTestString$;

    static {
        // initialize resource bundles
        NLS.initializeMessages("messages.en_US.common-messages", CommonMessages.class); //$NON-NLS-1$
    }
}
