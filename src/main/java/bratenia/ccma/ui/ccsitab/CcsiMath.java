package bratenia.ccma.ui.ccsitab;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.utils.expression.Expression;

import javafx.geometry.Point2D;

/** Calculations used for panning, scaling, and moving the CSI model.
 */
final class CcsiMath {
    /** Calculates a new reference {@link RefCsi} combining the horizontal and
     * vertical shift from <code>p1</code> to <code>p2</code>.
     */
    public static RefCsi combinedPosition(CcsiTool owner, Point2D p1, Point2D p2) {
        checkNotNull(owner); checkNotNull(p1); checkNotNull(p2);

        // Frequency comes from the horizontal shift and intensity from the vertical shift, so one
        // diagonal drag moves both axes.
        final Expression x = CcsiMath.horizontalShift(owner, p1, p2).getFrequency();
        final Expression y = CcsiMath.verticalShift(owner, p1, p2).getIntensity();
        return owner.getCurrentModel().withIntensity(y).withFrequency(x);
    }

    /** Calculates the shifted model for the user when they are trying to manipulate
     * the {@link RefCsi} in the horizontal axis.
     */
    public static RefCsi horizontalShift(CcsiTool owner, Point2D p1, Point2D p2) {
        checkNotNull(owner); checkNotNull(p1); checkNotNull(p2);
        final RefCsi csi = owner.getCurrentModel();
        final Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
        // The shift is applied in point units, then converted back to ppm and clamped to the
        // processor frequency range.
        final double x1 = spectrum.convert(Unit.PPM, Unit.PTS, csi.valueAt(spectrum.getPhValue()));
        final double deltaX = EditCommandBase.deltaOf(p1, p2);
        final double newX = spectrum.convert(Unit.PTS, Unit.PPM, x1 + deltaX);
        return csi.withFrequency(Expression.fromNumber(
                ProcessorDefaults.frequencyRange.clamp(newX).doubleValue()
        ));
    }

    /** Calculates the shifted model for the user when they are trying to manipulate
     * the {@link RefCsi} in the vertical axis.
     */
    public static RefCsi verticalShift(CcsiTool owner, Point2D p1, Point2D p2) {
        checkNotNull(owner); checkNotNull(p1); checkNotNull(p2);
        final RefCsi csi = owner.getCurrentModel();
        final Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
        final double width, val;
        final double dB = csi.valueAt(spectrum.getPhValue(), spectrum.getFieldStrength(), null);
        final double i1 = spectrum.convert(UnitSystem.SI, UnitSystem.PTS, dB);
        // At or below the lower intensity limit, a synthetic peak at the upper limit drives the
        // delta, so a model pinned at the floor can still be dragged back up.
        if (dB <= ProcessorDefaults.defaultLimits.lowerValue().doubleValue()) {
            final double ppm = spectrum.getStepFactor() * ProcessorDefaults.defaultLimits.upperValue();
            final double w = spectrum.getWidthFactor() * csi.valueAt(
                    spectrum.getPhValue(), spectrum.getFieldStrength()
            );
            final double x1 = spectrum.convert(Unit.PPM, Unit.PTS, csi.valueAt(spectrum.getPhValue()));
            final Peak[] pks = new Peak[] { Peak.of(ppm, x1, w) };
            width = ppm * EditCommandBase.deltaOfSet(new CcsiPointSet(pks), p1, p2);
        } else {
            width = i1 * EditCommandBase.deltaOf(new CcsiPointSet(owner), p1, p2);
        }

        // The result is converted back to SI units and clamped to the default limits, so a drag
        // cannot leave that range.
        val = spectrum.convert(UnitSystem.PTS, UnitSystem.SI, width);
        return csi.withIntensity(Expression.fromNumber(ProcessorDefaults.defaultLimits.clamp(val).doubleValue()));
    }

    /** Calculates the shifted model for the user when they are trying to manipulate
     * the {@link RefCsi} through the line width parameter.
     */
    public static RefCsi scaleBy(CcsiTool owner, Point2D p1, Point2D p2, boolean withAlternate) {
        checkNotNull(owner); checkNotNull(p1); checkNotNull(p2);
        final RefCsi csi = owner.getCurrentModel();
        final Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
        final double fWidth = spectrum.getWidthFactor() * csi.valueAt(
                spectrum.getPhValue(), spectrum.getFieldStrength()
        );
        final double delta = EditCommandBase.deltaOf(p1, p2, withAlternate);
        // The delta is added in display width units, then divided back to model units; e.g. width
        // factor 2, scaled width 6 and delta 2 give 4.
        final double newLinewidth = (fWidth + delta) / spectrum.getWidthFactor();
        // The new width is clamped to the intensity range.
        return csi.withWidth(Expression.fromNumber(ProcessorDefaults.intensityRange.clamp(newLinewidth).doubleValue()));
    }
}
