package bratenia.ccma.application.preferences;

import bratenia.ccma.application.AppPaths;

import proguard.annotation.KeepPublicClassMembers;

/**
 * A class containing the names and default values for the license manager preferences
 *
 */
@KeepPublicClassMembers
public final class LicManPrefs {
		
	/** Value: Last Use Directory      */
    public static final String LAST_USED_DOCDIR = "licman.documentdir.lastused";
    /** Default Value: Last Use Directory 		 */
    public static final String DEFAULT_LAST_USED_DOCDIR = AppPaths.getUserDocumentsDir().toString();

    /** Value: Window geometry */
    public static final String WINDOW_GEOMETRY = "licman.window.geometry";
    /** Default Value: Window geometry */
    public static final String DEFAULT_WINDOW_GEOMETRY = "** use hardcoded default **";    // is a flag to force hardcoded default

	/**
	 * @return array of preferences not visible in Preferences Manager
	 */
	public static final String[] getHiddenPrefs() {
		// The list is empty, so both license manager keys stay visible. The method returns a new
		// non-null array of length zero on each call.
		return new String[] {
		};
	}

    /** 
     * Disabled Construction Default Constructor 
 	 */
	private LicManPrefs() {
		// The constructor is private and throws, so no instance of this constants class is ever
		// created.
		throw new UnsupportedOperationException();
	}
}
