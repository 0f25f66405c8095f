/*
 * Evaluates one expression as a function of pH, using its own copy of the given variables with
 * "ph" set on each call.
 */
package bratenia.ccma.sensitivity;

import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.SortedMap;

class FormulaPhFunction implements PhFunction {
	protected final Expression formula;
	private final SortedMap<String,Number> variables;
	
	public FormulaPhFunction(final Expression expn, final Map<String,Number> vars) {
		this.variables = Maps.newTreeMap();

		if (expn == null) {
			throw new IllegalArgumentException();
		}

		this.formula = expn;
		// A null variable map is accepted and leaves only "ph" for the formula.
		if (vars != null) {
			this.variables.putAll(vars);
		}
	}
	
	@Override
	public double evaluate(final double ph) {
		variables.put("ph", ph);

		double value;
		try {
			value = formula.evaluate(variables);
		} catch (ModelException ex) {
			throw new RuntimeException("missing variables!", ex);
		}
		
		return value;
	}
}
