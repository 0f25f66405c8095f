/*
 * Holds a parsed arithmetic expression as a flat prefix-order array of opcodes, plus separate
 * arrays of constants and variable names, and evaluates or prints it by walking that array
 * recursively. Each node is a number marker, a variable marker, or an operator index from the
 * shared OperatorTable followed by its child count and then its children. The walk keeps three
 * cursors in instance fields, reset at the start of evaluate and rebuildString, so calls on one
 * instance must not overlap. Parsing is handed to ExpressionParser.
 */
package bratenia.utils.expression;

import com.google.common.collect.Maps;

import lombok.SneakyThrows;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Map;

public final class Expression {
    
    /**
     * Negative so they can't clash with operator opcodes, which are list indexes starting at zero
     * in OperatorTable.
     */
    static final Integer VARIABLE_MARKER = -102;
    static final Integer NUMBER_MARKER = -103;
    
    private static final DecimalFormat formatter;
    static {
        formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(340);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumIntegerDigits(309);
        formatter.setMinimumIntegerDigits(1);
        formatter.setGroupingUsed(false);
    }
    
	private static final OperatorTable operators = OperatorTable.getInstance();	

    /**
     * Static fields initialise in textual order, so the operator table is already assigned when
     * these constants are parsed.
     */
    public final static	Expression ZERO		= parse("0");
    public final static Expression ONE      = parse("1");
    public final static	Expression INFINITY = parse("(1/0)");
    public final static	Expression NEGATIVE_INFINITY = parse("(-1/0)");
    public final static	Expression NAN		= parse("0/0");
    public final static	Expression ONE_COPY = parse("1");
    public final static	Expression ZERO_COPY= parse("0");
	
	/**
	 * Prefix layout example: 1+x could be stored as [index of +, 2, NUMBER_MARKER,
	 * VARIABLE_MARKER] with constants [1.0] and variableNames [x].
	 */
	private final int[] opcodes;
	private final double[] constants;
	private final String[] variableNames;
	
	/**
	 * Takes a number and returns an equivalent fixed Expression.
	 */
    public final static Expression fromNumber(Number in_value) {
        // NaN and infinities are rejected before conversion; otherwise the Double.toString text is
        // parsed, so 5 becomes the expression "5.0".
        double value = in_value.doubleValue();
		if (Double.isNaN(value) || Double.isInfinite(value)) throw new IllegalArgumentException();
		return parse(Double.toString(in_value.doubleValue()));
	}
	
	/**
	 * Parses expressions using default library of operators.
	 */
	public final static Expression parse(String in_expression) {
		return parse(in_expression, true, null);
	}
	
	/**
	 * parse() an expression using the default library of operators, and allow variables to be used. The first
	 * parse error, if any, is put into errors[0].
	 */
	public final static Expression parse(String in_expression, ParseError[] errors) {
		return parse(in_expression, true, errors);
	}
	
	/**
	 * parse() the given string and return the Expression.
	 */
	public final static Expression parse(String in_expression, boolean in_allowVariables, ParseError[] errors) {	    
	    return ExpressionParser.parse(in_expression, in_allowVariables, errors);
	}
	
	Expression(int[] in_opcodes, double[] in_constants, String[] in_variableNames, String in_expression) {
		if (in_opcodes == null || in_opcodes.length < 1) throw new IllegalArgumentException("bad function list received");

		opcodes = in_opcodes;
		constants = in_constants;
		variableNames = in_variableNames;
		// A null string is allowed; getExpressionString then rebuilds the text from the opcodes.
		expressionString = (in_expression == null) ? null : in_expression;
	}
	
	private String expressionString = null;
	
	/**
	 * opIndex starts at -1 because evaluateNode and appendNode pre-increment it before reading.
	 */
	private int opIndex = -1;
	private int variableIndex = 0;
	private int constIndex = 0;
	/**
	 * Evaluates a parsed expression.
	 * @return The evaluated value.
	 */
	public double evaluate() {
		return evaluate((Map<String, Number>)null);
	}
	
	/**
	 * SneakyThrows lets the checked ModelException pass without a throws clause; a
	 * missing-variable ModelException is rethrown as is, while anything else, such as an unknown
	 * opcode, is wrapped.
	 */
	@SneakyThrows
	public double evaluate(Map<String, Number> namesAndValues) {
		try {
			// Resetting the cursors makes each evaluation restart at the root node, so the same
			// instance can be evaluated repeatedly.
			opIndex = -1;
			variableIndex = 0;
			constIndex = 0;
			return evaluateNode(namesAndValues);	
		} catch (ModelException me) {
			throw me;
		} catch (Throwable t) {
			throw new ModelException("WARNING: unexpected error", t); 
		}
	}
	
