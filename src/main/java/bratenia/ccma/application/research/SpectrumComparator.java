/*
 * Scores how well a compound's predicted peaks match a measured spectrum and returns two
 * percentages. For each peak cluster it scales the peaks' heights and widths and converts their
 * positions from PPM into points. It renders those peaks through a Baseline into a fitted trace,
 * then compares the fitted and measured values over the union of the peaks' ranges. Index 0 holds
 * the best squared correlation over all clusters, and index 1 holds the best overlap ratio.
 */
package bratenia.ccma.application.research;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.range.DoubleRange;

import java.util.ArrayList;
import java.util.List;

public final class SpectrumComparator {

    public static double[] computeSimilarity( Compound compound, Spectrum2 spectrum2 ) {

        double[] simValues = {
                0.0,
                0.0
        };

        // A null compound yields {0.0, 0.0} before the spectrum is touched.
        if ( compound == null ) {
            return simValues;
        }

        final double hScale = spectrum2.getHeightScale();
        final double wScale = spectrum2.getWidthScale();
        double[] values = spectrum2.getValues();
        // The height cutoff scales with the spectrum. With hScale 1000, epsilon is 0.01, so peaks
        // whose raw height is below 1e-5 are left out of both the fit and the range.
        final double epsilon = hScale * 0.00001;
        double bestSim1 = 0.0;
        double bestSim2 = 0.0;

        for ( int i = 0; i < compound.getClusterCount(); i++ ) {

            // The compound must be a PeakClusterSet here, or the cast throws ClassCastException.
            int count = ((PeakClusterSet) compound).getPeakCount( i );
            List<Peak> peaks = new ArrayList<>();

            DoubleRange spectrumRange = null;

            for ( int j = 0; j < count; j++ ) {
                double H = compound.heightValue( i, j ) * hScale;
                if ( H < epsilon ) {
                    continue;
                }
                double W = compound.widthValue( i, j ) * wScale;
                double X = spectrum2.convert( Unit.PPM, Unit.PTS, compound.positionValue( i, j ) );

                // Each kept peak adds a range built from its point position, its width and the
                // factor 0.85. Joining these by union makes spectrumRange span every kept peak of
                // the cluster.
                final DoubleRange thisRange = RangeFactory.create( X, W, 0.85 );

                if ( spectrumRange == null ) {
                    spectrumRange = thisRange;
                } else {
                    spectrumRange = spectrumRange.union( thisRange );
                }

                peaks.add( Peak.create( H, X, W ) );
            }

            // A cluster with no kept peaks, either empty or all below epsilon, leaves both best
            // values unchanged.
            if ( spectrumRange != null ) {
                for ( int ippm = spectrumRange.toIntRange().getLower(); ippm <= spectrumRange.toIntRange().getUpper(); ippm++ ) {
                }

                // The fitted buffer spans the whole spectrum, so range indices address fitted and
                // values alike. Every index in the range must therefore lie within 0..length-1.
                double[] fitted = new double[spectrum2.getLength()];

                Peak[] peakArray = peaks.toArray( new Peak[peaks.size()] );
                Baseline baseline1 = new Baseline( peakArray );
                baseline1.render( false, new double[][] { fitted } );

                // compute correlation
                double sumTT = 0.0;
                double sumFF = 0.0;
                double sumNN = 0.0;
                double leftSum = 0.0;
                double rightSum = 0.0;

                for ( int ippm = spectrumRange.toIntRange().getLower(); ippm <= spectrumRange.toIntRange().getUpper(); ippm++ ) {
                    sumTT += fitted[ippm] * values[ippm];
                    sumFF += fitted[ippm] * fitted[ippm];
                    sumNN += values[ippm] * values[ippm];

                    leftSum += Math.max( fitted[ippm], values[ippm] );
                    rightSum += Math.min( fitted[ippm], values[ippm] );
                }

                // This is the squared correlation without mean removal, so the scale of either
                // trace cancels out. With fitted {1,2} and values {2,4}: sumTT=10, sumFF=5 and
                // sumNN=20, giving 100/5/20*100 = 100.
                double sim1 = sumTT * sumTT / sumFF / sumNN * 100.0;
                bestSim1 = Math.max( bestSim1, sim1 );

                // Overlap ratio: the sum of pointwise minima over the sum of pointwise maxima.
                // With fitted {1,2} and values {2,4}: 3/6*100 = 50, so unlike sim1 this score
                // drops when the amplitudes differ.
                double sim2 = rightSum / leftSum * 100.0;
                bestSim2 = Math.max( bestSim2, sim2 );
            }
        }

        // The result keeps the best single cluster for each measure, not an average over clusters.
        simValues[0] = bestSim1;
        simValues[1] = bestSim2;

        return simValues;
    }
}
