package bratenia.ccma.experiment;

/**
 * An immutable adjustment factor.
 */
public final class Factor {
}
