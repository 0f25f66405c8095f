package bratenia.ccma.experiment;

/**
 * Units of the horizontal (chemical shift) axis of a spectrum.
 */
public enum Unit {
    /** Parts per million. */
    PPM("ppm", "ppm"),
    /** Hertz. */
    HZ("hz", "Hz"),
    /** Data points. */
    PTS("pts", "pts");

    /** The key under which the unit is stored in settings. */
    private final String key;

    /** The symbol shown after values in this unit. */
    private final String symbol;

    Unit(String key, String symbol) {
        this.key = key;
        this.symbol = symbol;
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
                if (unit.key.equalsIgnoreCase(key.trim()) || unit.name().equalsIgnoreCase(key.trim())) {
                    return unit;
                }
            }
        }
        return null;
    }
}
