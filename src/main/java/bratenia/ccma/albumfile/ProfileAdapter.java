package bratenia.ccma.albumfile;

/**
 * A {@link ProfileObserver} to extend, overriding only the events of interest.
 */
public abstract class ProfileAdapter implements ProfileObserver {
}
