/*
 * Records a link between two clusters as a cluster ID and a J-level index for each side, with all
 * four fields starting at -1. Each field has an int setter that stores any value, and a String
 * setter that parses the text first. isValid reports whether every field has moved off -1, so a
 * link is usable only after all four have been set.
 */
package bratenia.ccma.album.template;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Stores relationship between two clusters and the coupling between them.
 *
 */
@KeepPublicClassMembers
public class ClusterLink
{
    /**
     * Both sentinels are compared exactly in isValid, and the int setters accept -1, so setting
     * any field back to -1 makes the link invalid again.
     */
    public static final int ILLEGAL_CLUSTER_ID = -1;
    public static final int ILLEGAL_J_LEVEL_INDEX = -1;

    //-- private attributes
    private int cluster1ID = ILLEGAL_CLUSTER_ID;
    private int cluster2ID = ILLEGAL_CLUSTER_ID;
    private int jLevel1Index = ILLEGAL_J_LEVEL_INDEX;
    private int jLevel2Index = ILLEGAL_J_LEVEL_INDEX;

    public int getCluster1ID()
    {
        return cluster1ID;
    }

    public void setCluster1ID(int cluster1ID)
    {
        this.cluster1ID = cluster1ID;
    }

    /**
     * A null string throws, but text Integer.valueOf cannot parse, such as "12a", is only logged
     * and leaves the field unchanged. The other three String setters work the same way.
     */
    public void setCluster1ID(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setCluster1ID( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad id: " + value);
        }
    }

    public int getCluster2ID()
    {
        return cluster2ID;
    }

    public void setCluster2ID(int cluster2ID)
    {
        this.cluster2ID = cluster2ID;
    }

    public void setCluster2ID(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setCluster2ID( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad id: " + value);
        }
    }

    public int getJLevel1Index()
    {
        return jLevel1Index;
    }

    public void setJLevel1Index(int jLevel1Index)
    {
        this.jLevel1Index = jLevel1Index;
    }

    public void setJLevel1Index(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setJLevel1Index( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad index: " + value);
        }
    }

    public int getJLevel2Index()
    {
        return jLevel2Index;
    }

    public void setJLevel2Index(int jLevel2Index)
    {
        this.jLevel2Index = jLevel2Index;
    }

    public void setJLevel2Index(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        try
        {
            setJLevel2Index( Integer.valueOf( value ).intValue() );
        }
        catch (NumberFormatException e)
        {
            Log.logObject("Bad index: " + value);
        }
    }

    public boolean isValid()
    {
        // Example: IDs 3 and 5 with indices 0 and -1 pass this check but fail the next one.
        if ( cluster1ID == ILLEGAL_CLUSTER_ID
                || cluster2ID == ILLEGAL_CLUSTER_ID )
            return false;
        if ( jLevel1Index == ILLEGAL_J_LEVEL_INDEX
                || jLevel2Index == ILLEGAL_J_LEVEL_INDEX )
            return false;

        return true;
    }

}
