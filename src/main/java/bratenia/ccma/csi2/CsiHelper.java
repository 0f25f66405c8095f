/*
 * Computes a new CalibrationPeak from the module's current peak when the unit changes, when height
 * or width is set, or when the peak is dragged; callers store the returned peak. The drag methods
 * read the current peak and the overlay tab's spectrum through CsiModule and turn point pairs into
 * a position, height or width request. Height requests end in withOffset, and width requests reach
 * withScale through shiftBy. Both clamp their input against ranges from magnitudeRange or
 * phaseRange, which narrow only for an active peak, and they limit width by converting points to
 * Hz, clamping, and converting back.
 */
package bratenia.ccma.csi2;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

public class CsiHelper
{
    /**
     * Returns the current peak unchanged when it already has this unit. Otherwise it fits initial
     * values on a copy of the spectrum, so the displayed spectrum is not altered. An imaginary
     * unit deactivates the peak, sets the default concentration and takes all three fitted values.
     * A real unit takes only the fitted position.
     */
    public static CalibrationPeak moveToUnit(CsiModule model, RefCsi unit)
    {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(unit);
        CalibrationPeak csipeak = model.getCurrentModel();
        final Spectrum2 current = model.getApp().getOverlayLinesTab().getSpectrum();

        if (!unit.equals(csipeak.getPhase()))
        {
            // Get a copy of the spectrum
            Spectrum2 spectrum = new Spectrum2(current);
            // Carries the current spectrum's defaults onto the copy before fitting.
            spectrum.setDefaults(current.getDefaults());

            // Apply the new unit
            spectrum.setPeak(spectrum.getPeak().withPhase(unit));

            /* Get the new point position */
            if (unit.isImaginary())
            {
                /* Imaginary unit */
                spectrum.setPeak(spectrum.getPeak().withCompound(Concentration.ofMmol(ImportPrefs.DEFAULT_CSI_CONC)).withActive(false));

                // The estimate array is read as height at index 0, position at 1 and width at 2.
                double[] setup = PhaseFitter.initialEstimate(spectrum,true);

                return csipeak.withPhase(unit).withActive(false).withCompound(Concentration.ofMmol(ImportPrefs.DEFAULT_CSI_CONC)).withHeight(setup[0]).withPosition(setup[1]).withWidth(setup[2]);
            }
            else
            {
                /* Real unit */
                double[] setup = PhaseFitter.initialEstimate(spectrum,false);

                boolean active = csipeak.isActive();
                // The height is refitted only when leaving an imaginary phase while inactive,
                // which is the state left by the imaginary branch above; an active peak keeps its
                // height.
                boolean updateht = csipeak.getPhase().isImaginary() && !active;
                csipeak = csipeak.withPhase(unit).withPosition(setup[1]);

                if (updateht)
                    csipeak = csipeak.withHeight(setup[0]);
            }
        }

        return csipeak;
    }

    /**
     * Clamps the requested height to magnitudeRange. For an active peak it also rescales the width
     * from the span of the old height and width. An inactive peak keeps its width. A NaN or
     * infinite height throws IllegalArgumentException.
     */
    public static CalibrationPeak withOffset(final Spectrum2 spectrum, final CalibrationPeak model, final double newHeight)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(model);

        // Sanity check
        Preconditions.checkArgument(!Double.isNaN(newHeight) && !Double.isInfinite(newHeight));

        // Check range and fix if necessary
        final double height = magnitudeRange(model, spectrum).clamp(newHeight);
        final double oldHeight = model.getHeight();
        final double width = model.getWidth();

        double newWidth = width;
        if (model.isActive())
        {
            final double range = RangeFactory.toSpan(oldHeight, width);
            final double newRange = RangeFactory.scaleBy(range, height);

            final double newHz = spectrum.convertWidth(Unit.PTS, Unit.HZ, newRange);
            // The points-to-Hz round trip makes the limit apply in Hz, whatever the spectrum's
            // points per Hz.
            final double newHzFixed = Ranges.RANGE_0_01_1000.clamp(newHz);
            newWidth = spectrum.convertWidth(Unit.HZ, Unit.PTS, newHzFixed);
        }

