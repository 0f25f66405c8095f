package bratenia.ccma.notify;

/**
 * Listens for state changes of an object; the argument names the changed state or the object that changed.
 */
@FunctionalInterface
public interface StateListener
{
    /**
     * The argument may be a state name or the changed object itself, so implementations check its
     * type.
     */
    void stateChanged(Object change);
}
