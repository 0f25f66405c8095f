package bratenia.ccma.core.model.compound.listener;

/**
 * Receives the changes of a compound: of its identity and properties, of its clusters and of
 * their peaks. {@link SelectionListenerAdapter} lets a listener pick only the changes it needs.
 */
public interface CompoundListener {

    /** The compound's UUID changed. */
    void uuidChanged();

    /** The compound's peak data changed as a whole. */
    void peakDataChanged();

    /** The compound's time stamp changed. */
    void timestampChanged();

    /** The compound's number changed. */
    void compoundNumberChanged();

    /** The compound's name changed. */
    void nameChanged();

    /** The compound's formula changed. */
    void formulaChanged();

    /** The compound's peak width changed. */
    void peakWidthChanged();

    /** The compound's description changed. */
    void descriptionChanged();

    /** The compound's mass range changed. */
    void massRangeChanged();

    /** The compound's author changed. */
    void authorChanged();

    /** The compound's concentration expression changed. */
    void concentrationExpnChanged();

    /** A cluster was added at, or removed from, the index. */
    void peaksChanged(int clusterIndex, boolean added);

    /** The center expression of the cluster changed. */
    void centerExpnChanged(int clusterIndex);

    /** The width expression of the cluster changed. */
    void widthExpnChanged(int clusterIndex);

    /** A peak was added to, or removed from, the cluster. */
    void peakAddedOrRemoved(int clusterIndex, int peakIndex, boolean added);

    /** The height of a peak changed. */
    void heightChanged(int clusterIndex, int peakIndex);

    /** The width of a peak changed. */
    void widthChanged(int clusterIndex, int peakIndex);

    /** The position of a peak changed. */
    void positionChanged(int clusterIndex, int peakIndex);
}
