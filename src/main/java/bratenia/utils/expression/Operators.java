/*
 * Defines each arithmetic, comparison, logical and function operator the parser knows, as a
 * constant Operator subclass with a symbol, an argument kind, an expected argument count and a
 * rank. A reflective collector hands them all to the parser's registry when the parser class
 * loads. The parser splits a term at the unbracketed operator with the smallest rank, so equality
 * at 30 binds loosest and the bracketed functions at 200 bind tightest. Each apply receives
 * already computed argument values and returns a double, with truth encoded as 1 and 0.
 */
package bratenia.utils.expression;

import com.google.common.collect.Lists;

import bratenia.utils.log.Log;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("unused")
final class Operators {

    private Operators() {
    }

    /**
     * Shares its symbol with UNARY_PLUS; '+' is taken as this binary form only when the character
     * before it is a digit, letter, '.' or ')' and it is not an exponent sign, so in 2*+3 the '+'
     * becomes unary.
     */
    public static final Operator ADD = new Operator("+", Operator.OperatorType.BINARY, 2, 50) {
        @Override
        public final double apply(final double... args) {
            return args[0] + args[1];
        }
    };

    /**
     * Rank 50 ties with ADD, and the right-to-left scan only replaces a candidate on a strictly
     * smaller rank, so 8-3-2 splits into 8-3 and 2 and gives 3, not 7.
     */
    public static final Operator SUBTRACT = new Operator("-", Operator.OperatorType.BINARY, 2, 50) {
        @Override
        public final double apply(final double... args) {
            return args[0] - args[1];
        }
    };

    /**
     * A unary operator chosen at top level must sit at position 0, so this only applies to a whole
     * term such as +4.
     */
    public static final Operator UNARY_PLUS = new Operator("+", Operator.OperatorType.UNARY, 1, 175) {
        @Override
        public final double apply(final double... args) {
            return args[0];
        }

        @Override
        public final String toString() {
            return "+";
        }
    };

    /**
     * In -(2+3) SUBTRACT is rejected at position 0, so this applies to 2+3 and folds to -5; in
     * 4--1 the second '-' is neither SUBTRACT nor NEGATE, so the split happens at the first '-'
     * into 4 and -1, giving 5.
     */
    public static final Operator NEGATE = new Operator("-", Operator.OperatorType.UNARY, 1, 175) {
        @Override
        public final double apply(final double... args) {
            return args[0] * -1;
        }

        @Override
        public final String toString() {
            return "-";
        }
    };

    /**
     * Binary 'e' between mantissa and exponent: 2e3 splits into 2 and 3 and yields 2 * 10^3 =
     * 2000. Its rank of 170 is below the unary signs, so 1e-5 splits at 'e' with -5 as NEGATE over
     * 5; an 'e' not preceded by a digit or '.' stays part of a name.
     */
    public static final Operator SCIENTIFIC = new Operator("e", Operator.OperatorType.BINARY, 2, 170) {
        @Override
        public final double apply(final double... args) {
            return args[0] * Math.pow(10, args[1]);
        }
    };

    /**
     * Division by zero yields an infinity rather than an exception, and the constant folder
     * refuses infinite or NaN results, so 1/0 is left unfolded. A '/' right after another '/' is
     * not taken as DIVIDE.
     */
    public static final Operator DIVIDE = new Operator("/", Operator.OperatorType.BINARY, 2, 100) {
        @Override
        public final double apply(final double... args) {
            return args[0] / args[1];
        }
    };

    public static final Operator MULTIPLY = new Operator("*", Operator.OperatorType.BINARY, 2, 100) {
        @Override
        public final double apply(final double... args) {
            return args[0] * args[1];
        }
    };

    /**
     * Both operands are rounded to int before integer division, so 7.6//2.4 becomes 8/2 = 4 and
     * -7//2 truncates toward zero to -3. A divisor that rounds to 0 throws ArithmeticException,
     * which the constant folder catches, leaving the term unfolded.
     */
    public static final Operator INT_DIVIDE = new Operator("//", Operator.OperatorType.BINARY, 2, 100) {
        @Override
        public final double apply(final double... args) {
            return (int) Math.round(args[0]) / (int) Math.round(args[1]);
        }
    };

    /**
     * Rounded to int as in INT_DIVIDE; the remainder takes the sign of the dividend, so -7%3 gives
     * -1 and 7.4%3 gives 1.
     */
    public static final Operator MODULO = new Operator("%", Operator.OperatorType.BINARY, 2, 100) {
        @Override
        public final double apply(final double... args) {
            return (int) Math.round(args[0]) % (int) Math.round(args[1]);
        }
    };

