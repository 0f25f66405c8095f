package bratenia.ccma.application.prefs;

import bratenia.ccma.application.preferences.CustomizerPrefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.application.preferences.LibManPrefs;
import bratenia.ccma.application.preferences.LicManPrefs;
import bratenia.ccma.application.preferences.PlatformPrefs;
import bratenia.ccma.application.preferences.ProcessorPrefs;
import bratenia.ccma.application.preferences.ProfilerPrefs;
import bratenia.ccma.application.preferences.RefEditorPrefs;
import bratenia.ccma.application.preferences.SimulatorPreferences;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;

/**
 * Default value are seen as the lowest-priority preferences.
 * The preferences are defined in the associated pref class (for example, ProfilerPrefs) as public static final
 * String fields, each paired with a DEFAULT_ field holding its default value.
 *
 */
final class PrefDefaults {

	/**
	 * Static holder only; the defaults are built once, during class initialisation.
	 */
	private PrefDefaults() {
	}

	/**
	 * The list of Pref Classes.
	 */
	public static final Collection<Class<?>> prefClasses = Collections.unmodifiableList(
			Arrays.asList(	ImportPrefs.class,
							CustomizerPrefs.class,
							LibManPrefs.class,
							LicManPrefs.class,
							RefEditorPrefs.class,
							PlatformPrefs.class,
							ProcessorPrefs.class,
							ProfilerPrefs.class,
							SimulatorPreferences.class
					    ));


	/**
	 * The default values
	 */
	private static final SortedMap<String, Object> defaults = Collections.unmodifiableSortedMap(PrefDefaults.buildDefaults());

	/**
	 * Defaults Getter
	 * @return default values
	 */
	final static SortedMap<String, Object> getDefaults(){
		return PrefDefaults.defaults;
	}

	/**
	 * Useful for converting a string into the appropriate object type.
	 * @param key pref key for the value being parsed
	 * @param value string representation of the value
	 * @return the parsed value, or null if the key is unknown or the value can't be parsed
	 */
	final static Object parseValue(final String key, final String value) {
		// Returns null for unknown keys, null text and unparsable numbers, so callers treat null
		// as "keep this out of the layer".
		Object result = null;
		if ((PrefDefaults.isKnown(key)) && (value != null)) {
			final Class<?> type = PrefDefaults.getPrefType(key);
			try{
				if (type.equals(Boolean.class)) {
					// Boolean.valueOf never throws; any text other than "true" (ignoring case)
					// becomes false, so a mistyped boolean silently reads as false.
					result = Boolean.valueOf(value);
				} else if (type.equals(Integer.class)){
					result = Integer.valueOf(value);
				} else if (type.equals(Long.class)){
					result = Long.valueOf(value);
				} else if (type.equals(Float.class)){
					result = Float.valueOf(value);
				} else if (type.equals(Double.class)){
					result = Double.valueOf(value);
				} else if (type.equals(String.class)){
					result = value;
				} else {
					// getPrefType only returns the five types handled above, so this branch is
					// reached only if the two methods drift apart.
					throw new IllegalStateException("This should never happen!");
				}
			} catch (final NumberFormatException e){
				// if we can't parse it, just return null and log a warning
				Log.logObject("WARNING: couldn't convert '" + value + "' into instance of " + type + " (preference '" + key + "')");
				result = null;
			}
		}

		return result;
	}

	/**
	 * Find the type of the specified pref
	 * @param key pref key to find the type of
	 * @return pref type
	 */
	final static Class<?> getPrefType(final String key) {
		// Blank keys count as unknown here, so they throw instead of falling through to the null
		// check below.
		if (!PrefDefaults.isKnown(key)) {
			throw new IllegalArgumentException("Unrecognized preference: " + key);
		}
		Class<?> result = String.class;
		if (key != null) {
			// The type is taken from the default value's runtime class, so a preference's type is
			// fixed by its DEFAULT_ field.
			Object defaultValue = PrefDefaults.defaults.get(key);
			if (defaultValue == null) {
				defaultValue = "";
			}
			if (defaultValue instanceof Boolean) {
				result = Boolean.class;
			} else if (defaultValue instanceof Integer){
				result = Integer.class;
			} else if (defaultValue instanceof Long){
				result = Long.class;
			} else if (defaultValue instanceof Float){
				result = Float.class;
			} else if (defaultValue instanceof Double){
				result = Double.class;
			} else {
				result = String.class;
			}
		}

		return result;
	}

