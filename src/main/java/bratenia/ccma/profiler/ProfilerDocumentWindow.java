package bratenia.ccma.profiler;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.graph.canvas.GraphScrollPane;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.controls.RestoringSplitPane;

import com.google.common.base.Preconditions;

import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

public final class ProfilerDocumentWindow extends DocumentWindowTitle {
    public static final Dimension2D WINDOW_SIZE =
            ProfilerDocumentWindow.DEFAULT_SIZE;
    /**
     * The module context.
     */
    private final ProfilerWindow context;

    /**
     * Side menu
     */
    private MainMenuBar sidePanel;

    /**
     * Top panel contains overlayed spectra
     */
    private GraphScrollPane topPanel;

    /**
     * Split pane for vertical scroll bar and above panels.
     */
    private RestoringSplitPane splitPane;

    /**
     * Gives the key combination of the reset compound action, which a reset suppresses while it
     * runs.
     */
    public final ProfilerMenuController.KeyHandler resetKeyHandler;

    /**
     * Constructor. Instantiates the profiler document window and builds its
     * layout.
     *
     * @param module The window context.
     */
    public ProfilerDocumentWindow(final ProfilerWindow module) {
        // The module is dereferenced here before the null check below, so a null module fails with
        // a NullPointerException from this call.
        super(ModuleId.PROFILER, module.getModel(),
                "/graphics/icons/profiler/32x32/profiler.png");

        Preconditions.checkNotNull(module);
        this.context = module;
        // The layout must exist before geometry is restored. The initial size is set first and
        // then overridden by any saved geometry.
        this.buildLayout();
        this.resetKeyHandler = new ProfilerMenuController.KeyHandler(module.getProfilerState().resetCompoundAction);
        this.setDefaultSize(WINDOW_SIZE);
        this.setPrefKey("profiler.window.geometry");

        this.registerHidingHandler();
    }

    /**
     * Stores the divider position of the split pane when the window is hidden.
     */
    private void registerHidingHandler() {
        // The divider must be saved while the split pane still exists. The handler removes itself,
        // so the position is stored only on the first hide.
        this.addEventHandler(WindowEvent.WINDOW_HIDING,
                new EventHandler<WindowEvent>() {

                    @Override
                    public void handle(WindowEvent event) {
                        // Index 0 is the single divider between the graph and the spectrum pane.
                        Prefs.setDouble("profiler.splitpane.loc",
                                splitPane.getDividerPositions()[0]);

                        removeEventHandler(WindowEvent.WINDOW_HIDING, this);
                    }

                });
    }

    private void fitToScreen() {
    }

    @Override
    public void dispose() {
        fitToScreen();
        // sidePanel and topPanel are created in buildLayout, so dispose assumes the constructor
        // completed.
        sidePanel.dispose();

        topPanel.clearImage();
        super.dispose();
    }

    /**
     * Builds the window layout: menu bar, sidebar with the split pane and the
     * bottom node.
     */
    private void buildLayout() {
        final BorderPane nodesLayout = new BorderPane();
        getContentPane().setContent(nodesLayout);
        sidePanel = new MainMenuBar(context);
        nodesLayout.setTop(new VBox(sidePanel, sidePanel.installFilters()));
        SideBarSplitPane detailsView = context.getSidebarSplitPane();
        detailsView.setContent(buildSplitPane());
        nodesLayout.setCenter(detailsView);
        nodesLayout.setBottom(context.getStatusBar());

    }

    /**
     * Build split pane to work with vertical scroll bar.
     * 
     * @return Split pane, BorderPane is child.
     */
    private Node buildSplitPane() {
        // The saved divider location is read here, and it is written by the hiding handler.
        splitPane = new RestoringSplitPane(
                Prefs.getDouble("profiler.splitpane.loc"));
        splitPane.setOrientation(Orientation.VERTICAL);
        topPanel = new GraphScrollPane(context);

        final Node canvasPane = buildRightPane();

        // Only the top graph grows when the window is resized, so the spectrum pane keeps its
        // height.
        SplitPane.setResizableWithParent(canvasPane, false);

        splitPane.getItems().addAll(topPanel, canvasPane);
        return splitPane;
    }

    /**
     * Layout for right pane.
     * 
     * @return The Node of the right pane to be added to a scene.
     */
    private Node buildRightPane() {
        final BorderPane rightPane = new BorderPane();
        final GraphOverview graphOverview = context.getGraphOverview();

        BorderPane.setAlignment(graphOverview, Pos.CENTER_RIGHT);
        rightPane.setRight(graphOverview);
        rightPane.setCenter(buildSpectrumPane());
        return rightPane;
    }

    /**
     * Build the bottom panel contains bottom canvas and profiling buttons.
     * 
     * @return The Node of the bottom pane to be added to a scene.
     */
    private Node buildSpectrumPane() {
        final BorderPane spectrumPane = new BorderPane();

        spectrumPane.setTop(context.getProfileChooser());
        spectrumPane.setCenter(context.getCompoundTable());

        return spectrumPane;
    }
}
