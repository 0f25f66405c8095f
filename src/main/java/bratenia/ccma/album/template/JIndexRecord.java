/*
 * Holds one set of coupling offsets for a J index ID: a height offset, a J-coupling center, a
 * center offset and a width offset. It implements CouplingOffsetData, so the copy constructor
 * accepts any implementation of that interface, and it adds String setters for text input. The ID
 * starts at -1, and isValid checks only that it has been set; the offsets are stored without range
 * checks.
 */
package bratenia.ccma.album.template;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Offsets associated with a specific J-coupling index: height, coupling
 * center, center and width.
 *
 */
@KeepPublicClassMembers
public class JIndexRecord  implements CouplingOffsetData
{
    //-- attributes
    private int jIndexID;
    /**
     * These doubles accept any value, including negatives, and the no-argument constructor sets
     * each to 0.0.
     */
    private double heightOffsetSi;
    private double jCouplingCenterHz;
    private double centerOffsetHz;
    private double widthOffsetSw;

    @Override
    public int getJIndexID()
    {
        return jIndexID;
    }

    @Override
    public void setJIndexID(int id)
    {
        this.jIndexID = id;
    }

    /**
     * Null throws IllegalArgumentException. Unparseable text is logged and the ID keeps its
     * previous value, for example -1 on a fresh record, which then fails isValid. The offset
     * String setters below handle bad text the same way.
     */
    public void setJIndexID(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setJIndexID( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }

    @Override
    public double getHeightOffsetSi()
    {
        return heightOffsetSi;
    }

    @Override
    public void setHeightOffsetSi(double height)
    {
        // offset can be negative or positive
        this.heightOffsetSi = height;
    }

    public void setHeightOffsetSi(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setHeightOffsetSi( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }

    @Override
    public double getJCouplingCenterHz()
    {
        return jCouplingCenterHz;
    }

    @Override
    public void setJCouplingCenterHz(double centerHz)
    {
        // can be anything
        this.jCouplingCenterHz = centerHz;
    }

    public void setJCouplingCenterHz(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setJCouplingCenterHz( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }

    @Override
    public double getCenterOffsetHz()
    {
        return centerOffsetHz;
    }

    @Override
    public void setCenterOffsetHz(double centerHz)
    {
        // can be negative or positive
        this.centerOffsetHz = centerHz;
    }

    public void setCenterOffsetHz(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setCenterOffsetHz( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }

    @Override
    public double getWidthOffsetSw()
    {
        return widthOffsetSw;
    }

    @Override
    public void setWidthOffsetSw(double width)
    {
        // can be negative or positive
        this.widthOffsetSw = width;
    }

    public void setWidthOffsetSw(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setWidthOffsetSw( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad string: " + value);
        }
    }

    public JIndexRecord()
    {
        this.jIndexID = -1;
        this.heightOffsetSi = 0.0d;
        this.jCouplingCenterHz = 0.0d;
        this.centerOffsetHz = 0.0d;
        this.widthOffsetSw = 0.0d;
    }

    /**
     * Reads each value through the interface getters. Passing null fails with a
     * NullPointerException on the first call.
     */
    public JIndexRecord(CouplingOffsetData other)
    {
        this.jIndexID = other.getJIndexID();
        this.heightOffsetSi = other.getHeightOffsetSi();
        this.jCouplingCenterHz = other.getJCouplingCenterHz();
        this.centerOffsetHz = other.getCenterOffsetHz();
        this.widthOffsetSw = other.getWidthOffsetSw();
    }

    /**
     * A record whose offsets are all 0.0 still counts as valid once its ID is anything but -1.
     */
    public boolean isValid()
    {
        if ( jIndexID == -1 )
            return false;

        return true;
    }

}
