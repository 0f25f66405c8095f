package bratenia.ccma.ui.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.utils.fxthread.ListenerRegistry;

/**
 * The model that the pages of a {@link Wizard} share. Subclasses hold the wizard's settings and
 * report each change with {@link #firePropertyChanged(Object)}; listeners register for the
 * properties they care about, or for all of them.
 */
public abstract class WizardModelBase {

    private final ListenerRegistry<StateListener> listeners = new ListenerRegistry<>();

    /**
     * Registers a listener for the given properties; with none, it hears every change. The
     * listener receives the changed property.
     */
    public final void addListener(final StateListener listener, final Object... properties) {
        // With no properties given, the listener hears every change.
        listeners.addListener(false, listener, properties);
    }

    /**
     * This is another name for addListener. All three names share one registry, so any remove
     * method drops a listener added with any of them.
     */
    public final void addStateListener(final StateListener listener, final Object... properties) {
        addListener(listener, properties);
    }

    public final void addChangeListener(final StateListener listener, final Object... properties) {
        addListener(listener, properties);
    }

    /**
     * Removes the listener from all the properties it was registered for.
     */
    public final void removeListener(final StateListener listener) {
        listeners.removeListener(listener);
    }

    public final void removeStateListener(final StateListener listener) {
        removeListener(listener);
    }

    public final void removeChangeListener(final StateListener listener) {
        removeListener(listener);
    }

    /**
     * Tells the listeners of the given property, and those of all properties, that it changed.
     */
    protected final void firePropertyChanged(final Object property) {
        // The listener receives the changed property.
        listeners.fireFor(property, listener -> listener.stateChanged(property));
    }

    /**
     * Tells every listener that the model changed as a whole.
     */
    public void notifyChanged() {
        // Here the listener receives the model itself instead of a property, which lets it tell a
        // whole-model change from a single property change.
        listeners.fireAll(listener -> listener.stateChanged(this));
    }

    /**
     * A text describing the settings chosen, written to the log when the wizard finishes.
     */
    public abstract String getDetails();

    /**
     * Drops all listeners; called when the wizard is torn down.
     */
    public void dispose() {
        // Listeners must register again to hear changes after this.
        listeners.clear();
    }
}
