package bratenia.ccma.ui.ccsitab;

import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.model.config.Spectrum2;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/** Implementation of the {@link KeyNudge} CSI tool panning technique.  Effectively
 * as the user nudges in the key direction, the CSI model will be moved in that
 * direction.
 */
class ScrollKeyHandler extends KeyNudge {
    /** The Modulet responsible for this key handler. */
    private final CcsiTool owner;

    /** Creates a new key handler targeting the provided {@link KeyCodeCombination}. */
    public ScrollKeyHandler(CcsiTool owner, KeyCodeCombination keyCodeCombination) {
        super(owner.getApp(), keyCodeCombination);
        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override protected void nudgeDown(double shift) {
        // A vertical nudge converts the model intensity to display units, then shifts it by the
        // nudge amount through the same path a marker drag uses.
        final Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
        final double ppm = spectrum.getStepFactor() * owner.getCurrentModel().valueAt(
                spectrum.getPhValue(), spectrum.getFieldStrength(), null
        );
        // NaN marks the unused axis, so only the y component carries the shift.
        final Point2D startPt = new Point2D(Double.NaN, ppm);
        final Point2D endPt = new Point2D(Double.NaN, ppm + shift);
        // A new undo step starts only when no nudge happened recently, so rapid repeated nudges
        // merge into one.
        owner.setModelUndoable(CcsiMath.verticalShift(owner, startPt, endPt), !wasRecentlyNudged());
    }

    /** {@inheritDoc} */
    @Override protected void nudgeLeft(double shift) {
        // The horizontal delta is simply shift - 0, independent of the current position.
        final Point2D startPt = new Point2D(0.0, Double.NaN);
        final Point2D endPt = new Point2D(shift, Double.NaN);
        owner.setModelUndoable(CcsiMath.horizontalShift(owner, startPt, endPt), !wasRecentlyNudged());
    }
}
