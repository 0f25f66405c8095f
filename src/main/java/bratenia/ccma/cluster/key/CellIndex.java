package bratenia.ccma.cluster.key;

/**
 * Immutable index of one peak of a compound: its cluster index and its peak index within the
 * cluster. Indices order first by cluster, then by peak.
 */
public final class CellIndex implements Comparable<CellIndex>
{
    private final int clusterIndex;
    private final int peakIndex;

    /**
     * @param clusterIndex index of the cluster
     * @param peakIndex index of the peak within the cluster
     */
    public CellIndex(int clusterIndex, int peakIndex)
    {
        this.clusterIndex = clusterIndex;
        this.peakIndex = peakIndex;
    }

    public int getClusterIndex()
    {
        return clusterIndex;
    }

    public int getPeakIndex()
    {
        return peakIndex;
    }

    /** @see #getClusterIndex() */
    public int getCluster()
    {
        return clusterIndex;
    }

    /** @see #getClusterIndex() */
    public int getIndex()
    {
        // Returns the cluster index, not the peak index.
        return clusterIndex;
    }

    /** @see #getClusterIndex() */
    public int clusterIndex()
    {
        return clusterIndex;
    }

    /** @see #getPeakIndex() */
    public int getPeak()
    {
        return peakIndex;
    }

    /** @see #getPeakIndex() */
    public int peakIndex()
    {
        return peakIndex;
    }

    @Override
    public int compareTo(CellIndex that)
    {
        // Integer.compare cannot overflow the way subtracting two far-apart indices can.
        int result = Integer.compare(clusterIndex, that.clusterIndex);
        if (result == 0)
        {
            result = Integer.compare(peakIndex, that.peakIndex);
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so null is never equal. The class is final, so equality
        // stays symmetric.
        if (!(o instanceof CellIndex))
        {
            return false;
        }
        CellIndex that = (CellIndex) o;
        return clusterIndex == that.clusterIndex && peakIndex == that.peakIndex;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals. For example, (2, 5) hashes to 67, and so does (1, 36); the
        // multiply may overflow, which hashing tolerates.
        return clusterIndex * 31 + peakIndex;
    }

    @Override
    public String toString()
    {
        return "(" + clusterIndex + ", " + peakIndex + ")";
    }
}
