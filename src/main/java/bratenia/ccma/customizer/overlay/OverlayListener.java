package bratenia.ccma.customizer.overlay;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.utils.fxthread.ListenerRegistry;

/**
 * Keeps listeners registered on the customizer's current compound and moves them when that
 * compound is replaced.
 */
public final class OverlayListener extends SpectrumController {
    private final OverlayLinesCustomizer customizer;
    private Compound dataset = null;
    private final ListenerRegistry<CompoundListener> compoundListeners = new ListenerRegistry<>();

    /**
     * Creates a new empty {@code OverlayListener} instance.
     *
     * @param customizer the customizer module associated with this instance
     */
    OverlayListener(OverlayLinesCustomizer customizer) {
        super(customizer);
        this.customizer = customizer;
        // Called before the customizer field of the parent is used for anything else, so COMPOUND
        // changes are routed through accepts from construction on.
        observeKey(OverlayLinesCustomizer.Change.COMPOUND);
    }

    @Override
    public synchronized void onDispose() {
        // Every listener added through addListener must have been removed before disposal.
        compoundListeners.assertNoListeners();
        dataset = null;
        super.onDispose();
    }

    @Override
    protected boolean accepts(Object type) {
        boolean result = super.accepts(type);
        // A COMPOUND change is always accepted, whatever the parent decides, so the listener set
        // follows the new dataset.
        if (OverlayLinesCustomizer.Change.COMPOUND.equals(type)) {
            refreshCompound();
            result = true;
        }
        return result;
    }

    public synchronized void addListener(boolean useWeakRef, CompoundListener listener) {
        compoundListeners.addListener(useWeakRef, listener);
        // With no current dataset the listener is only stored and is attached when a dataset is
        // set.
        if (dataset != null) {
            dataset.addListener(useWeakRef, listener);
        }
    }

    public synchronized void removeListener(CompoundListener listener) {
        compoundListeners.removeListener(listener);
        if (dataset != null) {
            dataset.removeListener(listener);
        }
    }

    /** Adds a listener to the changes of the current compound; see {@link #addListener(boolean, CompoundListener)}. */
    public void notifyChanged(boolean useWeakRef, CompoundListener listener) {
        addListener(useWeakRef, listener);
    }

    /** Stops telling the listener of the compound's changes; see {@link #removeListener(CompoundListener)}. */
    public void notifyChanged(CompoundListener listener) {
        removeListener(listener);
    }

    private synchronized void refreshCompound() {
        Compound store = customizer.getDataset();
        // The registry is detached from the old compound before being attached to the new one, so
        // it never listens to both; a null store leaves it attached to nothing.
        if (dataset != null) {
            dataset.getListeners().unmergeFrom(compoundListeners);
        }
        if (store != null) {
            store.getListeners().mergeFrom(compoundListeners);
        }
        dataset = store;
    }
}