        return model.withHeight(height).withWidth(newWidth);
    }

    /**
     * Delta is passed on as the new width in points, not added to anything; dragOffset supplies
     * old width plus drag distance.
     */
    public static CalibrationPeak shiftBy(final CsiModule model, final double delta)
    {
        final ProcessorModule pm = model.getApp();
        final Spectrum2 spectrum = pm.getOverlayLinesTab().getSpectrum();
        final CalibrationPeak phase = model.getCurrentModel();

        return withScale(spectrum, phase, delta);
    }

    /**
     * Clamps the requested width in points with phaseRange, then in Hz with RANGE_0_01_1000, and
     * converts back to points. Only an active peak gets a new height, derived with offsetBy from
     * the old span and clamped to FLOAT_RANGE. A NaN or infinite width throws
     * IllegalArgumentException.
     */
    public static CalibrationPeak withScale(final Spectrum2 spectrum, final CalibrationPeak model, final double inewMagnitude)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(model);

        // Sanity check
        Preconditions.checkArgument(!Double.isNaN(inewMagnitude) && !Double.isInfinite(inewMagnitude));

        // Check range and fix if necessary
        final double newMagnitudePts = phaseRange(model, spectrum).clamp(inewMagnitude);
        final double newMagnitudeHz = spectrum.convertWidth(Unit.PTS, Unit.HZ, newMagnitudePts);

        final double magnitudeHzFixed = Ranges.RANGE_0_01_1000.clamp(newMagnitudeHz);
        final double newMagnitudeFixedPts = spectrum.convertWidth(Unit.HZ, Unit.PTS, magnitudeHzFixed);

        final double oldHeight = model.getHeight();

        double newHeight = oldHeight;

        if (model.isActive())
        {
            final double range = RangeFactory.toSpan(model.getHeight(), model.getWidth());

            final double newRange = RangeFactory.offsetBy(range, newMagnitudeFixedPts);
            newHeight = Ranges.FLOAT_RANGE.clamp(newRange);
        }

        return model.withHeight(newHeight).withWidth(newMagnitudeFixedPts);
    }

    /**
     * Simulates a vertical drag of delta from the current height, with NaN x coordinates, and lets
     * dragPhase turn it into a height.
     */
    public static CalibrationPeak shiftPhase(final CsiModule model, final double delta)
    {
        final CalibrationPeak currentPeak = model.getCurrentModel();
        final Point2D p1 = new Point2D(Double.NaN, currentPeak.getHeight());
        final Point2D p2 = new Point2D(Double.NaN, currentPeak.getHeight() + delta);
        final CalibrationPeak phase = CsiHelper.dragPhase(model, p1, p2);

        return phase;
    }


    // Drags the position from point1 to point2
    public static CalibrationPeak dragDelta(final CsiModule model, final Point2D point1, final Point2D point2)
    {
        final CalibrationPeak oldModel = model.getCurrentModel();

        // The drag distance is added directly to the position in points.
        final double dfrac = EditCommandBase.dragDistance(point1, point2);

        final Spectrum2 spectrum = model.getApp().getOverlayLinesTab().getSpectrum();

        // The allowed range is RANGE_P converted from ppm to points. For example, position 100
        // plus a distance of 5 gives 105 unless that falls outside the converted range.
        final Number number = spectrum.convertRange(Unit.PPM, Unit.PTS, Ranges.RANGE_P).clamp(oldModel.getPosition() + dfrac);

        return oldModel.withPosition(number.doubleValue());
    }

    // Drags the height vertically from point1 to point2
    public static CalibrationPeak dragPhase(final CsiModule model, final Point2D point1, final Point2D point2)
    {
        // Reads the spectrum and peak once, so the whole computation uses one consistent snapshot
        // of the model.
        final Spectrum2 spectrum = model.getApp().getOverlayLinesTab().getSpectrum();
        final CalibrationPeak cp0 = model.getCurrentModel();
        final double height = cp0.getHeight();
        final double position = cp0.getPosition();
        final double width = cp0.getWidth();

        final boolean active = cp0.isActive();

        final DoubleRange magRange = magnitudeRange(cp0, spectrum);

        boolean phasedrag = false;

        // Height at its lower limit: use the phase fraction instead
        if (height <= Float.MIN_VALUE || active && magRange.lowerValue().equals(height))
            phasedrag = true;

        // A plain peak of the current height, position and width is wrapped in a Baseline so the
        // fraction helpers can measure the drag against it.
        final Peak peak0 = Peak.create(height, position, width);

        final Baseline baseline = new Baseline(peak0);

        final double delta;

        // The fraction times the current height is the requested new height, not an increment. For
        // example, height 2.0 and fraction 1.5 ask withOffset for 3.0, which it then clamps.
        if (phasedrag)
            delta = EditCommandBase.phaseFraction(baseline, point1, point2) * height;
        else
            delta = EditCommandBase.magnitudeFraction(baseline, point1, point2) * height;

        final CalibrationPeak newModel = withOffset(spectrum, cp0, delta);

        return newModel;
    }

    /**
     * The new width is the current width plus the drag distance; reverse is only forwarded to
     * dragDistance. shiftBy rereads the current peak and spectrum.
     */
    public static CalibrationPeak dragOffset(final CsiModule model, final Point2D point1, final Point2D point2, final boolean reverse)
    {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(point1);
        Preconditions.checkNotNull(point2);

        final CalibrationPeak cp0 = model.getCurrentModel();
        double dfrac = EditCommandBase.dragDistance(point1, point2, reverse);

        final CalibrationPeak newModel = shiftBy(model, cp0.getWidth() + dfrac);

        return newModel;
    }

    /**
     * An inactive peak may take any height in FLOAT_RANGE. An active one is further bounded by
     * offsetBy applied to its height-width span with the point widths of 1000 Hz and 0.01 Hz.
     */
    private final static DoubleRange magnitudeRange(final CalibrationPeak model, final Spectrum2 spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(model);

        DoubleRange magRange = Ranges.FLOAT_RANGE;

        if (model.isActive())
        {
            final double range = RangeFactory.toSpan(model.getHeight(), model.getWidth());

            final double umax = spectrum.convertWidth(Unit.HZ, Unit.PTS, 1e3);
            final double umin = spectrum.convertWidth(Unit.HZ, Unit.PTS, .01);

            magRange = Ranges.FLOAT_RANGE.intersection(new DoubleRange(RangeFactory.offsetBy(range, umax), RangeFactory.offsetBy(range, umin)));
        }

        return magRange;
    }

    /**
     * Bounds are built in Hz and then converted to points. An active peak intersects
     * RANGE_0_01_1000 with the Hz widths of its span scaled by Float.MAX_VALUE and
     * Float.MIN_VALUE.
     */
    private final static DoubleRange phaseRange(final CalibrationPeak model, final Spectrum2 spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(model);

        DoubleRange phaseRangePts = Ranges.RANGE_0_01_1000;

        if (model.isActive())
        {
            final double range = RangeFactory.toSpan(model.getHeight(), model.getWidth());

            final double umax = RangeFactory.scaleBy(range, Float.MAX_VALUE);
            final double umin = RangeFactory.scaleBy(range, Float.MIN_VALUE);
            final double umaxhz = spectrum.convertWidth(Unit.PTS, Unit.HZ, umax);
            final double uminhz = spectrum.convertWidth(Unit.PTS, Unit.HZ, umin);

            phaseRangePts = Ranges.RANGE_0_01_1000.intersection(new DoubleRange(umaxhz, uminhz));
        }

        // Convert range to number of points
        final double lowerPts = spectrum.convertWidth(Unit.HZ, Unit.PTS, phaseRangePts.lowerValue().doubleValue());
        final double upperPts = spectrum.convertWidth(Unit.HZ, Unit.PTS, phaseRangePts.upperValue().doubleValue());
        final DoubleRange range = new DoubleRange(upperPts, lowerPts);

        return range;
    }
}
