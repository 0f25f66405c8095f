package bratenia.ccma.analysis.peaks;

import bratenia.ccma.clustering.SavitzkyGolay;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.Stopwatch;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;

/**
 * Automatic phasing of a spectrum. Phase angles are found with a Brent optimizer that minimizes either the ACME
 * entropy or the area of a region of the phased spectrum, and a phase inversion is detected and corrected afterwards.
 */
public final class AutoPhaser2 {
    static final boolean TIME_EXECUTION = false;
    static final String LABEL = null;
    /**
     * The mode is a static field shared by every caller, so concurrent calls with different flags
     * affect each other; autophase alone reuses whatever the last call set.
     */
    static boolean inverting = false;

    /**
     * Sets whether the inverting search is used and then autophases the spectrum.
     */
    public static final Phasing autophaseInverting(Spectrum2 spectrum, boolean invert) {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getIntensities());
        FxThread.assertThread(false); // must not run on the FX thread

        inverting = invert;
        return autophase(spectrum);
    }

    /**
     * In inverting mode, phase0 is optimized over the whole spectrum. Otherwise phase0 is optimized over the DSS
     * region, then phase1 is optimized over the whole spectrum while pivoting around the DSS region center.
     *
     * @return the phasing found, or null if the spectrum is too small
     */
    public static final Phasing autophase(Spectrum2 spectrum) {
        FxThread.assertThread(false); // must not run on the FX thread
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spectrum.getIntensities());
        // Spectra under 1024 points return null rather than a phasing, so callers must handle
        // null.
        if (spectrum.getIntensities().length < 1024) {
            Log.logObject("Spectrum is too small to autophase");
            return null;
        }
        Log.logObject("spectrum resolution= " + spectrum.getResolution());
        Stopwatch watch = new Stopwatch();
        Log.logIfFalse(TIME_EXECUTION, StringUtils2.centerWithDashes(" STARTING AUTOPHASE ALGORITHM "));

        final FftSpectrum fft = new FftSpectrum(spectrum);

        if (inverting) {
            Phasing pi = new Phasing(0, 0);
            Phasing answer = new Phasing(0,0);
            IntegerRange fullscreen = new IntegerRange(0, fft.getIntensities().length-1);
            // In inverting mode phase0 is searched over the full spectrum with ACME entropy; the
            // start point is phase1 in degrees, which is zero here.
            double initial = new PhaseOptimizer(false).optimizePhase(
                    new PhaseError(pi, fft, false, "ACME", "Savitsky", true, 0.0, fullscreen),
                    pi.getPhase1Degrees());

            answer = new Phasing(initial,0);
            answer = correctInversion(answer, fft, fullscreen);
            Log.logIfFalse(TIME_EXECUTION, "after inversion: " + answer.toString());

            Log.logIfFalse(TIME_EXECUTION, "final solution= " + answer.toString());
            Log.logFormatIfFalse(TIME_EXECUTION, "--> Total Running Time: %.2f s\n", watch.getElapsedSeconds());
            Log.logIfFalse(TIME_EXECUTION, StringUtils2.centerWithDashes(LABEL));

            return answer;
        }
        else{
            // The DSS search window holds the DSS line and the baseline on either side of it, which
            // the area score subtracts: 50 DSS widths at half height, centered on the DSS center.
            // The CSI fit run before phasing stores the DSS half width in points, so a half width of
            // 1.1 points gives a window from center-55 to center+55.
            final double dssRegionWidth = fft.getCalibPeak().getWidth() * 100;
            final double dssRegionCenter = spectrum.getDssCenter();
            IntegerRange dssRegion = new DoubleRange(dssRegionCenter - dssRegionWidth * 0.5, dssRegionCenter + dssRegionWidth * 0.5).toIntRange();
            Log.logIfFalse(TIME_EXECUTION, "dssRegion= " + dssRegion.toString());

            Phasing phasing = new Phasing(0, 0);
            Phasing phasing0 = new Phasing(0,0);
            // The preference picks ACME entropy over the DSS region; otherwise the area of the
            // baseline-corrected region is minimized.
            double phase0 = new PhaseOptimizer(false).optimizePhase(
                    Prefs.getBoolean("profiler.alternate.phasing.algo")?
                    new PhaseError(phasing, fft, false, "ACME", "Savitsky", true, dssRegionCenter, dssRegion)
                    :new PhaseError(phasing, fft, true, "area", "", true, dssRegionCenter, dssRegion),
                phasing.getPhase0());
            Phasing phase0Phasing = new Phasing(phase0, phasing.getPhase1());
            Log.logIfFalse(TIME_EXECUTION, "finished DSS region with " + phase0Phasing.toString());

            // fix a possible inversion over the full spectrum
            IntegerRange fullscreen = new IntegerRange(0, fft.getIntensities().length-1);
            // Inversion is checked over the full spectrum before phase1 is searched, so the phase1
            // search starts from a phase0 that is not flipped.
            Phasing bests = correctInversion(phase0Phasing, fft, fullscreen);

            Log.logIfFalse(TIME_EXECUTION, "after inversion: " + bests.toString());

            // With first set to false, this search varies phase1, pivoting around the DSS center,
            // while phase0 is held at the inversion-corrected value.
            final double betterPhase0 = new PhaseOptimizer(false).optimizePhase(
                    new PhaseError(bests, fft, false, "ACME", "Savitsky", false, dssRegionCenter, new IntegerRange(0,fft.getIntensities().length-1)),
                    phasing.getPhase1Degrees());

            // The original phase0, not the inversion-corrected one, is combined with the new
            // phase1, so a flip is caught only by the final check.
            Phasing dssPivotPhasing = new Phasing(phase0, betterPhase0,true,dssRegionCenter);

            double shiftPivot = spectrum.getPointCount();

            // The pivot is moved to the point count, so the returned phasing is expressed without
            // the DSS pivot.
            final Phasing unpivoted = Phasing.fromPivoted(dssPivotPhasing,shiftPivot);

            // Moving the pivot changes phase0, so inversion is checked again on the final phasing.
            Phasing unpivotedCorrected = correctInversion(unpivoted, fft, fullscreen);

            Log.logIfFalse(TIME_EXECUTION, "final solution= " + unpivotedCorrected.toString());
            Log.logFormatIfFalse(TIME_EXECUTION, "--> Total Running Time: %.2f s\n", watch.getElapsedSeconds());
            Log.logIfFalse(TIME_EXECUTION, StringUtils2.centerWithDashes(LABEL));

            return unpivotedCorrected;
        }
    }

    /**
     * Detects a phase inversion (phase0 off by 180 degrees) and corrects it.
     */
    private final static Phasing correctInversion(Phasing phasing, FftSpectrum fft, IntegerRange phaseRange) {
        Preconditions.checkNotNull(fft);
        Preconditions.checkNotNull(phasing);

        final double[] res = new double[fft.getPointCount()];
        FidUtils.applyPhaseRamp(phasing, fft.getReal(), fft.getImag(), res);
        
        // The 4.4 to 5.5 ppm band is left out of the extreme search, so a strong signal there does
        // not decide the inversion.
        IntegerRange noiseRange = PeakMath.toRange(new DoubleRange(4.4,5.5),Unit.PPM, Unit.PTS, fft).toIntRange();

        DoubleRange min = ArrayMath.rangeExcluding(res, phaseRange.getLower(), phaseRange.getUpper(),Set.of(noiseRange));
        // If the most negative value is larger in size than the most positive one, the spectrum is
        // taken as inverted and phase0 is turned by pi.
        if (Math.abs(min.lowerValue()) > Math.abs(min.upperValue())) {
            Log.logIfFalse(TIME_EXECUTION, "--> fixed phase inversion (global optimization)");
            final Phasing copy = new Phasing(phasing.getPhase0() + Math.PI, phasing.getPhase1());
            return copy.normalized();
        }

        return phasing;
    }

    /**
     * An FFT that also contains the real and imaginary parts for easy access. The real & imaginary intensities are
     * phased and analyzed during the autophase process.
     */
    private static class FftSpectrum extends Spectrum2 {

        final double[] real;
        final double[] imag;
        public FftSpectrum(Spectrum2 spectrum) {
            super(spectrum);
            
            FxThread.assertThread(false);
            Preconditions.checkNotNull(spectrum.getIntensities());
            // The intensities are cloned so the working spectrum does not share its array with the
            // caller's spectrum.
            setFrequencyData(spectrum.getIntensities().clone());

            // compute and store FFT
            final Complex[] fft = FidUtils.fidFromSignal(spectrum.getIntensities());
            real = new double[fft.length];
            imag = new double[fft.length];
            FidUtils.splitComplex(fft, true, real, imag);
        }

        public double[] getReal() { return real; }
        public double[] getImag() { return imag; }
    }

    private static class PhaseOptimizer extends BrentOptimizer {
        private GoalType goal;
        public PhaseOptimizer(boolean maximize) {
            // These are the relative and absolute tolerances of the Brent search.
            super(1e-6, 1e-10);
            if (!maximize) goal = GoalType.MINIMIZE;
            else goal = GoalType.MAXIMIZE;
        }

        public double optimizePhase(UnivariateFunction f, double startPt) {
            return this.optimize(new OptimizationData[] { new MaxEval(200),
                    new UnivariateObjectiveFunction(f), goal,
                    new SearchInterval(startPt - Math.PI, startPt + Math.PI, startPt) })
                .getPoint();
        }
    }

    /**
     * A function that applies a trial phase to the signal, then scores the chosen region either by its area or by
     * its ACME entropy.
     */
    private static class PhaseError implements UnivariateFunction {
        private final Phasing initialPhase;
        private final boolean firstOrderOnly;
        private final double filterWidth;
        private final double pivot;
        private final IntegerRange region;
        private final boolean applyBaseline;
        private final String method;
        private final double[] realParts;
        private final double[] imagParts;
        private final double[] weights;
        private final SavitzkyGolay smoother;

        private PhaseError(Phasing phasing, FftSpectrum fft, boolean doBaseline, String method,
                           String smootherName, boolean first, double pivot, IntegerRange region) {
            Preconditions.checkNotNull(phasing);
            Preconditions.checkNotNull(fft);
            Preconditions.checkNotNull(region);
            Preconditions.checkArgument(region.getLower() >= 0);
            Preconditions.checkArgument(region.getUpper() < fft.getPointCount());

            this.initialPhase = phasing;
            this.firstOrderOnly = first;
            this.pivot = pivot;
            this.region = region;
            this.applyBaseline = doBaseline;
            this.method = method;
            // The filter width is computed once per instance and reused by every baseline solve in
            // value.
            this.filterWidth = PeakMath.computeResidualArea(fft, 512);

            realParts = fft.getReal();
            imagParts = fft.getImag();
            // There is one weight for each point of the region, with index 0 at region.getLower().
            weights = new double[region.sizeInt()];
            ArrayMath.fill(weights, 1.0); // set to 1 for calculation, but mask excluded regions below

            // masking
            final Collection<IntegerRange> peakRanges = PeakMath.getPeakIntervals(fft);
            Log.logIfFalse(TIME_EXECUTION, "including regions "+region.describe());
            Log.logIfFalse(TIME_EXECUTION, "ignoring regions= "+peakRanges.toString());
            peakRanges.forEach((IntegerRange peakRange) -> {
                final IntegerRange intersection = region.intersect(peakRange);
                if (intersection != null)
                    intersection.forEach((Number val) -> weights[val.intValue() - region.getLower()] = 0.0);
            });
             
            smoother = "Savitsky".equalsIgnoreCase(smootherName)? new SavitzkyGolay(25,3,1) : null;
        }

        public double value(double x) {
            // apply Phasing, baseline correct, and return scoring function
            Phasing phase;
            // The flag is named first, but when it is set x replaces phase0 and the pivot of the
            // initial phase is kept; otherwise x is phase1 pivoted at pivot, then moved to the
            // point count.
            if (firstOrderOnly)
                phase = new Phasing(x, initialPhase.getPhase1(), initialPhase.isPivoted(), initialPhase.getPivot());
            else {
                double pivarg = (double)realParts.length;
                phase = Phasing.fromPivoted(new Phasing(initialPhase.getPhase0(), x, true, pivot),pivarg );
            }
            final double[] res = new double[realParts.length];
            FidUtils.applyPhaseRamp(phase, realParts, imagParts, res);
            final double[] part = new double[weights.length];
            int i = 0;
            // The region bounds are inclusive, so part holds exactly region.size() points, which
            // matches the weights.
            for (int j = region.getLower(); j <= region.getUpper(); j++)
                part[i++] = res[j];

            if (applyBaseline) {
                final double[] baseline = BaselineCorrector.solveBxr(part, weights, 5e-06, filterWidth);
                for (i = 0; i < part.length; i++)
                    part[i] = part[i] - baseline[i];
            }

            return scoreSpectrum(part);
        }

        private double scoreSpectrum(double[] array) {
            Preconditions.checkNotNull(array);

            double score = 0;
            // Any method other than AREA or ACME, in any case, scores 0, which leaves the
            // optimizer with a flat function.
            switch (method.toUpperCase()) {
                case "AREA":
                    score = ArrayMath.sum(array);
                    break;

                case "ACME":
                    score = acmeEntropy(array, weights);
                    break;
            }

            return score;
        }

        /**
         * Computes the ACME entropy of the weighted derivative. Note that we take the absolute value before
         * normalizing by the weights.
         */
        private double acmeEntropy(double[] array, double[] weights) {
            Preconditions.checkArgument(weights.length == array.length);

            double[] derivative = array.clone();
            // With a smoother, its output is used directly and no separate derivative is taken.
            if (smoother != null)
                  derivative = smoother.smooth(array);
            else
                  PeakMath.differentiate(derivative);
                  
            for (int i = 0; i < derivative.length; i++)
                derivative[i] = Math.abs(derivative[i]);

            // The derivative is normalized so its weighted sum is 1; if that sum is 0, the scale
            // becomes infinite.
            final double scale = 1.0 / ArrayMath.dot(derivative, weights);
            ArrayMath.scale(derivative, scale);

            double sum = 0;
            for (int i = 0; i < derivative.length; i++)
                sum -= derivative[i] * Math.log(derivative[i]) * weights[i];

            return sum;
        }
    }

}
