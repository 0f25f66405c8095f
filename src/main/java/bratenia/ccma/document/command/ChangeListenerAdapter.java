package bratenia.ccma.document.command;

/**
 * A {@link DocumentListener} to extend, overriding only the events of interest.
 */
public abstract class ChangeListenerAdapter implements DocumentListener
{
}
