package bratenia.ccma.libman;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

import bratenia.ccma.common.util.MessagesBase;

/**
 * Localized text messages used in the Compound Library module.
 */
@KeepPublicClassMembers
public final class LibManMessages extends MessagesBase {

    /**
     * Add compounds action name.
     */
    public static String addCompsActionName$;

    /**
     * Text to show in the status bar.
     */
    public static String addCompsCancelledStatusBarText$;

    /**
     * Text to show in the progress monitor.
     */
    public static String addCompsCustomImportDelayTxt$;

    /**
     * Text to show in the progress monitor.
     */
    public static String addCompsRefCompsDelayTxt$;

    /**
     * Fails to add compound items from a compound set source.
     */
    public static String addCompsSourceFailedMsg$;

    /**
     * Message used in the Add comps Dialog.
     */
    public static String addCompsAddedCompsMsg$;

    /**
     * Message used in the Add comps Dialog.
     */
      public static String addCompsReplacedMsg$;

    /**
     * Message used in the Add comps Dialog.
     */
    public static String addCompsRemovedMsg$;

    /**
     * Message when the imported compounds set has been created.
     */
    public static String addImportCompsSetCreatedMsg$;


    /**
     * Summary text for the add compounds summary dialog. 
     */
    public static String addCompsSuccessDialogSummary$;

    /**
     * Dialog text for the "Add As Reference Compounds" confirmation dialog. 
     */
    public static String addCompsRefCompsDialogMsg$;

    /**
     * Dialog text for the "Add As Reference Compounds" confirmation dialog. 
     */
    public static String addCompsRefCompsDialogAndTxt$;

    /**
     * Summary text for the add compounds warning dialog.
     */
    public static String addCompsWarningDialogSummary$;
    /**
     * Title text for the wizard.
     */
    public static String addCompsWizardTitle$;

    /**
     * Wizard description of the first page.
     */
    public static String addCompsWiz1Summary$;
    /**
     * Radio button text. 
     */
    public static String addCompsWiz1BrateniaCompsRadioButton$;

    /**
     * Radio button text.
     */
    public static String addCompsWiz1BrateniaSimCompsRadioButton$;

    /**
     * Radio button text.
     */
    public static String addCompsWiz1OtherImportsRadioButton$;

   
    /**
     * Text shown when there are no sources.
     */
    public static String addCompsWiz1NoSourcesTxt$;

    /**
     * Text shown when no compounds were found.
     */
    public static String addCompsWiz1NoCompoundsFoundTxt$;

    /**
     * Text showing the number of compounds found. 
     */
    public static String addCompsWiz1NumCompsFoundTxt$;

    /**
     * Text to show while searching for compounds.
     */
    public static String addCompsWiz1DelayTxt$;

    /**
     * Title to use on the file chooser dialog
     */
    public static String addCompsWiz1ChooserTitle$;

    /**
     * File type name to show in Add Compounds file chooser.
     */
    public static String addCompsWiz1ChooserAllFilterDesc$;

    /**
     * File type name to show in Add Compounds file chooser.
     */
    public static String addCompsWiz1ChooserLegacyFilterDesc$;

    /**
     * Description in the message dialog body for the failed unbundling.
     */
    public static String addCompsWiz1UnknownSealedPackDialogMsg$;
    /**
     * Summary in the message dialog body for the failed unbundling.
     */
    public static String addCompsWiz1UnknownSealedPackDialogSummary$;

    /**
     * Error message for failed unbundling.
     */
    public static String addCompsWiz1UnknownSealedPackErrorMsg$;

    /**
     * Description in the message dialog body for a failed pack.
     */
    public static String addCompsWiz1FailedPackDialogMsg$;
    /**
     * Summary in the message dialog body for a failed pack.
     */
    public static String addCompsWiz1FailedPackDialogSummary$;
    /**
     * New wizard page text
     */
    public static String addCompsWiz1bSummary$;

    /**
     * Label text for the merge or replace choice.
     */
    public static String addCompsWiz1bMergeReplaceLabelTxt$;

    /**
     * Merge choice text.
     */
    public static String addCompsWiz1bMergeChoice$;

