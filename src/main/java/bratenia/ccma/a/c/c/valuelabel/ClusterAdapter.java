package bratenia.ccma.a.c.c.valuelabel;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * An interface for the children nodes of the cluster labels.
 * 
 * The functionality of this interface is limited, but it accounts for the most fundamental part of the functionality
 * of the cluster adapter - position information. The adapter provides the position in both PPM and PTS space. This
 * allows the cluster labels to operate in both PTS and PPM space as they wish.
 * 
 * Also, to ensure tidy syntax for clients, this "interface" is provided as an abstract class. Note that the constructor
 * throws exceptions on null base parameters.
 */
public abstract class ClusterAdapter<T extends Comparable<T>> implements Comparable {

    // instances
    private final ChartContext chart;
    /**
     * The id breaks ties in ordering, and hashCode depends on it alone.
     */
    private final T clusterId;
    private double pts;
    private double ppm;
    private DoubleRange annotation;

    // methods

    public ClusterAdapter(final ChartContext a_chart, final T a_clusterId) {
        Preconditions.checkArgument(a_chart != null);
        Preconditions.checkArgument(a_clusterId != null);

        this.chart = a_chart;
        this.clusterId = a_clusterId;
    }

    /** central method for computing the PPM position. */
    protected abstract double computePpm();

    /**
     * A central method to compute the annotation interval of this cluster.
     * 
     * We allow descendants to choose the representation of the annotation.
     * 
     * @return - the annotation range, if no range is appropriate a degenerative or Infinite range should be returned.
     */
    protected abstract DoubleRange createAnnotation();

    protected final ChartContext getChart() {
        return this.chart;
    }

    /**
     * Orders clusters by pts position first, then by cluster id, and then by annotation range.
     * Only when all three are equal does it return 0, which makes equals true.
     */
    public final int compareWith(final ClusterAdapter<T> a_o) {

        final double f = getPts();
        final double fP = a_o.getPts();
        int result;

        if (f > fP) {
            result = 1;
        } else if (f < fP) {
            result = -1;
        } else {
            // we then compare the cluster id
            result = this.clusterId.compareTo(a_o.clusterId);

            // if this is indifferent, compare the annotation range
            if (result == 0) {
                DoubleRange r = getAnnotation();
                DoubleRange rX = a_o.getAnnotation();

                // After updateValues the annotation is never null, so these null branches only
                // guard the ordering.
                if (r == null && rX != null) {
                    result = -1;
                } else if (r != null && rX == null) {
                    result = 1;
                } else {
                    result = r.compareRange(rX);
                }
            }
        }

        return result;
    }

    @Override
    public final boolean equals(Object a_obj) {
        boolean result = false;

        if (a_obj instanceof ClusterAdapter) {
            result = compareWith((ClusterAdapter) a_obj) == 0;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Objects that are equal have the same id, because a compare of 0 needs equal ids, so
        // hashing on the id alone keeps the hash contract.
        return this.clusterId.hashCode();
    }

    @Override
    public final String toString() {
        // Cuts ppm to two decimals by truncating toward zero, for example 1.2378 becomes 1.23.
        return "[ClusterAdapter: " + this.clusterId + "(" + ((int) (getPpm() * 100.0)) / 100.0 + " ppm)]";
    }

    // accessors/mutators

    /** the cluster id of this adapter. */
    public final T getClusterId() {
        return this.clusterId;
    }

    /** the position of this cluster, in ppm. */
    public final double getPpm() {
        // annotation doubles as the "computed" flag. Values are calculated once on first access
        // and never recomputed, even if the spectrum changes later.
        if (this.annotation == null) {
            updateValues();
        }

        return this.ppm;
    }

    /** the position of this cluster, in pts. */
    public final double getPts() {
        if (this.annotation == null) {
            updateValues();
        }

        return this.pts;
    }

    /** the annotation range of this cluster, infinite if none was created */
    public final DoubleRange getAnnotation() {
        if (this.annotation == null) {
            updateValues();
        }

        return this.annotation;
    }

    private void updateValues() {
        this.ppm = computePpm();
        // This needs a loaded spectrum in the chart settings on first access.
        this.pts = this.chart.getSettings().getSpectrum().convert(Unit.PPM, Unit.PTS, this.ppm);
        this.annotation = createAnnotation();

        // A null from createAnnotation would make every later access recompute, so it is replaced
        // with INFINITE to mark the values as computed.
        if (this.annotation == null) {
            this.annotation = DoubleRange.INFINITE;
        }
    }

    @Override
    public int compareTo(Object obj) {
        return this.compareWith((ClusterAdapter) obj);
    }

}
