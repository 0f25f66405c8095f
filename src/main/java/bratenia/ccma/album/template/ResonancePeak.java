/*
 * Holds the parameters of one resonance peak: cluster and proton identifiers, center position,
 * height, width, a transform window and three shape factors (exchange, a, t2). Values arrive
 * either by copying another ClusterData or through setters, where each String overload parses its
 * text and delegates to the numeric one, logging and leaving the field as it was if parsing fails.
 * The transform window setters all lead into setTransformWindowPPM(double, double), which rejects
 * NaN and turns any window with an infinite bound into DoubleRange.INFINITE. isValid checks only
 * the cluster id and center against the default constructor's sentinels.
 */
package bratenia.ccma.album.template;

import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ResonancePeak implements ClusterData
{
    private int clusterId;
    private int protonNumber;
    private double centerPPM;
    private double heightSi;
    private double widthSw;
    /**
     * Read directly by the two bound getters, which call lowerValue and upperValue on it with no
     * null check.
     */
    private DoubleRange transformWindowPPM;
    private double exchangeFactor;
    private double aFactor;
    private double t2;
    
    //
    // Getters & Setters
    //
    public int getClusterID()
    {
        return clusterId;
    }
    public void setClusterID(int value)
    {
        clusterId = value;
    }
    /**
     * Null throws IllegalArgumentException; text such as "7" sets 7, while unparseable text is
     * logged and clusterId keeps its value, so a peak still at -1 stays invalid.
     */
    public void setClusterID(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setClusterID(Integer.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad id string: " + value);
        }
    }
    public int getProtonNumber()
    {
        return protonNumber;
    }
    public void setProtonNumber(int value)
    {
        protonNumber = value;
    }
    public void setProtonNumber(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setProtonNumber(Integer.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad number string: " + value);
        }
    }
    public double getCenterPPM()
    {
        return centerPPM;
    }
    public void setCenterPPM(double value)
    {
        centerPPM = value;
    }
    public void setCenterPPM(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setCenterPPM(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad center string: " + value);
        }
    }
    public double getHeightSi()
    {
        return heightSi;
    }
    public void setHeightSi(double value)
    {
        heightSi = value;
    }
    public void setHeightSi(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setHeightSi(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad height string: " + value);
        }
    }
    public double getWidthSw()
    {
        return widthSw;
    }
    public void setWidthSw(double value)
    {
        widthSw = value;
    }
    public void setWidthSw(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setWidthSw(Double.valueOf(value));
        }
        catch(NumberFormatException e)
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
    public DoubleRange getTransformWindowPPM()
    {
        return transformWindowPPM;
    }
    /**
     * NaN in either bound throws. If either bound is infinite the whole window becomes
     * DoubleRange.INFINITE and the finite bound is dropped, so (2.0, +Infinity) yields INFINITE
     * rather than a half-open range; only two finite bounds build a new DoubleRange.
     */
    public void setTransformWindowPPM(double lower, double upper)
    {
        if  ( Double.isNaN(lower)  ||  Double.isNaN(upper) )
            throw new IllegalArgumentException("received " + Double.NaN);
        
        if  ( Double.isInfinite(lower)  ||  Double.isInfinite(upper) )
            transformWindowPPM = DoubleRange.INFINITE;
        else
            transformWindowPPM = new DoubleRange(lower, upper);
    }
    /**
     * Goes through the double setter so the same NaN and infinity rules apply; a range with one
     * infinite bound is stored as INFINITE, not as passed.
     */
    public void setTransformWindowPPM(DoubleRange value)
    {
        if ( value == null )
            throw new IllegalArgumentException("received null argument");
        
        setTransformWindowPPM(value.lowerValue(), value.upperValue());
    }
    /**
     * A string such as "-∞" becomes "-Infinity", which Double.valueOf parses to negative infinity,
     * so the window ends up INFINITE.
     */
    public void setTransformWindowPPM(String lower, String upper)
    {
        if  ( lower == null  ||  upper == null )
            throw new IllegalArgumentException("received null argument");
        
        String    l =  lower.replace("\u221e", "Infinity");  // replace infinity character with "Infinity"
        String    u =  upper.replace("\u221e", "Infinity");  //  ditto

        // Only NumberFormatException is caught: the text "NaN" parses, reaches the NaN check, and
        // its IllegalArgumentException propagates to the caller instead of being logged.
        try
        {
            Double  lowerValue  =  Double.valueOf(l);
            Double  upperValue  =  Double.valueOf(u);

            setTransformWindowPPM(lowerValue, upperValue);  // unboxed automatically for method call
        }
        catch(NumberFormatException e)
        {
            // Both strings are logged after the infinity substitution, and the window keeps its
            // previous value because neither bound was applied.
            Log.logObject("Bad transform range strings: " + l + " " + u);
        }
    }
    public double getExchangeFactor()
    {
        return exchangeFactor;
    }
    public void setExchangeFactor(double value)
    {
        exchangeFactor = value;
    }
    public void setExchangeFactor(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setExchangeFactor(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad rx string: " + value);
        }
    }
    public double getAFactor()
    {
        return aFactor;
    }
    public void setAFactor(double value)
    {
        aFactor = value;
    }
    public void setAFactor(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setAFactor(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad afactor string: " + value);
        }
    }
    
    public double getT2()
    {
        return t2;
    }

    public void setT2(double value)
    {
        t2 = value;
    }

    public void setT2(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setT2(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad t2 string: " + value);
        }
    }

    //
    //  Construction
    //
    public ResonancePeak()
    {
        clusterId       =  -1;
        protonNumber    =   0;
        centerPPM       =  -100.0;
        heightSi        =   1.0;
        widthSw         =   1.0;
        // Built directly rather than through the setter, so the default window is this new range
        // and not the DoubleRange.INFINITE instance.
        transformWindowPPM  =  new DoubleRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);  // use infinity
        // The float literals are widened to double, so t2 holds about 0.10000000149 rather than
        // exactly 0.1, while 0.0f and 1.0f stay exact.
        exchangeFactor  =   0.0f;
        aFactor         =   1.0f;
        t2              =   0.1f;
    }
    
    /**
     * The window is the same DoubleRange object that cd returns and skips the setter's NaN and
     * infinity checks; a null cd throws NullPointerException.
     */
    public ResonancePeak(ClusterData cd)
    {
        clusterId       =  cd.getClusterID();
        protonNumber    =  cd.getProtonNumber();
        centerPPM       =  cd.getCenterPPM();
        heightSi        =  cd.getHeightSi();
        widthSw         =  cd.getWidthSw();
        transformWindowPPM  =  cd.getTransformWindowPPM();
        exchangeFactor  =  cd.getExchangeFactor();
        aFactor         =  cd.getAFactor();
        t2              =  cd.getT2();
    }

    //
    //  Public Methods
    //

    /**
    * Is the receiver in a valid state?
    *
    **/
    public boolean isValid()
    {
        // -1 and -100.0 are the default constructor's sentinels, so a center of exactly -100.0 ppm
        // reads as unset, and no other field affects validity.
        if  ( clusterId == -1  ||  centerPPM == -100.0 )
            return false;
            
        return true;
    }
}
