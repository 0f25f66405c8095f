/*
 * Wires the customizer module to its document, window and UI parts and drives its startup. The
 * constructor sets the document location, then builds each part with this controller as its owner,
 * and dispose tears them down before the base module. setOptions shows the window, picks one
 * compound-opening task from the options and queues it, then queues a background task that warns
 * about saving and builds the startup dialog. Role getters let other code reach these parts
 * through shared interfaces instead of fields.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.files.FilesHost;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.ui.dialog.CannotSaveDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.files.FileNavigator;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.preferences.PreferencesButton;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.ui.subtraction.SubtractionPair;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.b.compoundline.CompoundLinePanel;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialogs.StartupTask;
import bratenia.ccma.ui.selection.OutputPathUpdater;
import bratenia.ccma.ui.selection.SelectionShiftTracker;
import bratenia.ccma.ui.selection.SpectrumRangeUpdater;
import bratenia.ccma.compound.file.CompoundTaskFactory;
import bratenia.ccma.compound.file.ImportCompoundFileTask;
import bratenia.ccma.compound.file.OpenCompoundFileTask;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Module controller of the customizer; creates, exposes and disposes its components.
 */

public final class CustomizerController extends AutosaveModule implements FilesHost {

    private final CustomizerWindow                  frame;
    private final CustomizerToolbar                 customizerToolbar;
    private final OverlayLinesCustomizer            documentStore;
    private final CompoundLinePanel                 compoundLinePanel;
    private final GraphOverview                     graphOverview;
    private final LegendHeaderFactory               legendHeaderFactory;
    /**
     * Although typed as SelectionHandler, this is what getSidebarSplitPane hands out as the
     * SideBarSplitPane.
     */
    private final SelectionHandler                  sidebarSplitPane;
    private final StatusBarPresenter                statusBarPresenter;
    private final AbstractFilesPane                        filesPane;
    private final SpectrumRangeUpdater              spectrumRangeUpdater;
    private final SelectionShiftTracker             selectionShiftTracker;
    private final CompoundSelectionPresenter        selectionHandler;
    private final OutputPathUpdater                 outputPathUpdater;

    public CustomizerController() {
        super( ModuleId.CUSTOMIZER );
        // The location is read from three preference keys and is set before any component exists.
        setLocation( FileLocation.fromStore( "customizer.documentdir.lastused", "customizer.documentdir.use.standard",
                "customizer.documentdir.standard" ) );

        // Begin construction
        documentStore = new OverlayLinesCustomizer();
        // Each part receives this controller while the fields assigned after it are still null. A
        // constructor that calls the getter of a later part would therefore see null, so
        // reordering these lines needs care. The document store is assigned first, so its getter
        // already works for every part.
        customizerToolbar = new CustomizerToolbar( this );
        selectionHandler = new CompoundSelectionPresenter( this );
        legendHeaderFactory = new LegendHeaderFactory( this );
        compoundLinePanel = new CompoundLinePanel( this );
        statusBarPresenter = new StatusBarPresenter( this );
        filesPane = new RecentFilesPane( this );
        graphOverview = new PeakSelectionRefresher( this );
        sidebarSplitPane = new SelectionHandler( this );
        // When the window is built, every getter for the parts above returns a non-null object.
        // The three updaters that follow are created only after the window exists.
        frame = new CustomizerWindow( this );
        spectrumRangeUpdater = new SpectrumRangeUpdater( this );
        selectionShiftTracker = new SelectionShiftTracker( this );
        outputPathUpdater = new OutputPathUpdater( this );
    }

    @Override
    public void dispose() {
        // The updaters built last are released first. The window and then the document store go
        // last, just before the base module's dispose.
        outputPathUpdater.dispose();
        selectionShiftTracker.dispose();
        spectrumRangeUpdater.dispose();
        graphOverview.dispose();
        filesPane.dispose();
        compoundLinePanel.dispose();
        legendHeaderFactory.dispose();
        selectionHandler.dispose();
        customizerToolbar.dispose();
        statusBarPresenter.dispose();
        sidebarSplitPane.dispose();
        frame.dispose();
        documentStore.dispose();
        super.dispose();
    }

    @Override
    public void close() {
        // Closing does not dispose anything here. It fires the toolbar's exit action, so whatever
        // that action does on exit also runs on close.
        getCustomizerToolbar().exitAction.fire();
    }

