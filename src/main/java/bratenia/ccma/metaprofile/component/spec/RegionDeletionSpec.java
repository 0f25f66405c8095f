/*
 * Reads a deletion range in points from two text values and builds a RegionDeletion filter over
 * it.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class RegionDeletionSpec extends ComponentSpec
{
    /**
     * Sentinel object for unset or unparsable input; isValid tests it by identity, so a range
     * parsed from the same numbers still differs from it.
     */
    private static final DoubleRange defaultRange = new DoubleRange(-100.0, -200.0);
    private DoubleRange range;

    public RegionDeletionSpec()
    {
        range = defaultRange;
    }

    @Override
    boolean isValid()
    {
        boolean valid = true;

        // Beyond the sentinel, a zero-length range or either bound below zero fails.
        if (range == defaultRange || range.length() == 0 || range.lowerValue() < 0 || range.upperValue() < 0)
        {
            Log.logObject(" * bad region deletion range");
            valid = false;
        }

        return valid;
    }

    public final void setRangePts(String startStr, String endStr)
    {
        try
        {
            double start = Double.parseDouble(startStr);
            double end = Double.parseDouble(endStr);

            range = new DoubleRange(start, end);
        }
        catch (NumberFormatException nfe)
        {
            // Either value failing to parse drops the whole range back to the sentinel.
            range = defaultRange;
        }
    }

    @Override
    CorrectionFilter toModel(Spectrum spectrum)
    {
        assert (isValid());
        return new RegionDeletion(range);
    }
}
