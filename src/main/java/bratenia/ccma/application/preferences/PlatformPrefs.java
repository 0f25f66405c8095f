package bratenia.ccma.application.preferences;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.AppPaths;
import bratenia.utils.ColorUtils;

import javafx.scene.paint.Color;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A class containing the names and default values for the platform preferences
 *
 */
@KeepPublicClassMembers
public final class PlatformPrefs {
	
	/** Hidden Preference. Value: UI Scale      */
    public static final String UI_SCALE = "platform.ui.scale";
	/** Default Value: Hidden Preference: UI Scale  */
	public static final double DEFAULT_UI_SCALE = 1.0D;
    
	/** Hidden Preference. Value: Debug Mode      */
    public static final String DEBUG_MODE = "platform.debug.mode";
	/** Default Value: Hidden Preference - Debug Mode  */
	public static final boolean DEFAULT_DEBUG_MODE = false;
	
	/** Hidden Preference. Value: Debug Memory      */
	public static final String DEBUG_MEM = "platform.debug.mem";
	/** Default Value: Debug Memory Mode.     */
	public static final boolean DEFAULT_DEBUG_MEM = false;
    
	/** Hidden Preference. Value: Research Mode (View Simulated Spectra).     */
    public static final String RESEARCH_MODE = "platform.research.mode";
	/** Default Value: Research Mode (View Simulated Spectra).     */
	public static final boolean DEFAULT_RESEARCH_MODE = false;

	/** Value: Mathematica Mode (Debug at App Level).      */
    public static final String MATHEMATICA_MODE = "platform.mathematica.mode";
	/** Default Value: Mathematica Mode (Debug at App Level).      */
	public static final boolean DEFAULT_MATHEMATICA_MODE = false;
	
	/** Hidden Preference. Value: Show Splash Screen upon App Launch      */
    public static final String SHOW_SPLASH_SCREEN = "platform.splashscreen.enabled";
	/** Default Value: Show Splash Screen upon App Launch.      */
	public static final boolean DEFAULT_SHOW_SPLASH_SCREEN = true;
	
	/** Hidden Preference. Value: Detect Crashes      */
    public static final String DETECT_CRASHES = "platform.debug.detectcrashes";
	/** Default Value: Detect Crashes.      */
	public static final boolean DEFAULT_DETECT_CRASHES = true;
	
	/** Hidden Preference. Value: Show Cluster IDs for Debug     */
    public static final String SHOW_CLUSTER_IDS = "platform.clusterids.show";
	/** Default Value: Show Cluster IDs for Debug     */
	public static final boolean DEFAULT_SHOW_CLUSTER_IDS = false;

	/** Value: Auto-save files      */
    public static final String AUTO_SAVE = "platform.autosave";
	/** Default Value: Auto-save files      */
	public static final boolean DEFAULT_AUTO_SAVE = true;
	
	/** Value: Show notifications when files are auto-saved      */
    public static final String AUTO_SAVE_NOTIFICATIONS = "platform.autosave.notifications";
	/** Default Value: Show notifications when files are auto-saved     */
	public static final boolean DEFAULT_AUTO_SAVE_NOTIFICATIONS = false;
	
	/** Value: Allow JavaFX hardware acceleration     */
    public static final String ALLOW_JAVAFX_HW_ACCELERATION = "platform.javafx.hwaccel.allow";
	/** Default Value: Allow JavaFX hardware acceleration     */
	public static final boolean DEFAULT_ALLOW_JAVAFX_HW_ACCELERATION = true;
	
	/** Hidden Preference. Value: Write BOM to initial line when writing tabular files.  Currently on by default. */
	public static final String WRITE_BOM_FOR_TABULAR = "platform.output.tabular.writebom";
	/** Default Value: Write BOM for tabular files */
	public static final boolean DEFAULT_WRITE_BOM_FOR_TABULAR = true;
	
	/** Hidden Preference. Value: Auto zoom to compound range when opening new compound overlay      */
    public static final String GRAPHS_AUTOZOOM_ON_OPEN = "platform.graphs.autozoom.on.open";
	/** Default Value: Auto zoom to compound range when opening new compound overlay */
	public static final boolean DEFAULT_GRAPHS_AUTOZOOM_ON_OPEN = false;

	/** Value: Zoom Box Color      */
    public static final String GRAPHS_ZOOMBOX_COLOR = "platform.graphs.color.zoombox";
	/** Default Value: Zoom Box Color */
	public static final int DEFAULT_GRAPHS_ZOOMBOX_COLOR = ColorUtils.colorToInt(Color.RED);
	
