/*
 * Holds one cluster of a compound: a private copy of its ClusterData plus a sorted set of
 * DepLibPeak objects built through createPeak and stored through addPeak. Clusters order by their
 * compound's CCID and then by cluster ID. Comparing clusters from different libraries throws, so a
 * sorted collection of clusters must hold clusters of one library only.
 */
package bratenia.ccma.library;

import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.SortedSet;

public class Cluster implements Comparable, Iterable<DepLibPeak> {

private final Compound compound;
	
	private final ClusterData data;
	
	/**
	 * Ordered by DepLibPeak's own comparison, so a peak that compares equal to one already held is
	 * not added.
	 */
	private final SortedSet<DepLibPeak> peaks = Sets.newTreeSet();
	
	
	protected Cluster(final Compound compound, final ClusterData data) {
		
		if ((compound == null) || (data == null)) {
			throw new IllegalArgumentException("received null argument");
		}
		
		// fill in data
		
		this.compound = compound;
		
		// The data is copied before it is validated, so later changes to the caller's object never
		// reach this cluster; an unset cluster ID makes isValid false and the constructor throws.
		this.data = new ClusterData(data);
		
		// validate base class
		
		if (this.data.isValid() == false) {
			throw new IllegalArgumentException("can't construct a cluster with an invalid ClusterData object");
		}
	}
		
	protected Cluster(final Compound compound, final Cluster cluster) {
		
		if ((compound == null) || (cluster == null)) {
			throw new IllegalArgumentException("received null argument");
		}

		// copy in data
		
		this.compound = compound;
		
		// getData already returns a fresh copy. Each peak is rebuilt through createPeak, so the
		// clones point at this cluster rather than at the source.
		this.data = cluster.getData();
		
		// clone all peaks
		
		for (final DepLibPeak peak : cluster) {
			
			final DepLibPeak peakClone = createPeak(peak.getData());
			
			addPeak(peakClone);
		}
	}
	
	public Compound getCompound() {
		return this.compound;
	}
	
	public CompoundLibrary getLibrary() {
		return getCompound().getLibrary();
	}

	public ClusterData getData() {
		return new ClusterData(this.data);
	}
	
	public int getClusterID() {
		return this.data.getClusterID();
	}
	
	public Expression getLowerTransformRange() {
		
		final Expression range = this.data.getLowerTransformRangePPM();

		assert range != null;
		
		return range;
	}
	
	public Expression getUpperTransformRange() {

		final Expression range = this.data.getUpperTransformRangePPM();

		assert range != null;
		
		return range;
	}

	@Override public String toString() {		
		
		return StringUtils2.format("{Cluster %d (%d peaks)}", getClusterID(), getPeakCount());
	}
	
	protected DepLibPeak createPeak(final PeakData data) {
		
		if (data == null) {
			throw new IllegalArgumentException("received null argument");
		}
		
		return new DepLibPeak(this, data);
	}
	
	protected void addPeak(final DepLibPeak peak) {
		
		if (peak == null) {
			throw new IllegalArgumentException("received null argument");
		}
		
		this.peaks.add(peak);
	}
	
	
	@Override public Iterator<DepLibPeak> iterator() {
		
		// Checked only with assertions enabled; otherwise an empty cluster yields an empty
		// iterator. Copying a cluster iterates it, so copying an empty one trips this too.
		assert this.peaks.size() > 0 : "cluster has no peaks";
		
		return this.peaks.iterator();
	}
	
	public int getPeakCount() {
		
		return this.peaks.size();
	}
	
	public int compareClusters(final Cluster cluster) {
		
		final Compound compound1 = getCompound();
		final Compound compound2 = cluster.getCompound();
		
		// check libraries are the same
		if (getLibrary().equals(cluster.getLibrary()) == false) {
			throw new IllegalStateException("You should not compare peaks from different libraries!!");
		}
		
		// compare by compound, then by cluster
		
		long result = 
			compound1.getCCID() - compound2.getCCID();
		
		if (result == 0) {
			// Widened to long before subtracting. For the same compound, cluster IDs 3 and 7 give
			// -4, which the next lines clamp to -1.
			result = (long) getClusterID() - cluster.getClusterID();
		}
		
		if (result < 0) {
			result = -1;
		}
		else if (result > 0) {
			result = 1;
		}
		
		return (int) result;
	}
	
	@Override public int compareTo(final Object cluster) {
		
		return compareClusters((Cluster) cluster);
	}
}
