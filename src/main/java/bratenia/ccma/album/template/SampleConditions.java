package bratenia.ccma.album.template;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

//==========================================================Class==========================================================
/**
 * This class is a model for sample conditions.
 */
@KeepPublicClassMembers
public class SampleConditions implements PhSnapshot
{   
    //======================================================Properties=======================================================
    /**
     * The pH.
     */
    private double pH;
    
    /**
     * The sample concentration.
     */
    private double concentration;
    
    /**
     * The sample's calcium concentration.
     */
    private double calciumConcentration;
        
    /**
     * The t2.
     */
    private double t2;
    
    /**
     * The acquisition time.
     */
    private double acquisitionTime;
    
    //======================================================Construction=====================================================
    /**
     * Default construction.
     */
    public SampleConditions()
    {
        // DEFAULT_PH is not declared in this class and so comes from PhSnapshot.
        pH = DEFAULT_PH;
        concentration = 1.0;
        calciumConcentration = 0.0;
        // These are float literals widened to double. For example, t2 is stored as roughly
        // 0.10000000149, not exactly 0.1, while 3.0f stays exactly 3.0.
        t2 = 0.1f;
        acquisitionTime = 3.0f;
    }
    
    /**
     * Construction based on an existing instance.
     * @param   sampleConditions    Source of the initial values.
     */
    public SampleConditions(SampleConditions sampleConditions)
    {
        // A null source is rejected here, whereas a null in the ClusterData copy constructor would
        // fail with a NullPointerException instead.
        if(sampleConditions == null)
        {
            throw new IllegalArgumentException();
        }
        
        pH = sampleConditions.pH;
        concentration = sampleConditions.concentration;
        calciumConcentration = sampleConditions.calciumConcentration;
        t2 = sampleConditions.t2;
        acquisitionTime = sampleConditions.acquisitionTime;
    }
    
    //============================================================Get============================================================
    /**
     * Get the value of acquisition time.
     * @return The value of acquisition time.
     */
    public double getAcquisitionTime()
    {
        return acquisitionTime;
    }

    /**
     * Get the value of calcium concentration.
     * @return The value of calcium concentration.
     */
    public double getCalciumConcentration()
    {
        return calciumConcentration;
    }

    /**
     * Get the value of concentration.
     * @return The value of concentration.
     */
    public double getConcentration()
    {
        return concentration;
    }

    /**
     * Get the value of pH.
     * @return The value of pH.
     */
    public double getPH()
    {
        return pH;
    }
    
    /**
     * Snapshot IDs are not stored, so this always returns -1 whatever was passed to
     * setPHSnapShotID.
     */
    public int getPHSnapShotID()
    {
        return -1;
    }
    
    /**
     * Get the value of t2.
     * @return The value of t2.
     */
    public double getT2()
    {
        return t2;
    }
    
    //============================================================Is=============================================================
    /**
     * Is the receiver in a valid state?
     */
    public boolean isValid()
    {
        // pH is not checked at all. A NaN field also passes every test, because NaN < 0.0 is
        // false.
        if (concentration < 0.0)
        {
            return false;
        }
        
        if(calciumConcentration < 0.0)
        {
            return false;
        }
        
        // Zero is allowed for t2 and acquisition time. Only negative values fail.
        if(t2 < 0.0)
        {
            return false;
        }
        
        if(acquisitionTime < 0.0)
        {
            return false;
        }
        
        return true;
    }
    
    //============================================================Set============================================================
    /**
     * Set the value of acquisition time.
     * @param  value - The value of acquisition time.
     */
    public void setAcquisitionTime(double value)
    {
        acquisitionTime = value;
    }
    
    public void setAcquisitionTime(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setAcquisitionTime(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad AT string: " + value);
        }
    }

    /**
     * Set the value of calcium concentration.
     * @param  value - The value of calcium concentration.
     */
    public void setCalciumConcentration(double value)
    {
        calciumConcentration = value;
    }
    public void setCalciumConcentration(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setCalciumConcentration(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad concentration string: " + value);
        }
    }

    /**
     * Set the value of concentration.
     * @param  value - The value of concentration.
     */
    public void setConcentration(double value)
    {
        concentration = value;
    }
    public void setConcentration(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setConcentration(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad concentration string: " + value);
        }
    }

    /**
     * Set the value of pH
     * @param  value - The value of pH
     */
    public void setPH(double value)
    {
        pH = value;
    }
    public void setPH(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setPH(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad pH string: " + value);
        }
    }

    // Snapshot IDs are not stored for sample conditions.
    public void setPHSnapShotID(int value)
    {
    }
    /**
     * The string is ignored without being checked, so even null does not throw here, unlike the
     * other string setters.
     */
    public void setPHSnapShotID(String value)
    {
    }

    /**
     * Set the value of t2.
     * @param  value - The value of t2.
     */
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
    
}
