package bratenia.ccma.application.prefs;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * A pref layer that consists entirely of the defaults in the PrefDefaults class.
 *
 */
public final class DefaultPrefs implements PrefLayer{

	/**
	 * Package-private so that only the preference package builds this layer; Prefs creates exactly
	 * one.
	 */
	DefaultPrefs() {
	}

	@Override
	public void load() {
		// Nothing to do
	}

	@Override
	public void save() {
		// cannot be saved
	}

	/**
	 * Remove all of the preferences
	 * (Not supported)
	 */
	@Override
	public void clear() {
        // Defaults are fixed at class load, so every mutating call throws rather than silently
        // doing nothing.
        throw new UnsupportedOperationException();
	}

	/**
	 * Remove a preference by key
	 * (Not supported)
	 * @param key the name of the preference to remove
	 */
	@Override
	public Object remove(final Object key) {
        throw new UnsupportedOperationException();
	}

	/**
	 * Set preference by key and value
	 * (Not supported)
	 * @param key the name of the preference
	 * @param value the new value for the preference
	 */
	public Object putPref(final String key, final Object value) {
        throw new UnsupportedOperationException();
	}

	/**
	 * Overwrite the data in this object with the data in the given map
	 * (Not supported)
	 */
	@Override
	public void putAll(final Map<? extends String,? extends Object> m) {
        throw new UnsupportedOperationException();
	}

	/**
	 * Does this map contain the specified key?
	 * @param key the name of the preference to check for
	 */
	@Override
	public boolean containsKey(final Object key) {
		// Every read delegates to the shared unmodifiable defaults map, so this layer always holds
		// exactly the known preference keys.
		return PrefDefaults.getDefaults().containsKey(key);

	}

	/**
	 * Does this map contain the specified value?
	 * @param value the value to look for
	 */
	@Override
	public boolean containsValue(final Object value) {
		return PrefDefaults.getDefaults().containsValue(value);
	}

	/**
	 *  Return a set of the mappings contained in this map
	 */
	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		// The returned views come from an unmodifiable map, so attempts to change them through the
		// view also throw.
		return PrefDefaults.getDefaults().entrySet();

	}

	/**
	 * Return the value to which the specified key is mapped, or null if this map
	 * contains no mapping for the key.
	 * @param key the name of the preference to retrieve.
	 */
	@Override
	public Object get(final Object key) {
		return PrefDefaults.getDefaults().get(key);
	}

	/**
	 * @return true if this map contains no key-value mappings.
	 */
	@Override
	public boolean isEmpty() {
		return PrefDefaults.getDefaults().isEmpty();
	}

	/**
	 * Return a set view of the keys contained in this map.
	 */
	@Override
	public Set<String> keySet() {
		return PrefDefaults.getDefaults().keySet();
	}

	/**
	 * @return the number of key-value mappings in this map.
	 */
	@Override
	public int size() {
		return PrefDefaults.getDefaults().size();
	}

	/**
	 *  Return a collection view of the values contained in this map.
	 */
	@Override
	public Collection<Object> values() {
		return PrefDefaults.getDefaults().values();
	}

	/**
	 * @return The first key value (lowest value)
	 */
	public String getFirstKey() {
		// Throws NoSuchElementException if no preference classes declare any preferences, because
		// the defaults map would be empty.
		return PrefDefaults.getDefaults().firstKey();
	}

	/**
	 * @return The last key value (highest value)
	 */
	public String getLastKey() {
		return PrefDefaults.getDefaults().lastKey();
	}

	/**
	 * Return a view of the portion of this map whose keys range from fromKey, inclusive, to toKey, exclusive.
	 * @param fromKey the low endpoint (inclusive) of the keys in the returned map
	 * @param toKey the high endpoint (exclusive) of the keys in the returned map
	 * @return A view of the portion of this map whose keys range from fromKey, inclusive, to toKey, exclusive.
	 */
	public SortedMap<String, Object> rangeView(final String fromKey, final String toKey) {
		// Follows SortedMap rules: fromKey greater than toKey throws IllegalArgumentException, and
		// a null bound throws because the defaults use natural String ordering.
		return PrefDefaults.getDefaults().subMap(fromKey, toKey);
	}

	/**
	 * Return a view of the portion of this map whose keys are strictly less than toKey.
	 * @param toKey the high endpoint (exclusive) of the keys in the returned map.
	 * @return A view of the portion of this map whose keys are strictly less than toKey.
	 */
	public SortedMap<String, Object> headView(final String toKey) {
		return PrefDefaults.getDefaults().headMap(toKey);
	}

	/**
	 * Return a view of the portion of this map whose keys are greater than or equal to fromKey.
	 * @param fromKey the low endpoint (inclusive) of the keys in the returned map
	 * @return A view of the portion of this map whose keys are greater than or equal to fromKey.
	 */
	public SortedMap<String, Object> tailView(final String fromKey) {
		return PrefDefaults.getDefaults().tailMap(fromKey);
	}

	/**
	 * Returns the comparator used to order the keys in this map, or null if this map uses the natural ordering of its keys.
	 * @return The comparator used to order the keys in this map, or null if this map uses the natural ordering of its keys.
	 */
	@Override
	public Comparator<? super String> comparator() {
		// Always null here, since the defaults come from a plain TreeMap built with natural
		// ordering.
		return PrefDefaults.getDefaults().comparator();

	}

	/**
	 * @return The last key value (highest value)
	 */
	@Override
	public String lastKey() {
		return getLastKey();
	}

	/**
	 * @return The first key value (lowest value)
	 */
	@Override
	public String firstKey() {
		return getFirstKey();

	}

	/**
	 * Return a view of the portion of this map whose keys are greater than or equal to fromKey.
	 * @param fromKey the low endpoint (inclusive) of the keys in the returned map
	 * @return A view of the portion of this map whose keys are greater than or equal to fromKey.
	 */
	@Override
	public SortedMap<String, Object> tailMap(final String fromKey) {
		return tailView(fromKey);
	}

	/**
	 * Return a view of the portion of this map whose keys are strictly less than toKey.
	 * @param toKey the high endpoint (exclusive) of the keys in the returned map.
	 * @return A view of the portion of this map whose keys are strictly less than toKey.
	 */
	@Override
	public SortedMap<String, Object> headMap(final String toKey) {
		return headView(toKey);
	}

	/**
	 * Return a view of the portion of this map whose keys range from fromKey, inclusive, to toKey, exclusive.
	 * @param fromKey the low endpoint (inclusive) of the keys in the returned map
	 * @param toKey the high endpoint (exclusive) of the keys in the returned map
	 * @return A view of the portion of this map whose keys range from fromKey, inclusive, to toKey, exclusive.
	 */
	@Override
	public SortedMap<String, Object> subMap(final String fromKey, final String toKey) {
		return rangeView(fromKey, toKey);
	}

	/**
	 * Not supported
	 * @param key the key for adding a new value to the map
	 * @param value the value to be added
	 */
	@Override
	public Object put(final String key, final Object value) {
		// Routed through putPref so that a put through the Map interface fails the same way as a
		// direct set.
		return putPref(key, value);
	}
}
