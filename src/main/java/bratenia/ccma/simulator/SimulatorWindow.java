/*
 * Builds the simulator's main window. At the top sit the info bar and its tool bar. The centre
 * holds the application's side bar pane, wrapping a vertical split with the graph scroll pane
 * above and the overview and spin system panel below. The status bar goes at the bottom. The
 * split's divider is restored from the "simulator.splitpane.loc" preference when it is built, and
 * written back when the window hides. The constructor runs buildLayout before saveDividerOnHide,
 * and dispose relies on the fields buildLayout sets.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.controls.RestoringSplitPane;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.graph.canvas.GraphScrollPane;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.i.spinpanel.SpinSystemPane;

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
 * Application Window
 */
public final class SimulatorWindow extends DocumentWindowTitle {
	public static final Dimension2D DEFAULT_SIZE5 = DEFAULT_SIZE;

	private final Simulator app;

	private InfoBar infoBar;
	private SpinSystemPane spinSystemPane;

	private SplitPane splitPane = null;

	private GraphScrollPane spinDefinitionList;


	/**
	 * Constructor
	 */
	public SimulatorWindow (final Simulator app) {
		super (ModuleId.SIMULATOR, app.getModel (), "/graphics/icons/simulator/32x32/simulator.png");

		this.app = app;

		buildLayout ();

		setDefaultSize (DEFAULT_SIZE5);

		setPrefKey ("simulator.window.geometry");

		saveDividerOnHide ();
	}


	@Override
	public void dispose () {
		fitToScreen ();

		infoBar.dispose ();

		spinSystemPane.refresh ();

		spinDefinitionList.clearImage ();

		super.dispose ();
	}

	/**
	 * Attach handler to save the location of the splitpane on hiding the window
	 */
	private void saveDividerOnHide () {
		addEventHandler (WindowEvent.WINDOW_HIDING, new EventHandler <WindowEvent> () {
			@Override
			public void handle (final WindowEvent event) {
				// The split holds exactly two items, so it has one divider, and index 0 is its
				// position.
				Prefs.setDouble ("simulator.splitpane.loc", splitPane.getDividerPositions () [0]);

				// The handler removes itself, so the divider is saved only on the first hide of
				// this window; later hides write nothing.
				removeEventHandler (WindowEvent.WINDOW_HIDING, this);
			}
		});
	}

	private void fitToScreen () {
	}

	private void buildLayout () {
		
		final BorderPane border = new BorderPane ();
		getContentPane ().setContent (border);
		
		infoBar = new InfoBar (app);
		
		final VBox toolBars = new VBox (infoBar, infoBar.getToolBar ());
		border.setTop (toolBars);
		
		final SideBarSplitPane sidebarPane = app.getSidebarPane ();
		sidebarPane.setContent (buildSplitPane ());
		border.setCenter (sidebarPane);
		
		border.setBottom (app.getStatusBarItem ());
	}

	private Node buildSplitPane () {

		// RestoringSplitPane is given the stored divider position so it can reapply it to the new
		// split.
		splitPane = new RestoringSplitPane (Prefs.getDouble ("simulator.splitpane.loc"));
		splitPane.setOrientation (Orientation.VERTICAL);

		spinDefinitionList = new GraphScrollPane (app);

		final Node sideBar = buildSideBar ();
		
		// Stops the lower pane from resizing with the window, so any extra height goes to the
		// graph scroll pane above it.
		SplitPane.setResizableWithParent(sideBar, false);
		
		
		splitPane.getItems ().addAll(spinDefinitionList, sideBar);

		return splitPane;
		
	}

	private Node buildSideBar () {
		
		BorderPane border = new BorderPane ();
		
		final GraphOverview graphOverview = app.getGraphOverview ();
		border.setRight(graphOverview);
		BorderPane.setAlignment (graphOverview, Pos.CENTER_RIGHT);
		
		spinSystemPane = new SpinSystemPane(app);
		border.setCenter (spinSystemPane);
		
		return border;
	}
}
