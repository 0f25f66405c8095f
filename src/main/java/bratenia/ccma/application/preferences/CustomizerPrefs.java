package bratenia.ccma.application.preferences;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.utils.ColorUtils;

import javafx.scene.paint.Color;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A class containing the names and default values for the customizer preferences
 *
 */
@KeepPublicClassMembers
public final class CustomizerPrefs {

	/** Value: Overlay Lines Color      */
	public static final String OVERLAYLINES_COLOR = "customizer.color.overlaylines";
	/** Default Value: Overlay Lines Color */
	public static final int DEFAULT_OVERLAYLINES_COLOR = ColorUtils.colorToInt(Color.BLACK);
	
	/** Value: Sub Line Color      */
    public static final String SUBLINE_COLOR = "customizer.color.subline";
	/** Default Value: Sub Line Color */
	public static final int DEFAULT_SUBLINE_COLOR = ColorUtils.colorToInt(Color.GREEN.brighter());

	/** Value: Select Line Color      */
    public static final String SELECTLINE_COLOR = "customizer.color.selectline";
	/** Default Value: Select Line Color */
	public static final int DEFAULT_SELECTLINE_COLOR = ColorUtils.colorToInt(Color.BLUE);

	/** Value: Total Line Color      */
    public static final String COMPLINE_COLOR = "customizer.color.compline";
	/** Default Value: Total Line Color */
	public static final int DEFAULT_COMPLINE_COLOR = ColorUtils.colorToInt(Color.RED);

	/** Value: Recent File Count      */
    public static final String RECENT_FILE_COUNT = "customizer.recentfile.count";
	/** Default Value: Recent File Count */
	public static final int DEFAULT_RECENT_FILE_COUNT = 5;
 
	/** Value: Use standard Directory      */
    public static final String USE_STANDARD_DOCDIR = "customizer.documentdir.use.standard";
	/** Default Value: Use standard Directory  */
	public static final boolean DEFAULT_USE_STANDARD_DOCDIR = false;
    
    /** Value: Standard Directory      */
    public static final String STANDARD_DOCDIR = "customizer.documentdir.standard";
    /** Default Value: User documents directory */
    public static final String DEFAULT_STANDARD_DOCDIR = AppPaths.getUserDocumentsDir().toString();
    
    /** Value: Last Use Directory      */
    public static final String LAST_USED_DOCDIR = "customizer.documentdir.lastused";
    /** Default Value: Last Use Directory 		 */
    public static final String DEFAULT_LAST_USED_DOCDIR = DEFAULT_STANDARD_DOCDIR;
    
    /** Value: x-axis scale (unit)     */
    public static final String XSCALE = "customizer.xscale";
    /** Default Value: x-axis scale (unit) */
    public static final String DEFAULT_XSCALE = Unit.PPM.toPreferenceString();

    /** Value: y-axis scale (unit system)    */
    public static final String YSCALE = "customizer.yscale";
    /** Default Value: y-axis scale (unit system) */
    public static final String DEFAULT_YSCALE = UnitSystem.SI.toPreferenceString();

    /** Value: Use Initial Zoom      */
    public static final String USE_INITIAL_ZOOM = "customizer.initial.zoom.enabled";
	/** Default Value: Use Initial Zoom  */
	public static final boolean DEFAULT_USE_INITIAL_ZOOM = false;
	
	/** Value: Initial left zoom point      */
    public static final String INITIAL_ZOOM_LEFT = "customizer.initial.zoom.left";
    /** Default Value: Initial left zoom point.  */
    public static final double DEFAULT_INITIAL_ZOOM_LEFT = 12.0D;
    
	/** Value: Initial right zoom point      */
    public static final String INITIAL_ZOOM_RIGHT = "customizer.initial.zoom.right";
    /** Default Value: Initial right zoom point. */
    public static final double DEFAULT_INITIAL_ZOOM_RIGHT = -2.8D;
    
    /** Value: Window geometry */
    public static final String WINDOW_GEOMETRY = "customizer.window.geometry";
    /** Default Value: Window geometry */
    public static final String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";    // is a flag to force hardcoded default
    
    /** Value: Split Pane Location */
    public static final String SPLITPANE_LOCATION = "customizer.splitpane.loc";
    /** Default Value: Split Pane Location */
    public static final double DEFAULT_SPLITPANE_LOCATION = 1;    
    
    /** Value: Show Total Line with Select Line */
    public static final String SHOW_COMPLINE = "customizer.show.compline";
	/** Default Value: Show Total Line with Select Line */
	public static final boolean DEFAULT_SHOW_COMPLINE = true;
	/** Value: Show Sub Line with Select Line */
    public static final String SHOW_SUBLINE = "customizer.show.subline";
	/** Default Value: Show Sub Line with Select Line */
	public static final boolean DEFAULT_SHOW_SUBLINE = false;

   
  	/** Value: Show Left Side Bar */
    public static final String SHOW_LEFT_SIDEBAR = "customizer.show.sidebar.left";
	/** Default Value: Show Left Side Bar */
	public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;
	
   	/** Value: Show Right Side Bar */
    public static final String SHOW_RIGHT_SIDEBAR = "customizer.show.sidebar.right";
	/** Default Value: Show Right Side Bar */
	public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;
	
   	/** Value: Show Overview */
    public static final String SHOW_OVERVIEW = "customizer.show.overview";
	/** Default Value: Show Overview */
	public static final boolean DEFAULT_SHOW_OVERVIEW = true;

