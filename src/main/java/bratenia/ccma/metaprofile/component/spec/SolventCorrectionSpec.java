/*
 * Gathers the settings of a solvent peak correction from text and builds a ShimCorrection filter
 * from them. Each numeric field starts at its own sentinel, from -100 to -105, and its setter puts
 * that sentinel back when parsing fails. This lets isValid tell unset or bad input apart from real
 * values.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class SolventCorrectionSpec extends ComponentSpec
{
    private double centerPts;
    private double regionOffsetPts;
    private double heightPts;
    private double widthPts;
    /**
     * Null until setUseSatellites runs; Boolean.parseBoolean never returns null, so any call, even
     * with "yes" or null, sets it, giving false unless the text is "true" in any letter case.
     */
    private Boolean useSatellites;
    private double satelliteOffsetPts;
    private double satelliteHeightRatio;
    private int version;

    public SolventCorrectionSpec()
    {
        centerPts = -100;
        regionOffsetPts = -101;
        heightPts = -102;
        widthPts = -103;
        useSatellites = null;
        satelliteOffsetPts = -104;
        // The height ratio starts at a usable value rather than its sentinel, so an omitted ratio
        // still validates; only a failed parse sets -105.
        satelliteHeightRatio = 0.024493863421798;
        // Version 2 is the default; ShimCorrection.isValidMode decides which versions pass.
        version = 2;
    }

    @Override
    boolean isValid()
    {
        boolean valid = true;

        if (!ShimCorrection.isValidMode(version))
        {
            Log.logObject(" * bad version ");
            valid = false;
        }

        // Center may be zero, while offset, height and width must be strictly positive; for
        // example a center of 0 passes but a width of 0 fails.
        if (centerPts == -100 || centerPts < 0)
        {
            Log.logObject(" * bad SC center");
            valid = false;
        }

        if (regionOffsetPts == -101 || regionOffsetPts <= 0)
        {
            Log.logObject(" * bad SC offset");
            valid = false;
        }

        if (heightPts == -102 || heightPts <= 0)
        {
            Log.logObject(" * bad SC height");
            valid = false;
        }

        if (widthPts == -103 || widthPts <= 0)
        {
            Log.logObject(" * bad SC width");
            valid = false;
        }

        if (useSatellites == null)
        {
            Log.logObject(" * bad SC use satellites");
            valid = false;
        }

        // The satellite offset is only compared with its sentinel, so negative offsets pass; a
        // parsed value that equals a sentinel counts as unset here and in the other checks.
        if (satelliteOffsetPts == -104)
        {
            Log.logObject(" * bad SC satellite offset");
            valid = false;
        }

        if (satelliteHeightRatio == -105)
        {
            Log.logObject(" * bad SC satellite height ratio");
            valid = false;
        }

        return valid;
    }

    public final void setCenterPts(String centerStr)
    {
        try
        {
            this.centerPts = Double.parseDouble(centerStr);
        }
        catch (NumberFormatException nfe)
        {
            this.centerPts = -100;
        }
    }

    public final void setRegionOffsetPts(String regionOffsetStr)
    {
        try
        {
            this.regionOffsetPts = Double.parseDouble(regionOffsetStr);
        }
        catch (NumberFormatException nfe)
        {
            this.regionOffsetPts = -101;
        }
    }

    public final void setHeightPts(String heightStr)
    {
        try
        {
            this.heightPts = Double.parseDouble(heightStr);
        }
        catch (NumberFormatException nfe)
        {
            this.heightPts = -102;
        }
    }

    public final void setWidthPts(String widthStr)
    {
        try
        {
            this.widthPts = Double.parseDouble(widthStr);
        }
        catch (NumberFormatException nfe)
        {
            this.widthPts = -103;
        }
    }

    public final void setUseSatellites(String useSatellitesStr)
    {
        this.useSatellites = Boolean.parseBoolean(useSatellitesStr);
    }

    public final void setSatelliteOffsetPts(String satelliteOffsetStr)
    {
        try
        {
            this.satelliteOffsetPts = Double.parseDouble(satelliteOffsetStr);
        }
        catch (NumberFormatException nfe)
        {
            this.satelliteOffsetPts = -104;
        }
    }

    public final void setSatelliteHeightRatio(String satelliteHRStr)
    {
        try
        {
            this.satelliteHeightRatio = Double.parseDouble(satelliteHRStr);
        }
        catch (NumberFormatException nfe)
        {
            this.satelliteHeightRatio = -105;
        }
    }

    public final void setVersion(String verStr)
    {
        try
        {
            this.version = Integer.parseInt(verStr);
        }
        catch (NumberFormatException nfe)
        {
            Log.logObject("Bad version " + verStr);

            // -1 replaces the version, and the log line names the text that failed.
            this.version = -1;
        }
    }

    @Override
    CorrectionFilter toModel(Spectrum spectrum)
    {
        assert (isValid());
        // Argument order differs from field order: center, height, width and then region offset;
        // keep it in step with the ShimCorrection constructor when editing.
        return new ShimCorrection(centerPts, heightPts, widthPts, regionOffsetPts,
                                  useSatellites, satelliteOffsetPts, satelliteHeightRatio, version);
    }
}
