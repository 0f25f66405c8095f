package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.utils.ColorUtils;
import bratenia.utils.ObjectUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.ListenerRegistry;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.paint.Color;

public final class Prefs {

	private static final Prefs instance = new Prefs();

	private final ListenerRegistry<PreferenceListener> listeners = new ListenerRegistry<PreferenceListener>();

	private final PrefLayer systemLayer;
	private final FilePrefs overrideLayer;
	private final PrefLayer userLayer;
	private final PrefLayer defaultLayer;

	private boolean loaded = false;
	private boolean saved = false;

	private Prefs(){
		super();
		this.defaultLayer = new DefaultPrefs();
		this.userLayer = new UserPrefs();
		this.systemLayer = new SystemProperties();
		this.overrideLayer = new FilePrefs();
	}

	/**
	 * Load all preference layers
	 */
	public static final void load(){
		// Single-use: after a save, load cannot be called again either.
		if (!instance.loaded && !instance.saved) {
			// Load order does not affect which value wins; precedence is set in getValue.
			instance.systemLayer.load();
			instance.overrideLayer.load();
			instance.userLayer.load();
			instance.defaultLayer.load();
			instance.loaded = true;
		} else {
			// Also thrown after a save, even if load was never called.
			throw new IllegalStateException("You can't call this method twice");
		}
	}

	/**
	 * Only reload the override file prefs
	 */
	public static final void reload(){
		// Only the override layer is reloaded, and no listeners are notified of any values that
		// change.
		instance.overrideLayer.load();
	}

	/**
	 * Save all preference layers
	 */
	public static final void save() {
		if (!instance.loaded) {
			throw new IllegalStateException("You haven't yet called loadPrefs()");
		}
		// Listeners get this pseudo-key first, so they can push pending values before the layers
		// are written.
		firePreferenceChanged("prefs.about.to.save");
		instance.defaultLayer.save();
		instance.userLayer.save();
		instance.overrideLayer.save();
		instance.systemLayer.save();
		instance.saved = true;
	}

	/**
	 * Register object as pref listener
	 * @param listener - Object to be added as a listener
	 */
	public static final void addListener(final PreferenceListener listener) {
		instance.listeners.addListener(false, listener);
	}

	/**
	 * Register listener for only the listed preferences.
	 * Universal preferences listeners are not permitted.
	 * @param listener
	 * @param desiredPrefs
	 */
	public static final void addListenerFor(final PreferenceListener listener, final String ... desiredPrefs) {
		// A null or empty list is refused; listeners that want every preference must use
		// addListener.
		final String firstPref = (desiredPrefs == null) || (desiredPrefs.length == 0)? null : desiredPrefs[0];
		if (firstPref == null) {
			throw new IllegalArgumentException("Use universal pref listener!");
		}
		instance.listeners.addListener(false, listener, (Object []) desiredPrefs);
	}

	/**
	 * Remove listener from registry.
	 * @param listener
	 */
	public static final void removeListener(final PreferenceListener listener){
		instance.listeners.removeListener(listener);
	}

	/**
	 * Helper method for publishing changes in preferences
	 * @param desiredPrefName
	 */
	private static final void firePreferenceChanged(final String desiredPrefName){
		Preconditions.checkNotNull(desiredPrefName);
		instance.listeners.fireFor(desiredPrefName, listener -> listener.preferenceChanged(desiredPrefName));
	}

	/**
	 * pref getters
	 */

	/**
	 * @param desiredName pref key
	 * @return pref value
	 */
	public static final boolean getBoolean(final String desiredName) {
		final Object value = getValue(desiredName);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		// Errors for both unknown keys and type mismatches come from getValue or getPrefType, not
		// from this throw.
		throw new UnsupportedOperationException("The preference '" + desiredName + "' is not Boolean, it's a " + PrefDefaults.getPrefType(desiredName).getSimpleName());
	}

	/**
	 * @param desiredName pref key
	 * @return pref value
	 */
	public static final int getInt(final String desiredName) {
		final Object value = getValue(desiredName);

		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		throw new UnsupportedOperationException("The preference '" + desiredName + "' is not an Integer, it's a " + PrefDefaults.getPrefType(desiredName).getSimpleName());
	}

	/**
	 * @param desiredName pref key
	 * @return pref value
	 */
	public static final long getLong(final String desiredName){
		final Object value = getValue(desiredName);
		if (value instanceof Long) {
			return ((Long) value).longValue();
		}
		throw new UnsupportedOperationException("The preference '" + desiredName + "' is not a Long, it's a " + PrefDefaults.getPrefType(desiredName).getSimpleName());
	}

	/**
	 * @param desiredName pref key
	 * @return pref value
	 */
	public static final Color getColor(final String desiredName){
		// Colours are stored as Integer preferences, so the key must have an int default.
		return ColorUtils.toColor(getInt(desiredName));
	}

