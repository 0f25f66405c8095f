package bratenia.ccma.importer.jcamp;

import java.util.Locale;

/**
 * The NMR data types of a JCAMP-DX block (its DATA TYPE record).
 */
public enum JcampDataType
{
    /** "NMR SPECTRUM": a frequency domain spectrum. */
    SPECTRUM,
    /** "NMR FID": a time domain signal. */
    FID,
    /** Any other data type. */
    UNKNOWN;

    /**
     * @param value  The value of the DATA TYPE record.
     * @return The data type, UNKNOWN for a missing or non-NMR value.
     */
    public static JcampDataType parse(final String value)
    {
        JcampDataType result = UNKNOWN;
        if (value != null)
        {
            // Locale.ROOT keeps the upper-casing independent of the default locale. Removing
            // whitespace lets "nmr  fid" match as "NMRFID".
            final String v = value.toUpperCase(Locale.ROOT).replaceAll("\\s", "");
            // FID is tested first, so a value naming both FID and SPECTRUM counts as FID.
            if (v.startsWith("NMR") && v.contains("FID"))
            {
                result = FID;
            }
            else if (v.startsWith("NMR") && v.contains("SPECTRUM"))
            {
                result = SPECTRUM;
            }
        }
        return result;
    }
}
