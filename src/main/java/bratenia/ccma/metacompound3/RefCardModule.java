/*
 * Connects a reference card model to its editor window, actions, message bar and card list
 * controller, and returns them through the module framework's accessors. The constructor sets the
 * file location first, then builds the card, actions, message bar, window and controller, each of
 * which receives this module; dispose tears them down in reverse. setOptions brings the window
 * forward, submits an open task when options are given, and then submits the welcome dialog task.
 */
package bratenia.ccma.metacompound3;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.MetaCompoundOptions;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.preferences.PreferencesButton;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.ccma.refeditor.refcards.RefCardsController;
import bratenia.ccma.metacompound.action.file.OpenMetaCompoundAction;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.nio.file.Paths;

/**
 * Provides a module for reference card creation, editing, and management.
 *
 */
public final class RefCardModule extends AutosaveModule
{

    /**
     * Static, so only the first module built reads the override location preference, and later
     * modules reuse that value even if the preference changes.
     */
    protected static FileLocation locationStore = null;

    private final RefEditorWindow editorWindow;
    private final RefEditorActions refEditorActions;
    private final MetaCompound refCard;
    private final FadingMessageBar statusBar;
    private final RefCardsController refCardsController;

    /****************************************************************************************************/
    public RefCardModule()
    {
        super(ModuleId.REFEDITOR);

        // Variable assignments:
        if (locationStore == null)
        {
            // Built from the same preference key that CompoundEditPane watches for its
            // outside-location warnings.
            locationStore = FileLocation.fromPath(Paths.get(Prefs
                    .getString("platform.refcards.override.location")));
        }
        // Must run before the actions, window and controller objects are built, since they
        // receive this partly built module.
        setLocation(locationStore);
        this.refCard = new MetaCompound();
        this.refEditorActions = new RefEditorActions(this);
        this.statusBar = new FadingMessageBar();
        this.editorWindow = new RefEditorWindow(this);
        this.refCardsController = new RefCardsController(this);
    }

    /****************************************************************************************************/
    @Override
    public void dispose()
    {
        // Dispose in reverse order of creation:
        refCardsController.dispose();
        editorWindow.dispose();
        statusBar.dispose();
        refEditorActions.dispose();
        refCard.dispose();
        // The superclass is disposed last, after every part this module created.
        super.dispose();
    }

    @Override
    public void setOptions(BaseOptions options)
    {
        // The window is shown and raised before any open or welcome task is submitted.
        getEditorWindow().show();
        getEditorWindow().toFront();

        // Open the card given by the options, if any
        if (options != null)
        {

            // Any other options type fails with IllegalArgumentException from Guava's
            // checkArgument.
            Preconditions.checkArgument(options instanceof MetaCompoundOptions);
            MetaCompoundOptions metaCompoundOptions = (MetaCompoundOptions)options;

            // The open task is submitted before the welcome dialog task.
            runTask(new OpenMetaCompoundAction(this, metaCompoundOptions));
        }

        // Launch Welcome Dialog:
        runTask(new BackgroundTask(false, false)
        {
            @Override
            public void run()
            {
                WelcomeDialog welcomeDialog = new WelcomeDialog(RefCardModule.this);
                welcomeDialog.show();
            }
        });
    }

    @Override
    public void close()
    {
        // Closing runs the same exit action the user can trigger, rather than disposing directly.
        getRefEditorActions().exitAction.fire();
    }


    /**************************************************************************************************/
    // Getters
    /**************************************************************************************************/
	public MetaCompound getRefCard()
	{
		return refCard;
	}

	/**
	 * @return the location where reference cards are opened and saved
	 */
	public FileLocation getLocationStore()
	{
		// Returns the static location shared by all modules.
		return locationStore;
	}

	public RefEditorActions getRefEditorActions()
	{
		return refEditorActions;
	}

    public FadingMessageBar getStatusBar()
    {
        return statusBar;
    }

    @Override
    public FadingMessageBar getMessageBar()
    {
        return getStatusBar();
    }

    public RefEditorWindow getEditorWindow()
    {
        return editorWindow;
    }



    @Override
    protected AutosaveCommand createAutosaveCommand()
    {
        // Returns the superclass command unchanged.
        return super.createAutosaveCommand();
    }

    @Override
    public DocumentWindowTitle getDocumentWindow()
    {
        // Several framework roles are filled by a few objects: the window acts as document title
        // and module stage, the card as document, sidebar and module state, and the actions as
        // sidebar manager, preferences button, help and undo/redo.
        return getEditorWindow();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return getRefCard();
    }

    @Override
    public SidebarManager getSidebarManager()
    {
        return getRefEditorActions();
    }

    @Override
	public ModuleStage getModuleStage()
	{
		return getEditorWindow();
	}

    @Override
	public SidebarState getSidebarState()
	{
		return getRefCard();
	}


    @Override
    public PreferencesButton getPreferencesButton()
    {
        return getRefEditorActions();
    }

    @Override
    public HelpActions getHelpActions()
    {
        return getRefEditorActions();
    }

    @Override
    public UndoRedoActions getUndoRedoActions()
    {
        return getRefEditorActions();
    }

	@Override
	public ModuleState getModuleState()
	{
		return getRefCard();
	}
}
