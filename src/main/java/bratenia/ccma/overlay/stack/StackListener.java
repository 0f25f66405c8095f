package bratenia.ccma.overlay.stack;

import bratenia.ccma.overlay.FileLine;

/**
 * Told by an {@link OverlayStackModel} when the stack amount or the weight of an overlay changes.
 * Called on the FX thread.
 */
public interface StackListener {

    /** @param newAmount the stack amount just set, not negative */
    void stackAmountChanged(double newAmount);

    /**
     * @param overlay the overlay whose weight changed
     * @param newValue its new weight
     */
    void weightChanged(FileLine overlay, double newValue);
}