    @Override
    public void setOptions( BaseOptions options ) {
        // The thread check runs before any window work.
        FxThread.assertThread( true );

        getFrame().show();
        getFrame().toFront();

        if ( options != null ) {
            // Non-null options must be CompoundOptions; any other type makes Guava's checkArgument
            // throw IllegalArgumentException.
            Preconditions.checkArgument( options instanceof CompoundOptions );
            CompoundOptions compoundOptions = (CompoundOptions) options;

            // Without a compound model, the opened file's type decides the task; with a model, the
            // plain open task is used directly.
            if ( compoundOptions.hasNoCompoundModel() ) {
                Path path = options.getOpenedFile();
                OpenCompoundFileTask task;

                // CCA files go through ImportCompoundFileTask, a subtype of OpenCompoundFileTask;
                // every other file gets the plain open task.
                if ( FileType.CCA.matchesFile( path ) ) {
                    // Import CCA file
                    task = new ImportCompoundFileTask( this, compoundOptions );
                }
                else {
                    task = new OpenCompoundFileTask( this, compoundOptions );
                }

                runTask( task );
            }
            else {
                runTask( new OpenCompoundFileTask( this, compoundOptions ) );
            }
        }
        else {
            // Each branch queues exactly one opening task before the startup task below.
            runTask( OpenCompoundFileTask.createDefault( this ) );
        }

        // This task is queued after the opening task.
        runTask( new BackgroundTask( false, false ) {

            @Override
            public void run() {
                // The base run goes first, then the save warning and the startup dialog.
                super.run();

                // This passes the same activation flag that createAutosaveCommand checks.
                CannotSaveDialog.warnCannotSave( CustomizerController.this, Activation.getInstance().isCustomizerSave() );

                new StartupTask( CustomizerController.this ).buildDialog();
            }
        } );
    }

    /**
     * Returns CustomizerWindow
     */
    public CustomizerWindow getFrame() {
        return frame;
    }

    public OverlayLinesCustomizer getDocumentStore() {
        return documentStore;
    }

    /**
     * Returns CustomizerToolbar
     */
    public CustomizerToolbar getCustomizerToolbar() {
        return customizerToolbar;
    }

    @Override
    public FadingMessageBar getMessageBar() {
        // The status bar presenter serves as the fading message bar.
        return statusBarPresenter;
    }

    @Override
    public AbstractFilesPane getFilesPane() {
        return filesPane;
    }

    /**
     * Returns SideBarSplitPane
     */
    public SideBarSplitPane getSidebarSplitPane() {
        return sidebarSplitPane;
    }

    public LegendHeaderFactory getLegendHeaderFactory() {
        return legendHeaderFactory;
    }

    /**
     * Returns CompoundLinePanel
     */
    public CompoundLinePanel getCompoundLinePanel() {
        return compoundLinePanel;
    }

    @Override
    public GraphOverview getGraphOverview() {
        // The graph overview role is filled by the object the constructor built as a
        // PeakSelectionRefresher.
        return graphOverview;
    }

    @Override
    protected AutosaveCommand createAutosaveCommand() {
        // Autosave gets a CompoundTaskFactory only when activation allows customizer saving;
        // otherwise this returns null.
        return ( Activation.getInstance().isCustomizerSave() ? new CompoundTaskFactory( this ) : null );
    }

    /**
     * The overrides below map each module role onto one of four objects: documentStore,
     * compoundLinePanel, customizerToolbar or frame.
     */
    @Override
    public SubtractionController getSubtractionController() {
        return getCompoundLinePanel();
    }

    @Override
    public SubtractionPair getSubtractionPair() {
        return getDocumentStore();
    }

    @Override
    public GraphSettings getGraphSettings() {
        return getDocumentStore();
    }

    @Override
    public GraphCanvas getGraphCanvas() {
        return getCompoundLinePanel();
    }

    @Override
    public GraphToolbar getGraphToolbar() {
        return getCustomizerToolbar();
    }

    @Override
    public OverlayCommand getOverlayCommand() {
        return getDocumentStore();
    }

    @Override
    public DocumentWindowTitle getDocumentWindow() {
        return getFrame();
    }

    @Override
    public HelpActions getHelpActions() {
        return getCustomizerToolbar();
    }

    @Override
    public LegendHost getLegendHost() {
        return getDocumentStore();
    }

    @Override
    public FileNavigator getNavigator() {
        return getCustomizerToolbar();
    }

    /**
     * The listener runs once the window of the Customizer is showing, when the files pane exists.
     */
    @Override
    public void addRefreshListener(final Runnable listener) {
        runWhenReady(listener);
    }

    @Override
    public ModuleStage getModuleStage() {
        return getFrame();
    }

    @Override
    public ModuleState getModuleState() {
        return getDocumentStore();
    }

    @Override
    public SidebarManager getSidebarManager() {
        return getCustomizerToolbar();
    }

    @Override
    public SidebarState getSidebarState() {
        return getDocumentStore();
    }

    @Override
    public PreferencesButton getPreferencesButton() {
        return getCustomizerToolbar();
    }

    @Override
    public DocumentState getDocumentState() {
        // Document state, module state and sidebar state all come back as the same document store
        // object. Seven roles go to the document store and seven to the toolbar.
        return getDocumentStore();
    }

    @Override
    public UndoRedoActions getUndoRedoActions() {
        return getCustomizerToolbar();
    }

    @Override
    public OverlayLineManager getOverlayLineManager() {
        // The compound line panel fills three roles: subtraction controller, graph canvas and
        // overlay line manager.
        return getCompoundLinePanel();
    }

    @Override
    public OverlayToolbar getOverlayToolbar() {
        // The toolbar covers the graph toolbar, help, navigator, sidebar manager, preferences,
        // undo/redo and overlay toolbar roles.
        return getCustomizerToolbar();
    }
}
