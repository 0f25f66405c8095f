package bratenia.ccma.ui.subtraction;

import bratenia.ccma.files.FilesHost;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.utils.fxthread.Callback2;

import javafx.beans.InvalidationListener;

/**
 * Draw the subtraction line between the selected operands.
 */
public class SubtractionController extends OverlayLineManager {

    private final FilesHost owner;
    // Last item created.
    private SubtractionItem pair = null;
    // Gets refreshed
    private AbstractPathWidget subtractee = null;
    private AbstractPathWidget subtractor = null;

    private Callback2 refreshTask = null;
    private StateListener selectionListener;
    private InvalidationListener observableListener;

    public SubtractionController(FilesHost owner) {
        super(owner);
        this.owner = owner;
        registerListeners();
    }

    @Override
    public void dispose() {
        clearAndDispose();
    }

    /**
     * Removes the subtraction line and the listeners, then disposes the canvas.
     */
    public void clearAndDispose() {
        // line clean up here
        unregisterListeners();
        if (pair != null) {
            getWidgets().remove(pair);
            pair.dispose();
        }
        pair = null;
        subtractee = null;
        subtractor = null;
        super.dispose();
    }

    private void registerListeners() {
        refreshTask = new Callback2() {
            @Override
            public void call() {
                updateSubtractionItem();
            }
        };
        // The state listener and the list listener both run through the same Callback2 task.
        selectionListener = (source) -> refreshTask.invoke();
        owner.getSubtractionPair().addStateListener(selectionListener,
                SubtractionPair.Role.SUBTRACTEE, SubtractionPair.Role.SUBTRACTOR);
        observableListener = observable -> refreshTask.invoke();
        // Adding or removing pair inside updateSubtractionItem also changes this list, so it
        // triggers this listener again. On that call the check finds the item already correct and
        // does nothing more.
        getWidgets().addListener(observableListener);
    }

    private void unregisterListeners() {
        owner.getSubtractionPair().removeStateListener(selectionListener);
        getWidgets().removeListener(observableListener);
    }

    private void updateSubtractionItem() {
        SubtractionPair options = owner.getSubtractionPair();

        // First find the operands.
        AbstractPathWidget subtractor = null;
        AbstractPathWidget subtractee = null;
        final Object subtracteeKey = options.getMinuend();
        final Object subtractorKey = options.getSubtrahend();

        // If several widgets share a key, the last one in the list wins.
        for (Widget widget : getWidgets()) {
            if (widget instanceof AbstractPathWidget) {
                final AbstractPathWidget path = (AbstractPathWidget) widget;
                Object key = path.getSelectedItem();
                if (key != null) {
                    if (key.equals(subtracteeKey)) {
                        subtractor = path;
                    }
                    if (key.equals(subtractorKey)) {
                        subtractee = path;
                    }
                }
            }
        }
        this.subtractor = subtractor;
        this.subtractee = subtractee;
        /* Stop if current item is already the correct one. */
        boolean cameNull = subtractor == null || subtractee == null;
        final boolean same;
        if (cameNull) {
            same = pair == null;
        } else {
            // The current item is kept only when both operands are the very same instances it was
            // built with.
            same = (pair != null && pair.getSubtrahend() == subtractee && pair.getMinuend() == subtractor);
        }
        if (!same) {
            // Toss current.
            if (pair != null) {
                getWidgets().remove(pair);
                pair.dispose();
                pair = null;
            }
            // Create new.
            if (!cameNull) {
                // The old item is always removed and disposed before a new one is added, so at
                // most one item is in the list at a time.
                pair = new SubtractionItem(subtractor, subtractee, owner);
                getWidgets().add(pair);
            }
        }
    }
}