    /**
     * Replace choice text.
     */
    public static String addCompsWiz1bReplaceChoice$;

    /**
     * Wizard description text.
     */
    public static String addCompsWiz2aSimulatedTxt$;

    /**
     * Wizard description text.
     */
    public static String addCompsWiz2aSummary$;
    
    /**
     * Radio button text. 
     */
    public static String addCompsWiz2aRefCompsLabel$;    
    
    /**
     * Warning text shown when too many compounds are to be added.
     */
    public static String addCompsWiz2aRefCompsTooManyWarning$;

    /**
     * Dialog body text when removing reference compounds will happen.
     */
    public static String addCompsWiz2ARefCompsRemovalWarning$;

    /**
     * Info text shown once all reference compounds have already been installed.
     */
    public static String addCompsWiz2aRefCompsAllInstalledInfo$;

    /**
     * Wizard description text.
     */
    public static String addCompsWiz2bSummary$;

    /**
     * Wizard description text.
     */
    public static String addCompsWiz2bDescripText$;

    /**
     * Check box text
     */
    public static String addCompsWiz2bAddCompSetCheckbox$;

    /**
     * Name of compound pack to use as default in new compound set name.
     */
    public static String addCompsWiz2bCompPackTxt$;

    /**
     * Name of compound pack to use as default in new compound set name.
     */
    public static String addCompsWiz2bCompPackNameTxt$;

    /**
     * Name to use if user imports loose XCPD files directly.
     */
    public static String addCompsWiz2bLooseXCPDFilesTxt$;

    /**
     * Name for the new compound set.
     */
    public static String addCompsWiz2bCompSetName$;

    /**
     * Name to use if CompoundSetName already exists.
     */
    public static String addCompsWiz2bCompSetNameTimestamp$;

    /**
     * Name to use if user imports legacy files directly.
     */
    public static String addCompsWiz2bLegacySourcesTxt$;

    /**
     * Message when could not name compound set.
     */
    public static String addCompsWiz2bMissingSetNameTxt$;
    /**
     * MHz label text on the ArgPane.
     */

    public static String argPanelMHzUnitText$;
    /**
     * status message displayed when the user succesfully modifies the CS
     */
    public static String editCSAddedStatusMsg$;

    /**
     * status message displayed when the user succesfully modifies the CS
     */
    public static String editCSRemovedStatusMsg$;
    /**
     * status message displayed when the user adds a compounds already in the CS
     */
    public static String editCSAlreadyContainsStatusMsg$;
    /**
     * action name for edit compounds in the compound set
     */
    public static String editCSAddActionName$;
    /**
     * Undo menu name for compound set add compounds action
     */
    public static String editCSAddToUndoMenuName$;

    /**
     * Redo menu name for compound set add compounds action
     */
    public static String editCSAddToRedoMenuName$;
    /**
     * action name for edit smart compound set
     */
    public static String editSmartCSActionName$;

    /**
     * Context menu action name for editing CS rules via SmartCSDialog.
     */
    public static String editSmartCSContextActionName$;

    /**
     * Hot key for launching editSmartCSAction.
     */
    public static String editSmartCSActionHotKey$;

    /**
     * Undo menu name for smart compound set actions
     */
    public static String editSmartCSUndoMenuName$;

    /**
     * Redo menu name for smart compound set actions
     */
    public static String editSmartCSRedoMenuName$;
    /**
     * Sub menu item text for export submenu.
     */
    public static String exportCompExportFromSetMenuName$;
    /**
     * Sub menu item text for export submenu.
     */
    public static String exportCompPackActionName$;
    /**
     * Sub menu item text for export submenu.
     */
    public static String exportCompFilesActionName$;
    /**
     * User dialog text.
     */
    public static String exportCompDelayDialogText$;
    /**
     * User dialog text.
     */
    public static String exportCompNumSkippedFinishedDialogText$;
    /**
     * User dialog text.
     */
    public static String exportCompNumFailedFinishedDialogText$;
    /**
     * User dialog title.
     */
    public static String exportCompFinishedDialogSummary$;
    /**
     * Status bar text when name of import pack is not yet known
     */
    public static String exportCompUnknownPackName$;
    /**
     * Pull down menu: File
     */
    public static String menuBarFileMenuName$;
    /**
     * Pull down menu: Edit
     */
    public static String menuBarEditMenuName$;
    /**
     * Pull down menu: View
     */
    public static String menuBarViewMenuName$;
    /**
     * Pull down menu: Library
     */
    public static String menuBarLibraryMenuName$;
    /**
     * Pull down menu: Tools
     */
    public static String menuBarToolsMenuName$;
    /**
     * Library menu: selected compounds submenu
     */
    public static String menuBarSelCompsSubMenuName$;

