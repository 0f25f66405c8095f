/*
 * Holds the offsets of one coupling, an index plus height, center, width and coupling-center
 * values, filled either from another CouplingOffsetData or through setters. Each String setter
 * parses its text and forwards it to the numeric setter of the same field, logging and keeping the
 * old value when parsing fails. Only the index takes part in isValid, so a default instance
 * becomes valid as soon as an index other than -1 is set, whatever the offsets hold.
 */
package bratenia.ccma.album.template;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class CouplingOffset implements CouplingOffsetData
{
    private int    jIndexId;
    private double heightOffsetSi;
    private double centerOffsetHz;
    private double widthOffsetSw;
    private double jCouplingCenterHz;
    
    //
    //  Construction
    //
    public CouplingOffset()
    {  
        // jCouplingCenterHz is not assigned here, so it keeps Java's default of 0.0, the same
        // value the three offsets are given explicitly.
        jIndexId = -1;
        heightOffsetSi = 0.0;
        centerOffsetHz = 0.0;
        widthOffsetSw = 0.0;
    }

    /**
     * Copies all five values from cod, including jCouplingCenterHz; a null cod throws
     * NullPointerException on the first getter call.
     */
    public CouplingOffset(CouplingOffsetData cod)
    {
        jIndexId                =  cod.getJIndexID();
        heightOffsetSi          =  cod.getHeightOffsetSi();
        centerOffsetHz          =  cod.getCenterOffsetHz();
        widthOffsetSw           =  cod.getWidthOffsetSw();
        jCouplingCenterHz       =  cod.getJCouplingCenterHz();
    }
       
    //
    //  Setters & Getters
    //
    public int getJIndexID()
    {
        return jIndexId;
    }
    public void setJIndexID(int value)
    {
        jIndexId = value;
    }
    /**
     * Null throws IllegalArgumentException; unparseable text such as "x1" is logged and leaves
     * jIndexId as it was, so a failed parse cannot turn an invalid offset into a valid one.
     */
    public void setJIndexID(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setJIndexID(Integer.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }


    public double getHeightOffsetSi()
    {
        return heightOffsetSi;
    }
    public void setHeightOffsetSi(double value)
    {
        heightOffsetSi = value;
    }
    /**
     * Accepts any text that Double.valueOf parses, including "NaN" and "Infinity", and stores it
     * as given.
     */
    public void setHeightOffsetSi(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setHeightOffsetSi(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }

    public double getCenterOffsetHz()
    {
        return centerOffsetHz;
    }
    public void setCenterOffsetHz(double value)
    {
        centerOffsetHz = value;
    }
    public void setCenterOffsetHz(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setCenterOffsetHz(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }


    public double getWidthOffsetSw()
    {
        return widthOffsetSw;
    }
    public void setWidthOffsetSw(double value)
    {
        widthOffsetSw = value;
    }
    public void setWidthOffsetSw(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setWidthOffsetSw(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }

    public double getJCouplingCenterHz()
    {
        return jCouplingCenterHz;
    }
    public void setJCouplingCenterHz(double value)
    {
        jCouplingCenterHz = value;
    }
    public void setJCouplingCenterHz(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setJCouplingCenterHz(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }


    //
    //  Public methods
    //
    
    /**
    * Is the receiver in a valid state?
    *
    **/
    public boolean isValid()
    {
        // Any index other than -1 passes, including other negative values such as -2.
        if  ( jIndexId == -1 )      return false;
            
        return true;
    }
}