	/** Hidden Preference. Value: Use Animation in Graphs      */
    public static final String GRAPHS_ANIMATION = "platform.graphs.animation.enabled";
	/** Default Value: Use Animation in Graphs      */
	public static final boolean DEFAULT_GRAPHS_ANIMATION = true;

	/** Hidden Preference. Value: Maximum number of compounds/files to overlay.      */
    public static final String GRAPHS_MAX_OVERLAYS = "platform.graphs.maxoverlays";
	/** Default Value: Maximum number of compounds to overlay.      */
	public static final int DEFAULT_GRAPHS_MAX_OVERLAYS = 100;

	/** Hidden Preference. Value: Gridlines Scale      */
    public static final String GRAPHS_GRIDLINES_SCALE = "platform.graphs.gridlines.scale";
	/** Default Value: Gridlines Scale      */
	public static final double DEFAULT_GRAPHS_GRIDLINES_SCALE = 1.0d;

	/** Value: Cycle overlay colors      */
    public static final String OVERLAYS_CYCLE_COLORS = "platform.overlays.cyclecolors";
	/** Default Value: Cycle overlay colors   */
	public static final boolean DEFAULT_OVERLAYS_CYCLE_COLORS = false;
	
	
	/** Value: 1st View Range (ppm)      */
	public static final String GRAPHS_VIEW_1_PPM = "platform.graphs.view.1";
	/** Default: 1st View Range (ppm) */
	public static final String DEFAULT_GRAPHS_VIEW_1_PPM = "-1.0 - 12.0";
	
	/** Value: 2nd View Range (ppm)      */
	public static final String GRAPHS_VIEW_2_PPM = "platform.graphs.view.2";
	/** Default: 2nd View Range (ppm) */
	public static final String DEFAULT_GRAPHS_VIEW_2_PPM = "-1.0 - 12.0";
	
	/** Value: 3rd View Range (ppm)      */
	public static final String GRAPHS_VIEW_3_PPM = "platform.graphs.view.3";
	/** Default: 3rd View Range (ppm) */
	public static final String DEFAULT_GRAPHS_VIEW_3_PPM = " 0.5 - 2.4";
	
	/** Value: 4th View Range (ppm)      */
	public static final String GRAPHS_VIEW_4_PPM = "platform.graphs.view.4";
	/** Default: 4th View Range (ppm) */
	public static final String DEFAULT_GRAPHS_VIEW_4_PPM = "2.4 - 4.5";
	
	/** Value: 5th View Range (ppm)      */
	public static final String GRAPHS_VIEW_5_PPM = "platform.graphs.view.5";
	/** Default: 5th View Range (ppm) */
	public static final String DEFAULT_GRAPHS_VIEW_5_PPM = "6.8 - 9.4";
	
	/** Hidden Preference. Value: File to use a specified local help web file      */
    public static final String HELP_OVERRIDE_LOCAL_FILE = "help.override.local.file";
	/** Default Value: File to use a specified local help web file      */
	public static final String DEFAULT_HELP_OVERRIDE_LOCAL_FILE = "** use hardcoded default **";

    /** Value: Location for Reference Cards **/
    public static final String REFCARDS_OVERRIDE_LOCATION = "platform.refcards.override.location";
    /** Default Value: Folder named in 'platformPrefsRefCardOverrideFolder' message
     * in the user documents folder. **/
    public static final String DEFAULT_REFCARDS_OVERRIDE_LOCATION = AppPaths.getUserDocumentsDir().resolve(ApplicationMessages.platformPrefsRefCardOverrideFolder$).toString();

    /** Hidden Preference. Value: Date Format for Compound Table. Leave empty or asterisks for default. */
    public static final String TABLE_DATE_FORMAT = "platform.compoundtable.dateformat";
	/** Default Value: Date Format for Compound Table. Leave empty or asterisks for default. */
	public static final String DEFAULT_TABLE_DATE_FORMAT = "** use hardcoded default **";
	
	/** Value: Window geometry */
    public static final String PREFMAN_WINDOW_GEOMETRY = "prefman.window.geometry";
    /** Default Value: Window geometry */
    public static final String DEFAULT_PREFMAN_WINDOW_GEOMETRY = "** use hardcoded default **"; // is a flag to force hardcoded default

