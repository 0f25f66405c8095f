package bratenia.ccma.experiment;

/**
 * Units of the vertical (intensity) axis of a spectrum.
 */
public enum UnitSystem {
    /** Standardized intensity. */
    SI("si", "SI", "Standardized Intensity"),
    /** Normalized intensity. */
    NI("ni", "NI", "Normalized Intensity"),
    /** Raw data point values. */
    PTS("pts", "pts", "Points");

    /** The key under which the unit system is stored in settings. */
    private final String key;

    /** The symbol shown after values in this unit system. */
    private final String symbol;

    /** The name of the unit system shown in menus. */
    private final String label;

    /**
     * Keys are what settings store, so renaming a key stops parse from finding values saved under
     * the old one unless they equal the constant name.
     */
    UnitSystem(String key, String symbol, String label) {
        this.key = key;
        this.symbol = symbol;
        this.label = label;
    }

    /**
     * @return the symbol shown after values in this unit system
     */
    public String getSymbol() {
        return symbol;
    }

    /** @see #getSymbol() */
    public String getSuffix() {
        return symbol;
    }

    /**
     * @return the name of the unit system shown in menus
     */
    public String getLabel() {
        return label;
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
                // Matching ignores case and surrounding blanks and accepts the key or the constant
                // name. For example, "ni" and " NI " both give NI, and "pts" gives PTS of this
                // enum.
                if (system.key.equalsIgnoreCase(key.trim()) || system.name().equalsIgnoreCase(key.trim())) {
                    return system;
                }
            }
        }
        // Null input and input that matches nothing both end here.
        return null;
    }

    /** @see #getKey() */
    public String toSetting() {
        return key;
    }

    /** @see #getKey() */
    public String toPreferenceString() {
        return key;
    }

    /** @see #getKey() */
    public String getValue() {
        return key;
    }

    /** @see #parse(String) */
    public static UnitSystem fromKey(String key) {
        return parse(key);
    }

    /** @see #parse(String) */
    public static UnitSystem fromSetting(String key) {
        return parse(key);
    }
}