    /**
     * Text for the redo menu option.
     */
    public static String newCSRedoMenuName$;
    /**
     * Text for the undo menu option.
     */
    public static String newCSUndoMenuName$;

    /**
     * The default name for the new compound set.
     */
    public static String newCSDefaultCSName$;

    /**
     * The hotkey for the new compound set.
     */
    public static String newCSHotKey$;

    /**
     * Name of this action.
     */
    public static String newCSActionName$;

    /**
     * Name of this action in menu.
     */
    public static String newCSFromProfileName$;

    /**
     * Dialog window field: Title.
     */
    public static String newCSFromProfileDialogFileFieldTitle$;

    /**
     * Dialog window field: Label.
     */
    public static String newCSFromProfileDialogNameLabel$;

    /**
     * Dialog window message for an empty compound set name.
     */
    public static String newCSFromProfileDialogEmptyNameMsg$;

    /**
     * Dialog window message.
     */
    public static String newCSFromProfileDialogNoCompsMsg$;

    /**
     * Dialog window message.
     */
    public static String newCSFromProfileDialogNumCompsMsg$;

    /**
     * Dialog window message.
     */
    public static String newCSFromProfileDialogReadingDelayTxt$;

    /**
     * Dialog window default text for compound set name.
     */
    public static String newCSFromProfileDialogCSNameTxt$;

    /**
     * Dialog window title.
     */
    public static String newCSFromProfileDialogTitle$;

    /**
     * Action name.
     */
    public static String newSmartCSActionName$;

    /**
     * Hot key for launching newSmartCSAction
     */
    public static String newSmartCSActionHotKey$;

    /**
     * Undo menu name for smart compound set actions
     */
    public static String newSmartCSUndoMenuName$;

    /**
     * Redo menu name for smart compound set actions
     */
    public static String newSmartCSRedoMenuName$;
    /**
     * Exit action name.
     */
    public static String exitLibManActionName$;
    /**
     * Removal dialog button text.
     */
    public static String removalDialogOKButtonText$;
    /**
     * Removal dialog button text.
     */
    public static String removalDialogCancelButtonText$;
    /**
     * Text for the Remove Compound menu option
     */
    public static String removeActionName$;

    /**
     * The hotkey for the remove selected compounds menu option.
     */
    public static String removeSelectedActionHotKey$;
    /**
     * Remove selected compounds menu option label.
     */
    public static String removeSelectedActionName$;

    /**
     * Text for the undo menu option.
     */
    public static String removeUndoMenuName$;

    /**
     * Text for the redo menu option.
     */
    public static String removeRedoMenuName$;

    /**
     * User dialog text.
     */
    public static String removeCompsDelayText$;

    /**
     * User dialog text.
     */
    public static String removeCompsFromSetConfirmDialogText$;

    /**
     * User dialog text.
     */
    public static String removeCompsFromLibraryChoiceText$;

    /**
     * User dialog text.
     */
    public static String removeSetCompsFromLibraryChoiceText$;

    /**
     * Remove comp set menu action.
     */
    public static String removeCompSetActionName$;

    /**
     * User dialog text.
     */
    public static String removeCanceledStatusBarText$;

    /**
     * User dialog text.
     */
    public static String removeCompsFromLibraryConfirmDialogText$;

    /**
     * User dialog title.
     */
    public static String removeCompsFromLibraryConfirmDialogTitle$;

    /**
     * Message part for compound set removal warnings.
     */
    public static String removeCompoundSetDialogText$;

    /**
     * User dialog text.
     */
    public static String removeCompSetConfirmDialogText$;

