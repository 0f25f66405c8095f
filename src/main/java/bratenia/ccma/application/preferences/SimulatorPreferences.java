package bratenia.ccma.application.preferences;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.utils.ColorUtils;

import javafx.scene.paint.Color;

import proguard.annotation.KeepPublicClassMembers;

/**
 * simulator preferences...
 */
@KeepPublicClassMembers
public final class SimulatorPreferences
{
	/**
	 * Key for the x axis scale type.
	 */
	public static final String XSCALE = "simulator.xscale";
	/**
	 * Default scale type.
	 */
	public static final String DEFAULT_XSCALE = Unit.PPM.toPreferenceString();

	/**
	 * Key for the y axis scale type.
	 */
	public static final String YSCALE = "simulator.yscale";
	/**
	 * Default scale type.
	 */
	public static final String DEFAULT_YSCALE = UnitSystem.SI.toPreferenceString();

	/**
	 * Key for main window geometry (position and size)
	 */
	public static final String WINDOW_GEOMETRY = "simulator.window.geometry";
	/**
	 * Default value
	 */
	public static final String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";

	/**
	 * Key for the split pane location.
	 */
	public static final String SPLITPANE_LOCATION = "simulator.splitpane.loc";
	/**
	 * default Splitpane Loc
	 */
	public static final double DEFAULT_SPLITPANE_LOCATION = 1.0;

	/**
	 * The color of all overlay lines in a simulator, as an ARGB value.
	 */
	public static final String OVERLAYLINES_COLOR = "simulator.color.overlaylines";
	/**
	 * Default value
	 */
	public static final int DEFAULT_OVERLAYLINES_COLOR = ColorUtils.toArgb(Color.BLACK);
	/**
	 * The color of the simulated line in a simulator, as an ARGB value.
	 */
	public static final String SIMLINE_COLOR = "simulator.color.simline";
	/**
	 * Default value
	 */
	public static final int DEFAULT_SIMLINE_COLOR = ColorUtils.toArgb(Color.RED);
	/**
	 * The color of the select line in a simulator, as an ARGB value.
	 */
	public static final String SELECTLINE_COLOR = "simulator.color.selectline";
	/**
	 * Default value
	 */
	public static final int DEFAULT_SELECTLINE_COLOR = ColorUtils.toArgb(Color.BLUE);
	/**
	 * The color of the sub simulation line in a simulator, as an ARGB value.
	 */
	public static final String SUBLINE_COLOR = "simulator.color.subline";
	/**
	 * Default value
	 */
	public static final int DEFAULT_SUBLINE_COLOR = ColorUtils.toArgb(Color.GREEN.brighter());

	/**
	 * Whether to use simulator initial zoom Specific to the simulator.
	 */
	public static final String USE_INITIAL_ZOOM = "simulator.initial.zoom.enabled";
	/**
	 * Specific to the simulator.
	 */
	public static final boolean DEFAULT_USE_INITIAL_ZOOM = false;

	/**
	 * Initial zoom left
	 */
	public static final String INITIAL_ZOOM_LEFT = "simulator.initial.zoom.left";
	/**
	 * Default initial zoom left Specific to the simulator.
	 */
	public static final double DEFAULT_INITIAL_ZOOM_LEFT = 12.0;

	/**
	 * Initial zoom right
	 */
	public static final String INITIAL_ZOOM_RIGHT = "simulator.initial.zoom.right";
	/**
	 * Default initial zoom right Specific to the simulator.
	 */
	public static final double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8;

	/**
	 * The number of files listed in the recent files menu.
	 */
	public static final String RECENT_FILE_COUNT = "simulator.recentfile.count";
	/**
	 * Default number of recent files.
	 */
	public static final int DEFAULT_RECENT_FILE_COUNT = 5;

	/**
	 * Whether to use a standard document directory.
	 */
	public static final String USE_STANDARD_DOCDIR = "simulator.documentdir.use.standard";
	/**
	 * By default, use last used document directory.
	 */
	public static final boolean DEFAULT_USE_STANDARD_DOCDIR = false;
	/**
	 * Standard document directory.
	 */
	public static final String STANDARD_DOCDIR = "simulator.documentdir.standard";
	/**
	 * By default use the application standard document directory
	 */
	public static final String DEFAULT_STANDARD_DOCDIR = AppPaths.getUserDocumentsDir().toString();
	/**
	 * Last used document directory.
	 */
	public static final String LAST_USED_DOCDIR = "simulator.documentdir.lastused";
	/**
	 * Start using the application standard document directory
	 */
	public static final String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;

	/**
	 * Whether to show simulator subline.
	 */
	public static final String SHOW_SUBLINE = "simulator.show.subline";
	/**
	 * Show or not simulator subline.
	 */
	public static final boolean DEFAULT_SHOW_SUBLINE = false;

	/**
	 * Whether to show simulator simline.
	 */
	public static final String SHOW_SIMLINE = "simulator.show.simline";
	/**
	 * Show or not simulator simline.
	 */
	public static final boolean DEFAULT_SHOW_SIMLINE = true;

	/**
	 * Whether to show simulator jEditorPane.
	 */
	public static final String SHOW_JEDITOR = "simulator.show.jeditor";
	/**
	 * Show or not simulator jEditorPane.
	 */
	public static final boolean DEFAULT_SHOW_JEDITOR = true;

