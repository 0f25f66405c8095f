/*
 * Models one library compound: a validated copy of its CompoundData plus a sorted set of Cluster
 * objects, each holding its own peaks. Clusters arrive through createCluster or cloneCluster
 * followed by addCluster, and the copy constructor rebuilds the whole tree under a new library.
 * Transform groups declared in CompoundData are filtered to the clusters that exist and, on first
 * use, turned into a cached map from cluster ID to a dense group index. All clusters should
 * therefore be added before groupIndexOf or getGroupCount is first called.
 */
package bratenia.ccma.library;

import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.log.Log;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

public class Compound implements Comparable, Iterable<Cluster> {

	private final CompoundLibrary library;

	private final CompoundData data;

	/**
	 * Sorted set of clusters in increasing cluster id order.
	 */
	private final SortedSet<Cluster> clusters = Sets.newTreeSet();
	/**
	 * Set only by markFlag and carried over unchanged by the copy constructor.
	 */
	private boolean marked = false;
	/**
	 * Maps cluster ID to index in the transform group structure for the entire
	 * compound
	 */
	private Map<Integer, Integer> transformGroupIndex = null;
	/**
	 * Number of groups handed out while the index was built; stays 0 until groupIndexOf first
	 * runs.
	 */
	private int groupCount = 0;

	protected Compound(final CompoundLibrary library, final CompoundData data) {

		if ((library == null) || (data == null)) {
			throw new IllegalArgumentException("received null argument");
		}

		// fill in data

		this.library = library;

		// The data is copied before validation; an invalid record, such as one without CCID, name,
		// weight or library concentration, makes the constructor throw.
		this.data = new CompoundData(data);

		// validate base class

		if (this.data.isValid() == false) {
			throw new IllegalArgumentException("can't construct a compound with an invalid CompoundData object");
		}
	}

	protected Compound(final CompoundLibrary library, final Compound compound) {

		if ((library == null) || (compound == null)) {
			throw new IllegalArgumentException("received null argument");
		}

		// copy in data

		this.library = library;

		this.data = compound.getData();

		// clone all clusters

		for (final Cluster clusterCandidate : compound) {

			// cloneCluster builds a Cluster owned by this compound, so the copied clusters and
			// their peaks report the new library.
			final Cluster clusterClone = cloneCluster(clusterCandidate);

			addCluster(clusterClone);
		}
		this.marked = compound.marked;
	}

	public CompoundLibrary getLibrary() {
		return this.library;
	}

	public CompoundData getData() {
		return new CompoundData(this.data);
	}

	public long getCCID() {
		return this.data.getCCID();
	}

	public String getName() {
		return this.data.getName();
	}

	public Expression getLibraryConc() {
		return this.data.getLibraryConcExpnMM();
	}

	/*
	 * Marks this compound if its library concentration, a cluster's transform
	 * range or any expression of one of its peaks depends on ph.
	 */
	protected void markFlag() {
		String ph = "ph";
		boolean ph_present = false;
		// Cleared first, so a compound that no longer depends on ph ends up unmarked; the search
		// stops at the first expression that uses ph.
		this.marked = false;

		if (getLibraryConc().usesVariable(ph)) {
			// the library conc contains ph
			ph_present = true;
			this.marked = true;
		} else {

			for (final Cluster c : this) {
				if (c.getLowerTransformRange().usesVariable(ph) || c.getUpperTransformRange().usesVariable(ph)) {
					ph_present = true;
					this.marked = true;
					break;
				}

				for (final DepLibPeak p : c) {
					if (p.getHeightExpression().usesVariable(ph) || p.getWidthExpression().usesVariable(ph) ||
							p.getShapeExpression().usesVariable(ph) || p.getPositionExpression().usesVariable(ph)) {
						ph_present = true;
						this.marked = true;
						// This break only leaves the peak loop; the ph_present check below then
						// leaves the cluster loop.
						break;
					}
				}
				if (ph_present) {
					this.marked = true;
					break;
				}
			}
		}
	}

	@Override
	public String toString() {

		return StringUtils2.format("{Compound %d '%s' (%d clusters)}", getCCID(), getName(), getClusterCount());
	}

