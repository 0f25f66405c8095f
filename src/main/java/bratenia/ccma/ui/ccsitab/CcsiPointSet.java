package bratenia.ccma.ui.ccsitab;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.view.ProcessorView;

/** One-line {@link Baseline} used as the line model to display the active
 * {@link RefCsi}.
 */
final class CcsiPointSet extends Baseline {
    /** Creates an instance of model line showing the active {@link RefCsi} of the given focus. */
    CcsiPointSet(CcsiTool owner) {
        // Builds a single-peak line from the tool's current model each time; callers cache the
        // result where reuse matters.
        super(createSegments(owner, owner.getCurrentModel()));
    }

    /** Creates a new line using the provided {@link Peak}s array. */
    CcsiPointSet(Peak[] pks) {
        super(pks);
    }

    /** Returns the line segments for the provided CSI line to highlight.  (NORMALLY
     * THE CURRENT MODEL).
     */
    private static Peak[] createSegments(CcsiTool owner, RefCsi csi) {
        checkNotNull(owner); checkNotNull(csi);
        final ProcessorView context = owner.getApp().getProcessorView();
        final Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
        checkNotNull(context);
        // With no active spectrum the line has no segments rather than failing.
        if (spectrum == null) { return new Peak[0]; } // No focus, no results
        final double freq = spectrum.getFieldStrength();
        final PhValue ph = spectrum.getPhValue();
        final double x = spectrum.convert(Unit.PPM, Unit.PTS, csi.valueAt(ph));
        final double pW = spectrum.getStepFactor() * csi.valueAt(
                ph, freq, null
        );
        final double linewidth = spectrum.getWidthFactor() * csi.valueAt(ph, freq);
        // The peak gets an intensity scaled by the step factor, a position in points and a width
        // scaled by the width factor.
        return new Peak[] { Peak.of(pW, x, linewidth, context) };
    }
}
