package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.utils.ObjectUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A pref layer that stores preferences set by the application in the preferences file.
 * Preference keys in this file override the defaults, and are overridden by the override file and system properties.
 *
 */
@SuppressWarnings("serial")
public final class UserPrefs extends TreeMap<String, Object> implements PrefLayer {

	/**
	 * Entries with unknown keys are kept here as raw text so that save writes them back
	 * instead of dropping them.
	 */
	private final SortedMap<String, String> unknownPrefs = Maps.newTreeMap();

	UserPrefs() {
		super();
	}

	/**
	 * Load the user preferences from disk
	 */
	@Override
	public void load() {
		// Only the typed entries are cleared; unknownPrefs is not reset, so a second load adds to
		// earlier unknown entries.
		this.clear();
		final Path path = AppPaths.getPreferencesFile();
		assert path != null;
		final Map<String, String> preferences = PropertyFile.read(path);
		for (final String key : preferences.keySet()) {
			final String valueAsString = preferences.get(key);
			// Known keys with unparsable values are dropped, so the default or a value set later
			// is saved; only unknown keys keep their raw text.
			final Object value = PrefDefaults.parseValue(key, valueAsString);
			if (value != null) {
				assert PrefDefaults.isKnown(key);
				this.put(key, value);
			} else if (!PrefDefaults.isKnown(key)) {
				this.unknownPrefs.put(key, valueAsString);
			}
		}
	}

	/**
	 * Save the user preferences to disk
	 */
	@Override
	public void save() {
		final Collection<String> hiddenPrefs = hiddenPrefNames();
		final SortedMap<String, String> stringRep = Maps.newTreeMap();
		final Map<String, Object> defaults = PrefDefaults.getDefaults();
		for (final String key : defaults.keySet()) {
			final Object currentValue = this.get(key);
			// Missing entries and entries equal to their default both count as using the default.
			final boolean usingDefault = (currentValue == null) || ObjectUtils.areEqual(currentValue, defaults.get(key));
			// Hidden preferences are written only when they differ from their default; every other
			// known preference is written out, including its default value.
			if (!(hiddenPrefs.contains(key) && usingDefault)) {
				final Object actualValue = (currentValue != null) ? currentValue : defaults.get(key);
				if (actualValue != null) {
					stringRep.put(key, actualValue.toString());
				}
			}
		}
		// Added last, so a raw unknown entry replaces any typed value with the same key.
		stringRep.putAll(this.unknownPrefs);
		final boolean saved = PropertyFile.write(AppPaths.getPreferencesFile(), stringRep, true);

		if (!saved) {
			Log.logObject("WARNING: could not write user preferences file");
		}
	}

	Map<String, String> getUnknownPrefs() {
		return Collections.unmodifiableMap(this.unknownPrefs);
	}

	private Collection<String> hiddenPrefNames() {
		final Collection<String> result = Lists.newArrayList();
		for (final Class<?> prefsClass : PrefDefaults.prefClasses) {
			try {
				final Method method = prefsClass.getMethod("getHiddenPrefs");
				// getHiddenPrefs is invoked as a static method. If a class lacks it or it fails,
				// the error is logged and that class contributes no hidden names.
				final String[] prefs = (String[]) method.invoke(prefsClass);
				result.addAll(Arrays.asList(prefs));
			} catch (final Throwable e) {
				Log.logObjectWithThrowable("Error building persistent prefs", e);
			}
		}
		assert result != null;

		return result;
	}
}