	/**
	 * @param desiredName pref key
	 * @return pref value
	 */
	public static final double getDouble(final String desiredName){
		final Object value = getValue(desiredName);
		if (value instanceof Double) {
			return ((Double) value).doubleValue();
		}
		throw new UnsupportedOperationException("The preference '" + desiredName + "' is not a Double, it's a " + PrefDefaults.getPrefType(desiredName).getSimpleName());

	}

	/**
	 * @param desiredName pref key
	 * @return pref value
	 */
	public static final String getString(final String desiredName){
		final Object value = getValue(desiredName);
		if (value instanceof String) {
			return (String) value;
		}
		throw new UnsupportedOperationException("The preference '" + desiredName + "' is not a String, it's a " + PrefDefaults.getPrefType(desiredName).getSimpleName());
	}

	/**
	 * Helper method for getting prefs by name.
	 * Look for pref in the following order: system layer, override layer, user layer, default layer.
	 * If there is no default.. then things get screwed up forever, so assert.
	 * @param desiredName - name of the desired pref
	 * @return value of pref
	 */
	private static final Object getValue(final String desiredName) {
		// Known keys always have a non-null default, so the chain below always ends with a value.
		if (!PrefDefaults.isKnown(desiredName)) {
			throw new IllegalArgumentException("Unrecognized Preference: " + desiredName);
		}
		Object value = null;
		if (value == null) {
			// Precedence is system, then override file, then user file, then defaults; the first
			// non-null value wins.
			value = instance.systemLayer.get(desiredName);
		}
		if (value == null) {
			value = instance.overrideLayer.get(desiredName);
		}
		if (value == null) {
			value = instance.userLayer.get(desiredName);
		}
		if (value == null) {
			value = instance.defaultLayer.get(desiredName);
		}
		assert value != null : "preference doesn't have a default??";
		assert ObjectUtils.areEqual(value.getClass(), PrefDefaults.getPrefType(desiredName));
		return value;
	}

	/**
	 * Set value of pref to supplied Object.
	 * @param desiredName Name of desired pref
	 * @param desiredValue - New value for named pref
	 */
	public static final void setValue(final String desiredName, final Object desiredValue){
		if (!PrefDefaults.isKnown(desiredName)) {
			throw new IllegalArgumentException("Unrecognized Preference: " + desiredName);
		}
		final Object oldValue = getValue(desiredName);
		assert oldValue != null;
		// Clearing the higher layers first makes the new value take effect. DefaultPrefs would
		// throw on remove, but the system and override layers are not defaults.
		instance.systemLayer.remove(desiredName);
		instance.overrideLayer.remove(desiredName);
		// Null resets the preference to its default by removing the user entry.
		if (desiredValue == null) {
			instance.userLayer.remove(desiredName);
		} else {
			final Class<?> type = PrefDefaults.getPrefType(desiredName);
			assert type != null;
			// The class must match exactly, so an Integer is rejected for a Long preference; the
			// typed setters box the value correctly.
			if (!desiredValue.getClass().equals(type)) {
				throw new UnsupportedOperationException("The property '" + desiredName + "' is an instance of " + type +
						", so it can't be set as though it were an instance of " + desiredValue.getClass());
			}
			instance.userLayer.put(desiredName, desiredValue);
		}

		// Listeners fire only when the value actually seen through getValue changes, not on every
		// set.
		final boolean changed = !ObjectUtils.areEqual(getValue(desiredName), oldValue);
		if (changed) {
			firePreferenceChanged(desiredName);
		}
	}

	/**
	 * Pref Setters. Basically call set value with apropriate type
	 */
	public static final void setDouble(final String name, final double value) {
		setValue(name, Double.valueOf(value));
	}

	/**
	 * Pref Setters. Basically call set value with apropriate type
	 */
	public static final void setBoolean(final String name, final boolean value) {
		setValue(name, Boolean.valueOf(value));
	}

	/**
	 * Pref Setters. Basically call set value with apropriate type
	 */
	public static final void setInt(final String name, final int value) {
		setValue(name, Integer.valueOf(value));
	}

	/**
	 * Pref Setters. Basically call set value with apropriate type
	 */
	public static final void setLong(final String name, final long value) {
		setValue(name, Long.valueOf(value));
	}

	/**
	 * Pref Setters. Basically call set value with apropriate type
	 */
	public static final void setColor(final String name, final Color color) {
		setValue(name, Integer.valueOf(ColorUtils.toInt(color)));
	}

	/**
	 * @param desiredName desired pref key
	 * @return true if pref is declared (registered as valid) otherwise false
	 */
	public static final boolean isDeclared(final String desiredName) {
		return PrefDefaults.isKnown(desiredName);
	}

