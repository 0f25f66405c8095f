package bratenia.ccma.core.model.compound.listener;

/**
 * A {@link CompoundListener} that ignores every change; subclasses override the ones they need.
 */
public abstract class SelectionListenerAdapter implements CompoundListener {

    @Override
    public void uuidChanged() {
        // ignored unless overridden
    }

    @Override
    public void peakDataChanged() {
        // ignored unless overridden
    }

    @Override
    public void timestampChanged() {
        // ignored unless overridden
    }

    @Override
    public void compoundNumberChanged() {
        // ignored unless overridden
    }

    @Override
    public void nameChanged() {
        // ignored unless overridden
    }

    @Override
    public void formulaChanged() {
        // ignored unless overridden
    }

    @Override
    public void peakWidthChanged() {
        // ignored unless overridden
    }

    @Override
    public void descriptionChanged() {
        // ignored unless overridden
    }

    @Override
    public void massRangeChanged() {
        // ignored unless overridden
    }

    @Override
    public void authorChanged() {
        // ignored unless overridden
    }

    @Override
    public void concentrationExpnChanged() {
        // ignored unless overridden
    }

    @Override
    public void peaksChanged(int clusterIndex, boolean added) {
        // ignored unless overridden
    }

    @Override
    public void centerExpnChanged(int clusterIndex) {
        // ignored unless overridden
    }

    @Override
    public void widthExpnChanged(int clusterIndex) {
        // ignored unless overridden
    }

    @Override
    public void peakAddedOrRemoved(int clusterIndex, int peakIndex, boolean added) {
        // ignored unless overridden
    }

    @Override
    public void heightChanged(int clusterIndex, int peakIndex) {
        // ignored unless overridden
    }

    @Override
    public void widthChanged(int clusterIndex, int peakIndex) {
        // ignored unless overridden
    }

    @Override
    public void positionChanged(int clusterIndex, int peakIndex) {
        // ignored unless overridden
    }
}