    /**
     * User dialog title.
     */
    public static String removeCompSetConfirmDialogTitle$;

    /**
     * User warning in status bar.
     */
    public static String removeCompsFromLibraryStatusMsg$;

    /**
     * User warning in status bar.
     */
    public static String removeCompsFromSetStatusMsg$;

    /**
     * User warning in status bar.
     */
    public static String removeCompsFromSetUndoStatusMsg$;

    /**
     * User warning in status bar.
     */
    public static String removeCompSetStatusMsg$;

    /**
     * User warning in status bar.
     */
    public static String removeCompSetUndoStatusMsg$;

    /**
     * User message in the status bar.
     */
    public static String removeCombinedStatusMsg$;

    /**
     * Undo menu name for renaming a compound set
     */
    public static String renameCSUndoMenuName$;

    /**
     * Redo menu name for renaming a compound set
     */
    public static String renameCSRedoMenuName$;

    /**
     * Remove button text on the rule pane.
     */
    public static String rulePaneRemoveButtonText$;
    /**
     * Select all action label.
     */
    public static String selectAllActionName$;

    /**
     * The hotkey used for the select all action.
     */
    public static String selectAllActionHotKey$;

    /**
     * Action name.
     */
    public static String sendToCompoundBuilderActionName$;

    /**
     * The hotkey used to invoke the send to compound builder action.
     */
    public static String sendToCompoundBuilderActionHotKey$;

    /**
     * Dialog window title, for situations where the user is prohibited from loading a file directly into the compound
     * builder.
     */
    public static String sendToCompoundBuilderErrorDialogTitle$;

    /**
     * User dialog text, for situations where the user is prohibited from loading a file directly into the compound
     * builder.
     */
    public static String sendToCompoundBuilderErrorDialogText$;

     /**
     * Text to use as label on the show reference editor menu item.
     */
    public static String showRefEditorActonName$;

    /* SmartCSDialog
     ***************************************************/
    /**
     * dialog default text field entry
     */
    public static String smartCSDialogDefaultCSName$;

    /**
     * Smart Compound Set name label text
     */
    public static String smartCSDialogNameLabel$;

    /**
     * The match-all option according to the user
     */
    public static String smartCSDialogMatchAllChoice$;

    /**
     * The match-any option according to the user
     */
    public static String smartCSDialogMatchAnyChoice$;

    /**
     * A field label to denote to the user that MHz is the unit of measure for the filter
     */
    public static String smartCSDialogMHzText$;

    /**
     * The dialog OK message added as a label on the dialog
     */
    public static String smartCSDialogOKStatusText$;

    /**
     * add rule button text
     */
    public static String smartCSDialogAddRuleButtonText$;

    /**
     * Restrict to frequency range checkbox text
     */
    public static String smartCSDialogRestrictFreqCheckbox$;

    /**
     * smart compound set dialog window title
     */
    public static String smartCSDialogTitle$;
    /**
     * Hot key for the rename compound set action.
     */
    public static String startRenameCSHotKey$;
    /**
     * action name for rename compound set
     */
    public static String startRenameCSActionName$;

    /**
     * The name for the action for the context menu as part of the compound set tree for renaming
     */
    public static String startRenameCSContextActionName$;

    /**
     * Short summary of compounds, hidden compounds and selected compounds in the view.
     */
    public static String statusBarCompoundsText$;

    /**
     * Status bar message: number of hidden compounds.
     */
    public static String statusBarHiddenCompoundsText$;
 
    /**
     * Status bar message: number of selected compounds.
     */
    public static String statusBarSelectedCompoundsText$;

    /**
     * action name for update reference compounds.
     */
    public static String updateRefCompsActionName$;

    /**
     * String for testing.
     */
    public static String unitTestString$;

    /**
     * Welcome dialog text.
     */
    public static String welcomeDialogMainText$;

    static {
        // This binds each public static String field to the key of the same name in the
        // libman-messages bundle, so renaming a field also requires renaming its key.
        NLS.initializeMessages("messages.en_US.libman-messages",
                LibManMessages.class);
    }

    /**
     * Private constructor to prevent instance creation.
     */
    private LibManMessages() {
        // nothing to do
    }
}
