/*
 * Holds one coupling record of three values, a level index, a splitting factor and a coupling in
 * Hz, copied from any CouplingData or set field by field from numbers or strings. Each String
 * setter parses its text and hands the number to the numeric setter of the same field, so the
 * parsing rules live in one place. The defaults are sentinels (-1, 0, -1.0), and isValid reports
 * false until all three have been replaced.
 */
package bratenia.ccma.album.template;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class Coupling implements CouplingData
{
    private int    jLevelIndex    =  -1;
    private int    splittingFactor;         // 0 when the coupling is not valid
    private double jCouplingHz;
    
    //
    //  Construction
    //
    public Coupling()
    {
        jLevelIndex     =  -1;
        splittingFactor =  0;
        jCouplingHz     =  -1.0;
    }
    
    /**
     * Leaves the level index at -1, so isValid stays false until setJLevelIndex is also called.
     */
    public Coupling(int splitFactor, double couplingHz)
    {
        jLevelIndex = -1;
        splittingFactor = splitFactor;
        jCouplingHz = couplingHz;
    }
    
    public Coupling(CouplingData cd)
    {
        jLevelIndex     =  cd.getJLevelIndex();
        splittingFactor =  cd.getSplittingFactor();
        jCouplingHz     =  cd.getJCouplingHz();
    }
       
    //
    //  Setters & Getters
    //
    public int getJLevelIndex()
    {
        return jLevelIndex;
    }
    public void setJLevelIndex(int value)
    {
        jLevelIndex = value;
    }
    /**
     * Null throws IllegalArgumentException; text such as "3" sets 3, while "3.5" or "abc" fails
     * Integer.valueOf, is logged, and leaves the old index unchanged.
     */
    public void setJLevelIndex(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setJLevelIndex(Integer.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad index: " + value);
        }
    }
    public int getSplittingFactor()
    {
        return splittingFactor;
    }
    public void setSplittingFactor(int value)
    {
        splittingFactor = value;
    }
    public void setSplittingFactor(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setSplittingFactor(Integer.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad factor string: " + value);
        }
    }
    public double getJCouplingHz()
    {
        return jCouplingHz;
    }
    public void setJCouplingHz(double value)
    {
        jCouplingHz = value;
    }
    public void setJCouplingHz(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        
        try
        {
            setJCouplingHz(Double.valueOf(value));
        }
        catch(NumberFormatException e)
        {
            Log.logObject("Bad Hz string: " + value);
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
        // These are exact comparisons against the constructor's sentinels, so a coupling of
        // exactly -1.0 Hz reads as unset while -1.5 Hz passes.
        if  ( splittingFactor == 0 )  return false;
        if  ( jCouplingHz == -1.0 )   return false;
        if  ( jLevelIndex == -1 )     return false;
            
        return true;
    }
}