	/**
	 * Whether to show the navigator pane.
	 */
	public static final String SHOW_NAVIGATOR = "simulator.show.navigator";
	/**
	 * Show or not the navigator pane.
	 */
	public static final boolean DEFAULT_SHOW_NAVIGATOR = true;

	/**
	 * Whether to show left tool bar.
	 */
	public static final String SHOW_LEFT_SIDEBAR = "simulator.show.sidebar.left";
	/**
	 * Show or not left tool bar
	 */
	public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;

	/**
	 * Whether to show right tool bar.
	 */
	public static final String SHOW_RIGHT_SIDEBAR = "simulator.show.sidebar.right";
	/**
	 * Show or not right tool bar
	 */
	public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

	/**
	 * Whether to show overview.
	 */
	public static final String SHOW_OVERVIEW = "simulator.show.overview";
	/**
	 * Show or not simulator overview.
	 */
	public static final boolean DEFAULT_SHOW_OVERVIEW = true;

	/**
	 * Whether to show grid lines.
	 */
	public static final String SHOW_GRIDLINES = "simulator.show.gridlines";
	/**
	 * Show or not simulator grid lines.
	 */
	public static final boolean DEFAULT_SHOW_GRIDLINES = false;

	/**
	 * Name of panel to display in left tool bar.
	 */
	public static final String LEFT_SIDEBAR_PANEL = "simulator.sidebar.panel.left";
	/**
	 * Default value, meaning the hardcoded default panel is used.
	 */
	public static final String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";

	/**
	 * Name of panel to display in right tool bar.
	 */
	public static final String RIGHT_SIDEBAR_PANEL = "simulator.sidebar.panel.right";
	/**
	 * Default value, meaning the hardcoded default panel is used.
	 */
	public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

	/**
	 * Split pane location of left tool bar.
	 */
	public static final String LEFT_SIDEBAR_SPLITPANE_LOC = "simulator.sidebar.splitpane.loc.left";
	/**
	 * Default value -1 new default Location.
	 */
	public static final double DEFAULT_LEFT_SIDEBAR_SPLITPANE_LOC = -1;

	/**
	 * Split pane location of right tool bar.
	 */
	public static final String RIGHT_SIDEBAR_SPLITPANE_LOC = "simulator.sidebar.splitpane.loc.right";
	/**
	 * Default value -1 new default Location.
	 */
	public static final double DEFAULT_RIGHT_SIDEBAR_SPLITPANE_LOC = -1;

	/**
	 * Preference key for maximum cardinality.
	 */
	public static final String MAX_CARDINALITY = "simulator.maximum.cardinality";
	/**
	 * Default maximum cardinality for simulator component.
	 */
	public static final int DEFAULT_MAX_CARDINALITY = 2000;

	/**
	 * The maximum complexity allowed for a simline.
	 */
	public static final String MAX_COMPLEXITY = "simulator.maximum.complexity";
	/**
	 * Default maximum complexity.
	 */
	public static final int DEFAULT_MAX_COMPLEXITY = (int)Math.pow( 2, 20 );

	/**
	 * The last used directory in the file pane.
	 */
	public static final String LAST_FILESPANE_DIR = "simulator.filespane.lastdir";
	/**
	 * Default initial directory for the file pane.
	 */
	public static final String DEFAULT_LAST_FILESPANE_DIR = DEFAULT_STANDARD_DOCDIR;

	/**
	 * Whether to show welcome dialog
	 */
	public static final String WELCOME_DIALOG = "simulator.welcome.dialog";
	/**
	 * By default, show welcome dialog.
	 */
	public static final boolean DEFAULT_WELCOME_DIALOG = true;

	/**
	 * Whether change selection also switch to introduce add mode.
	 */
	public static final String INTRODUCE_ADD_MODE = "simulator.introduce.addmode";
	/**
	 * By default change selection do switch to introduce add mode.
	 */
	public static final boolean DEFAULT_INTRODUCE_ADD_MODE = true;

	/**
	 * Whether the files pane keeps the current zoom when a different file is opened from it. The
	 * key has no Javadoc of its own, so this is the only place that records its default.
	 */
	public static final String FILESPANE_PRESERVE_ZOOM = "simulator.filespane.preserve.zoom";
	public static final boolean DEFAULT_FILESPANE_PRESERVE_ZOOM = true;

	/**
	 * Whether the files pane keeps the current overlay when it switches files. Off by default,
	 * unlike the zoom setting above.
	 */
	public static final String FILESPANE_PRESERVE_OVERLAY = "simulator.filespane.preserve.overlay";
	public static final boolean DEFAULT_FILESPANE_PRESERVE_OVERLAY = false;

	/**
	 * Return all the hidden prefs for simulator.
	 */
	public static final String[] getHiddenPrefs()
	{
		// Only these keys are returned as hidden. Any key added to this array is treated as hidden
		// by every caller, and a new array is built on each call, so a caller that changes the
		// result affects no one else.
		return new String[] {
			INTRODUCE_ADD_MODE,
			MAX_CARDINALITY,
			MAX_COMPLEXITY
		};
	}

	/**
	 * Don't allow instantiation.
	 */
	private SimulatorPreferences()
	{
		// Throwing here means that even reflective instantiation fails. The class only holds
		// constants.
		throw new UnsupportedOperationException();
	}
}