    /** Value: Window geometry  For Launcher window */
    public static final String LAUNCHER_WINDOW_GEOMETRY = "launcher.window.geometry";
    /** Default Value: Window geometry */
    public static final String DEFAULT_LAUNCHER_WINDOW_GEOMETRY = "** use hardcoded default **";    // is a flag to force hardcoded default
	
	/** Value: Library Directory      */
	public static final String LIBRARY_DIRECTORY = "platform.library.directory";
	/** Default: Use standard application database location  */
	public static final String DEFAULT_LIBRARY_DIRECTORY = "** use hardcoded default **";
    
	/** Value: Legacy Library Directory      */
	public static final String LEGACY_LIBRARY_DIRECTORY = "platform.library.db.directory";
	/** Default: Use standard application database location  */
	public static final String DEFAULT_LEGACY_LIBRARY_DIRECTORY = "** use hardcoded default **";

    /** Hidden Preference. Value: Minimum half-window size for spectrum xforms. */
    public static final String LIBRARY_MIN_XFORM_HALFWINDOW = "platform.library.xform.halfwindow.min";
	/** Default Value: .02. */
	public static final double DEFAULT_LIBRARY_MIN_XFORM_HALFWINDOW = 0.02d;

    /** Hidden Preference. Value: library load delay. 0 = none */
    public static final String LIBRARY_LOAD_DELAY = "platform.library.load.delay";
	/** Default Value: none. */
	public static final int DEFAULT_LIBRARY_LOAD_DELAY = 0;

	/** Value: Last Refcomp Update check, used for checking for RefComp updates. */
    public static final String LAST_REFCOMP_UPDATE_CHECK = "platform.library.refcomps.updatecheck";
    /** Default Value: Last Refcomp Update Check. */
    public static final double DEFAULT_LAST_REFCOMP_UPDATE_CHECK = 0.0;

	/** Value: Last Activation Shutdown Time      */
    public static final String ACTIVATION_LAST_SHUTDOWN_MS = "platform.activation.last.shutdown";
	/** Default Value: Jan 1, 1970 0:00 GMT  */
	public static final long DEFAULT_ACTIVATION_LAST_SHUTDOWN_MS = 0L;
	
	/** Value: Last Activation License. */
	public static final String ACTIVATION_LAST_LICENSE_MS = "platform.activation.last.license";	
	/** Default Value: 0  */
	public static final long DEFAULT_ACTIVATION_LAST_LICENSE_MS = 0L;	

	/** Value: Check Automatically for Updates      */
	public static final String UPDATER_CHECK_AUTOMATICALLY = "platform.updater.check.automatically";
	/** Default Value: Check Automatically for Updates      */
	public static final boolean DEFAULT_UPDATER_CHECK_AUTOMATICALLY = true;
	
	/** Value: Updater Server. */
	public static final String UPDATER_SERVER_URL = "platform.updater.server.url";	
	/** Default Value: Use hardcoded default update server. */
	public static final String DEFAULT_UPDATER_SERVER_URL = "** use hardcoded default **";

	
	/** Value: Last Updater Check Time      */
	public static final String UPDATER_LAST_CHECKED_MS = "platform.updater.last.checked";
	/** Default Value: Jan 1, 1970 0:00 GMT  */
	public static final long DEFAULT_UPDATER_LAST_CHECKED_MS = 0L;
	
	/* Value: License Server Check Time      */	
	public static final String LICENSE_SERVER_LAST_CHECKED_MS = "platform.license.server.last.checked";
	/* Default Value: Jan 1, 1970 0:00 GMT  */
	public static final long DEFAULT_LICENSE_SERVER_LAST_CHECKED_MS = 0L;	
	
	/** Value: Last major update version shown.    */
	public static final String UPDATER_LAST_MAJOR_SHOWN = "platform.updater.last.major";
	/** Default Value: '0,0'  */
	public static final String DEFAULT_UPDATER_LAST_MAJOR_SHOWN = "0,0";
	
	// Preferences used by spectrum Processing Algorithms ------------------------------------	
	
	/** Hidden Preference. Value: MinPeakHeight for DFTMP **/
	public static final String PHFINDER_DFTMP_MINPEAKHEIGHT_SI = "platform.phfinder.dftmp.minpeakheight.si";
	/* Default Value: In SI Units (0.0 to 1.0), .2 (20%) */
	public static final double DEFAULT_PHFINDER_DFTMP_MINPEAKHEIGHT_SI = 0.2d;
	
