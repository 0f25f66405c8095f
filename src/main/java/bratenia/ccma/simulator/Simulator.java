package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.files.FileNavigator;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.preferences.PreferencesButton;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.ui.subtraction.SubtractionPair;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.ccma.ui.dialog.CannotSaveDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.simulator.dialog.WelcomeDialog;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.i.simulation.SimulationFileTracker;
import bratenia.ccma.i.simulation.SimulationRangeUpdater;
import bratenia.ccma.simulator.action.model.document.SimulatorAutosaveCommand;
import bratenia.ccma.i.b.a.c.SimulationSampleAction;
import bratenia.ccma.jvalues.dragger.SimulatorPane;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Controller of the spectrum simulator module.
 */
public final class Simulator extends AutosaveModule implements FilesHost
{
    /** Sub-controller: frame containing the Simulator module. */
    private final SimulatorWindow frame;

    /** Sub-controller: actions for the Simulator module. */
    private final SimulatorActions simulatorActions;

    /** Sub-controller: model of the simulation. */
    private final SimulationOverlay model;

    /** Sub-controller: spectrum pane. */
    private final SimulatorPane simulatorPane;

    /** Sub-controller: refreshes the views when the model changes. */
    private final GraphOverview graphOverview;

    /** Sub-controller: status bar item of the module. */
    private final StatusBarSpinSystemItem statusBarItem;

    /** Sub-controller: factory for legend categories. */
    private final SimulatorLabelFactory labelFactory;

    /** Sub-controller: side bar pane. */
    private final SidebarPane sidebarPane;

    /** Sub-controller: files pane for opening documents. */
    private final AbstractFilesPane filesPane;

    /**
     * Sub-controller: keeps the simulation range up to date; disposed first after the file
     * tracker.
     */
    private final SimulationRangeUpdater rangeUpdater;

    private final ViewRefresher refresher;

    /**
     * Sub-controller: tracks the simulation file; disposed before every other sub-controller.
     */
    private final SimulationFileTracker fileTracker;

    /**
     * Creates the module, sets up the document directory and creates the sub-controllers.
     */
    public Simulator()
    {
        // The module id must be set before anything else, since each sub-controller below receives
        // this half-built module.
        super(ModuleId.SIMULATOR);
        // The three keys name the stored last used directory, the flag for using the standard
        // directory, and the standard directory itself.
        setLocation(FileLocation.fromStore
                ("simulator.documentdir.lastused", "simulator.documentdir.use.standard", "simulator.documentdir.standard"));

        // Construct auxiliary controllers.
        model = new SimulationOverlay();
        // The model is created first, so sub-controllers that read getModel() in their
        // constructors see it; the actions come next because the window and panes may look them
        // up.
        simulatorActions = new SimulatorActions(this);
        labelFactory = new SimulatorLabelFactory(this);
        refresher = new ViewRefresher(this);
        simulatorPane = new SimulatorPane(this);
        statusBarItem = new StatusBarSpinSystemItem(this);
        // filesPane is declared as AbstractFilesPane, so getFilesPane() hands out the simulator specific
        // pane through the base type.
        filesPane = new SimulatorFilesPane(this);
        // graphOverview holds a SimulatorRefresher, which adds listeners to the model as soon as it
        // is built and removes them in dispose().
        graphOverview = new SimulatorRefresher(this);
        sidebarPane = new SidebarPane(this);
        // The window is built after the panes, actions and status item it may place, and before
        // the range updater and file tracker.
        frame = new SimulatorWindow(this);
        rangeUpdater = new SimulationRangeUpdater(this);
        fileTracker = new SimulationFileTracker(this);

    }

    /**
     * Disposes the sub-controllers, then the module itself.
     */
    @Override
    public void dispose()
    {
        // Disposal mostly runs opposite to construction, so the last created sub-controllers go
        // first; the model is disposed last, after everything that may still listen to it.
        fileTracker.dispose();
        rangeUpdater.dispose();
        simulatorActions.dispose();
        graphOverview.dispose();
        filesPane.dispose();
        simulatorPane.dispose();
        labelFactory.dispose();
        refresher.dispose();
        statusBarItem.dispose();
        frame.dispose();
        sidebarPane.dispose();
        model.dispose();
        // The module base is disposed only once every sub-controller has been released.
        super.dispose();
    }

    /**
     * Closing goes through the exit action rather than closing the window directly, so that all
     * the exit steps run in one place.
     */
    @Override
    public void close()
    {
        // Use the exit action to trigger termination of the module.
        getSimulatorActions().exitAction.fire();
    }