	/**
	 * @param desiredName desired pref key
	 * @return true if named pref if value is the same as default value.
	 */
	public static final boolean isUsingDefault(final String desiredName) {
		// Compares the resolved value with the default, so a user entry equal to the default still
		// counts as using the default.
		return getValue(desiredName).equals(instance.defaultLayer.get(desiredName));
	}

	/**
	 * Replace the override preferences and notify listeners of every preference whose value changed.
	 * @param overrides - String to become the override preferences (empty prefs override layer)
	 */
	public static final void reset(final String overrides) {
		final Map<String, Object> oldValues = Maps.newHashMap();
		// Snapshot every resolved value first, so a change in the override contents notifies each
		// affected key exactly once.
		for (final String key : PrefDefaults.getDefaults().keySet()) {
			oldValues.put(key, getValue(key));
		}
		instance.overrideLayer.setFileContents(overrides);
		for (final String key : PrefDefaults.getDefaults().keySet()) {
			if (!ObjectUtils.areEqual(oldValues.get(key), getValue(key))) {
				firePreferenceChanged(key);
			}
		}
	}

	public static final String getOverrideFileContents() {
		return instance.overrideLayer.getFileContents();
	}

	/**
	 * Describe the value to the user.
	 *
	 * @return Some text describing the preferences to the user.
	 */
	public static final StringBuffer describe() {
		final StringBuffer result = new StringBuffer();
		final PrefLayer default_layer = instance.defaultLayer;
		final Set<String> valuesRemaining = new TreeSet<String>(default_layer.keySet());
		final PrefLayer system_layer = instance.systemLayer;
		// Each section lists its layer's keys and removes them from valuesRemaining, so a key
		// appears under the highest layer that sets it.
		if (!system_layer.isEmpty()) {
			result.append("Overriden by JVM System Properties: \n");
			for (final Iterator<String> iter = system_layer.keySet().iterator(); iter.hasNext();) {
				result.append("   " + describePref(iter.next()) + "\n");
			}
			result.append("\n");
			valuesRemaining.removeAll(system_layer.keySet());
		}
		final PrefLayer override_layer = instance.overrideLayer;
		if (!override_layer.isEmpty()) {
			result.append("Overridden in '" + FileUtils.displayName(AppPaths.getPreferencesOverrideFile()) + "' File: \n");
			for (final Iterator<String> iter = override_layer.keySet().iterator(); iter.hasNext();) {
				result.append("   " + describePref(iter.next()) + "\n");
			}
			result.append("\n");
			valuesRemaining.removeAll(override_layer.keySet());
		}
		final PrefLayer user_layer = instance.userLayer;
		if (!user_layer.isEmpty()) {
			result.append("Set by Application in '" + FileUtils.displayName(AppPaths.getPreferencesFile()) + "' File: \n");
			// User entries equal to the default stay in valuesRemaining and are listed under
			// defaults instead.
			for (final String prefName : user_layer.keySet()) {
				if (!isUsingDefault(prefName)) {
					result.append("   " + describePref(prefName) + "\n");
					valuesRemaining.remove(prefName);
				}
			}
			result.append("\n");
		}
		// Show all the preferences using the default
		if (!valuesRemaining.isEmpty()) {
			result.append("Not Set (i.e. Using Default Values):\n");
			for (final String key : default_layer.keySet()) {
				if (valuesRemaining.contains(key)) {
					assert isUsingDefault(key);
					result.append("   " + describePref(key) + "\n");
					valuesRemaining.remove(key);
				}
			}
			result.append("\n");
		}

		// see if there are any weird preferences that we don't recognize
		if (instance.userLayer instanceof UserPrefs) {
			final UserPrefs userPrefs = (UserPrefs) instance.userLayer;
			final Map<String, String> unknownPrefs = userPrefs.getUnknownPrefs();
			if (!unknownPrefs.isEmpty()) {
				result.append("Unknown Prefs found in '" + FileUtils.displayName(AppPaths.getPreferencesFile()) + "' File: \n");
				for (final String p : unknownPrefs.keySet()) {
					result.append("   " + p + " --> " + unknownPrefs.get(p) + "\n");
				}
			}
		}

		assert valuesRemaining.isEmpty();
		return result;
	}

	/**
	 * Return a string describing named pref.
	 * @param desiredName name of pref
	 * @return string description of pref by name
	 */
	public static final String describePref(final String desiredName) {
		// describePref never throws; unknown keys show as "[NOT SET]".
		String valueString = "[NOT SET]";
		try {
			valueString = getValue(desiredName).toString();
		} catch (final Exception e) {
			// ignore
		}
		return desiredName + " --> " + valueString;
	}
}
