package bratenia.ccma.experiment;

/**
 * Units of the vertical (intensity) axis of a spectrum.
 */
public enum UnitSystem {
    /** Standardized intensity. */
    SI("si"),
    /** Normalized intensity. */
    NI("ni"),
    /** Raw data point values. */
    PTS("pts");

    /** The key under which the unit system is stored in settings. */
    private final String key;

    UnitSystem(String key) {
        this.key = key;
    }

    /**
     * @return the key under which this unit system is stored in settings
     */
    public String getKey() {
        return key;
    }

    /**
     * Finds the unit system stored under the given key.
     *
     * @param key stored key, or the constant's name
     * @return the unit system, or null if none matches
     */
    public static UnitSystem parse(String key) {
        if (key != null) {
            for (UnitSystem system : values()) {
                if (system.key.equalsIgnoreCase(key.trim()) || system.name().equalsIgnoreCase(key.trim())) {
                    return system;
                }
            }
        }
        return null;
    }
}