	public double evaluate(String name, double value) {
		Map<String, Number> namesAndValues = null;
		// With a null name no map is built, so any variable the expression uses fails as missing.
		if (name != null) {
			namesAndValues = Maps.newTreeMap();
			namesAndValues.put(name, Double.valueOf(value));
		}
		return evaluate(namesAndValues);
	}
	
	public double evaluate(String name1, double value1, String name2, double value2) {
		Map<String, Number> namesAndValues = null;
		if (name1 != null) {
			namesAndValues = Maps.newTreeMap();
			namesAndValues.put(name1, Double.valueOf(value1));
		}
		if (name2 != null) {
			if (namesAndValues == null) namesAndValues = Maps.newTreeMap();
			namesAndValues.put(name2, Double.valueOf(value2));
		}
		return evaluate(namesAndValues);
	}
	
	public double evaluate(String name1, double value1, String name2, double value2, String name3, double value3, String name4, double value4) {
		// Always builds a map, possibly empty; null names are skipped and a repeated name keeps
		// the later value.
		Map<String, Number> namesAndValues = Maps.newTreeMap();
		if (name1 != null) {
			namesAndValues.put(name1, Double.valueOf(value1));
		}
		if (name2 != null) {
			namesAndValues.put(name2, Double.valueOf(value2));
		}
		if (name3 != null) {
			namesAndValues.put(name3, Double.valueOf(value3));
		}
		if (name4 != null) {
			namesAndValues.put(name4, Double.valueOf(value4));
		}
		return evaluate(namesAndValues);
	}
    
    public double evaluateValidated(Map<String, Number> namesAndValues, 
                                  boolean allowNaNResult, 
                                  boolean allowInfiniteResult,
                                  boolean allowNegativeNumbers,
                                  boolean allowPositiveNumbers,
                                  boolean allowZero) throws ModelException {
        // Checks run in this order, so NaN is reported first; NaN fails none of the comparisons
        // below, so with allowNaNResult true a NaN passes every sign check.
        double result = evaluate(namesAndValues);
        
        if (!allowNaNResult) {
            if (Double.isNaN(result)) throw new ModelException("Expression evaluated to NaN");
        }
        
        if (!allowInfiniteResult) {
            if (Double.isInfinite(result)) throw new ModelException("Expression evaluated to Infinity");
        }
        
        if (!allowNegativeNumbers) {
            if (result < 0) throw new ModelException("Expression resulted in a negative value");
        }
        
        if (!allowPositiveNumbers) {
            if (result > 0) throw new ModelException("Expression resulted in a positive value");
        }
        
        if (!allowZero) {
            if (result == 0) throw new ModelException("Expression evaluated to zero");
        }
        
        return result;
    }
	
	private double evaluateNode(Map<String, Number> in_nameValueList) throws ModelException {
		opIndex++;
		if (opcodes[opIndex] == NUMBER_MARKER.intValue()) return constants[constIndex++];
		if (opcodes[opIndex] == VARIABLE_MARKER.intValue()) {
			String name = variableNames[variableIndex++];
			// A null map counts as every variable missing.
			if (in_nameValueList == null || !in_nameValueList.containsKey(name)) 
				throw new ModelException("Missing variable: " + name);
			// A key mapped to null throws here, and evaluate wraps that in a ModelException.
			return in_nameValueList.get(name).doubleValue();
		}
		
		// Reading the operator advances opIndex onto the child count; the next recursive call
		// increments past it onto the first child.
		Operator op = operators.get(opcodes[opIndex++]);
		int nKids = opcodes[opIndex];
		double[] params = new double[nKids];
		// Children must be evaluated left to right because the constant and variable cursors
		// consume entries in the order they appear.
		for (int i = 0; i < nKids; i++) {
			params[i] = evaluateNode(in_nameValueList);
		}
		
		return op.evaluate(params);
	}
	
	public String getExpressionString() {
		// equals and hashCode rely on this text, so "1+2" and "(1+2)" differ even if their opcodes
		// match.
		return (expressionString == null) ? rebuildString() : expressionString;
	}

	/** @see #getExpressionString() */
	public String format() {
		return getExpressionString();
	}
	
	public String rebuildString() {
		StringBuffer sb = new StringBuffer();
		opIndex = -1;
		variableIndex = 0;
		constIndex = 0;
		appendNode(sb, 0);
		return sb.toString();
	}
	
