package bratenia.ccma.model.math;

/**
 * Base class of message bundles. A bundle text that has a singular and a plural form holds both,
 * separated by {@code |}; patterns use {@code %s} placeholders.
 */
public abstract class ConverterBase {

    /** Separates the singular form of a text from its plural form. */
    private static final String FORM_SEPARATOR = "|";

    /**
     * Only subclasses holding the messages are created.
     */
    protected ConverterBase() {
        super();
    }

    /**
     * Fills the placeholders of a pattern.
     *
     * @param pattern text with {@code %s} placeholders
     * @param args values for the placeholders, in order
     * @return the filled text
     */
    public static String printf(String pattern, Object... args) {
        // String.format throws if the pattern needs more arguments than are given; extra arguments
        // are ignored.
        return String.format(pattern, args);
    }

    /**
     * @param text a text with a singular and a plural form
     * @return the singular form, or the whole text if it has one form only
     */
    public static String singular(String text) {
        final int separator = text.indexOf(FORM_SEPARATOR);
        // Only the first separator splits, so "file|files" gives "file". A null text throws
        // NullPointerException.
        return (separator < 0) ? text : text.substring(0, separator);
    }

    /**
     * @param text a text with a singular and a plural form
     * @return the plural form, or the whole text if it has one form only
     */
    public static String plural(String text) {
        final int separator = text.indexOf(FORM_SEPARATOR);
        // Everything after the first separator is the plural, so "a|b|c" gives "b|c". A text
        // without a separator is returned whole by both methods.
        return (separator < 0) ? text : text.substring(separator + FORM_SEPARATOR.length());
    }

    /**
     * @param text a text with a singular and a plural form
     * @param plural whether the plural form is wanted
     * @return the chosen form
     */
    public static String pluralize(String text, boolean plural) {
        return plural ? plural(text) : singular(text);
    }
}