	/**
	 * Returns the ids of the existing clusters in the transform group of the
	 * given cluster, or null if the cluster is in no transform group.
	 */
	public SortedSet<Integer> getTransformGroup(final Integer cluster) {
		// The stored group may list IDs with no Cluster in this compound; those are dropped and
		// logged. The result is a new set, so callers cannot change the stored group through it.
		SortedSet<Integer> curGroup = this.data.getTransformGroup(cluster);

		if (curGroup == null) {
			return null;
		}

		SortedSet<Integer> ret = Sets.newTreeSet();

		for (Integer id : curGroup) {

			// Make sure the cluster exists in the Library.
			Cluster c = getClusterById(id);

			if (c != null) {
				ret.add(id);
			} else {
				Log.logObject("Removed spurious transform group from " + this.getName() + " (" + this.getCCID()
						+ "), cluster " + cluster);
			}
		}

		return ret;
	}

	public int groupIndexOf(int clusterId) {
		int ret;

		// Built once and then reused; clusters added later get no index. Example: clusters 1, 2, 3
		// and 4 with the group {2, 3} map 1 to 0, both 2 and 3 to 1, and 4 to 2, leaving
		// groupCount at 3.
		if (this.transformGroupIndex == null) {
			this.transformGroupIndex = Maps.newHashMap();
			SortedSet<Integer> clustersLeft = collectClusterIds();

			while (clustersLeft.size() > 0) {
				Integer clusterId1 = clustersLeft.first();
				// clusterId1 exists and matched the stored group, so the filtered group contains
				// it and removeAll below always shrinks clustersLeft.
				SortedSet<Integer> group = getTransformGroup(clusterId1);

				if (group == null) {
					// CompoundData throws when an ID sits in two groups, so each ID is indexed
					// once.
					assert !this.transformGroupIndex.containsKey(clusterId1);
					this.transformGroupIndex.put(clusterId1, this.groupCount++);
					clustersLeft.remove(clusterId1);
				} else {
					for (Integer compoundCluster : group) {
						assert !this.transformGroupIndex.containsKey(compoundCluster);
						this.transformGroupIndex.put(compoundCluster, this.groupCount);
					}
					this.groupCount++;
					clustersLeft.removeAll(group);
				}
			}

			assert this.transformGroupIndex.size() == getClusterCount();
		}

		Integer groupIndex = this.transformGroupIndex.get(clusterId);
		if (groupIndex == null) {
			// IDs that were not clusters of this compound when the index was built get -1.
			ret = -1;
		} else {
			ret = groupIndex.intValue();
		}

		return ret;
	}

	public int getGroupCount() {
		// groupIndexOf lazily builds the transform group index, which populates
		// groupCount.
		groupIndexOf(0);
		return this.groupCount;
	}

	private SortedSet<Integer> collectClusterIds() {
		SortedSet<Integer> ret = Sets.newTreeSet();

		for (Cluster c : this.clusters) {
			ret.add(c.getClusterID());
		}

		return ret;
	}

	protected Cluster createCluster(final ClusterData data) {

		if (data == null) {
			throw new IllegalArgumentException("received null argument");
		}

		return new Cluster(this, data);
	}

	protected Cluster cloneCluster(final Cluster cluster) {

		if (cluster == null) {
			throw new IllegalArgumentException("received null argument");
		}

		return new Cluster(this, cluster);
	}

	protected void addCluster(final Cluster cluster) {

		if (cluster == null) {
			throw new IllegalArgumentException("received null argument");
		}

		this.clusters.add(cluster);
	}

	public int getClusterCount() {
		return this.clusters.size();
	}

	@Override
	public Iterator<Cluster> iterator() {
		return this.clusters.iterator();
	}

	public Cluster getClusterById(int clusterId) {
		// Linear scan over the sorted set; returns null when no cluster has this ID.
		for (Cluster c : this) {
			if (c.getClusterID() == clusterId) {
				return c;
			}
		}
		return null;
	}

	public int getPeakCount() {

		int count = 0;

		for (final Cluster cluster : this) {
			count += cluster.getPeakCount();
		}

		return count;
	}

	public int compareCompounds(final Compound compound) {

		// check libraries are the same
		if (getLibrary().equals(compound.getLibrary()) == false) {
			throw new IllegalStateException("You should not compare peaks from different libraries!!");
		}

		// compare by compound

		long result = getCCID() - compound.getCCID();

		if (result < 0) {
			result = -1;
		} else if (result > 0) {
			result = 1;
		}

		return (int) result;
	}

	@Override
	public int compareTo(final Object compound) {

		return compareCompounds((Compound) compound);
	}

}
