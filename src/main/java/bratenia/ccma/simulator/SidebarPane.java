/*
 * Builds the simulator's side bar from three panels keyed by their tab identifiers: the legend
 * from the label factory, a new spin definition panel, and the shared files pane. The base class
 * gets the left and right split-location keys. initSideBars gets a key and a default tab for each
 * side: the spin definition tab on the left and the legend tab on the right.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.legend.LegendBase;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.spindef.SpinDefPane;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Side bar split pane of the simulator window
 */
public final class SidebarPane extends SideBarSplitPane {
	private static final double sidebarWidth = UiScale.scale (25.0);

	private final SpinDefPane spinDefinitionPanel;


	/**
	 * Constructor
	 */
	SidebarPane (final Simulator app) {
		super (app, "simulator.sidebar.splitpane.loc.left", "simulator.sidebar.splitpane.loc.right");

		this.spinDefinitionPanel = new SpinDefPane (app);

		final Map leftComponents = Maps.newHashMap ();
		leftComponents.put (LegendBase.legendTab, app.getLabelFactory ());
		leftComponents.put (SpinDefPane.spinDefIcon, spinDefinitionPanel);
		leftComponents.put (AbstractFilesPane.filesSidebarEntry, app.getFilesPane ());

		initSideBars (leftComponents,
					  "simulator.sidebar.panel.left", SpinDefPane.spinDefIcon,
					  "simulator.sidebar.panel.right", LegendBase.legendTab);

		getLeftSideBar ().setPrefWidth (sidebarWidth);
	}

	@Override
	public void dispose () {
		// This class created the spin definition panel, so it disposes that panel itself before
		// the base class releases the rest.
		spinDefinitionPanel.dispose ();

		super.dispose ();
	}
}
