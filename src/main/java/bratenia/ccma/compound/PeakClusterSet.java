package bratenia.ccma.compound;

import bratenia.utils.expression.Expression;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * A compound with zero or more peak clusters, each holding peaks described by
 * position, height and width expressions.
 * 
 */
public abstract class PeakClusterSet extends AbstractPeakList
{
	/**
	 * Empty constructor.  For use by subclasses.
	 */
	PeakClusterSet()
	{
		super();
	}

	/**
	 * Copy constructor.  Sets up a new <code>PeakClusterSet</code> with the
	 * data and attributes from another <code>PeakClusterSet</code>.  Subclasses
	 * should call this constructor and then perform any additional
	 * initialisation that is necessary.
	 * 
	 * @param clusterSet the <code>PeakClusterSet</code> whose data and
	 *     attributes are to be copied to the new <code>PeakClusterSet</code>
	 */
	PeakClusterSet(final PeakClusterSet clusterSet)
	{
		super(clusterSet);
		
		// The bounds are read from the source on each pass, so the copy walks exactly the source's
		// current shape; each addPeak appends, which keeps peak order.
		for ( int i = 0; i < clusterSet.getClusterCount(); i++ )
			for ( int j = 0; j < clusterSet.getPeakCount(i); j++ )
				this.addPeak( i,
							  clusterSet.getPosition(i, j),
							  clusterSet.getHeight(i, j),
							  clusterSet.getWidth(i, j) );
	}
	
	/**
	 * Adds a new peak at the end of a peak cluster in the
	 * <code>PeakClusterSet</code> with the given position, height and width
	 * parameters.
	 * 
	 * @param clusterIndex the cluster to append the new peak to, indexed from
	 *     0
	 * @param position the position of the peak in the new peak cluster
	 * @param height the height of the peak in the new peak cluster
	 * @param width the width of the peak in the new peak cluster
	 * 
	 * @throws IndexOutOfBoundsException if the specified peak cluster does not
	 *     exist in the <code>PeakClusterSet</code>
	 * @throws IllegalArgumentException if <code>position</code>,
	 *     <code>height</code> or <code>width</code> are <code>null</code>
	 * 
	 * @see getPeakCount(int)
	 */
	public void addPeak(final int clusterIndex, final Expression position,
			final Expression height, final Expression width)
	{
		// The count and the insert run under one lock, so no other thread can add a peak between
		// reading the end index and inserting there.
		synchronized (this) {
			checkNotReadOnly();

			final int peakIndex = getPeakCount(clusterIndex);
			insertPeak(clusterIndex, peakIndex, position, height, width);
		}
	}

	/**
	 * Inserts a peak into a peak cluster in the <code>PeakClusterSet</code>
	 * with the given position, height and width parameters.
	 * 
	 * @param clusterIndex the cluster into which to insert the peak, indexed
	 *     from 0
	 * @param peakIndex the index of the peak to insert
	 * @param position the position of the peak in the new peak cluster
	 * @param height the height of the peak in the new peak cluster
	 * @param width the width of the peak in the new peak cluster
	 * 
	 * @throws IndexOutOfBoundsException if the specified peak cluster does not
	 *     exist in the <code>PeakClusterSet</code>, or the specified peak
	 *     index does not exist in the peak cluster
	 * @throws IllegalArgumentException if <code>position</code>,
	 *     <code>height</code> or <code>width</code> are <code>null</code>
	 * 
	 * @see getPeakCount(int)
	 */
	public void insertPeak(final int clusterIndex, final int peakIndex,
			final Expression position, final Expression height,
			final Expression width)
	{
		synchronized (this) {
			checkNotReadOnly();

			getPeak(clusterIndex).insert(peakIndex, position, height, width);
		}

		// Listeners are notified after the lock is released, so a listener that calls back into
		// this set cannot deadlock against another thread holding it.
		getListeners().fireAll(listener -> listener.peakAddedOrRemoved(clusterIndex, peakIndex, true));
	}
	
	/**
	 * Removes a peak from a peak cluster in the <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the cluster from which to remove the peak, indexed
	 *     from 0
	 * @param peakIndex the index of the peak to be removed
	 * 
	 * @throws IndexOutOfBoundsException if the specified peak cluster does not
	 *     exist in the <code>PeakClusterSet</code>, or the specified peak
	 *     index does not exist in the peak cluster
	 * 
	 * @see getPeakCount(int)
	 */
	public void removePeak(final int clusterIndex, final int peakIndex)
	{
		synchronized (this) {
			checkNotReadOnly();

			getPeak(clusterIndex).remove(peakIndex);
		}

		// The event carries the index the peak held before removal; peaks after it have already
		// shifted down by one when listeners run.
		getListeners().fireAll(listener -> listener.peakAddedOrRemoved(clusterIndex, peakIndex, false));
	}
	
