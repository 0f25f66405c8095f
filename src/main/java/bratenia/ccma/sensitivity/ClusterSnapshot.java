package bratenia.ccma.sensitivity;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.PhValue;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The three cluster expressions of each cluster of a compound, together with the range used for sensitivities.
 * 
 * Expressions are first added unsnapped. Once all clusters are added, the expressions can be "snapped": each one gets a
 * constant added so that at the given pH it matches the compound's value for that cluster.
 * 
 */
public final class ClusterSnapshot {
	
	private final DoubleRange range;
	
	// unsnapped cluster curves
	private final List<Expression> primaryLabels = Lists.newLinkedList();

	private final List<Expression> secondaryLabels = Lists.newLinkedList();

	private final List<Expression> tertiaryLabels = Lists.newLinkedList();

	// snapped cluster curves
	private final List<Expression> snappedPrimary = Lists.newLinkedList();

	private final List<Expression> snappedSecondary = Lists.newLinkedList();

	private final List<Expression> snappedTertiary = Lists.newLinkedList();

	private boolean snapped = false;

	
	ClusterSnapshot(final DoubleRange range) {
		if(range == null)
			throw new IllegalArgumentException();
		this.range = range;
	}
	
	/**
	 * Snap cluster expressions to the compound's values. Must be called after all clusters have been added.
	 * 
	 * @param compound
	 *            - Compound instance to which the clusters belong
	 * @param phValue
	 *            - pH value at which the expressions are evaluated
	 */
	void snap(final Compound compound, final PhValue phValue) {
		if(snapped)
			throw new IllegalStateException("already snapped");
		// The count check runs against the unsnapped lists, so a mismatch throws before any
		// snapped list is touched and the snapshot stays unsnapped.
		if(compound.getClusterCount() != this.clusterCount())
			throw new IllegalArgumentException("wrong number of clusters");
		assert snappedPrimary.isEmpty();
		assert snappedSecondary.isEmpty();
		assert snappedTertiary.isEmpty();
		
		// arguments for evaluating cluster expressions - only "ph" is defined
		final Map<String, Number> args = Maps.newTreeMap();
		// Expressions may reference only the variable "ph"; any other variable name has no binding
		// here.
		args.put("ph", phValue.getValue());
		
		// formatter for the constant operand appended to each expression
		final DecimalFormat fmt = new DecimalFormat("0.0000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
		fmt.setGroupingUsed(false);
		// Fixed seven fraction digits bound the rounding of the appended constant to 5e-8, so a
		// snapped primary evaluates to the compound value to about that precision.
		fmt.setMinimumFractionDigits(7);
		fmt.setMaximumFractionDigits(7);
		
		try {
			// shift each cluster's expressions by the difference between the compound value and the primary expression
			final int size = this.primaryLabels.size();
			for (int k = 0; k < size; k += 1) {
				final double delta = compound.getValueAt(k) - primaryLabels.get(k).evaluate(args);
				// The sign is written separately and the magnitude formatted unsigned, so the
				// appended text never reads "+ -"; a delta of -0.25 gives " - 0.2500000".
				final String sign = delta < 0 ? " - " : " + ";
				final String constantStr = fmt.format(Math.abs(delta));
				// All three expressions of a cluster get the same constant, so the secondary and
				// tertiary keep their offsets from the primary.
				snappedPrimary.add(Expression.parse(primaryLabels.get(k).getExpressionString() + sign + constantStr));
				snappedSecondary.add(Expression.parse(secondaryLabels.get(k).getExpressionString() + sign + constantStr));
				snappedTertiary.add(Expression.parse(tertiaryLabels.get(k).getExpressionString() + sign + constantStr));
			}
		} catch (final ModelException e) {
			// A parse or evaluation failure mid-loop leaves earlier clusters in the snapped lists
			// while the flag stays false, and a later snap call then trips the empty-list
			// assertions.
			throw new RuntimeException(e);
		}
		// The flag is set last so getters and clusterCount keep returning unsnapped data until
		// every cluster has been snapped.
		snapped = true;
	}

	/**
	 * Clear the snapped expressions, leaving only the unsnapped ones
	 */
	void unsnap() {
		if(!snapped)
			throw new IllegalStateException("already unsnapped");
		snappedPrimary.clear();
		snappedSecondary.clear();
		snappedTertiary.clear();
		snapped = false;
	}

	/**
	 * @return true if the expressions have been snapped
	 */
	boolean isSnapped() {
		// Snapped lists must be empty whenever the flag is false; unsnap clears them before
		// resetting it.
		assert snapped || snappedPrimary.isEmpty();
		return snapped;
	}
	
	/**
	 * Adds a cluster. Not allowed while snapped.
	 * 
	 * @param primary
	 *            - a pH expression
	 * @param secondary
	 *            - a pH expression
	 * @param tertiary
	 *            - a pH expression
	 */
	void addCluster(final Expression primary, final Expression secondary, final Expression tertiary) {
		if(primary == null || secondary == null || tertiary == null)
			throw new IllegalArgumentException();
		// Adding while snapped would leave the snapped lists one cluster short of the unsnapped
		// ones.
		if(this.isSnapped())
			throw new RuntimeException("You cannot add clusters when snapped");
		this.primaryLabels.add(primary);
		this.secondaryLabels.add(secondary);
		this.tertiaryLabels.add(tertiary);
	}
	
	/**
	 * @return number of clusters
	 */
	public int clusterCount() {
		final int result;
		if(this.isSnapped()) {
			assert snappedPrimary.size() == snappedSecondary.size();
			assert snappedSecondary.size() == snappedTertiary.size();
			// Both branches count the unsnapped lists, which snapping never changes.
			result = primaryLabels.size();
		} else {
			assert primaryLabels.size() == secondaryLabels.size();
			assert secondaryLabels.size() == tertiaryLabels.size();
			result = primaryLabels.size();
		}
		return result;
	}
	
	/**
	 * @return range for sensitivities
	 */
	public DoubleRange getRange() {
		return range;
	}
	
	/**
	 * May be snapped or unsnapped.
	 * 
	 * @param k
	 *            - zero-based index of cluster
	 * @return primary expression, snapped if this snapshot is snapped
	 */
	public Expression getPrimary(final int k) {
		final Expression result;
		if(this.isSnapped())
			result = snappedPrimary.get(k);
		else
			result = primaryLabels.get(k);
		return result;
	}

	/**
	 * May be snapped or unsnapped.
	 * 
	 * @param k
	 *            - zero-based index of cluster
	 * @return secondary expression, snapped if this snapshot is snapped
	 */
	public Expression getSecondary(final int k) {
		final Expression result;
		if(this.isSnapped())
			result = snappedSecondary.get(k);
		else
			result = secondaryLabels.get(k);
		return result;
	}

	/**
	 * May be snapped or unsnapped.
	 * 
	 * @param k
	 *            - zero-based index of cluster
	 * @return tertiary expression, snapped if this snapshot is snapped
	 */
	public Expression getTertiary(final int k) {
		final Expression result;
		if(this.isSnapped())
			result = snappedTertiary.get(k);
		else
			result = tertiaryLabels.get(k);
		return result;
	}

	@Override
	public String toString() {
		return '[' + ClusterSnapshot.class.getSimpleName() + ": " + this.clusterCount() + " clusters"
				+ (snapped ? ", snapped]" : "]");
	}

}
