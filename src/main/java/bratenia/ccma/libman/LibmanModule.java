/*
 * Library manager module: builds the selection model, menus, views, action handler, undo history
 * and window, and exposes them to the module framework through its getters. setOptions, called on
 * the FX thread, shows the window and queues two tasks, a welcome dialog and an import step that
 * imports the passed files or, when the library holds no compounds, starts an import with no files
 * given. Imports go through importPaths, which refuses to run while the window is blocked by
 * another dialog. dispose releases each part, with the window and model last before the
 * superclass.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.ImportedFilesOptions;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.preferences.PreferencesButton;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.ui.window.OverlayPane;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.d.compoundset.CompoundSetListView;
import bratenia.ccma.dialogs2.WelcomeDialog;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.app.library.compound.AddCompoundsTask;
import bratenia.ccma.libman.ui.CompoundErrorView;
import bratenia.ccma.libman.ui.CompoundTableView;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import java.nio.file.Path;

public final class LibmanModule extends AutosaveModule {
    private final LibManWindow window;
    private final LibManMenu libManMenu;
    private final CompoundSelectionState model;
    private final CompoundTableView compoundTableView;
    private final CompoundSetListView compoundSetHandler;
    private final CompoundErrorView compoundErrorView;
    private final ActionsHandler actions;
    private final MenuHandler menuHandler;
    private final UndoHistoryManager undoHistory;

    public LibmanModule() {
        super(ModuleId.LIBMAN);
        // Restores the last used document directory from the stored key.
        setLocation(FileLocation.fromStore("libman.documentdir.lastused", null, null));

        // Created before the components below, which each receive this module, so getModel already
        // returns it while they are built.
        model = new CompoundSelectionState();

        undoHistory = new UndoHistoryManager(this);
        libManMenu = new LibManMenu(this);
        compoundTableView = new CompoundTableView(this);
        compoundErrorView = new CompoundErrorView(this);
        compoundSetHandler = new CompoundSetListView(this);
        menuHandler = new MenuHandler(this);

        actions = new ActionsHandler(this);

        window = new LibManWindow(this);
        // The listener fires both when focus is gained and when it is lost; refreshOnFocus ignores
        // the loss.
        window.focusedProperty().addListener((observable, wasFocused, isFocused) -> refreshOnFocus());
    }

    private void refreshOnFocus() {
        // Focus goes to the compound table view only while this module's window is focused.
        if (getWindow().isFocused()) {
            ((OverlayPane) getWindow().getScene().getRoot()).focusOrDefer(getCompoundTableView());
        }
    }

    @Override
    public void dispose() {
        // Each owned part is released first, then the window, and the model just before the
        // superclass.
        libManMenu.dispose();
        menuHandler.dispose();
        compoundErrorView.dispose();
        compoundTableView.tearDown();
        compoundSetHandler.tearDown();
        actions.dispose();
        undoHistory.dispose();
        window.dispose();
        model.dispose();
        super.dispose();
    }

    @Override
    public void close() {
        // Closing goes through the exit action rather than closing the window directly, so it
        // follows whatever that action does.
        getLibManMenu().exitAction.fire();
    }

    @Override
    public void setOptions(BaseOptions options) {
        // Must be called on the FX thread, since it shows and raises the window.
        FxThread.assertThread(true);

        getWindow().show();
        getWindow().toFront();

        runTask(new BackgroundTask(false, false) {
            @Override
            public void run() {
                super.run();
                new WelcomeDialog(LibmanModule.this).buildDialog();
            }
        });

        runTask(new BackgroundTask(false, false) {
            @Override
            public void run() {
                // options may be null, in which case no file list is read; any non-null options
                // must be an ImportedFilesOptions or the cast fails.
                final ImportedFilesOptions importedOptions = (ImportedFilesOptions) options;
                Path[] rawList = importedOptions == null ? null : importedOptions.getImportedFiles();
                if (rawList != null && rawList.length > 0) {
                    // The import runs on the FX thread via runNowOrWait because importPaths
                    // asserts that thread; an empty file array is treated like no files.
                    FxThread.runNowOrWait(() -> importPaths(importedOptions.getImportedFiles()));
                } else if (LibraryDatabase.getInstance().countCompounds() == 0) {
                    // no compounds yet: start an import without preselected files
                    FxThread.runNowOrWait(() -> importPaths(null));
                }
            }
        });

    }

    /**
     * Starts the task on the module's command invoker.
     */
    public void start(BackgroundTask<?> task) {
        runTask(task);
    }

    /**
     * Queues the task behind the ones already waiting on the module's command invoker.
     */
    public void schedule(BackgroundTask<?> task) {
        runTask(task);
    }

    public final void importPaths(Path[] paths) {
        FxThread.assertThread(true);
        assert (paths == null || paths != null);

        // If another dialog blocks the window, the request is logged and dropped, not retried.
        if (ManagedStage.isBlocked(getWindow())) {
            Log.logObject("WARNING: Skipping request to import files because libman is blocked by another dialog");
            return;
        }

        // paths is passed through as given, including null.
        runTask(new AddCompoundsTask(this, paths));
    }

    public LibManWindow getWindow() {
        return window;
    }

    public CompoundSelectionState getModel() {
        return model;
    }

    public LibManMenu getLibManMenu() {
        return libManMenu;
    }

    public CompoundTableView getCompoundTableView() {
        return compoundTableView;
    }

    public CompoundErrorView getCompoundErrorView() {
        return compoundErrorView;
    }

    public CompoundSetListView getCompoundSetHandler() {
        return compoundSetHandler;
    }

    public MenuHandler getMenuHandler() {
        return menuHandler;
    }

    public ActionsHandler getActions() {
        return actions;
    }

    /**
     * Several framework roles share the same objects: the actions handler is the message bar, the
     * menu covers sidebar, preferences, help and undo/redo, the model is document, sidebar and
     * module state, and the window is the document window and stage.
     */
    @Override
    public FadingMessageBar getMessageBar() {
        return getActions();
    }

    @Override
    public DocumentWindowTitle getDocumentWindow() {
        return getWindow();
    }

    @Override
    public DocumentState getDocumentState() {
        return getModel();
    }

    @Override
    public SidebarManager getSidebarManager() {
        return getLibManMenu();
    }

    @Override
    public SidebarState getSidebarState() {
        return getModel();
    }

    @Override
    public PreferencesButton getPreferencesButton() {
        return getLibManMenu();
    }

    @Override
    public HelpActions getHelpActions() {
        return getLibManMenu();
    }

    @Override
    public UndoRedoActions getUndoRedoActions() {
        return getLibManMenu();
    }

    @Override
    public ModuleState getModuleState() {
        return getModel();
    }

    @Override
    public ModuleStage getModuleStage() {
        return getWindow();
    }
}
