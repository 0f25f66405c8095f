package bratenia.ccma.customizer;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.controls.RestoringSplitPane;
import bratenia.ccma.graph.canvas.GraphScrollPane;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.clusterpanel.ClusterPane;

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

/**
 * CustomizerWindow is the container for the UI of the Customizer module.
 */
@SuppressWarnings("serial")
public final class CustomizerWindow extends DocumentWindowTitle {

    /** Default size for the window on screen */
    public static final Dimension2D defaultSize = DEFAULT_SIZE;

    /** The controller instance of the Customizer module */
    private final CustomizerController context;

    /** The window menu bar */
    private CustomizerMenuBar toolbar;

    /** The split pane divvying up the graph pane and the lower pane */
    private SplitPane splitPane;

    /** Pane in the upper part of the split pane */
    private GraphScrollPane clusterPane;

    /** Pane in the center of the lower part of the split pane */
    private ClusterPane chartPane;

    //
    // Initialization
    //

    /**
     * Construct an <code>CustomizerWindow</code>.
     * @param owner the controller of the Customizer module.
     */
    public CustomizerWindow(final CustomizerController owner) {
        // The owner is dereferenced here, so a null owner fails before the checkNotNull below can
        // run.
        super(ModuleId.CUSTOMIZER, owner.getDocumentStore(), "/graphics/icons/customizer/32x32/customizer.png");
        context = owner;
        Preconditions.checkNotNull(owner);
        // This call builds the whole window layout and creates the menu bar and the panes that
        // dispose later uses.
        buildLayout();
        setDefaultSize(defaultSize);
        setPrefKey("customizer.window.geometry");
        saveDividerOnHide();
    }

    //
    // Invoked by controller
    //

    /**
     * Disposes the menu bar and the panes, then the window itself.
     */
    @Override
    public void dispose() {
        fitToScreen();
        // These fields are only set by buildLayout in the constructor, so they are non-null here.
        toolbar.dispose();
        chartPane.dispose();
        clusterPane.clearImage();
        super.dispose();
    }

    //
    // Internal Helper Methods
    //

    /**
     * Records the split pane divider position in the preferences when the window is hidden.
     */
    private void saveDividerOnHide() {

        // Listen for the window being hidden
        //
        addEventHandler(WindowEvent.WINDOW_HIDING, new EventHandler<WindowEvent>() {

            @Override
            public void handle(final WindowEvent notUsed) {
                // Saves the divider position so that buildSplitPane can restore it the next time
                // the window opens. The handler then removes itself so it runs only once.
                Prefs.setDouble("customizer.splitpane.loc", splitPane.getDividerPositions()[0]);
                removeEventHandler(WindowEvent.WINDOW_HIDING, this);
            }

        });
    }

    private void fitToScreen() {}

    /**
     * Builds the window layout: menu bar on top, the side bar with the split pane in the center and the status
     * panel at the bottom.
     */
    private void buildLayout() {

        // Prepare the layout panel
        //
        final BorderPane pane = new BorderPane();
        getContentPane().setContent(pane);
        toolbar = new CustomizerMenuBar(context);
        pane.setTop(new VBox(toolbar, toolbar.getToolBar()));

        // The sidebar wraps the split pane
        //
        final SideBarSplitPane sideBars = context.getSidebarSplitPane();
        sideBars.setContent(buildSplitPane());
        pane.setCenter(sideBars);
        pane.setBottom(context.getMessageBar());
    }

    /**
     * Build the layout
     * @return the graphic interface ready for installation into the window.
     */
    private Node buildSplitPane() {
        // The divider starts at the position saved when the window was last hidden.
        splitPane = new RestoringSplitPane(Prefs.getDouble("customizer.splitpane.loc"));
        splitPane.setOrientation(Orientation.VERTICAL);
        clusterPane = new GraphScrollPane(context);
        Node bottomPane = buildCenterPane();
        // When the window is resized, the extra space goes to the graph pane, not the lower pane.
        SplitPane.setResizableWithParent(bottomPane, false);
        splitPane.getItems().addAll(clusterPane, bottomPane);
        return splitPane;
    }

    /**
     * Build the component to house the overview and the cluster pane
     * @return the lower pane of the split pane
     */
    private Node buildCenterPane() {
        BorderPane pane = new BorderPane();
        GraphOverview overview = context.getOverview();
        pane.setRight(overview);
        BorderPane.setAlignment(overview, Pos.CENTER_RIGHT);
        chartPane = new ClusterPane(context);
        pane.setCenter(chartPane);
        return pane;
    }

}
