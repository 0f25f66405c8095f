package bratenia.ccma.compound;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * Information source about individual peaks in a compound fit.
 * 
 */
public interface PeakClusterSource
{
	/**
	 * Default fit method of peak cluster source.
	 */
	FitStyle defaultMethod = FitStyle.PEAK_BASED;
	
	/**
	 * This constant, like defaultMethod, is an implicitly public static final field of the
	 * interface.
	 */
	String displayName = CommonMessages.compoundDefaultDisplayName$;
	
	/**
	 * Returns the {@link Compound} that is the basis for this compound fit.
	 * 
	 * @return the underlying {@link Compound}
	 */
	CompoundKey getBaseModel();

	/**
	 * Returns the UUID used to identify this compound fit.
	 * 
	 * @return the UUID of the compound fit
	 */
	UUID getUuid();

	/**
	 * Returns the compound number (CCID) of the compound fit.
	 * 
	 * @return the compound number, or -1 when it is not set
	 */
	long getCompoundNumber();

	/**
	 * Returns the fit method of the compound fit.
	 * 
	 * @return the fit method
	 */
	FitStyle getMethod();

	/**
	 * Returns the time at which the compound fit was created.
	 * 
	 * @return the creation time of the compound fit
	 */
	long getCreationTime();

	/**
	 * Returns the name of the compound fit.
	 * 
	 * @return the name assigned to the compound fit
	 */
	String getName();

	/**
	 * Returns the description of the compound fit.
	 * 
	 * @return the description of the compound fit
	 */
	String getDescription();

	/**
	 * Returns a number that is indicative of the quality of the fit.
	 * 
	 * @return the score of the fit for the compound
	 */
	double getScore();

	/**
	 * Returns the pulse sequence of the compound fit.
	 * 
	 * @return a {@link String} containing the pulse sequence
	 */
	String getPulseSequence();

	/**
	 * Returns the range of values over which the fit is valid.
	 * 
	 * @return a {@link DoubleRange} containing the range
	 */
	DoubleRange getRange();

	/**
	 * Returns any additional user-supplied notes about the compound fit.
	 * 
	 * @return the notes assigned to the compound fit
	 */
	String getNotes();
	
	/**
	 * Returns the number of peak clusters in the marker.
	 * 
	 * @return the number of peak clusters
	 */
	int getClusterCount();
	
	/**
	 * Apply the given {@code IntConsumer} to every cluster index.
	 * 
	 * @param clusterIndexConsumer an IntConsumer to be applied to every cluster index
	 */
	default void forEachCluster(IntConsumer clusterIndexConsumer) {
		// A null consumer fails here with IllegalArgumentException instead of a
		// NullPointerException inside the loop.
		Preconditions.checkArgument(clusterIndexConsumer != null);
		
		// The cluster count is read once, before the loop starts.
		for (int clusterIndex = 0, clusterCount = getClusterCount(); clusterIndex < clusterCount; clusterIndex++) {
			clusterIndexConsumer.accept(clusterIndex);
		}
	}

	/**
	 * @return a stream of integers representing the indices of all of the clusters in this
	 * peak cluster source
	 */
	default IntStream clusterIndices()
	{
		// The indices run from 0 up to, but not including, the cluster count; the stream is empty
		// when there are no clusters.
		return IntStream.range(0, getClusterCount());
	}
}
