package bratenia.ccma.overlay;

/**
 * Told by {@link OverlayValues} when the value kept for an overlay changes. Called on the FX thread.
 */
public interface OverlayValueListener {

    /**
     * @param overlay the overlay whose value changed
     * @param value its new value
     */
    void valueChanged(FileLine overlay, double value);
}
