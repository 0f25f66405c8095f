package bratenia.utils.expression;

/**
 * An expression that cannot be evaluated: a missing variable, a value out of the allowed kind, or a failure inside
 * an operator.
 */
public class ModelException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ModelException(final String message) {
        super(message);
    }

    public ModelException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
