/*
 * Builds the processor module, an AutosaveModule that constructs all of its components, hands
 * itself to each, and then serves as the hub through which they find one another. Most host
 * getters return one of four objects. The actions object stands for navigator, toolbars, sidebar
 * manager, preferences, help and undo/redo; the overlay lines tab stands for graph settings,
 * overlay command, subtraction pair, legend host, document and sidebar state and module state; the
 * view stands for canvas, overlay line manager and subtraction controller; the window stands for
 * title and stage. setOptions shows the window, queues a file-open task when options are given,
 * and then queues a task for the save warning and welcome dialog. dispose releases every component
 * the constructor created.
 */
package bratenia.ccma.processor;

import bratenia.ccma.files.FilesHost;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.files.FileNavigator;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.preferences.PreferencesButton;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.ui.subtraction.SubtractionPair;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.ccma.spectrum.details.SpectrumDetailsPane;
import bratenia.ccma.ui.dialog.CannotSaveDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.f.a.spectrum.BatchConvertTaskFactory;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.ccma.processor.dialog.ProcessorWelcomeDialog;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.processor.sidepanel.SidePanel;
import bratenia.ccma.processor.store.DocumentStore;
import bratenia.ccma.processor.view.ProcessorView;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class ProcessorModule extends AutosaveModule implements FilesHost {
    private final ProcessorWindow window;
    private final ProcessorActions processorActions;
    private final OverlayLinesTab overlayLinesTab;
    private final ProcessorView processorView;
    private final GraphOverview graphOverview;
    private final ProcessorWindowBase messageBar;
    private final LegendItemFactory legendItemFactory;
    private final AnalysisManager analysisManager;
    private final AbstractFilesPane filesPane;
    private final DocumentStore documentStore;
    private final SpectrumDetailsPane detailsPane;
    private final DocumentPane documentPane;
    private final SidePanel sidePanel;
    /**
     * Created at declaration rather than in the constructor; it is attached to the window only
     * after the window exists, and detached in dispose before the window is disposed.
     */
    private final ModifierKeyState modifierKeyState = new ModifierKeyState();
    
    /**
     * Every component receives this module while the module is still being built, so a component
     * that calls back into the module from its own constructor would see null from a getter for
     * any component created later in this list; the order therefore matters.
     */
    public ProcessorModule() {
        super(ModuleId.PROCESSOR);
        // The starting document directory comes from the stored preference entries given by these
        // three keys.
        setLocation(FileLocation.fromStore(
                "processor.documentdir.lastused",
                "processor.documentdir.use.standard",
                "processor.documentdir.standard"));

        overlayLinesTab = new OverlayLinesTab();
        processorActions = new ProcessorActions(this);
        
        documentPane = new DocumentPane(this);
        legendItemFactory = new LegendItemFactory(this);
        processorView = new ProcessorView(this);
        messageBar = new ProcessorWindowBase(this); 
        sidePanel = new SidePanel(this);
        filesPane = new FilesPane(this);
        graphOverview = new ModuletStateListener(this);
        documentStore = new DocumentStore(this);
        detailsPane = new SpectrumDetailsPane(this);
        // The analysis manager is handed the document store and details pane directly, so both
        // must be created on the lines above it.
        analysisManager = new AnalysisManager(this,documentStore,detailsPane);
        window = new ProcessorWindow(this);
        // Attaching needs the window, so this is the last step.
        modifierKeyState.attach(window);
    }

    /**
     * Releases every component and only then the base class, so base cleanup runs after the
     * components have let go.
     */
    @Override
    public void dispose() {
        processorActions.dispose();
        graphOverview.dispose();
        filesPane.dispose();
        processorView.dispose();
        legendItemFactory.dispose();
        documentPane.dispose();
        messageBar.dispose();
        // The key state is detached while the window is still live, just before the window itself
        // is disposed.
        modifierKeyState.detach(window);
        window.dispose();
        sidePanel.dispose();
        documentStore.dispose();
        detailsPane.dispose();
        analysisManager.dispose();
        overlayLinesTab.dispose();
        super.dispose();
    }

    /**
     * Closing is handled entirely by running the actions' exit action.
     */
    @Override
    public void close() {
        getProcessorActions().exitAction.fire();
    }

    @Override
    public void setOptions(BaseOptions options) {
        // Asserts the FX thread before the window is shown and raised directly below.
        FxThread.assertThread(true);
        
        getWindow().show();
        getWindow().toFront();
        
        // With null options the window is still shown and the welcome task still runs; only file
        // opening is skipped. Any options object other than CnxModelOptions fails checkArgument
        // with IllegalArgumentException.
        if (options != null) {
            Preconditions.checkArgument(options instanceof CnxModelOptions);
            CnxModelOptions cnxOptions = (CnxModelOptions)options;
            // Open specified files
            runTask(new OpenSpectrumTask(this, cnxOptions));
        }
        
        // Check whether saving is available, then show the welcome dialog
        runTask(new BackgroundTask(false,false) {
           // The parent run executes before the save warning and welcome dialog are built.
           @Override
           public void run() {
               super.run();
               // The warning is given the activation's answer on whether processor saving is
               // allowed.
               CannotSaveDialog.warnCannotSave(ProcessorModule.this, Activation.getInstance().isProcessorSave());
               new ProcessorWelcomeDialog(ProcessorModule.this).buildDialog();
           }
        });
    }

    public ModifierKeyState getModifierKeyState() {
        return modifierKeyState;
    }

    public ProcessorWindow getWindow() {
        return window;
    }

    public ProcessorActions getProcessorActions() {
        return processorActions;
    }

    public AnalysisManager getAnalysisManager() {
        return analysisManager;
    }

    /**
     * The overlay lines tab also holds the processor's plot settings, its spectrum and the modulet state,
     * so the tools reach it under these names too.
     */
    public OverlayLinesTab getOverlayTab() {
        return getOverlayLinesTab();
    }

    public OverlayLinesTab getOverlayLinesTab() {
        return overlayLinesTab;
    }

    /**
     * The status bar at the bottom of the window.
     */
    public DocumentPane getStatusBar() {
        return documentPane;
    }

    /**
     * Returns the same pane as getStatusBar.
     */
    public DocumentPane getStatusPanel() {
        return documentPane;
    }

    /**
     * Starts a task of the processor, such as the tasks of its actions.
     */
    public void runTask(BackgroundTask<?> task) {
        execute(task);
    }

    @Override
    public FadingMessageBar getMessageBar() {
        return messageBar;
    }

    @Override
    public AbstractFilesPane getFilesPane() {
        return filesPane;
    }

    @Override
    public FileNavigator getNavigator() {
        // The actions object serves as the file navigator both here and in getFileNavigator.
        return getProcessorActions();
    }

    /**
     * The listener runs once the window is ready.
     */
    @Override
    public void addRefreshListener(Runnable listener) {
        runWhenReady(listener);
    }
    
    public LegendItemFactory getLegendItemFactory() {
        return legendItemFactory;
    }
    
    public ProcessorView getProcessorView() {
        return processorView;
    }

    @Override
    public GraphOverview getGraphOverview() {
        return graphOverview;
    }
    
    public SidePanel getSidePanel() {
        return sidePanel;
    }

    @Override
    protected AutosaveCommand createAutosaveCommand() {
        // Saving depends on activation: with processor saving enabled the autosave command is a
        // BatchConvertTaskFactory for this module, otherwise null is returned.
        return Activation.getInstance().isProcessorSave() ? new BatchConvertTaskFactory(this) : null;
    }

    @Override
    public SubtractionController getSubtractionController() {
        // The view object answers for subtraction control, overlay line management and the canvas,
        // as the getters below show.
        return getProcessorView();
    }

    @Override
    public SubtractionPair getSubtractionPair() {
        // The overlay lines tab supplies the subtraction pair, and further below the overlay
        // command, graph settings, legend host, document state, sidebar state and module state.
        return getOverlayLinesTab();
    }

    @Override
    public OverlayLineManager getOverlayLineManager() {
        return getProcessorView();
    }

    @Override
    public OverlayCommand getOverlayCommand() {
        return getOverlayLinesTab();
    }

    @Override
    public OverlayToolbar getOverlayToolbar() {
        // The actions object answers for both toolbars, the sidebar manager, the preferences
        // button, help and undo/redo.
        return getProcessorActions();
    }

    @Override
    public GraphSettings getGraphSettings() {
        return getOverlayLinesTab();
    }

    @Override
    public GraphCanvas getGraphCanvas() {
        return getProcessorView();
    }

    @Override
    public GraphToolbar getGraphToolbar() {
        return getProcessorActions();
    }

    @Override
    public LegendHost getLegendHost() {
        return getOverlayLinesTab();
    }

    @Override
    public FileNavigator getFileNavigator() {
        return getProcessorActions();
    }

    @Override
    public DocumentWindowTitle getDocumentWindowTitle() {
        // The window provides the document title under both getDocumentWindowTitle and
        // getDocumentWindow, and is also the module stage.
        return getWindow();
    }

    @Override
    public DocumentWindowTitle getDocumentWindow() {
        return getWindow();
    }

    @Override
    public DocumentState getDocumentState() {
        return getOverlayLinesTab();
    }

    @Override
    public SidebarManager getSidebarManager() {
        return getProcessorActions();
    }

    @Override
    public SidebarState getSidebarState() {
        return getOverlayLinesTab();
    }

    @Override
    public PreferencesButton getPreferencesButton() {
        return getProcessorActions();
    }

    @Override
    public HelpActions getHelpActions() {
        return getProcessorActions();
    }

    @Override
    public UndoRedoActions getUndoRedoActions() {
        return getProcessorActions();
    }

    @Override
    public ModuleState getModuleState() {
        return getOverlayLinesTab();
    }

    @Override
    public ModuleStage getModuleStage() {
        return getWindow();
    }
}