	private int appendNode(StringBuffer inOut_sb, int in_insertAt) {
		// startLen is negated so endLen becomes the number of characters this call inserted,
		// nested ones included; BRACKETED never adds its closing ')' to insertAt, so the caller
		// needs this length difference instead.
		int startLen = inOut_sb.length() * -1;
		opIndex++;
		if (opcodes[opIndex] == NUMBER_MARKER.intValue()) {
		    double d = constants[constIndex++];
		    // Integral values in long range print without a fraction: 3.0 gives "3", 2.5 gives
		    // "2.5", and 1e20 lies beyond Long.MAX_VALUE so it prints as "1.0E20".
		    boolean isIntegralValue = Math.round(d) == d && d <= Long.MAX_VALUE && d >= Long.MIN_VALUE;
		    if (isIntegralValue) {
		        inOut_sb.insert(in_insertAt, (long)d);
		    } else {
		        inOut_sb.insert(in_insertAt, d);
		    }
		} else if (opcodes[opIndex] == VARIABLE_MARKER.intValue()) {
		    inOut_sb.insert(in_insertAt, variableNames[variableIndex++]);
		} else {
			Operator op = operators.get(opcodes[opIndex++]);
			int kids = opcodes[opIndex];
			String s = op.getName();
			int insertAt = 0;
			switch (op.getType()) {
			
				// Prints name(a,b,c), with commas only between children.
				case BRACKETED:
					inOut_sb.insert(in_insertAt + insertAt, s);
					insertAt += s.length();
					inOut_sb.insert(in_insertAt + insertAt, '(');
					++insertAt;
					for (int i = 0; i < kids; i++) {
						int nIns = appendNode(inOut_sb, in_insertAt + insertAt);
						insertAt += nIns;
						if (i != kids - 1) { 
							inOut_sb.insert(in_insertAt + insertAt, ',');
							++insertAt;
						}
					}
					inOut_sb.insert(in_insertAt + insertAt, ')');
					break;
				// Binary operators are fully parenthesised, e.g. "(1+x)", so rebuilt text never
				// depends on precedence.
				case BINARY:
					assert kids == 2;
					inOut_sb.insert(in_insertAt, '(');
					++insertAt;
					insertAt += appendNode(inOut_sb, in_insertAt + insertAt);
					inOut_sb.insert(in_insertAt + insertAt, s);
					insertAt += s.length();
					insertAt += appendNode(inOut_sb, in_insertAt + insertAt);
					inOut_sb.insert(in_insertAt + insertAt, ')');
					break;
				// The name goes directly before the operand with no parentheses, e.g. "-x" when
				// the name is "-".
				case UNARY:
					assert kids == 1;
					inOut_sb.insert(in_insertAt + insertAt, s);
					insertAt += s.length();
					insertAt += appendNode(inOut_sb, in_insertAt + insertAt);
					break;
			}
		}
		
		int endLen = startLen + inOut_sb.length();
		assert endLen >= 0;
		return endLen;
	}
	
	public boolean usesVariable(String in_testName) {
		// Only the test name is lowercased; stored names are compared exactly.
		in_testName = in_testName.toLowerCase();
		if (variableNames != null && in_testName != null) 
			for (String v : variableNames)
				if (in_testName.equals(v)) return true;
		return false;
	}
	
	public boolean hasVariables() {
	    return (variableNames != null) && (variableNames.length > 0);
	}
	
	public String[] getVariables() {
		// Returns a copy so callers can't alter this expression's names.
		return (variableNames == null) ? new String[0] : variableNames.clone();
	}

	/**
	 * @return the names of the variables (the units) the expression depends on, separated by
	 *         commas; empty for a constant
	 */
	public String getUnits() {
		return String.join(",", getVariables());
	}
	
	public double evaluateConstant() {
		try {
			return evaluate();
		} catch (Exception e) {
			// Any failure, including a missing variable, becomes an unchecked exception.
			throw new RuntimeException("Does this expression use variables?", e);
		}
	}

	@Override public String toString() {
		return getExpressionString();
	}
	
	@Override public boolean equals(Object in_other) {
		boolean rv = false;
		if (in_other instanceof Expression) {
			// Compares text only, not structure or evaluated value.
			rv = (((Expression) in_other).getExpressionString().equals(getExpressionString()));
		}
		return rv;
	}
	
	@Override public int hashCode() {
		return getExpressionString().hashCode();
	}

	public static void addOperators(Collection<Operator> in_operators) {
		// The table is shared, so added operators affect lookups for every Expression; new
		// operators are appended after existing ones, so indexes already stored in opcodes keep
		// their meaning.
		operators.addOperators(in_operators);
	}	
}
