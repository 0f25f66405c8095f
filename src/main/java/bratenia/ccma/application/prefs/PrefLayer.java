package bratenia.ccma.application.prefs;

import java.util.SortedMap;

/**
 * An abstraction for a layer of the preferences.
 *
 */
interface PrefLayer extends SortedMap<String, Object> {
	/**
	 * Each layer decides how it loads and saves; Prefs calls these in a fixed order.
	 */
	public void load();
	public void save();
}
