package bratenia.ccma.profiler;

import bratenia.ccma.adjust.command.ProfileSetup;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.annotation2.ProfilerView;
import bratenia.ccma.cache.CompoundDataCache;
import bratenia.ccma.profiler.cache.Repository;
import bratenia.ccma.cache.ProfileWatcher;
import bratenia.ccma.dialogs3.WelcomeDialog;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.files.FileNavigator;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.gui.cset.CsetListView;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.preferences.PreferencesButton;
import bratenia.ccma.g.legend.ModuleCategoryItemFactory;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.ccma.profiler.profile.ProfileChooser;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.spectrum.details.SpectrumDetailsPane;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.profiler.commands.tasks.profile.ProfileDisplayCommand;
import bratenia.ccma.ui.dialog.CannotSaveDialog;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.ui.subtraction.SubtractionPair;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/** Main window for the Profiler module. */
public final class ProfilerWindow extends AutosaveModule implements FilesHost {

	/** The module's stage. */
	private final ProfilerDocumentWindow stage;

	/** Menu controller holding the module's actions. */
	private final ProfilerMenuController profilerState;

	/** Stores model-related information. */
	private final OverlaySettings model;

	/** The compound table. */
	private final CompoundTable compoundTable;

	/** The profile chooser. */
	private final ProfileChooser profileChooser;

	/** Displays the profile chart and overlay spectra. */
	private final ProfilerView profilerView;

	/** Status bar. */
	private final StatusBar statusBar;

	/** Updates the enabled state of actions. */
	private final GraphOverview actionStateUpdater;

	/** The category item factory. */
	private final ModuleCategoryItemFactory categoryItemFactory;

	/**
	 * Allows the user to select a compound set and an individual compound to display on the
	 * profile chart.
	 */
	private final CsetListView csetListView;

	/**
	 * Provides a view to indicate whether the currently-viewed spectrum has selected peaks.
	 */
	private final PeakSelectionSync peakSelectionSync;
	
	/** Side bar split pane holding the spectrum details pane. */
	private final SidebarSplitPane sidebarSplitPane;
	
	/** Provides a pane with a tree view for the spectrum folder structure. */
	private final FilesPane filesPane;
	
	/** The spectrum details pane. */
	private final SpectrumDetailsPane detailsPane;
	
	/** The profile watcher. */
	private final ProfileWatcher profileWatcher;

	/** The repository of the peaks drawn for the compounds of the profile. */
	private final Repository repository;

	/** The compound data cache. */
	private final CompoundDataCache compoundDataCache;

	/** The window handler. */
	private final WindowHandler windowHandler;
	

	/** Creates a profiler window. */
	public ProfilerWindow() {
		// The base module must be set up before the file location and members that take this
		// window.
		super(ModuleId.PROFILER);
		setLocation(FileLocation.fromStore(
				"profiler.documentdir.lastused",
				"profiler.documentdir.use.standard",
				"profiler.documentdir.standard"));
		// The model is created first because most collaborators below read it in their
		// constructors.
		model = new OverlaySettings();

		repository = new Repository(this);
		compoundDataCache = new CompoundDataCache(this);
		windowHandler = new WindowHandler(this);
		profileWatcher = new ProfileWatcher(this);		
	 	profilerState = new ProfilerMenuController(this);
		compoundTable = new CompoundTable(this);
		// The compound table listens to the compound cache so it follows loading changes.
		model.getCompoundModel().addListener(compoundTable);
		profileChooser = new ProfileChooser(this);
		csetListView = new CsetListView(this);
		categoryItemFactory = new ModuleCategoryItemFactory(this);
		
		peakSelectionSync = new PeakSelectionSync(this);
		profilerView = new ProfilerView(this);
		// The status bar is built after the compound table and model, which it reads and listens
		// to.
		statusBar = new StatusBar(this);				

		filesPane = new FilesPane(this);
		actionStateUpdater = new ActionStateUpdater(this);
		
		detailsPane = new SpectrumDetailsPane(this);
		// The details pane must exist before the split pane that holds it.
		sidebarSplitPane = new SidebarSplitPane(this, detailsPane);
		// The stage is created last, after every part it may show.
		stage = new ProfilerDocumentWindow(this);
	}

