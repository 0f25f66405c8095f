package bratenia.ccma.cluster.key;

import bratenia.ccma.compound.Compound;
import com.google.common.base.Preconditions;

/**
 * A key that uniquely identifies a peak.  Also provides an ordering &mdash; first by acquired compound
 * key, then by cluster number, and finally by descending peak number.
 */

public final class PeakKey implements Comparable
{
   public PeakKey(Compound compound, int clusterIndex, int peak)
   {
      Preconditions.checkNotNull(compound);
      Preconditions.checkArgument(clusterIndex >= 0);
      Preconditions.checkArgument(peak >= 0);
      // Building the ClusterKey here applies its checks as well, so the cluster index rule matches
      // the one in ClusterKey.
      _clusterKey = new ClusterKey(compound, clusterIndex);
      _peak = peak;
   }

   /**
    * The given cluster key is shared as it is. This is fine because ClusterKey is final and its
    * fields never change.
    */
   public PeakKey(ClusterKey clusterKey, int peak)
   {
      Preconditions.checkNotNull(clusterKey);
      Preconditions.checkArgument(peak >= 0);
      _clusterKey = clusterKey;
      _peak = peak;
   }
   
   /**
    * @return the compound that owns the cluster that this object uniquely identifies.
    */
   public Compound getCluster()
   {
      return _clusterKey.getCluster();
   }
   
   /**
    * @return index of the cluster of interest.
    */
   public int getClusterIndex()
   {
      return _clusterKey.getIndex();
   }
   
   /**
    * @return the id (CCID) of the compound that owns the cluster.
    */
   public long getCompoundId()
   {
      return getCluster().getId();
   }

   /**
    * @return the group index of the peak's cluster, as stored with the key: its cluster index.
    */
   public int getGroupIndex()
   {
      return getClusterIndex();
   }

   /**
    * @return peak of interest.
    */
   public int getPeak()
   {
      return _peak;
   }

   /**
    * @return {@code true} if and only if the other object is a peak key that points to the same
    *         cluster key and is for the same peak. Otherwise, {@code false}.
    */
   @Override
   public boolean equals(Object object)
   {
      boolean result = false;
      if (object instanceof PeakKey)
      {
         PeakKey that = (PeakKey)object;
         result = this._clusterKey.equals(that._clusterKey) && (this._peak == that._peak);
      }
      
      return result;
   }
   
   @Override
   public int hashCode()
   {
      // The factor of 10 lets different keys share a hash: peak 100 on cluster hash h gives the
      // same hash as peak 0 on cluster hash h + 1000.
      return _clusterKey.hashCode() + (_peak * 10);
   }

   @Override
   public String toString()
   {
      return "[" + getCluster().getName() + ", Cluster " + getClusterIndex() + ", Peak " + getPeak() + "]";
   }
   
   /**
    * Compares {@code this} PeakKey with {@code that} one. Compares the cluster keys first. If the
    * clusters are the same, then compares the peaks in <i>descending</i> order.
    * 
    * @param peak object we're comparing against.
    * 
    * @return a negative integer, zero, or a positive integer as this object is less than,
    *         equal to, or greater than the specified object.
    */
   public int comparePeak(PeakKey peak)
   {
      // Keys on different clusters are ordered by their cluster keys alone. The peak is compared
      // only when the clusters are equal.
      int result = _clusterKey.compareKey(peak._clusterKey);
      if (result == 0)
         result = peak._peak - _peak;
      
      return result;
   }

   /**
    * @return 0 if this peakKey == peakKey parameter
    * &lt; 0 if this peakKey &lt; peakKey parameter
    * &gt; 0 if this peakKey &gt; peakKey parameter
    */
   @Override
   public int compareTo(Object object)
   {
      return comparePeak((PeakKey)object);
   }

   private final ClusterKey _clusterKey;
   private final int _peak;
}
