/*
 * Holds the reference editor's user-visible strings as public static fields, which the Eclipse NLS
 * loader fills from the named message bundle when the class is first loaded. NLS matches bundle
 * keys to fields by name, so renaming a field without renaming its key leaves that string
 * unfilled. The class cannot be instantiated; callers read the fields directly, as
 * RefEditorActions does for action names and hotkeys.
 */
package bratenia.ccma.metacompound3;

import bratenia.ccma.model.math.ConverterBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Public members are preserved under their own names, which the name-based lookup of the NLS
 * loader depends on.
 */
@KeepPublicClassMembers
public final class RefEditorMessages
    extends ConverterBase
{
    /**
     * Undo and redo menu names come in pairs, one pair for each editable compound property.
     */
    public static String changeCcidUndoMenuName$;
    public static String changeCcidRedoMenuName$;
    public static String changeNameUndoMenuName$;
    public static String changeNameRedoMenuName$;
    public static String changeWeightUndoMenuName$;
    public static String changeWeightRedoMenuName$;
    public static String changeFormulaUndoMenuName$;
    public static String changeFormulaRedoMenuName$;
    public static String changeOptFieldUndoMenuName$;
    public static String changeOptFieldRedoMenuName$;

    public static String exitRefEditorActionName$;

    // MetaCompound Pane
    public static String mCompPaneCcidLabelText$;
    public static String mCompPaneNameLabelText$;
    public static String mCompPaneFormulaLabelText$;
    public static String mCompPaneWeightLabelText$;
    public static String mCompPaneIupacLabelText$;
    public static String mCompPaneCasLabelText$;
    public static String mCompPaneInchiLabelText$;
    public static String mCompPaneSmilesLabelText$;

    /**
     * Status texts and border titles shown in the compound edit pane, along with the title and
     * filter description of its structure file chooser.
     */
    public static String mCompPaneRequireMissingStatus$;
    public static String mCompPaneOptInfoBorderTitle$;
    public static String mCompPaneReqInfoBorderTitle$;
    public static String mCompPaneOverridesSystemStatus$;
    public static String mCompPaneBrateniaIDStatus$;
    public static String mCompPaneMatchesCustomStatus$;
    public static String mCompPaneMatchesNoneStatus$;
    public static String mCompPaneSavedOutsideStatus$;
    public static String mCompPaneSavedImageOutsideStatus$;
    public static String mCompPaneStructureMissingStatus$;
    public static String mCompPaneStructureChooserFilterDesc$;
    public static String mCompPaneStructureChooserTitle$;



    // MenuBar
    public static String menuBarFileMenuName$;
    public static String menuBarEditMenuName$;

    // Actions
    public static String openMetaCompoundDelayDialogText$;
    public static String openMetaCompoundFileChooserTitle$;
    /**
     * The hotkey strings are parsed into keyboard accelerators by acceleratorFromText when the
     * actions are built.
     */
    public static String openMetaCompoundOpenActionHotKey$;
    public static String openMetaCompoundOpenActionName$;
    public static String openMetaCompoundNewActionHotKey$;
    public static String openMetaCompoundNewActionName$;
    /**
     * RefCardsController uses this as the base file name when the compound's common name is blank.
     */
    public static String openMetaCompoundDefaultNewFilename$;
    public static String saveMetaCompoundDelayDialogText$;
    public static String saveMetaCompoundFileChooserTitle$;
    public static String saveMetaCompoundSaveActionHotKey$;
    public static String saveMetaCompoundSaveActionName$;
    public static String saveMetaCompoundSaveAsActionName$;
    public static String saveMetaCompoundIntroduceTitle$;
    public static String saveMetaCompoundIntroduceText$;

    // Welcome Dialog
    public static String welcomeDialogMainText$;

    /**
     * Loaded like any other key; the name suggests tests rather than the user interface.
     */
    public static String unitTestString$;

    // Constructor prevents instantiation
    private RefEditorMessages()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Static Initializer
    ///////////////////////////////////////////////////////////////////////////

    static
    {
        // Runs once when the class is loaded, so every field above is assigned before any other
        // code can read it.
        NLS.initializeMessages( "messages.en_US.refeditor-messages", RefEditorMessages.class );
    }
}
