package bratenia.ccma.clusterpanel;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;

import java.util.Comparator;

/**
 * Compares two indices by their corresponding cluster centers.
 *
 */
public final class ClusterComparator implements Comparator
{
    private final Compound data;

    /**
     * @param compound the compound to compare indices into
     * @throws IllegalArgumentException if compound is null
     */
    public ClusterComparator(Compound compound)
    {
        if (compound == null)
        {
            throw new IllegalArgumentException();
        }
        this.data = compound;
    }

    /*
    This function compares the cluster centers referred to by the cluster indices.  The cluster may
    contain multiple peaks with multiple center positions.  When the centers are equal and both clusters
    have peaks, the lowest peak positions are compared.  Remaining ties are broken by the indices themselves.
    */

    /**
     * Compares two values on the <code>index</code> in which the values reference.
     * @param index1 a cluster index
     * @param index2 a cluster index
     * @return a negative or positive number if index1 occurs before or after index2, respectively,
     *         zero otherwise.
     */
    public int compareIndices(Integer index1, Integer index2)
    {

        // Primary key is the cluster center position; lower centers sort first.
        final double cluster1Center = data.getClusterCenter(index1); // position in spectrum where cluster1's center is located.
        final double cluster2Center = data.getClusterCenter(index2); // position in spectrum where cluster2's center is located.

        if (cluster1Center < cluster2Center)
        {
            return -1; // cluster 1 is centered at a lower position than cluster 2
        }
        if (cluster1Center > cluster2Center)
        {
            return 1; // cluster 1 is centered at a higher position than cluster 2
        }

        // Else cluster1Center == cluster2Center.
        final int peakCount1 = ((PeakClusterSet) data).getPeakCount(index1);
        final int peakCount2 = ((PeakClusterSet) data).getPeakCount(index2);

        // The leftmost peak is compared only when both clusters have at least one peak; with an
        // empty cluster on either side, ordering falls straight to the index.
        if (peakCount1 > 0 && peakCount2 > 0)
        {

            double cluster1LeftmostPeakCenter = data.getPeakPosition(index1, 0);
            double cluster2LeftmostPeakCenter = data.getPeakPosition(index2, 0);

            // Each loop starts from peak 0 and takes the minimum position, so the peaks do not
            // have to be stored in order.
            for (int i = 1; i < peakCount1; i++)
            {
                cluster1LeftmostPeakCenter = Math.min(cluster1LeftmostPeakCenter, data.getPeakPosition(index1, i));
            }
            for (int i = 1; i < peakCount2; i++)
            {
                cluster2LeftmostPeakCenter = Math.min(cluster2LeftmostPeakCenter, data.getPeakPosition(index2, i));
            }
            if (cluster1LeftmostPeakCenter < cluster2LeftmostPeakCenter)
            {
                return -1;
            }
            if (cluster1LeftmostPeakCenter > cluster2LeftmostPeakCenter)
            {
                return 1;
            }
        }

        // The final index tie-break makes two different indices never compare equal. For example,
        // clusters 3 and 7 with the same center and the same lowest peak order as 3 before 7. This
        // lets binary search locate a specific cluster.
        if (index1 < index2)
        {
            return -1;
        }
        if (index1 > index2)
        {
            return 1;
        }

        return 0;
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        // Any argument that is not an Integer throws ClassCastException.
        return compareIndices((Integer)obj1, (Integer)obj2);
    }
}
