package bratenia.ccma.cluster.key;

import bratenia.ccma.compound.Compound;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * A key that uniquely identifies a cluster.  Also provides an ordering &mdash; first by
 * compound key, then by cluster index.
 */

public final class ClusterKey implements Comparable
{
   /**
    * Constructs and returns a new {@code ClusterKey} instance.
    * 
    * @param key that uniquely identifies acquired compound.
    * @param index of the cluster the clusterKey uniquely identifies.
    */

   public ClusterKey(Compound key, int index)
   {
      // The key is rejected when null, so the later calls on the compound never meet a null.
      Preconditions.checkNotNull(key);
      // Index zero is allowed. A negative index is rejected, which keeps the index difference in
      // compareKey from overflowing.
      Preconditions.checkArgument(index >= 0);
      
      _compound = key;
      _index = index;
   }

   /**
    * @return the UUID of the compound that owns the cluster that this
    *         object uniquely identifies.
    */
   public UUID getUuid()
   {
      return _compound.getUuid();
   }

   /**
    * @return the serial of the compound that owns the cluster that this key
    *         identifies.
    */
   public long getSerial()
   {
      return _compound.getSerial();
   }
   
   /**
    * @return the {@link Compound} that owns the cluster that this key uniquely
    *         identifies.
    */
   public Compound getCluster()
   {
      return _compound;
   }
   
   /**
    * @return the key of the compound that owns the cluster.
    */
   public CompoundKey getCompoundKey()
   {
      return _compound.getKey();
   }

   /**
    * @return index of the cluster of interest.
    */
   public int getIndex()
   {
      return _index;
   }
   
   /**
    * @return {@code true} if and only if the other object is a cluster key that points to the
    *         same compound and is for the same cluster (has the same index). Otherwise,
    *         {@code false}.
    */
   @Override
   public boolean equals(Object object)
   {
      boolean result = false;
      if (object instanceof ClusterKey)
      {
         ClusterKey that = (ClusterKey)object;
         // Equality depends only on the compound's equals and the index, so it agrees with
         // compareKey only if the compound's equals agrees with its compareKey.
         result = this._compound.equals(that._compound) && (this._index == that._index);
      }
      
      return result;
   }
   
   @Override
   public int hashCode()
   {
      // Equal keys give equal hashes. Different keys can still collide: compound hash h with index
      // 1 gives h + 1000, the same as compound hash h + 1000 with index 0.
      return _compound.hashCode() + (_index * 1000);
   }
   
   @Override
   public String toString()
   {
      return "[" + "ClusterKey: " + _compound.getName() + ", " + _index + "]";
   }
   
   /**
    * Compares {@code this} ClusterKey with {@code that} one, first by compound and then by
    * cluster index.
    * 
    * @param that object we're comparing against.
    * 
    * @return a negative integer, zero, or a positive integer as this object is less than,
    *         equal to, or greater than the specified object.
    */
   public int compareKey(ClusterKey that)
   {
      // The compound is compared first, so all clusters of one compound sort together, in
      // ascending index order.
      int result = this._compound.compareKey(that._compound);
      if (result == 0)
         result = this._index - that._index;
      
      return result;
   }
   
   /**
    * @return 0 if this clusterKey == clusterKey parameter
    * &lt; 0 if this clusterKey &lt; clusterKey parameter
    * &gt; 0 if this clusterKey &gt; clusterKey parameter
    */
   @Override
   public int compareTo(Object object)
   {
      // A non-ClusterKey argument throws ClassCastException, and a null argument throws
      // NullPointerException inside compareKey.
      return compareKey((ClusterKey)object);
   }
   
   private final Compound _compound;
   private final int _index;
}
