package bratenia.utils.expression;

/**
 * An operator or function of the expression language: its symbol, how it is written, how many arguments it takes
 * and how tightly it binds. Subclasses give the computation in {@link #apply(double...)}.
 */
public abstract class Operator {

    /**
     * How an operator is written: between two terms, before one term, or as a name followed by bracketed arguments.
     */
    public enum OperatorType {
        BINARY,
        UNARY,
        BRACKETED
    }

    /** The precedence of functions, the tightest binding of all. */
    private static final int FUNCTION_PRECEDENCE = 200;

    private final String symbol;
    private final OperatorType type;
    private final int argCount;
    private final int precedence;

    protected Operator(final String symbol, final OperatorType type, final int argCount, final int precedence) {
        this.symbol = symbol;
        this.type = type;
        this.argCount = argCount;
        this.precedence = precedence;
    }

    /**
     * A function, written as its name followed by its bracketed arguments, that binds as tightly as the built-in
     * functions.
     */
    protected Operator(final String name, final int argCount) {
        // Every named function shares this one precedence.
        this(name, OperatorType.BRACKETED, argCount, FUNCTION_PRECEDENCE);
    }

    /**
     * Computes the operator's value from the values of its arguments.
     */
    public abstract double apply(double... args);

    /**
     * Checks the argument count, then applies the operator.
     */
    public final double evaluate(final double[] args) {
        // The count is checked here, so apply() can read args by index without checking their
        // number itself.
        if (!isValidArgCount(args.length)) {
            throw new ModelException("Wrong number of arguments for '" + symbol + "': " + args.length);
        }
        return apply(args);
    }

    /**
     * Subclasses taking a varying number of arguments override this; the default accepts exactly the count given
     * at construction.
     */
    public boolean isValidArgCount(final int count) {
        // An override that accepts several counts makes evaluate() pass each accepted count on to
        // apply().
        return count == argCount;
    }

    public final String symbol() {
        return symbol;
    }

    /**
     * The same value as symbol(); for a function it is its name.
     */
    public final String getName() {
        return symbol;
    }

    public final OperatorType type() {
        return type;
    }

    /**
     * The same value as type().
     */
    public final OperatorType getType() {
        return type;
    }

    public final int precedence() {
        return precedence;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
