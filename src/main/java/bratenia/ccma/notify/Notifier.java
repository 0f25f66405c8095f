package bratenia.ccma.notify;

import bratenia.utils.fxthread.ListenerRegistry;

/**
 * A class that provides notifying functionality to derived classes only. Other classes can only register listeners
 * as permitted by the inherited public methods.
 * 
 */
public abstract class Notifier
{

  /**
   * Notifiers can be added and stopped at any time after construction.
   */
  private final ListenerRegistry<StateListener> listeners;

  private boolean stopped = false;

  public Notifier()
    {
    this.listeners = new ListenerRegistry<>();
    }

  /**
   * Clears all listeners and stops any further notification.
   */
  public void dispose()
    {
    listeners.clear();
    stopped = true;
    }

  /**
   * Hands the listener and the given parameters to the listener registry.
   * 
   * @see #notifyStateChanged(Object)
   * @see #dispose()
   */
  public final synchronized void fire(final StateListener listener, final Object... params)
    {
    // The leading false flag is passed on to the registry unchanged; the overload below, without
    // params, takes the listener off again.
    listeners.addListener(false, listener, params);
    }

  /**
   * Hands the listener to the listener registry without parameters.
   */
  public final synchronized void fire(final StateListener listener)
    {
    listeners.removeListener(listener, new Object[0]);
    }

  /**
   * Notifies all listeners that the state of the object has been changed. This call does nothing once the notifier
   * has been {@linkplain #dispose() disposed}.
   * 
   * @see #fire(StateListener)
   * @see #dispose()
   * @see ListenerRegistry#fireFor(Object, Fireable)
   */
  /**
   * Registers the listener for the given keys; with no keys it hears every change.
   */
  public final synchronized void addStateListener(final StateListener listener, final Object... keys)
    {
    listeners.addListener(false, listener, keys);
    }

  /**
   * Removes the listener from every key it was registered for.
   */
  public final synchronized void removeStateListener(final StateListener listener)
    {
    listeners.removeListener(listener);
    }

  public final void addListener(final StateListener listener, final Object... keys)
    {
    addStateListener(listener, keys);
    }

  public final void removeListener(final StateListener listener)
    {
    removeStateListener(listener);
    }

  protected final synchronized void notifyStateChanged(final Object source)
    {
    if (!stopped)
      {
      listeners.fireFor(source, listener -> listener.stateChanged(source));
      }
    }
  }