    /**
     * Rank 150 binds tighter than * and / but looser than the signs and 'e'. The rightmost '^' is
     * split first, so 2^3^2 is (2^3)^2 = 64, and -2^2 splits at '^' into -2 and 2, giving 4.
     */
    public static final Operator POWER = new Operator("^", Operator.OperatorType.BINARY, 2, 150) {
        @Override
        public final double apply(final double... args) {
            return Math.pow(args[0], args[1]);
        }
    };

    // Number comparisons.
    public static final Operator GREATER = new Operator(">", Operator.OperatorType.BINARY, 2, 40) {
        @Override
        public final double apply(final double... args) {
            // Comparisons return 1 for true and 0 for false, so their results can feed and, or,
            // not and if directly.
            return args[0] > args[1] ? 1 : 0;
        }
    };

    /**
     * In '>=' the '=' alone is rejected as EQUALS_SINGLE because the character before it is '>'.
     */
    public static final Operator GREATER_EQUAL = new Operator(">=", Operator.OperatorType.BINARY, 2, 40) {
        @Override
        public final double apply(final double... args) {
            return args[0] >= args[1] ? 1 : 0;
        }
    };

    public static final Operator LESS = new Operator("<", Operator.OperatorType.BINARY, 2, 40) {
        @Override
        public final double apply(final double... args) {
            return args[0] < args[1] ? 1 : 0;
        }
    };

    public static final Operator LESS_EQUAL = new Operator("<=", Operator.OperatorType.BINARY, 2, 40) {
        @Override
        public final double apply(final double... args) {
            return args[0] <= args[1] ? 1 : 0;
        }
    };

    // Equality operators are lower priority than comparison ones.
    public static final Operator EQUALS_SINGLE = new Operator("=", Operator.OperatorType.BINARY, 2, 30) {
        @Override
        public final double apply(final double... args) {
            // Exact double equality, as in EQUALS: 0.1+0.2=0.3 gives 0, and any comparison
            // involving NaN gives 0.
            return args[0] == args[1] ? 1 : 0;
        }
    };

    public static final Operator EQUALS = new Operator("==", Operator.OperatorType.BINARY, 2, 30) {
        @Override
        public final double apply(final double... args) {
            return args[0] == args[1] ? 1 : 0;
        }
    };

    public static final Operator NOT_EQUALS = new Operator("!=", Operator.OperatorType.BINARY, 2, 30) {
        @Override
        public final double apply(final double... args) {
            // NaN compared with anything, itself included, gives 1 here.
            return args[0] != args[1] ? 1 : 0;
        }
    };