	/** Hidden Preference. This is the CSV list of windows values of cmxspline BP */
	public static final String BCFINDER_CMXSPLINE_NUM_BP_WINDOWS = "platform.bcfinder.cmxspline.bp.num.windows.values";
	/** Default Value: use hardcoded default 		 */
	public static final String DEFAULT_BCFINDER_CMXSPLINE_NUM_BP_WINDOWS = "** use hardcoded default **";
	
	/** Hidden Preference. This is the CSV list of windows values of Whittaker BP */
	public static final String BCFINDER_WHITTAKER_NUM_BP = "platform.bcfinder.whittaker.num.bp.values";
	/** Default Value: use hardcoded default 		 */
	public static final String DEFAULT_BCFINDER_WHITTAKER_NUM_BP = "** use hardcoded default **";
	
	/** Hidden Preference. This is the CSV list of windows values of Whittaker Lambda */
	public static final String BCFINDER_WHITTAKER_LAMBDA = "platform.bcfinder.whittaker.lambda.values";
	/** Default Value: use hardcoded default 		 */
	public static final String DEFAULT_BCFINDER_WHITTAKER_LAMBDA = "** use hardcoded default **";
	
	/** Hidden Preference. This is the CSV list of windows values of Num Breakpoints for BXR */
	public static final String BCFINDER_BXR_NUM_BP = "platform.bcfinder.BXR.num.bp.values";
	/** Default Value: use hardcoded default 		 */
	public static final String DEFAULT_BCFINDER_BXR_NUM_BP = "** use hardcoded default **";
	
	/** Hidden Preference. This is the CSV list of windows values of Lambda for BXR */
	public static final String BCFINDER_BXR_LAMBDA = "platform.bcfinder.BXR.lambda.values";
	/** Default Value: use hardcoded default 		 */
	public static final String DEFAULT_BCFINDER_BXR_LAMBDA = "** use hardcoded default **";
	
	/** Hidden Preference. This is the last used BP for baseline correction */
	public static final String BASELINE_CORRECTION_LAST_USED_BP = "platform.baseline.correction.lastused.breakpoints";
	/** Default Value: use hardcoded default 		 */
	public static final String DEFAULT_BASELINE_CORRECTION_LAST_USED_BP = "** use hardcoded default **";
	
	/** Value: How far to look left and right to search for multiplets, in ppm **/
	public static final String QUICKFILTER_MULTIPLET_SEARCH_TOLERANCE_PPM = "platform.multiplet.search.tolerance";
	/* Default Value: In PPM, equal to 0.001 */
	public static final double DEFAULT_QUICKFILTER_MULTIPLET_SEARCH_TOLERANCE_PPM = 0.001d;
		
	// -------------------------------------------------------------------------------------------------
	// end of Preferences used by spectrum Processing Algorithms
	
	/**
	 * @return array of preferences not visible in Preferences Manager
	 */
	public static final String[] getHiddenPrefs() {
		return new String[] {
			UI_SCALE,
			DEBUG_MODE,
			DEBUG_MEM,
			RESEARCH_MODE,
			DETECT_CRASHES,
			SHOW_CLUSTER_IDS,
			SHOW_SPLASH_SCREEN,
			GRAPHS_AUTOZOOM_ON_OPEN,
			GRAPHS_MAX_OVERLAYS,
			GRAPHS_GRIDLINES_SCALE,
			GRAPHS_ANIMATION,		
			HELP_OVERRIDE_LOCAL_FILE,
            TABLE_DATE_FORMAT,
            LIBRARY_DIRECTORY,
            LEGACY_LIBRARY_DIRECTORY,
            LIBRARY_MIN_XFORM_HALFWINDOW,
            LIBRARY_LOAD_DELAY,
            UPDATER_SERVER_URL,
            PHFINDER_DFTMP_MINPEAKHEIGHT_SI,
            BCFINDER_CMXSPLINE_NUM_BP_WINDOWS,
            BCFINDER_WHITTAKER_NUM_BP,
            BCFINDER_WHITTAKER_LAMBDA,
            BCFINDER_BXR_NUM_BP,
            BCFINDER_BXR_LAMBDA,
            BASELINE_CORRECTION_LAST_USED_BP,   
            WRITE_BOM_FOR_TABULAR
		};
	}

    /** 
     * Disabled Construction Default Constructor 
 	 */
	private PlatformPrefs() {
		// The private constructor throws, so this class, which only holds constants, can never be
		// instantiated, even by reflection. Renaming a key string here would orphan the value
		// already stored under the old name.
		throw new UnsupportedOperationException();
	}
}
