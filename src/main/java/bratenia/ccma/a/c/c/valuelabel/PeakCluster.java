/*
 * Adapts one cluster of a compound, picked by the key's index, for display in a ClusterPane.
 * Subclasses supply updateValues, which yields the visible compound; both computed values call it
 * first and fall back to 0.0 or null when there is none. The annotation is built in ppm from the
 * cluster's peaks, chosen between a peak-widened cluster range and the bare peak range, and
 * returned in points.
 */
package bratenia.ccma.a.c.c.valuelabel;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

/* Cluster adapter implementation for peak clusters. */
public abstract class PeakCluster extends ClusterAdapter<Integer> {
    
    /**
     * Its index picks the cluster inside the compound and is also handed to the superclass.
     */
    private final ClusterKey clusterKey;
    
    /**
     * Constructor
     * 
     * @param ctx
     *            associated chart context; may not be null
     * @param clusterKey 
     *            cluster key; may not be null
     */
    protected PeakCluster(ChartContext ctx, ClusterKey clusterKey) {
        super(ctx, clusterKey.getIndex());
        Preconditions.checkNotNull(ctx);
        this.clusterKey = clusterKey;
    }
    
    /** Returns the currently visible compound, or null */
    protected abstract Compound updateValues();
    
    /** {@inheritDoc} */
    @Override
    protected double computePpm() {
        final Compound visibleCompound = updateValues();
        final int index = this.clusterKey.getIndex();
        return visibleCompound == null ? 0.0 : visibleCompound.getClusterCenter(index);
    }
    
    /** {@inheritDoc} */
    @Override
    protected DoubleRange createAnnotation() {
        final double clusterMinWidth = 0.2;
        
        final Spectrum2 s2d = this.getChart().getSettings().getSpectrum();
        final Compound visibleCompound = updateValues();
        final int index = this.clusterKey.getIndex();
        
        if( visibleCompound == null )
            return null;
        
        // The spectrum's data range in ppm, used to check whether the compound's cluster range
        // lies inside the data.
        final DoubleRange plotRange = s2d.convertRange(Unit.PTS, Unit.PPM, s2d.getDataRange());
        final double peakCenter = visibleCompound.getClusterCenter(index);
        // Starting as a point at the center keeps the center inside the range even with no peaks.
        DoubleRange rawRange = new DoubleRange(peakCenter, peakCenter);
        
        // Needs the compound to be a PeakClusterSet; any other type fails the cast.
        for( int i = 0, n = ((PeakClusterSet)visibleCompound).getPeakCount(index); i < n; i++ ) {
            double center = visibleCompound.getPeakCenter(index, i) - peakCenter;
            // The half-width of each peak is six scaled peak widths divided by the magnet frequency (Hz to ppm); the
            // union of these makes up rawRange around the cluster center.
            double sizePx = s2d.getPeakWidthScale() * visibleCompound.getPeakWidth(index, i) * 6 / s2d.getMagnetFreq();
            rawRange = rawRange.union(new DoubleRange(peakCenter + center - sizePx, peakCenter + center + sizePx));
        }
        
        DoubleRange granularRange = visibleCompound.getClusterRange(index);
        
        // A cluster range reaching outside the data is replaced by the bare peak range.
        if( !plotRange.encloses((Range)granularRange) ) {
            granularRange = rawRange;
        }
        else {
            // Otherwise each peak's offset from the center, widened by its half-width, is applied
            // to both ends of the cluster range stretched to include the center.
            final double lower = Math.min(peakCenter, granularRange.lowerValue());
            final double upper = Math.max(peakCenter, granularRange.upperValue());
            
            for( int i = 0, n = ((PeakClusterSet)visibleCompound).getPeakCount(index); i < n; i++ ) {
                double center = visibleCompound.getPeakCenter(index, i) - peakCenter;
                double sizePx = s2d.getPeakWidthScale() * visibleCompound.getPeakWidth(index, i) * 6 / s2d.getMagnetFreq();
                granularRange = granularRange.union(new DoubleRange(lower + center - sizePx, upper + center + sizePx));
            }
        }
        
        // E.g. a peak range 0.1 ppm wide inside a 0.4 ppm cluster range gives 0.25, which keeps
        // the cluster range; 0.05 / 0.4 = 0.125 falls back to the peak range, as does a zero-width
        // cluster range.
        final double clusterFrac = granularRange.isPoint() ? 0.0 : rawRange.length() / granularRange.length();
        final boolean isWiderThanMin = (clusterFrac >= clusterMinWidth);
        final DoubleRange annotPts = isWiderThanMin ? granularRange : rawRange;
        
        // The chosen range is returned in points.
        return s2d.convertRange(Unit.PPM, Unit.PTS, annotPts);
    }
    
}