    /**
     * <b>FX thread only</b> Shows the simulator window and opens the simulation given by the options, or a default simulation when there are none.
     */
    @Override
    public void setOptions(BaseOptions options)
    {
        // Showing the window and running the open commands must happen on the FX thread; the check
        // rejects any other thread.
        FxThread.assertThread(true);

        // Show the main frame on top.
        getFrame().show();
        // The window is shown and raised before the document is opened, so the open command has a
        // visible owner window.
        getFrame().toFront();

        // With no options, a default simulation is created instead of opening a file.
        if (options != null)
        {
            // Any options other than SimulationOptions are rejected, so passing another module's
            // options throws before anything is opened.
            Preconditions.checkArgument(options instanceof SimulationOptions);
            SimulationOptions simulationOptions = (SimulationOptions) options;
            // The open command is executed before the background task below, so that task runs
            // after the simulation has been requested.
            execute(new SimulationSampleAction(this, simulationOptions));
        }
        else
        {
            execute(SimulationSampleAction.createDefault(this));
        }

        // Perform these tasks upon creating the simulator and loading data
        execute(new BackgroundTask(false, false)
        {
            // Constructed with (false, false); what these flags mean is set by BackgroundTask.
            @Override
            public void run()
            {
                // The base run() is called first so that its behaviour is kept before the dialogs
                // are shown.
                super.run();

                // The save warning is passed whether saving is activated for the simulator.
                CannotSaveDialog.warnCannotSave(Simulator.this, Activation.getInstance().isSimulatorSave());

                // The welcome dialog is shown only when the activation is not benchtop restricted.
                if (!Activation.getInstance().isBenchtopRestricted())
                {
                    new WelcomeDialog(Simulator.this).buildDialog();
                }
            }
        });
    }

    /**
     * The panes of the module exist once its window is ready, so the listener runs then.
     */
    @Override
    public void addRefreshListener(Runnable listener)
    {
        runWhenReady(listener);
    }

    /**
     * Starts a task of the simulator, such as the tasks of its help actions.
     */
    @Override
    public void runTask(BackgroundTask<?> task)
    {
        execute(task);
    }

    /**
     * @return the frame of the simulator
     */
    public SimulatorWindow getFrame()
    {
        return frame;
    }

    /**
     * @return the collection of simulator action handlers
     */
    public SimulatorActions getSimulatorActions()
    {
        return simulatorActions;
    }

    /**
     * @return the model of the simulation
     */
    public SimulationOverlay getModel()
    {
        return model;
    }

    /**
     * @return the status bar item of the simulator
     */
    public StatusBarSpinSystemItem getStatusBarItem()
    {
        return statusBarItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFilesPane getFilesPane()
    {
        return filesPane;
    }

    /**
     * Retrieves the spectrum pane from this class.
     * 
     * @return the spectrum pane
     */
    public SimulatorPane getSimulatorPane()
    {
        return simulatorPane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphOverview getGraphOverview()
    {
        return graphOverview;
    }

    /**
     * @return the side bar pane of the simulator
     */
    public SideBarSplitPane getSidebarPane()
    {
        return sidebarPane;
    }

    /**
     * Gets the factory that creates the legend categories of this module.
     * 
     * @return the legend category factory
     */
    public SimulatorLabelFactory getLabelFactory()
    {
        return labelFactory;
    }

    /**
     * Creates the autosave command, or returns null when saving is not activated for the simulator.
     *
     *{@inheritDoc}
     */
    @Override
    protected AutosaveCommand createAutosaveCommand()
    {
        // Returning null means no autosave command is made when simulator saving is not activated.
        return Activation.getInstance().isSimulatorSave() ? new SimulatorAutosaveCommand(this) : null;
    }

    /**
     * The interface getters below all return one of the same few sub-controllers, seen through
     * different roles, so each role has just one object behind it.
     */
    @Override
    public SubtractionController getSubtractionController()
    {
        return getSimulatorPane();
    }

    @Override
    public SubtractionPair getSubtractionPair()
    {
        return getModel();
    }

    @Override
    public OverlayLineManager getOverlayLineManager()
    {
        return getSimulatorPane();
    }

    @Override
    public OverlayCommand getOverlayCommand()
    {
        return getModel();
    }

    @Override
    public OverlayToolbar getOverlayToolbar()
    {
        return this.getSimulatorActions();
    }

    @Override
    public GraphSettings getGraphSettings()
    {
        return getModel();
    }

    @Override
    public GraphCanvas getGraphCanvas()
    {
        return getSimulatorPane();
    }

    @Override
    public GraphToolbar getGraphToolbar()
    {
        return getSimulatorActions();
    }

    @Override
    public LegendHost getLegendHost()
    {
        return getModel();
    }

    @Override
    public FileNavigator getNavigator()
    {
        return getSimulatorActions();
    }

    @Override
    public DocumentWindowTitle getDocumentWindow()
    {
        return getFrame();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return getModel();
    }

    @Override
    public SidebarManager getSidebarManager()
    {
        return getSimulatorActions();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return getModel();
    }

    @Override
    public FadingMessageBar getMessageBar()
    {
        return getStatusBarItem();
    }

    @Override
    public PreferencesButton getPreferencesButton()
    {
        return getSimulatorActions();
    }

    @Override
    public HelpActions getHelpActions()
    {
        return getSimulatorActions();
    }

    @Override
    public UndoRedoActions getUndoRedoActions()
    {
        return getSimulatorActions();
    }

    @Override
    public ModuleState getModuleState()
    {
        return getModel();
    }

    @Override
    public ModuleStage getModuleStage()
    {
        return getFrame();
    }

}
