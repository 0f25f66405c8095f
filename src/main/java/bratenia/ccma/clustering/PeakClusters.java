/*
 * Static entry points for clustering over a ppm range. Both cluster methods convert the range ends
 * to points before delegating: refineClusters to a PeakFitter seeded with existing peaks, and
 * findClusters to a ClusterGenerator that starts from none. sumSquaredResiduals scores a peak list
 * by rebuilding the spectrum as a sum of Lorentzians and comparing it with the original.
 */
package bratenia.ccma.clustering;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.peak.model.Peak;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.range.DoubleRange;

import java.util.List;

public final class PeakClusters
{
    
    /**
     * data is iterated without a null check, so it must not be null.
     */
    public static final List<Peak> refineClusters(Spectrum2 spectrum, double[] v, DoubleRange range, List<Peak> data, CancelCheck monitor, ProgressListener listener) {
        
        if (spectrum == null || range == null) {
            throw new IllegalArgumentException();
        }
        PeakFitter fitter = new PeakFitter(false);
        
        double maxWidth = 0;
        // An empty list leaves it at 0.
        for (Peak peak : data) {
            maxWidth = Math.max(maxWidth, peak.width);
        }
        
        // Example: a widest peak of 4 with a standard width of 10 gives a multiplier of 4 * 5 / 10
        // = 2.
        fitter.setWidthMultiplier(maxWidth*5/spectrum.getStandardWidth());
           
        double startPts = spectrum.convert(Unit.PPM, Unit.PTS, range.lowerValue().doubleValue());
        double endPts = spectrum.convert(Unit.PPM, Unit.PTS, range.upperValue().doubleValue());
        
        DoubleRange pointsRange = new DoubleRange(startPts, endPts);

        return fitter.fitPeaks(spectrum, v, pointsRange, data, monitor, listener);
        
    }

    
    public static final List<Peak> findClusters(Spectrum2 spectrum, double[] v, DoubleRange range, CancelCheck monitor, ProgressListener listener) {
        if (spectrum == null || range == null) {
            throw new IllegalArgumentException();
        }
        ClusterGenerator generator = new ClusterGenerator();

        double startPts = spectrum.convert(Unit.PPM, Unit.PTS, range.lowerValue().doubleValue());
        double endPts = spectrum.convert(Unit.PPM, Unit.PTS, range.upperValue().doubleValue());

        DoubleRange pointsRange = new DoubleRange(startPts, endPts);
        
        // Passes null for the points because generateClusters rejects any existing list.
        return generator.generateClusters(spectrum, v, pointsRange, null, monitor, listener);

    }

    /**
     * min and max are inclusive indices and must lie within vo, since the model array has vo's
     * length. Points outside that window are neither modelled nor counted in the error.
     */
    public static final double sumSquaredResiduals(double[] vo, List<Peak> peaks, final int min, final int max) {
        if (vo == null || peaks == null) {
            throw new IllegalArgumentException();
        }
        // return the residual error between our basis points at the solution level
        // and the original spectrum
        
        double[] v = new double[vo.length];
        double x, a, w;

        for (Peak p : peaks) {
            a = p.amplitude;
            x = p.position;
            // Squared once per peak because the Lorentzian helper takes the squared width.
            w = p.width * p.width;

            for (int i = min; i <= max; i++) {
                v[i] += RangeFactory.lorentzianWithSquaredWidth(i, a, x, w);
            }
        }

        double error = 0, residual;

        for (int i = min; i <= max; i++) {
            residual = v[i] - vo[i];
            error += residual * residual;
        }

        return error;
    }
}
