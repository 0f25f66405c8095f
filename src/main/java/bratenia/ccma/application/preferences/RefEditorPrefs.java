package bratenia.ccma.application.preferences;

import bratenia.ccma.application.AppPaths;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Holder of preference keys and defaults for the reference editor. Every key has the "refeditor."
 * prefix.
 */
@KeepPublicClassMembers
public final class RefEditorPrefs
{
    //--------------------------------------------------------------------------
    // File Menu

    // The document directory last used
    public static final    String LAST_USED_DOCDIR = "refeditor.documentdir.lastused";
    /**
     * Resolved once when the class loads. This default does not depend on a separate
     * standard-directory key.
     */
    public static final    String DEFAULT_LAST_USED_DOCDIR = AppPaths.getUserDocumentsDir().toString();


    //--------------------------------------------------------------------------
    // Reference Editor

    // Window geometry of the reference editor; the default value means the
    // hardcoded geometry is used
    public static final    String WINDOW_GEOMETRY = "refeditor.window.geometry";
    /**
     * Sentinel text that selects the built-in geometry for the editor window.
     */
    public static final    String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";


    //--------------------------------------------------------------------------
    // Welcome Dialog

    public static final    String WELCOME_DIALOG = "refeditor.welcome.dialog";
    public static final    boolean DEFAULT_WELCOME_DIALOG = true;


    //--------------------------------------------------------------------------
    // Feature Introductions

    // Save folder
    public static final    String INTRODUCE_SAVE_FOLDER = "refeditor.introduce.savefolder";
    public static final    boolean DEFAULT_INTRODUCE_SAVE_FOLDER = true;


    //--------------------------------------------------------------------------
    // Public Methods

    public static final    String[] getHiddenPrefs()
    {
        return new String[0];
    }


    //--------------------------------------------------------------------------
    // Private Constructor

    private RefEditorPrefs()
    {
        throw new UnsupportedOperationException();
    }
}
