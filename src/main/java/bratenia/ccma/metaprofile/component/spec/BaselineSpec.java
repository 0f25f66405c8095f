/*
 * Gathers baseline knots and an optional interpolation choice from text values and turns them into
 * a BaselineCorrection filter. Knots are appended one by one through addKnot, and setBCHints may
 * fix the interpolation and its parsed hints. toModel asserts isValid, so callers check validity
 * first.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class BaselineSpec extends ComponentSpec
{
    private List<Point2D> knots;
    private BaselineType interpolation;
    private Map<String, Object> interpolationHints;

    public BaselineSpec()
    {
        knots = Lists.newArrayList();
        interpolation = null;
        interpolationHints = new HashMap<>();
    }

    @Override
    public boolean isValid()
    {
        boolean valid = true;

        // At least two knots are required, and a null knot, left by unparsable text, fails the
        // check even when the count is met.
        if (knots.size() >= 2)
        {
            for (Point2D knot : knots)
            {
                if (knot == null)
                {
                    valid = false;
                    Log.logObject(" * bad knot found");
                    break;
                }
            }
        }
        else
        {
            Log.logObject(" * bad baseline");
            valid = false;
        }

        return valid;
    }

    public void setBCHints(String blStr, String hintsStr) // "BC" means "baseline correction :-)".
    {
        BaselineType bl = BaselineType.fromValue(blStr);
        Map<String, Object> hints = new HashMap<>();

        // NONE leaves any earlier interpolation and hints in place instead of clearing them.
        if (bl != BaselineType.NONE)
        {
            hints = BaselineCorrector.parseSettings(bl, hintsStr);

            this.interpolation = bl;
            this.interpolationHints = hints;
        }
    }

    public void addKnot(String x, String y)
    {
        Point2D knot = null;

        try
        {
            double xpt = Double.parseDouble(x);
            double ypt = Double.parseDouble(y);

            knot = new Point2D(xpt, ypt);
        }
        catch (NumberFormatException nfe)
        {
            // a null knot makes isValid fail
        }

        // The null is still appended so a bad pair keeps its slot and isValid rejects the whole
        // baseline.
        knots.add(knot);
    }

    @Override
    CorrectionFilter toModel(Spectrum spectrum)
    {
        assert (isValid());

        // With no interpolation set, three or more knots pick CMX_SPLINE and exactly two pick
        // LINEAR; the choice is stored in the field, so later calls keep it.
        if (interpolation == null)
        {
            interpolation = knots.size() > 2 ? BaselineType.CMX_SPLINE : BaselineType.LINEAR;
        }

        BaselineConfig baselineConfig = new BaselineConfig(interpolation, interpolationHints);
        return new BaselineCorrection(baselineConfig, knots.toArray(new Point2D[knots.size()]));
    }
}