	@Override
	public void dispose() {
		// Teardown runs roughly in reverse of construction, ending with the model and the base
		// module.
		profileWatcher.dispose();
		
		profilerState.dispose();
		
		profilerView.dispose();
		peakSelectionSync.dispose();
		
		categoryItemFactory.dispose();
		actionStateUpdater.dispose();
		csetListView.dispose();
		
		filesPane.dispose();
		statusBar.dispose();
		detailsPane.dispose();
		
		sidebarSplitPane.dispose();

		profileChooser.dispose();
		compoundTable.dispose();
		
		stage.dispose();
		
		repository.reset();
		windowHandler.dispose();
		
		compoundDataCache.update();
		
		model.dispose();
		
		super.dispose();
	}

	@Override
	public void close() {
		// Closing the window goes through the exit action.
		getProfilerState().exitProfilerAction.fire();
	}

	/**
	 * Opens a profiler module using the provided parameters.
	 * 
	 * @param options
	 *            the options (may be {@code null})
	 * @throws IllegalArgumentException
	 *             if the <code>options</code> is non-null and is not an instance of
	 *             {@link CompSelectionOptions}
	 */
	@Override
	public void setOptions(final BaseOptions options) {
		// Must be called on the FX thread; the stage is shown and brought forward before any file
		// opens.
		FxThread.assertThread(true);

		getStage().show();
		getStage().toFront();

		if (options != null) {
			// Non-null options of another type fail with IllegalArgumentException.
			Preconditions.checkArgument(options instanceof CompSelectionOptions);
			final CompSelectionOptions compOptions = (CompSelectionOptions) options;
			execute(new OpenProfileCommand(this, compOptions));
		}
		
		/* Warn if saving is unavailable and show the welcome dialog. */
		execute(new BackgroundTask(false, false) {
			
			@Override
			public void run() {
				super.run();
				CannotSaveDialog.warnCannotSave(ProfilerWindow.this, Activation.getInstance().isProfilerSave());
				new WelcomeDialog(ProfilerWindow.this).buildDialog();
			}
		});
	}

	public ProfilerDocumentWindow getStage() {
		return stage;
	}

	public OverlaySettings getModel() {
		return model;
	}

	public ProfilerMenuController getProfilerState() {
		return profilerState;
	}

	public SideBarSplitPane getSidebarSplitPane() {
		return sidebarSplitPane;
	}

	public ModuleCategoryItemFactory getCategoryItemFactory() {
		return categoryItemFactory;
	}

	public ProfilerView getProfilerView() {
		return profilerView;
	}

	public ProfileChooser getProfileChooser() {
		return profileChooser;
	}

	public CsetListView getCsetListView() {
		return csetListView;
	}

	public PeakSelectionSync getPeakSelectionSync() {
		return peakSelectionSync;
	}
	
	public Repository getRepository() {
		return repository;
	}

	public CompoundDataCache getCompoundDataCache() {
		return compoundDataCache;
	}

	@Override
	public GraphOverview getGraphOverview() {
		return actionStateUpdater;
	}

	@Override
	public FadingMessageBar getMessageBar() {
		return statusBar;
	}

	@Override
	public AbstractFilesPane getFilesPane() {
		return filesPane;
	}

	@Override
	public SubtractionController getSubtractionController() {
		return getProfilerView();
	}

	@Override
	public SubtractionPair getSubtractionPair() {
		return getModel();
	}

	@Override
	public OverlayLineManager getOverlayLineManager() {
		return getProfilerView();
	}

	@Override
	public OverlayCommand getOverlayCommand() {
		return getModel();
	}

