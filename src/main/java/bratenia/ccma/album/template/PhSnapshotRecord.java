/*
 * Holds the conditions for one pH snapshot: an ID, pH, concentration, calcium concentration and
 * acquisition time. The PhSnapshot interface exposes only getters, so the setters here, including
 * String overloads for text input, belong to this class alone. No setter checks ranges. Instead,
 * isValid rejects a record whose ID is still -1 or whose concentrations or acquisition time are
 * negative.
 */
package bratenia.ccma.album.template;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Holds template info relevant to specific pH/Ca setting.
 */
@KeepPublicClassMembers
public class PhSnapshotRecord implements PhSnapshot
{
    //-- private attributes
    private int phSnapShotID;
    private double pH;
    private double concentration;
    private double calciumConcentration;
    private double acquisitionTime;

    /**
     * The ID -1 marks the record as unset, and pH comes from the interface constant DEFAULT_PH.
     * The remaining fixed defaults all pass isValid.
     */
    public PhSnapshotRecord()
    {
        this.phSnapShotID = -1;
        this.pH = DEFAULT_PH;
        this.concentration = 1.0d;
        this.calciumConcentration = 0.0d;
        this.acquisitionTime = 3.0;
    }

    /**
     * Copies through the interface getters, so any PhSnapshot implementation can be the source. A
     * null source fails on the first getter call.
     */
    public PhSnapshotRecord(PhSnapshot other)
    {
        this.phSnapShotID = other.getPHSnapShotID();
        this.pH = other.getPH();
        this.concentration = other.getConcentration();
        this.calciumConcentration = other.getCalciumConcentration();
        this.acquisitionTime = other.getAcquisitionTime();
    }

    @Override
    public int getPHSnapShotID()
    {
        return this.phSnapShotID;
    }

    public void setPHSnapShotID(int id)
    {
        this.phSnapShotID = id;
    }

    /**
     * Null throws. Text that Integer.valueOf cannot parse is logged, and the ID keeps its previous
     * value. The other String setters here follow the same pattern.
     */
    public void setPHSnapShotID(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setPHSnapShotID( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad id string: " + value);
        }
    }

    @Override
    public double getPH()
    {
        return this.pH;
    }

    public void setPH(double ph)
    {
        this.pH = ph;
    }

    public void setPH(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setPH( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad pH string: " + value);
        }
    }

    @Override
    public double getConcentration()
    {
        return this.concentration;
    }

    public void setConcentration(double concentration)
    {
        // no range check here; isValid rejects negative values
        this.concentration = concentration;
    }

    public void setConcentration(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setConcentration( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad concentration string: " + value);
        }
    }

    @Override
    public double getCalciumConcentration()
    {
        return this.calciumConcentration;
    }

    public void setCalciumConcentration(double concentration)
    {
        this.calciumConcentration = concentration;
    }

    public void setCalciumConcentration(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setCalciumConcentration( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad concentration string: " + value);
        }
    }

    @Override
    public double getAcquisitionTime()
    {
        return this.acquisitionTime;
    }

    public void setAcquisitionTime(double at)
    {
        this.acquisitionTime = at;
    }

    public void setAcquisitionTime(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setAcquisitionTime( Double.valueOf( value ).doubleValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad AT string: " + value);
        }
    }


    /**
     * Zero is accepted for the concentrations and the acquisition time, so the default calcium
     * concentration of 0.0 passes. For example, ID 2 with acquisition time -1.0 returns false. pH
     * is not checked at all.
     */
    public boolean isValid()
    {
        if ( phSnapShotID == -1 )
            return false;
        if ( concentration < 0 )
            return false;
        if ( calciumConcentration < 0 )
            return false;
        if ( acquisitionTime < 0 )
            return false;
        return true;
    }

}