    /**
     * Same result as '^' but written pow(a, b); like every function it is accepted only at
     * position 0 of its term and only when '(' follows the name directly.
     */
    public static final Operator POW = new Operator("pow", Operator.OperatorType.BRACKETED, 2, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.pow(args[0], args[1]);
        }
    };

    public static final Operator LOG10 = new Operator("log", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            // Computed as ln x / ln 10, so log(100) is 2 up to rounding; log(0) is -Infinity and a
            // negative argument gives NaN, both left unfolded. For logn(x) the character after
            // 'log' is 'n', not '(', so only LN fits.
            return Math.log(args[0]) / Math.log(10.0);
        }
    };

    public static final Operator LN = new Operator("logn", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.log(args[0]);
        }
    };

    /**
     * The declared count of 2 is overridden below to accept any positive number of arguments;
     * max(3,7,5) keeps the largest seen, 7, starting from negative infinity.
     */
    public static final Operator MAX = new Operator("max", Operator.OperatorType.BRACKETED, 2, 200) {
        @Override
        public final double apply(final double... args) {
            double result = Double.NEGATIVE_INFINITY;
            for (final double arg : args) {
                if (arg > result) {
                    result = arg;
                }
            }
            // The parser never reaches here with no arguments: max() parses to an empty list and
            // the count check rejects it.
            assert result != Double.NEGATIVE_INFINITY;
            return result;
        }

        @Override
        public boolean isValidArgCount(final int count) {
            return count > 0;
        }
    };

    /**
     * Mirrors MAX from positive infinity; min(4,-1) gives -1.
     */
    public static final Operator MIN = new Operator("min", Operator.OperatorType.BRACKETED, 2, 200) {
        @Override
        public final double apply(final double... args) {
            double result = Double.POSITIVE_INFINITY;
            for (final double arg : args) {
                if (arg < result) {
                    result = arg;
                }
            }
            assert result != Double.POSITIVE_INFINITY;
            return result;
        }

        @Override
        public boolean isValidArgCount(final int count) {
            return count > 0;
        }
    };

    public static final Operator SQRT = new Operator("sqrt", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            // A negative argument gives NaN, so sqrt(-1) is not replaced by a constant.
            return Math.sqrt(args[0]);
        }
    };

    public static final Operator EXP = new Operator("exp", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.exp(args[0]);
        }
    };

    public static final Operator ABS = new Operator("abs", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.abs(args[0]);
        }
    };

    public static final Operator CEIL = new Operator("ceil", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.ceil(args[0]);
        }
    };

    public static final Operator FLOOR = new Operator("floor", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.floor(args[0]);
        }
    };

    public static final Operator TAN = new Operator("tan", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.tan(args[0]);
        }
    };

    public static final Operator SIN = new Operator("sin", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.sin(args[0]);
        }
    };

    public static final Operator COS = new Operator("cos", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.cos(args[0]);
        }
    };

    public static final Operator ATAN = new Operator("atan", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.atan(args[0]);
        }
    };

    public static final Operator ASIN = new Operator("asin", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.asin(args[0]);
        }
    };

    public static final Operator ACOS = new Operator("acos", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            return Math.acos(args[0]);
        }
    };

    /**
     * Takes no arguments and ignores any given; the constant folder only folds operators with at
     * least one argument, so pi() stays a call in the codes rather than a stored constant.
     */
    public static final Operator PI = new Operator("pi", Operator.OperatorType.BRACKETED, 0, 200) {
        @Override
        public double apply(final double... args) {
            return Math.PI;
        }
    };

    // Boolean comparisons.
    public static final Operator AND = new Operator("and", Operator.OperatorType.BRACKETED, 2, 200) {
        @Override
        public final double apply(final double... args) {
            // Any zero argument makes the result 0, otherwise 1: and(1,0,5) gives 0 and and(2,3)
            // gives 1.
            double result = 1;
            for (final double arg : args) {
                if (arg == 0) {
                    result = 0;
                    break;
                }
            }
            return result;
        }

        // Accepts one or more arguments, overriding the declared count of 2.
        @Override
        public boolean isValidArgCount(final int count) {
            return count > 0;
        }
    };

    public static final Operator OR = new Operator("or", Operator.OperatorType.BRACKETED, 2, 200) {
        @Override
        public final double apply(final double... args) {
            // Returns 1 as soon as any argument is nonzero, else 0: or(0,0,3) gives 1.
            double result = 0;
            for (final double arg : args) {
                if (arg != 0) {
                    result = 1;
                    break;
                }
            }
            return result;
        }

        @Override
        public boolean isValidArgCount(final int count) {
            return count > 0;
        }
    };

    public static final Operator IF = new Operator("if", Operator.OperatorType.BRACKETED, 3, 200) {
        @Override
        public final double apply(final double... args) {
            // Both branches arrive already computed as doubles; a nonzero test picks the second
            // argument, so if(0,4,9) gives 9.
            final double test = args[0];
            final double result1 = args[1];
            final double result2 = args[2];
            return test != 0 ? result1 : result2;
        }
    };

    public static final Operator NOT = new Operator("not", Operator.OperatorType.BRACKETED, 1, 200) {
        @Override
        public final double apply(final double... args) {
            // Maps 0 to 1 and every other value, NaN included, to 0.
            return args[0] != 0 ? 0 : 1;
        }
    };

    /**
     * Collect the operators declared as fields in this class.
     * @return  the list of operators that are declared by this class
     */
    public static Collection<Operator> listFunctions() {
        final List<Operator> result = Lists.newLinkedList();
        // Keeps fields whose declared type is exactly Operator; the anonymous subclasses still
        // count because the test is on the field's type, not the value's class. getDeclaredFields
        // promises no particular order.
        for (final Field nextField : Operators.class.getDeclaredFields()) {
            if (nextField.getType() == Operator.class) {
                try {
                    // The fields are static, so the object passed to get is ignored.
                    final Operator nextFunction = (Operator) nextField.get(Operators.class);
                    result.add(nextFunction);
                } catch (final IllegalAccessException e) {
                    // An unreadable field is logged and skipped, so the returned list then lacks
                    // that operator instead of the call failing.
                    Log.logObjectWithThrowable("WARNING: can't access field: " + nextField.getName(), e);
                }
            }
        }
        return result;
    }
}
