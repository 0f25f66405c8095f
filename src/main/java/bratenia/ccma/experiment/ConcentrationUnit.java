package bratenia.ccma.experiment;

/**
 * Units in which a concentration is shown.
 */
public enum ConcentrationUnit {
    /** Millimoles per litre (mM). */
    MMOL_PER_LITRE("mM"),
    /** Micromoles per litre (uM). */
    MICROMOL_PER_LITRE("uM"),
    /** Milligrams per decilitre (mg/dL). */
    MG_PER_DLITRE("mg/dL");

    /** The key under which the unit is stored in settings; also its symbol. */
    private final String key;

    ConcentrationUnit(String key) {
        // The key is also the symbol, so changing a symbol changes what is read from settings.
        this.key = key;
    }

    /**
     * @return the key under which this unit is stored in settings
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the symbol of the unit
     */
    public String getSymbol() {
        return key;
    }

    /**
     * Finds the unit stored under the given key.
     *
     * @param key stored key, or the constant's name
     * @return the unit, or null if none matches
     */
    public static ConcentrationUnit fromKey(String key) {
        if (key != null) {
            for (ConcentrationUnit unit : values()) {
                // The trimmed key must match the symbol exactly, or the constant name ignoring
                // case. Both " mg/dL " and "mg_per_dlitre" find MG_PER_DLITRE, while "MM" finds
                // nothing.
                if (unit.key.equals(key.trim()) || unit.name().equalsIgnoreCase(key.trim())) {
                    return unit;
                }
            }
        }
        return null;
    }

    /** @see #getKey() */
    public String getValue() {
        return key;
    }
}