   	/** Value: Show Grid Lines */
    public static final String SHOW_GRIDLINES = "customizer.show.gridlines";
	/** Default Value: Show Grid Lines */
	public static final boolean DEFAULT_SHOW_GRIDLINES = false;
	
	/** Value: Left Sidebar Panel */
	public static final String LEFT_SIDEBAR_PANEL = "customizer.sidebar.panel.left";
	/** Default Value: Left Sidebar Panel */
	public static final String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";
	
	/** Value: Right Sidebar Panel */
	public static final String RIGHT_SIDEBAR_PANEL = "customizer.sidebar.panel.right";
	/** Default Value: Right Sidebar Panel */
	public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

	/** Value: Left Sidebar Split Pane location */
    public static final String LEFT_SIDEBAR_SPLITPANE_LOC = "customizer.sidebar.splitpane.loc.left";
    /** Default Value: Left Sidebar Split Pane location. -1.0 indicates not set before 
     * (this only occurs in the first launch of the app). */
    public static final double DEFAULT_LEFT_SIDEBAR_SPLITPANE_LOC = -1.0D;
    
    /** Value: Right Sidebar Split Pane location */
    public static final String RIGHT_SIDEBAR_SPLITPANE_LOC = "customizer.sidebar.splitpane.loc.right";
    /** Default Value: Right Sidebar Split Pane location. */
    public static final double DEFAULT_RIGHT_SIDEBAR_SPLITPANE_LOC = -1.0D;
	
    /** Value: Show Navigator in Three-Pane Layout */
    public static final String SHOW_NAVIGATOR = "customizer.show.navigator";
	/** Default Value: Show Navigator in Three-Pane Layout */
	public static final boolean DEFAULT_SHOW_NAVIGATOR = true;

	/** Value: Select Navigator Peaks By Cluster */
    public static final String SELECT_BY_CLUSTER = "customizer.select.by.cluster";
	/** Default Value: Select Navigator Peaks By Cluster */
	public static final boolean DEFAULT_SELECT_BY_CLUSTER = false;
    
  	/** Value: XSS Similarity Frequency */
    public static final String XSS_SIMFREQ = "customizer.xss.frequency";
	/** Default Value: XSS Similarity Frequency */
	public static final double DEFAULT_XSS_SIMFREQ = 800.0D;
   
  	/** Value: Compound Author */
    public static final String COMPOUND_AUTHOR = "customizer.compound.author";
	/** Default Value: Compound Author */
	public static final String DEFAULT_COMPOUND_AUTHOR = "** use hardcoded default **";

	/** Value: Last Files Pane Directory      */
    public static final String LAST_FILESPANE_DIR = "customizer.filespane.lastdir";
    /** Default Value: Last Files Pane Directory 		 */
    public static final String DEFAULT_LAST_FILESPANE_DIR = DEFAULT_STANDARD_DOCDIR;

    /** Value: Show Welcome Dialog */
    public static final String WELCOME_DIALOG = "customizer.welcome.dialog";
	/** Default Value: Show Welcome Dialog */
	public static final boolean DEFAULT_WELCOME_DIALOG = true;

	/** Value: Should Always Introduce File as Add Mode */
	public static final String INTRODUCE_ADD_MODE = "customizer.introduce.addmode";
	/** Default Value: Should Always Introduce File as Add Mode */
	public static final boolean DEFAULT_INTRODUCE_ADD_MODE = true;

	/** Value: Let zoom be preserved upon loading into Files Panel. */
    public static final String FILESPANE_PRESERVE_ZOOM = "customizer.filespane.preserve.zoom";
    /** Default Value: Let zoom be preserved upon loading into Files Panel. */
    public static final boolean DEFAULT_FILESPANE_PRESERVE_ZOOM = true;

    /** Value: Let overlay be preserved upon loading into Files Panel. */
    public static final String FILESPANE_PRESERVE_OVERLAY = "customizer.filespane.preserve.overlay";
    /** Default Value: Let overlay be preserved upon loading into Files Panel. */
    public static final boolean DEFAULT_FILESPANE_PRESERVE_OVERLAY = false;

	/**
	 * @return array of preferences not visible in Preferences Manager
	 */
	public static final String[] getHiddenPrefs() {
		// Only keys listed here are kept out of the Preferences Manager; every other key in this
		// class stays visible there. INTRODUCE_ADD_MODE is the single hidden one, so it keeps its
		// default of true unless it is set some other way. A new array is built on each call, so a
		// caller that changes the returned array does not change what later callers get. To hide
		// another customizer preference, add its key constant here, not its default value, because
		// the list is made of preference names. The order of the entries carries no meaning in the
		// code shown here. Keys that appear in this list still have defaults declared above, and
		// those defaults still apply. Several string defaults in this class hold the "** use
		// hardcoded default **" marker rather than a real value, so whatever reads them has to
		// treat that marker as "not set". The sidebar split locations default to -1.0 for the same
		// purpose, since no real location is negative.
		return new String[] {
			INTRODUCE_ADD_MODE
		};
	}

    /** 
     * Disabled Construction Default Constructor 
 	 */
	private CustomizerPrefs() {
		// The class only holds constants, so the constructor is private and also throws. Even a
		// reflective call that gets past the private access fails at once, and no instance can
		// ever exist. If a constant is moved to another holder, its key string has to stay the
		// same. A different key would make values that are already stored fall back to their
		// defaults.
		throw new UnsupportedOperationException();
	}
}