	/**
	 * Null or blank keys are reported as unknown rather than passed to the sorted map, which would
	 * throw on a null key.
	 */
	public static boolean isKnown(final String key){
		boolean result = false;
		if (!StringUtils2.isBlank(key)) {
			result = PrefDefaults.defaults.containsKey(key);
		}
		return result;
	}

	/**
	 * Fills the list of defaults from the default prefs classes
	 * @return the list of preference defaults
	 */
	private static SortedMap<String, Object> buildDefaults() {
		final SortedMap<String, Object> result = Maps.newTreeMap();

		for (final Class<?> prefsClass : PrefDefaults.prefClasses) {
			// Maps are per class, so a DEFAULT_ field only pairs with a key field declared in the
			// same pref class.
			final Map<String, String> preferences = Maps.newHashMap();
			final Map<String, Object> preferenceDefaults = Maps.newHashMap();


			for (final Field field : Arrays.asList(prefsClass.getFields())) {
				final String fieldName = field.getName();
				final Class<?> fieldType = field.getType();
				final int modifiers = field.getModifiers();
				// Only public static final fields count; getFields also returns inherited public
				// fields.
				final boolean isGoodField = Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers);
				if (isGoodField) {
					// A field named DEFAULT_X supplies the default for the key whose name is held
					// in field X. For example, the field FOO holding "a.b" and DEFAULT_FOO holding
					// 5 give the entry a.b -> 5.
					if (fieldName.startsWith("DEFAULT_")) {
						final Object value = PrefDefaults.readDefault(field);
						assert value != null; // validates that the value is non-null!
						preferenceDefaults.put(fieldName, value);
					} else {
						try {
							// Non-String constants without the DEFAULT_ prefix are ignored, so
							// they never become preferences.
							if (fieldType.equals(String.class)) {
								preferences.put(fieldName, (String) field.get(null));
							}
						} catch (final IllegalAccessException e) {
							Log.logObject("Error building property defaults: " + e);
						}
					}
				}
			}
			for (final String key : preferences.keySet()) {
				final String prefName = preferences.get(key);
				final Object prefDefault = preferenceDefaults.get("DEFAULT_" + key);
				// Key names must be unique across all pref classes; a clash aborts building the
				// defaults.
				if (result.containsKey(prefName)) {
					Log.logObject("duplicate pref property encountered: " + prefName );
					throw new UnsupportedOperationException("duplicate pref property encountered: " + prefName );
				}
				// Every key field needs a DEFAULT_ partner, because Prefs.getValue relies on the
				// default layer never returning null.
				if (prefDefault == null) {
					Log.logObject("pref is missing its default: " + key );
					throw new UnsupportedOperationException("pref is missing its default: " + key );
				}
				if ((prefName != null) && (prefDefault != null)) {
					result.put(prefName, prefDefault);
				}
			}
		}

		return result;
	}

	/**
	 * Primitive fields are boxed so that every stored default is one of Boolean, Integer, Long,
	 * Float, Double or String.
	 */
	private static Object readDefault(final Field field){
		if (field == null) {
			throw new IllegalArgumentException();
		}
		final Class<?> type = field.getType();
		Object result = null;
		try {
			if (boolean.class == type) {
				result = Boolean.valueOf(field.getBoolean(null));
			} else if (Boolean.class == type) {
				result = field.get(null);
			} else if (float.class == type) {
				result = Float.valueOf(field.getFloat(null));
			} else if (Float.class == type) {
				result = field.get(null);
			} else if (double.class == type) {
				result = Double.valueOf(field.getDouble(null));
			} else if (Double.class == type) {
				result = field.get(null);
			} else if (int.class == type) {
				result = Integer.valueOf(field.getInt(null));
			} else if (Integer.class == type) {
				result = field.get(null);
			} else if (long.class == type) {
				result = Long.valueOf(field.getLong(null));
			} else if (Long.class == type) {
				result = field.get(null);
			} else if (String.class == type) {
				result = field.get(null);
			} else {
				// Any other field type stops the build, because parseValue and the typed getters
				// could not handle it.
				throw new IllegalStateException("The field " + field.getName() + " must be either a String, Boolean, or Number!");
			}
		} catch (final IllegalAccessException e) {
			Log.logObject("Error building property defaults: " + e);
		}

		return result;
	}
}
