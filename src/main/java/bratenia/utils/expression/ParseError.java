package bratenia.utils.expression;

/**
 * The first reason an expression text could not be parsed.
 */
public enum ParseError {
    /**
     * A failed parse reports only one of these: the first failure it met.
     */
    EMPTY_EXPRESSION,
    UNTERMINATED_COMMENT,
    MISSING_TERM,
    SYNTAX_ERROR,
    UNMATCHED_BRACKETS,
    WRONG_NUM_ARGS
}
