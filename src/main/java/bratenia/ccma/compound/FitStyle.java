package bratenia.ccma.compound;

/**
 * How a compound is fit to a spectrum.
 */
public enum FitStyle
{
    /** Fit by the compound's individual peaks. */
    PEAK_BASED,
    /** Fit by regions of the spectrum. */
    REGION_BASED;
}
