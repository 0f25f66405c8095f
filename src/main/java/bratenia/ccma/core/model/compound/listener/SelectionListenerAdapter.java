package bratenia.ccma.core.model.compound.listener;

/**
 * A {@link CompoundListener} that ignores every change; subclasses override the ones they need.
 * Besides the compound's own events it offers coarser ones, each fired from the compound events
 * that make it up: the compound's properties, its fit settings, the clusters as a list, a
 * cluster's place, and the peaks of a cluster. A subclass that overrides a compound event without
 * calling its super method does not receive the coarser events made from it.
 */
public abstract class SelectionListenerAdapter implements CompoundListener {

    @Override
    public void uuidChanged() {
        propertiesChanged();
    }

    @Override
    public void peakDataChanged() {
        // A change of the peak data as a whole counts as a fit setting, not a property.
        settingsChanged();
    }

    @Override
    public void timestampChanged() {
        propertiesChanged();
    }

    @Override
    public void compoundNumberChanged() {
        propertiesChanged();
    }

    @Override
    public void nameChanged() {
        propertiesChanged();
    }

    @Override
    public void formulaChanged() {
        propertiesChanged();
    }

    @Override
    public void peakWidthChanged() {
        settingsChanged();
    }

    @Override
    public void descriptionChanged() {
        propertiesChanged();
    }

    @Override
    public void massRangeChanged() {
        propertiesChanged();
    }

    @Override
    public void authorChanged() {
        propertiesChanged();
    }

    @Override
    public void concentrationExpnChanged() {
        settingsChanged();
    }

    @Override
    public void peaksChanged(int clusterIndex, boolean added) {
        // Adding or removing a cluster fires both coarse events, the add or remove first and then
        // clusterChanged with rebuild true.
        clusterAddedOrRemoved(clusterIndex, added);
        clusterChanged(clusterIndex, true);
    }

    @Override
    public void centerExpnChanged(int clusterIndex) {
        // A center change is a move of the cluster itself, so it carries no peak: the peak index
        // is -1 and peaks is false.
        clusterMoved(clusterIndex, -1, false);
    }

    @Override
    public void widthExpnChanged(int clusterIndex) {
        // Here rebuild is false, as the list of clusters stays as it is.
        clusterChanged(clusterIndex, false);
    }

    @Override
    public void peakAddedOrRemoved(int clusterIndex, int peakIndex, boolean added) {
        if (added) {
            peakAdded(clusterIndex, peakIndex);
        } else {
            peakRemoved(clusterIndex, peakIndex);
        }
    }

    @Override
    public void heightChanged(int clusterIndex, int peakIndex) {
        // The coarse peak events take the peak index first, the reverse of the compound events'
        // order.
        peakChanged(peakIndex, clusterIndex);
    }

    @Override
    public void widthChanged(int clusterIndex, int peakIndex) {
        peakChanged(peakIndex, clusterIndex);
    }

    @Override
    public void positionChanged(int clusterIndex, int peakIndex) {
        // A position change fires two coarse events in this order: first peakShifted, then
        // clusterMoved with peaks true.
        peakShifted(peakIndex, clusterIndex);
        clusterMoved(clusterIndex, peakIndex, true);
    }

    /**
     * One of the compound's properties changed: its identity, name, formula, description, mass
     * range or author.
     */
    public void propertiesChanged() {
        // ignored unless overridden
    }

    /**
     * The compound's fit settings changed: its peak data as a whole, its peak width or its
     * concentration expression.
     */
    public void settingsChanged() {
        // ignored unless overridden
    }

    /**
     * A cluster was added at, or removed from, the index.
     */
    public void clusterAddedOrRemoved(int clusterIndex, boolean added) {
        // ignored unless overridden
    }

    /**
     * A cluster changed: with rebuild true the clusters were added or removed, so a list of them
     * must be built again; otherwise the cluster's width expression changed.
     */
    public void clusterChanged(int clusterIndex, boolean rebuild) {
        // ignored unless overridden
    }

    /**
     * A cluster moved: its center when peaks is false (the peak index is then -1), or the peak at
     * the index when peaks is true.
     */
    public void clusterMoved(int clusterIndex, int peakIndex, boolean peaks) {
        // ignored unless overridden
    }

    /**
     * The height or the width of a peak changed.
     */
    public void peakChanged(int peakIndex, int clusterIndex) {
        // ignored unless overridden
    }

    /**
     * The position of a peak changed.
     */
    public void peakShifted(int peakIndex, int clusterIndex) {
        // ignored unless overridden
    }

    /**
     * A peak was added to the cluster.
     */
    public void peakAdded(int clusterIndex, int peakIndex) {
        // ignored unless overridden
    }

    /**
     * A peak was removed from the cluster.
     */
    public void peakRemoved(int clusterIndex, int peakIndex) {
        // ignored unless overridden
    }
}