	@Override
	public OverlayToolbar getOverlayToolbar() {
		return getProfilerState();
	}

	@Override
	public GraphSettings getGraphSettings() {
		return getModel();
	}

	@Override
	public GraphCanvas getGraphCanvas() {
		return getProfilerView();
	}

	@Override
	public GraphToolbar getGraphToolbar() {
		return getProfilerState();
	}

	@Override
	public LegendHost getLegendHost() {
		return getModel();
	}

	@Override
	public FileNavigator getFileNavigator() {
		return getProfilerState();
	}

	public DocumentWindowTitle getWindowTitle() {
		return getStage();
	}

	@Override
	public DocumentState getDocumentState() {
		return getModel();
	}

	@Override
	public SidebarManager getSidebarManager() {
		return getProfilerState();
	}

	@Override
	public SidebarState getSidebarState() {
		return getModel();
	}

	@Override
	public PreferencesButton getPreferencesButton() {
		return getProfilerState();
	}

	@Override
	public HelpActions getHelpActions() {
		return getProfilerState();
	}

	@Override
	public UndoRedoActions getUndoRedoActions() {
		return getProfilerState();
	}

	@Override
	public ModuleState getModuleState() {
		return getModel();
	}

	@Override
	public ModuleStage getModuleStage() {
		return getStage();
	}

	/**
	 * Creates an autosave command if saving is activated for the profiler.
	 *
	 * @return the autosave command, or {@code null} if saving is not activated
	 */
	@Override
	protected AutosaveCommand createAutosaveCommand() {
		// Without profiler save activation no autosave command is created.
		return Activation.getInstance().isProfilerSave() ? new ProfileDisplayCommand(this) : null;
	}

	@Override
	public DocumentWindowTitle getDocumentWindow() {
		return getStage();
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}

	public CompoundTable getCompoundTable() {
		return compoundTable;
	}

	public OverlaySettings getOverlaySettings() {
		return getModel();
	}

	public OverlaySettings getProfileSettings() {
		return getModel();
	}

	public OverlaySettings getClusterModel() {
		return getModel();
	}

	public ProfilerDocumentWindow getFrame() {
		return getStage();
	}

	public FileLocation getFileLocation() {
		return getDefaultDirectory();
	}

	public FileLocation getDirectories() {
		return getDefaultDirectory();
	}

	public FileLocation getDirectory() {
		return getDefaultDirectory();
	}

	public FileLocation getLocation() {
		return getDefaultDirectory();
	}

	@Override
	public FileNavigator getNavigator() {
		return getProfilerState();
	}

	/** The listener runs once the window is ready. */
	@Override
	public void addRefreshListener(final Runnable listener) {
		runWhenReady(listener);
	}

	// --- Running the profiler's commands ---------------------------------------------------------

	public CommandInvoker getCommandInvoker() {
		return getLifecycleRegistry();
	}

	public CommandInvoker getCommandManager() {
		return getLifecycleRegistry();
	}

	public void runTask(final Command command) {
		execute(command);
	}

	/**
	 * Applies a change of the profile list at once, in the undo history, so the caller sees the new
	 * list when this returns.
	 */
	public void showProfileSetup(final ProfileSetup setup) {
		getLifecycleRegistry().invokeAndWait(setup);
	}

	public void runCommand(final Command command) {
		execute(command);
	}

	public void runBackgroundTask(final Command command) {
		execute(command);
	}

	public void schedule(final Command command) {
		execute(command);
	}

	public void invokeLater(final Command command) {
		execute(command);
	}

	public void submit(final Command command) {
		execute(command);
	}

	public void submitCommand(final Command command) {
		execute(command);
	}

	public void executeCommand(final Command command) {
		execute(command);
	}

	/** Runs the command on the profiler's command thread and waits until it is done. */
	public void invokeAndWait(final Command command) {
		getLifecycleRegistry().invokeAndWait(command);
	}
}
