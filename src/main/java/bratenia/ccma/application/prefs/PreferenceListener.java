package bratenia.ccma.application.prefs;

/**
 * Classes that care about preference changes should implement this interface and register
 * themselves with the Prefs class.
 *
 */

public interface PreferenceListener {

	/**
	 * Registered interested objects will be forwarded updates containing preference name.
	 * @param prefName String containing the changing preference name
	 */
	public void preferenceChanged(final String prefName);
}
