package bratenia.ccma.analysis.peaks;

import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * Finds a window around the water peak whose edges have dropped to within noise.
 */
public final class WaterRegionFinder
//===============================
{

    /**
     * Attempts to find a smaller region of a shorter length around the indicated sweep width around the HDO region
     * Outer edges of region have to have low intensities (less than 15x the noise algorithm estimate)
     * @param spectrum the spectrum to search
     * @param tempCorrection whether to centre the region on the temperature corrected calibration position
     * @return the region in point space in a DoubleRange object
     */
    public static final DoubleRange findRegion(Spectrum2 spectrum, boolean tempCorrection) //-------------------------------------------------------------------------------------------------------
    {
        Preconditions.checkNotNull(spectrum);
        double resolution = spectrum.getMagnetFreq();
        double scale = spectrum.getSpectralWidth();
        double[] values = spectrum.getValues();
        // Resolution and scale must both be above 1, and there must be at least 3 values.
        Preconditions.checkArgument(resolution > 1);
        Preconditions.checkArgument(scale > 1);
        Preconditions.checkNotNull(values);
        Preconditions.checkArgument(values.length > 2);
        int centre1;
        if (tempCorrection) {
            CalibrationPeak calibration = spectrum.getCalibration();
            double calPeakCentre = calibration.getPosition();
            // The calibration phase is read at the default pH only.
            double calPeakPH = calibration.getPhase().valueAt(PhValue.DEFAULT);
            double temp = spectrum.getTemperature();
            // -5003.0 marks a temperature that was never set, and is replaced with 298 K.
            if (temp == -5003.0) {  // Take a code default value (room temperature for now)
                temp = 298.0;
            }
            // Moves the calibration position by the ppm difference between the
            // temperature-corrected water shift and the calibration phase, converted to points by
            // length*resolution/scale.
            centre1 = (int)Math.round(calPeakCentre-(temperatureCorrection(temp)-calPeakPH)*values.length*resolution/scale);
        } else {
            // Without correction the centre is the middle index, for example 500 for 1000 values.
            centre1 = values.length/2;
        }
        // The point count, not values.length, sets the window widths. Example: 32768 points give
        // an inner half-width of 1638 and an outer one of 3276.
        double sweep = spectrum.getPointCount();
        // The inner window extends 5% of the region width on each side of the centre, and the
        // outer limit 10%. The ends only move from the inner bound out toward the outer one.
        double range1 = 0.05*sweep;
        double range2 = 0.1*sweep;
        // The casts truncate toward zero, so fractional widths are dropped.
        int leftEnd1 = centre1-(int)range1;
        int rightEnd1 = centre1+(int)range1;
        int leftEnd2 = centre1-(int)range2;
        int rightEnd2 = centre1+(int)range2;
        // Every end is clamped to a valid index before values are read.
        leftEnd2 = Math.max(0, leftEnd2);
        leftEnd2 = Math.min(values.length-1, leftEnd2);
        leftEnd1 = Math.max(0, leftEnd1);
        leftEnd1 = Math.min(values.length-1, leftEnd1);
        rightEnd2 = Math.max(0, rightEnd2);
        rightEnd2 = Math.min(values.length-1, rightEnd2);
        rightEnd1 = Math.max(0, rightEnd1);
        rightEnd1 = Math.min(values.length-1, rightEnd1);
        // Find the region of reasonably small peaks we can build our model on
        final double noiseLevel = 15.0*PeakMath.estimateNoiseStd(spectrum);
        Spectrum2 spec1 = null;
        // After clamping, the inner and outer ends can coincide at an array edge; then that side
        // is not searched.
        if (leftEnd1 > leftEnd2) {
            // Stops at the outer limit even if the value is still above the threshold, so the
            // window never widens past 10% of the width.
            while (Math.abs(values[leftEnd1]) > noiseLevel && leftEnd1 > leftEnd2 && leftEnd1 > 0) {
            	--leftEnd1;
            }
        }
        if (rightEnd1 < rightEnd2) {
            // Mirrors the left search, bounded by the outer limit and the last index.
            while (Math.abs(values[rightEnd1]) > noiseLevel && rightEnd1 < rightEnd2 && rightEnd1 < values.length-1) {
            	++rightEnd1;
            }
        }
        // The result holds point indices, not ppm.
        return new DoubleRange(leftEnd1, rightEnd1);
    }

    private static final double temperatureCorrection(double temperature)
    //-------------------------------------------------------------------
    {
        // Linear in temperature: 4.742 at 300 K, falling 0.0119 per kelvin. At 298 K it gives
        // 4.7658.
        return 4.742 + (temperature - 300)*-0.0119;
    }
}
