package bratenia.ccma.device;

/**
 * A {@link ConnectionListener} to extend, overriding only the events of interest.
 */
public abstract class CompoundSetAdapter implements ConnectionListener {
}
