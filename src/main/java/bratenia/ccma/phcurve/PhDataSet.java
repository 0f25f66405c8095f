/*
 * Holds intensity readings as a table with one row per pH value and one column per cluster,
 * checked once on construction. The constructor requires at least three pH points, each with the
 * same non-zero number of cluster values, and copies every list into a tree map so rows are kept
 * in ascending pH order. getPhValues and getClusterValues walk that map in the same order, so
 * index k of both arrays refers to the same pH point.
 */
package bratenia.ccma.phcurve;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Cluster intensity values for each pH data point, sorted by pH.
 */
public final class PhDataSet
{
    private final Map<Double, List<Double>> clusterData;
    private final int clusterCount;
    
    
    public PhDataSet(Map<Double, List<Double>> data)
    {
        if (data == null || data.size() < 3)
            throw new IllegalArgumentException("algorithm requires at least 3 pH data points");
        
        // -1 marks that no row has been seen yet; the first row sets the count that every later
        // row must match.
        int clusterCount = -1;
        for (final Map.Entry<Double, List<Double>> dataPoint : data.entrySet())
        {
            final List<Double> dataCluster = dataPoint.getValue();
            if (clusterCount == -1)
                clusterCount = dataCluster.size();
            else if (clusterCount != dataCluster.size())
            {
                throw new IllegalArgumentException(
                        "algorithm requires the same number of clusters for each pH data point. pH " + dataPoint.getKey()
                                + " doesn't seem to match!");
            }
        }
        // Reached only when all rows agree, so this rejects the case where every row is empty.
        if (clusterCount < 1)
            throw new IllegalArgumentException("algorithm requires at least one cluster in each pH data point");
        
        this.clusterCount = clusterCount;
        this.clusterData = Maps.newTreeMap();
        for (final Map.Entry<Double, List<Double>> dataPoint : data.entrySet())
        {
            final ArrayList<Double> clusterValues = new ArrayList<>((Collection<Double>) dataPoint.getValue());
            this.clusterData.put(dataPoint.getKey(), clusterValues);
        }
    }
    

    public int getPhCount() { return this.clusterData.size(); }
    
    public int getClusterCount() { return this.clusterCount; }
    
    public double[] getPhValues()
    {
        final double[] toReturn = new double[this.getPhCount()];
        int i = 0;
        for (final double phValue : this.clusterData.keySet())
            toReturn[i++] = phValue;
        
        return toReturn;
    }
    
    /**
     * An index outside 0 to getClusterCount() - 1 fails inside List.get.
     */
    public double[] getClusterValues(final int clusterIndex)
    {
        final double[] toReturn = new double[this.getPhCount()];
        int i = 0;
        for (final Map.Entry<Double, List<Double>> dataPoint : this.clusterData.entrySet())
            toReturn[i++] = dataPoint.getValue().get(clusterIndex);
        
        return toReturn;
    }
}