	/**
	 * Removes a list of peaks from the <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndices an array of indices specifying which peak cluster
	 * 	   each corresponding peak (<code>peakIndices[i]</code>) belongs to
	 * @param peakIndices an array of indices specifying which peaks to remove
	 * 
	 * @throws IllegalArgumentException if either of <code>clusterIndices</code>
	 *     or <code>peakIndices</code> are <code>null</code>
	 * @throws IndexOutOfBoundsException if any of the specified peak cluster
	 *     indices or peak indices are invalid
	 */
	public void removePeaks(final int[] clusterIndices, final int[] peakIndices)
	{
		// Validation happens inside the lock, so a read-only or length-mismatch failure leaves
		// every cluster untouched.
		synchronized (this) {
			checkNotReadOnly();

			if ( (clusterIndices == null) || (peakIndices == null) )
				throw new IllegalArgumentException();
			
			if ( clusterIndices.length != peakIndices.length )
				throw new IllegalArgumentException("Indices size mismatch");
	
			// An empty pair of arrays does nothing, but it still passes the read-only check above.
			if ( clusterIndices.length > 0 ) {
				// sort peaks
				final int peakClusterCount = getClusterCount();
				
				// The indices are grouped per cluster so that each cluster can be emptied in its
				// own descending order; a bad cluster index throws here, before any peak is
				// removed.
				final List<List<Integer>> peakClusters =
						Lists.newArrayList();
				for ( int i = 0; i < peakClusterCount; i++ )
					peakClusters.add(new ArrayList<Integer>());
				
				for ( int i = 0; i < clusterIndices.length; i++ )
					peakClusters.get(clusterIndices[i]).add(peakIndices[i]);
	
				// remove peaks, highest index first so lower indices stay valid
				for ( int clusterIndex = 0; clusterIndex < peakClusterCount;
						clusterIndex++ ) {
					final List<Integer> peakList = peakClusters.get(clusterIndex);
					
					if ( peakList.size() > 0 ) {
						final Integer[] peaks = peakList.toArray(new Integer[0]);
						Arrays.sort(peaks);
						
						// Removal runs from the highest index down. For peaks {1, 3} in one
						// cluster, removing 3 first leaves index 1 pointing at the same peak.
						// Duplicate indices would remove two different peaks.
						for ( int i = peaks.length - 1; i >= 0; i-- )
							removePeak(clusterIndex, peaks[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the number of peaks in a particular peak cluster in the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the index of the peak cluster, indexed from 0
	 * 
	 * @return the number of peaks in the peak cluster at position
	 *     <code>clusterIndex</code>
	 * 
	 * @throws IndexOutOfBoundsException if the specified peak cluster does not
	 *     exist in the <code>PeakClusterSet</code>
	 */
	public int getPeakCount(final int clusterIndex)
	{
		int r;
		synchronized (this) {
			r = getPeak(clusterIndex).getPeakCount();
		}
		return r;
	}
	
	/**
	 * Returns the total number of peaks contained within the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @return the total number of peaks contained within the
	 *     <code>PeakClusterSet</code>
	 */
	public int getTotalPeakCount()
	{
		int r;
		synchronized (this) {
			// The sum is taken under the lock so that it reflects a single consistent state of all
			// clusters; an empty set sums to 0.
			r = clusterIndices().map(clusterIndex -> getPeak(clusterIndex).getPeakCount()).sum();
		}
		return r;
	}
	
	/**
	 * Sets the value of the height parameter in a peak in the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the index of the cluster to which the modified peak
	 *     belongs, indexed from 0
	 * @param peakIndex the index of the modified peak
	 * @param height the new value for the height parameter
	 * 
	 * @throws IllegalArgumentException if the specified peak cluster or index
	 *     does not exist, or if <code>height</code> is <code>null</code>
	 */
	public void setHeight(final int clusterIndex, final int peakIndex,
			final Expression height)
	{
		boolean r = false;
		synchronized (this) {
			checkNotReadOnly();

			final PeakCluster peakCluster = getPeak(clusterIndex);
			// The old value is read before it is replaced, so an event fires only when the value
			// really changes; setting an equal expression fires nothing. A null height makes
			// equals return false, and the setter below then throws.
			final boolean isChanged = !peakCluster.getHeight(peakIndex).equals(height);
			
			peakCluster.setHeight(peakIndex, height);
			r = isChanged;
		}

		if ( r )
			getListeners().fireAll(listener -> listener.heightChanged(clusterIndex, peakIndex));
	}
	
	/**
	 * Returns the value of the height parameter in a peak in the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the index of the cluster to which the peak belongs,
	 *     indexed from 0
	 * @param peakIndex the index of the peak
	 * 
	 * @return the value of the height parameter of the specified peak
	 * 
	 * @throws IllegalArgumentException if the specified peak cluster or index
	 *     does not exist
	 */
	public Expression getHeight(final int clusterIndex, final int peakIndex)
	{
		Expression r;
		synchronized (this) {
			r = getPeak(clusterIndex).getHeight(peakIndex);
		}
		return r;
	}
	
	/**
	 * Sets the value of the width parameter in a peak in the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the index of the cluster to which the modified peak
	 *     belongs, indexed from 0
	 * @param peakIndex the index of the modified peak
	 * @param width the new value for the width parameter
	 * 
	 * @throws IllegalArgumentException if the specified peak cluster or index
	 *     does not exist, or if <code>width</code> is <code>null</code>
	 */
	public void setWidth(final int clusterIndex, final int peakIndex,
			final Expression width)
	{
		boolean r = false;
		synchronized (this) {
			checkNotReadOnly();

			final PeakCluster peakCluster = getPeak(clusterIndex);
			// The event fires only when the new width differs from the current one under equals.
			final boolean isChanged = !peakCluster.getWidth(peakIndex).equals(width);

			peakCluster.setWidth(peakIndex, width);
			r = isChanged;
		}

		if ( r )
			getListeners().fireAll(listener -> listener.widthChanged(clusterIndex, peakIndex));
	}
	
	/**
	 * Returns the value of the width parameter in a peak in the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the index of the cluster to which the peak belongs,
	 *     indexed from 0
	 * @param peakIndex the index of the peak
	 * 
	 * @return the value of the width parameter of the specified peak
	 * 
	 * @throws IllegalArgumentException if the specified peak cluster or index
	 *     does not exist
	 */
	public Expression getWidth(final int clusterIndex, final int peakIndex)
	{
		Expression r;
		synchronized (this) {
			r = getPeak(clusterIndex).getWidth(peakIndex);
		}
		return r;
	}
	
	/**
	 * Sets the value of the position parameter in a peak in the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the index of the cluster to which the modified peak
	 *     belongs, indexed from 0
	 * @param peakIndex the index of the modified peak
	 * @param position the new value for the position parameter
	 * 
	 * @throws IllegalArgumentException if the specified peak cluster or index
	 *     does not exist, or if <code>position</code> is <code>null</code>
	 */
	public void setPosition(final int clusterIndex, final int peakIndex,
			final Expression position)
	{
		boolean r = false;
		synchronized (this) {
			checkNotReadOnly();

			final PeakCluster peakCluster = getPeak(clusterIndex);
			// The event fires only when the new position differs from the current one under
			// equals.
			final boolean isChanged = !peakCluster.getPosition(peakIndex).equals(position);

			peakCluster.setPosition(peakIndex, position);
			r = isChanged;
		}

		if ( r )
			getListeners().fireAll(listener -> listener.positionChanged(clusterIndex, peakIndex));
	}
	
	/**
	 * Returns the value of the position parameter in a peak in the
	 * <code>PeakClusterSet</code>.
	 * 
	 * @param clusterIndex the index of the cluster to which the peak belongs,
	 *     indexed from 0
	 * @param peakIndex the index of the peak
	 * 
	 * @return the value of the position parameter of the specified peak
	 * 
	 * @throws IllegalArgumentException if the specified peak cluster or index
	 *     does not exist
	 */
	public Expression getPosition(final int clusterIndex, final int peakIndex)
	{
		Expression r;
		synchronized (this) {
			r = getPeak(clusterIndex).getPosition(peakIndex);
		}
		return r;
	}
	
	/**
	 * Applies a given <code>IntConsumer</code> to the indices of each peak in a peak cluster,
	 * in ascending order.
	 *
	 * @param clusterIndex the peak cluster index
	 * @param peakIndexConsumer an <code>IntConsumer</code> to be applied to each peak index in a peak cluster specified by <code>clusterIndex</code>
	 */
	public final void forEachPeak(final int clusterIndex, final IntConsumer peakIndexConsumer)
	{
		Preconditions.checkArgument(peakIndexConsumer != null);
		// The peak count is read once, so peaks added or removed by the consumer do not change how
		// many indices are visited.
		Preconditions.checkArgument(hasPeak(clusterIndex));
		
		for (int peakIndex = 0, peakCount = getPeakCount(clusterIndex); peakIndex < peakCount; peakIndex++) {
			peakIndexConsumer.accept(peakIndex);
		}
	}

	/**
	 * @param clusterIndex the peak cluster index
	 * @return a stream of the indices of all peaks in the peak cluster specified by
	 * <code>clusterIndex</code>
	 */
	public final IntStream peakIndices(final int clusterIndex)
	{
		// The range is fixed when the stream is created and does not follow later edits to the
		// cluster.
		return IntStream.range(0, getPeakCount(clusterIndex));
	}

	/**
	 * Tests for structural equality between this and another
	 * <code>PeakClusterSet</code>.  Two objects are considered equal if the
	 * superclass considers them equal and the other object is also a
	 * <code>PeakClusterSet</code>.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		boolean r;
		synchronized (this) {
			// The instanceof test runs only when the superclass already reports equality; that
			// result alone would not guarantee a PeakClusterSet.
			boolean answer = super.equals(obj);
			
			if ( answer )
				answer &= obj instanceof PeakClusterSet;
			
			r = answer;
		}
		return r;
		// No additional fields for purposes of structural equality
	}
	
	/**
	 * Returns a hash code value for the <code>PeakClusterSet</code>, which is
	 * the hash code of the superclass.
	 * 
	 * @return an integer hash code value for the <code>PeakClusterSet</code>
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode();
		// No additional fields for purposes of structural equality
	}
}
