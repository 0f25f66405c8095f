/*
 * Gives, for one cluster of a dataset, the centre of its peak positions as a function of pH. The
 * constructor collects each peak's position formula and copies the dataset's model parameters into
 * a sorted map; evaluate sets the pH variable in that map and returns the midpoint of the lowest
 * and highest formula value.
 */
package bratenia.ccma.sensitivity;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.SortedMap;

/**
 * A pH function for one cluster: the midpoint between the lowest and highest peak-position formula
 * values (the cluster's centre).
 */
class ClusterFormulaFunction implements PhFunction {
	private final List<Expression> formulas;
	private final SortedMap<String,Number> variables;

	public ClusterFormulaFunction(final Compound dataset, final int clusterIndex) {
		this.formulas = Lists.newLinkedList();
		this.variables = Maps.newTreeMap();
		
		// The index must lie in 0 to clusterCount minus 1; the dataset must also be a
		// PeakClusterSet, or the casts below throw ClassCastException.
		if (dataset == null || clusterIndex < 0 || clusterIndex >= dataset.getClusterCount()) {
			throw new IllegalArgumentException();
		}
		
		final int peakCount = ((PeakClusterSet) dataset).getPeakCount(clusterIndex);
		for (int i = 0; i < peakCount; i++) {
			final Expression positionFormula = ((PeakClusterSet) dataset).getPosition(clusterIndex, i);
			this.formulas.add(positionFormula);
		}
		
		this.variables.putAll(dataset.getModelParams());
		// A cluster with no peaks or a dataset with no model parameters is rejected.
		if (this.variables.isEmpty() || formulas.isEmpty()) {
			throw new IllegalStateException();
		}
	}
	
	@Override
	public double evaluate(final double ph) {
		// Overwrites "ph" in the map on each call, so every formula sees the current pH alongside
		// the model parameters.
		variables.put("ph", ph);

		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		
		for (Expression formula : formulas) {
			try {
				final double value = formula.evaluate(variables);
				min = Math.min(min, value);
				max = Math.max(max, value);
			} catch (ModelException ex) {
				throw new RuntimeException("missing variables!", ex);
			}
		}
		// For example, positions 2, 5 and 4 give (5 + 2) / 2 = 3.5.
		return (max + min) / 2;
	}
}
