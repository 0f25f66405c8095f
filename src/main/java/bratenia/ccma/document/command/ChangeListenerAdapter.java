package bratenia.ccma.document.command;

/**
 * A {@link ChangeListener2} to extend, overriding only the events of interest.
 */
public abstract class ChangeListenerAdapter implements ChangeListener2
{
}
