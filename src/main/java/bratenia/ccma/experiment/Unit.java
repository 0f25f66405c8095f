package bratenia.ccma.experiment;

/**
 * Units of the horizontal (chemical shift) axis of a spectrum.
 */
public enum Unit {
    /** Parts per million. */
    PPM("ppm", "ppm", "ppm"),
    /** Hertz. */
    HZ("hz", "Hz", "Hz"),
    /** Data points. */
    PTS("pts", "pts", "Points");

    /** The key under which the unit is stored in settings. */
    private final String key;

    /** The symbol shown after values in this unit. */
    private final String symbol;

    /** The name of the unit shown in menus. */
    private final String label;

    /**
     * Keys are what settings store, so renaming a key stops parse from finding values saved under
     * the old one unless they equal the constant name.
     */
    Unit(String key, String symbol, String label) {
        this.key = key;
        this.symbol = symbol;
        this.label = label;
    }

    /**
     * @return the name of the unit shown in menus
     */
    public String getLabel() {
        return label;
    }

    /** @see #getSymbol() */
    public String symbol() {
        return symbol;
    }

    /** @see #getSymbol() */
    public String getSuffix() {
        return symbol;
    }

    /**
     * @return the symbol shown after values in this unit
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * @return the key under which this unit is stored in settings
     */
    public String getKey() {
        return key;
    }

    /**
     * Finds the unit stored under the given key.
     *
     * @param key stored key, or the constant's name
     * @return the unit, or null if none matches
     */
    public static Unit parse(String key) {
        if (key != null) {
            for (Unit unit : values()) {
                // Matching ignores case and surrounding blanks and accepts the key or the constant
                // name. For example, " Hz ", "hz" and "HZ" all give HZ.
                if (unit.key.equalsIgnoreCase(key.trim()) || unit.name().equalsIgnoreCase(key.trim())) {
                    return unit;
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
    public static Unit fromKey(String key) {
        return parse(key);
    }

    /** @see #parse(String) */
    public static Unit fromSetting(String key) {
        return parse(key);
    }
}
