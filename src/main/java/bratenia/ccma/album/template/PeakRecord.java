/*
 * Holds the values of one cluster: an ID, a center in ppm, height, width, a transform window, an
 * exchange factor, an a factor and t2. Its String setters parse text and, on malformed numbers,
 * log instead of throwing. The proton number is not stored; its getter and setter only log a
 * warning. All transform window setters funnel into one double-based setter that rejects NaN and
 * widens any infinite bound to a fully infinite range. isValid checks that the ID and the center
 * have left their constructor sentinels.
 */
package bratenia.ccma.album.template;

import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Cluster data read from the old template format.
 */
@KeepPublicClassMembers
public class PeakRecord implements ClusterData
{
    private int clusterID;
    private double centerPPM;
    private double heightSi;
    private double widthSw;
    private DoubleRange transformWindowPPM;
    private double exchangeFactor;
    private double aFactor;
    private double t2;

    @Override
    public int getClusterID()
    {
        return clusterID;
    }

    @Override
    public void setClusterID(int peakID)
    {
        this.clusterID = peakID;
    }

    /**
     * Null input throws. Text that Integer.valueOf cannot parse is logged and leaves the ID
     * unchanged. The other single-value String setters in this class follow the same pattern.
     */
    public void setClusterID(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setClusterID( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad id string: " + value);
        }
    }

    /**
     * Always returns 0 after logging, whatever was passed to setProtonNumber.
     */
    @Override
    public int getProtonNumber()
    {
        Log.logObject("WARNING! Should get proton number from template!");
        return 0;
    }

    @Override
    public void setProtonNumber(int protonNumber)
    {
        Log.logObject("WARNING! Should set proton number on template!");
    }

    /**
     * The parsed value goes to the int setter, which only logs, so the number is dropped either
     * way.
     */
    public void setProtonNumber(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setProtonNumber( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad number string: " + value);
        }
    }

    @Override
    public double getCenterPPM()
    {
        return centerPPM;
    }

    @Override
    public void setCenterPPM(double centerPPM)
    {
        this.centerPPM = centerPPM;
    }

    public void setCenterPPM(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setCenterPPM( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad center string: " + value);
        }
    }

    @Override
    public double getHeightSi()
    {
        return heightSi;
    }

    @Override
    public void setHeightSi(double heightSi)
    {
        this.heightSi = heightSi;
    }

    public void setHeightSi(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setHeightSi( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad height string: " + value);
        }
    }

    @Override
    public double getWidthSw()
    {
        return widthSw;
    }

    @Override
    public void setWidthSw(double widthSw)
    {
        this.widthSw = widthSw;
    }

    public void setWidthSw(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setWidthSw( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad width string: " + value);
        }
    }

    public double getLowerTransformRangePPM()
    {
        return transformWindowPPM.lowerValue();
    }

    public double getUpperTransformRangePPM()
    {
        return transformWindowPPM.upperValue();
    }

    @Override
    public DoubleRange getTransformWindowPPM()
    {
        return transformWindowPPM;
    }

    /**
     * NaN in either bound throws IllegalArgumentException, while infinities are accepted and
     * handled below.
     */
    public void setTransformWindowPPM(double lowerPPM, double upperPPM)
    {
        // handle NaN, -Inf, and +Inf
        if ( Double.isNaN(lowerPPM) || Double.isNaN(upperPPM) )
            throw new IllegalArgumentException("received NaN");

        // deal with infinity
        if ( Double.isInfinite(lowerPPM) || Double.isInfinite(upperPPM) )
        {
            // any infinite bound, e.g. (-Inf, Inf), (1024, Inf), (-Inf, 1034),
            // is treated as (-Inf, Inf)
            this.transformWindowPPM = DoubleRange.INFINITE;
            // Example: (1024, +Infinity) is stored as DoubleRange.INFINITE rather than a half-open
            // range, so the finite 1024 is not kept.
            return;
        }

        this.transformWindowPPM = new DoubleRange(lowerPPM, upperPPM);
    }

    /**
     * A null range throws. Otherwise the range is split into its bounds, so it gets the same NaN
     * and infinity handling.
     */
    @Override
    public void setTransformWindowPPM(DoubleRange range)
    {
        if ( range == null )
            throw new IllegalArgumentException("received null argument");

        setTransformWindowPPM(range.lowerValue(), range.upperValue());
    }

    public void setTransformWindowPPM(String lower, String upper)
    {
        if ( lower == null || upper == null )
            throw new IllegalArgumentException("received null argument");
        // Replacing the infinity sign lets Double.valueOf read input like "-∞", which becomes
        // "-Infinity" and parses to negative infinity.
        String lowStr = lower.replace("\u221e", "Infinity");
        String upStr = upper.replace("\u221e", "Infinity");


        try
        {
            Double low = Double.valueOf( lowStr );
            Double up = Double.valueOf( upStr );
            // Only NumberFormatException is caught. A "NaN" bound parses, and the
            // IllegalArgumentException from the double setter reaches the caller. A malformed
            // number logs both strings and keeps the previous window.
            setTransformWindowPPM(low.doubleValue(), up.doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad transform range strings: " + lowStr + " " + upStr );
        }
    }

    @Override
    public double getExchangeFactor()
    {
        return exchangeFactor;
    }

    @Override
    public void setExchangeFactor(double rx)
    {
        this.exchangeFactor = rx;
    }

    public void setExchangeFactor(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setExchangeFactor( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad rx string: " + value);
        }
    }

    @Override
    public double getAFactor()
    {
        return aFactor;
    }

    @Override
    public void setAFactor(double afactor)
    {
        this.aFactor = afactor;
    }

    public void setAFactor(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setAFactor( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad afactor string: " + value);
        }
    }

    @Override
    public double getT2()
    {
        return t2;
    }

    @Override
    public void setT2(double t2)
    {
        this.t2 = t2;
    }

    public void setT2(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setT2( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad afactor string: " + value);
        }
    }

    /**
     * The ID -1 and center -100.0 are the sentinels isValid tests. The window starts as the full
     * range from negative to positive infinity.
     */
    public PeakRecord()
    {
        clusterID = -1;
        centerPPM = -100.0d;
        heightSi = 1.0;
        widthSw = 1.0;
        transformWindowPPM = new DoubleRange(Double.NEGATIVE_INFINITY,
                                             Double.POSITIVE_INFINITY);
        exchangeFactor = 0.0;
        aFactor = 1.0;
        t2 = 0.1f;
    }

    /**
     * Copies values straight from the getters, skipping the setters' checks, and keeps the range
     * object the source returns. The proton number has no field, so nothing is copied for it.
     */
    public PeakRecord(ClusterData other)
    {
        clusterID = other.getClusterID();
        centerPPM = other.getCenterPPM();
        heightSi = other.getHeightSi();
        widthSw = other.getWidthSw();
        transformWindowPPM = other.getTransformWindowPPM();
        exchangeFactor = other.getExchangeFactor();
        aFactor = other.getAFactor();
        t2 = other.getT2();
    }


    public boolean isValid()
    {
        // Both tests use exact equality, so a center of exactly -100.0 counts as unset even when
        // the ID is set.
        if (  clusterID == -1 || centerPPM == -100.0d )
            return false;
        return true;
    }

}
