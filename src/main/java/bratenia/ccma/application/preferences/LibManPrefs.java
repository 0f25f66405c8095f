package bratenia.ccma.application.preferences;

import bratenia.ccma.application.AppPaths;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A class containing the names and default values for the library manager preferences
 *
 */
@KeepPublicClassMembers
public final class LibManPrefs {
	
	/** Value: Last Use Directory      */
    public static final String LAST_USED_DOCDIR = "libman.documentdir.lastused";
    /** Default Value: Last Use Directory 		 */
    public static final String DEFAULT_LAST_USED_DOCDIR = AppPaths.getUserDocumentsDir().toString();

    /** Value: Window geometry */
    public static final String WINDOW_GEOMETRY = "libman.window.geometry";
    /** Default Value: Window geometry */
    public static final String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";    // is a flag to force hardcoded default

    /** Value: Compound Table columns       */
    public static final String COMPOUND_TABLE_COLUMNS = "libman.compoundtable.columns";
    /** Default Value: Compound Table columns       */
    public static final String DEFAULT_COMPOUND_TABLE_COLUMNS = "name=-1;freq=-1;optph=-1;pseq=-1;author=-1;status=-1;";
        
  	/** Value: Show Left Side Bar */
    public static final String SHOW_LEFT_SIDEBAR = "libman.show.sidebar.left";
	/** Default Value: Show Left Side Bar */
	public static final boolean DEFAULT_SHOW_LEFT_SIDEBAR = true;
	
   	/** Value: Show Right Side Bar */
    public static final String SHOW_RIGHT_SIDEBAR = "libman.show.sidebar.right";
	/** Default Value: Show Right Side Bar */
	public static final boolean DEFAULT_SHOW_RIGHT_SIDEBAR = false;

	/** Value: Left Sidebar Split Pane location */
    public static final String LEFT_SIDEBAR_SPLITPANE_LOC = "libman.sidebar.splitpane.loc.left";
    /** Default Value: Left Sidebar Split Pane location. -1.0 indicates not set before 
     * (this only occurs in the first launch of the app). */
    public static final double DEFAULT_LEFT_SIDEBAR_SPLITPANE_LOC = -1.0D;
    
    /** Value: Right Sidebar Split Pane location */
    public static final String RIGHT_SIDEBAR_SPLITPANE_LOC = "libman.sidebar.splitpane.loc.right";
    /** Default Value: Right Sidebar Split Pane location. */
    public static final double DEFAULT_RIGHT_SIDEBAR_SPLITPANE_LOC = -1.0D;
	
	/** Value: Left Sidebar Panel */
	public static final String LEFT_SIDEBAR_PANEL = "libman.sidebar.panel.left";
	/** Default Value: Left Sidebar Panel */
	public static final String DEFAULT_LEFT_SIDEBAR_PANEL = "** use hardcoded default **";
	
	/** Value: Right Sidebar Panel */
	public static final String RIGHT_SIDEBAR_PANEL = "libman.sidebar.panel.right";
	/** Default Value: Right Sidebar Panel */
	public static final String DEFAULT_RIGHT_SIDEBAR_PANEL = "** use hardcoded default **";

    /** Value: Show Welcome Dialog */
    public static final String WELCOME_DIALOG = "libman.welcome.dialog";
	/** Default Value: Show Welcome Dialog */
	public static final boolean DEFAULT_WELCOME_DIALOG = true;

	/**
	 * @return array of preferences not visible in Preferences Manager
	 */
	public static final String[] getHiddenPrefs() {
		// The list is empty, so every library manager preference appears in the Preferences
		// Manager. Callers still receive a non-null array of length zero, which means a loop over
		// the result needs no null check. A new array is built on each call, so nothing a caller
		// does to it is shared. The default for the compound table columns lists its entries as
		// name=value pairs, each ending in ';', and every one is set to -1. The window geometry
		// and sidebar panel defaults hold the "** use hardcoded default **" marker instead of real
		// settings.
		return new String[] {
		};
	}

    /** 
     * Disabled Construction Default Constructor 
 	 */
	private LibManPrefs() {
		// The private constructor throws on purpose, so this holder of constants is never
		// instantiated, not even by reflection.
		throw new UnsupportedOperationException();
	}
}
