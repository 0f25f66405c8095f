package bratenia.ccma.compound;

/**
 * How a compound is fit to a spectrum.
 */
public enum FitStyle
{
    /** Fit by the compound's individual peaks. */
    PEAK_BASED("Peak based"),
    /** Fit by regions of the spectrum. */
    REGION_BASED("Region based");

    /** The name shown for the fit style. */
    private final String displayName;

    FitStyle(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * @return the name shown for the fit style
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @param name the name of a fit style, as given by {@link #name()}, in any case
     * @return the fit style, or null if none has the name
     */
    public static FitStyle fromString(String name)
    {
        if (name != null)
        {
            for (FitStyle style : values())
            {
                // This matches the trimmed constant name ignoring case, never the display name. "
                // peak_based " finds PEAK_BASED, while "Peak based" finds nothing.
                if (style.name().equalsIgnoreCase(name.trim()))
                {
                    return style;
                }
            }
        }
        // Null, blank and unknown names all give null.
        return null;
    }

    /** @see #fromString(String) */
    public static FitStyle fromName(String name)
    {
        return fromString(name);
    }
}
