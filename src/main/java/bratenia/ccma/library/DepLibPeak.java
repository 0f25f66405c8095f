package bratenia.ccma.library;

import bratenia.utils.expression.Expression;

import com.google.common.base.Preconditions;

/**
 * A peak of a cluster of a library compound. Peaks are ordered by their ids, so two peaks of
 * one cluster with the same id count as the same peak in the cluster's sorted set.
 */
public class DepLibPeak implements Comparable<DepLibPeak> {

    private final Cluster cluster;

    private final PeakData data;

    /**
     * @param cluster the cluster the peak belongs to
     * @param data the peak's data; it is copied
     */
    protected DepLibPeak(final Cluster cluster, final PeakData data) {
        // Both arguments are checked together, and a null gives IllegalArgumentException rather
        // than NullPointerException.
        Preconditions.checkArgument(cluster != null && data != null, "received null argument");
        this.cluster = cluster;
        // The data is copied, so later changes to the caller's PeakData cannot alter this peak or
        // its id.
        this.data = new PeakData(data);
    }

    public Cluster getCluster() {
        return this.cluster;
    }

    /**
     * @return a copy of the peak's data
     */
    public PeakData getData() {
        // Returns a copy, so a caller cannot change the peak id that orders this peak in its
        // cluster's sorted set.
        return new PeakData(this.data);
    }

    public int getPeakID() {
        return this.data.getPeakID();
    }

    /**
     * @return the expression of the peak's position (ppm)
     */
    public Expression getPositionExpression() {
        return this.data.getCenterExpn();
    }

    /** @see #getPositionExpression() */
    public Expression getCenter() {
        return getPositionExpression();
    }

    /**
     * @return the expression of the peak's height
     */
    public Expression getHeightExpression() {
        return this.data.getHeightExpn();
    }

    /** @see #getHeightExpression() */
    public Expression getHeight() {
        return getHeightExpression();
    }

    /**
     * @return the expression of the peak's width
     */
    public Expression getWidthExpression() {
        return this.data.getWidthExpn();
    }

    /** @see #getWidthExpression() */
    public Expression getWidth() {
        return getWidthExpression();
    }

    /**
     * @return the expression that decides whether the peak is required (its shape condition)
     */
    public Expression getShapeExpression() {
        return this.data.getRequiredExpn();
    }

    @Override
    public int compareTo(final DepLibPeak other) {
        // Only the peak id decides the order. Peaks with equal ids compare as 0 even when their
        // other data differ.
        return Integer.compare(getPeakID(), other.getPeakID());
    }

    @Override
    public String toString() {
        return "{Peak " + getPeakID() + "}";
    }
}
