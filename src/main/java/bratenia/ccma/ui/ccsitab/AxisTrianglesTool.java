package bratenia.ccma.ui.ccsitab;

import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/** Special ruler-based node used for manipulating a CSI model by dragging its markers.
 *
 * The {@link #refreshFromModel} method should be called after each model change, in order to
 * refresh the markers.
 */
final class AxisTrianglesTool extends AbstractRuler {

    private final CcsiTool owner;

    /** Creates a new ruler for the provided {@link CcsiTool}. */
    AxisTrianglesTool(CcsiTool owner) {
        super(owner.getApp());

        this.owner = owner;

        setLineId(LineId.PROC_TOOL_LINE_ID);
        // Z order 92 keeps this ruler above the line tool, which uses 36.
        WidgetPane.setZOrder(this, 92);
        setId("ccsi-axis-triangles");

        removeListeners();
    }

    /** {@inheritDoc} */
    @Override public void dispose() {
        disposeHandlers();
        super.dispose();
    }

    private final void removeListeners() {

    }

    private final void disposeHandlers() {

    }

    /** Resets the ruler and requests a repaint, to account for any model changes. */
    void refreshFromModel() { requestRefresh(); }

    /** Shifts the CSI model based on the drag of this ruler. */
    @Override protected Object computeDragValue(Marker marker, double p1, double p2, Object data) {
        // Horizontal markers move the frequency and the other orientation moves the intensity; NaN
        // fills the unused coordinate.
        final RefCsi result;
        if (marker.getOrientation() == Orientation.HORIZONTAL) {
            final Point2D p1Pt = new Point2D(p1, Double.NaN);
            final Point2D p2Pt = new Point2D(p2, Double.NaN);
            result = CcsiMath.horizontalShift(owner, p1Pt, p2Pt);
        } else {
            final Point2D p1Pt = new Point2D(Double.NaN, p1);
            final Point2D p2Pt = new Point2D(Double.NaN, p2);
            result = CcsiMath.verticalShift(owner, p1Pt, p2Pt);
        }
        // A null data value marks the first event of a drag, which starts a new undo step; later
        // events merge into it.
        owner.setModelUndoable(result, data == null);
        // The non-null return is passed back as data on later drag events, so they do not create
        // further undo steps.
        return Boolean.TRUE;
    }

    /** {@inheritDoc} */
    @Override protected void updateContent() {
        final RefCsi csi = owner.getCurrentModel();
        final Spectrum2 focused = owner.getApp().getOverlayLinesTab().getSpectrum();
        // With no active spectrum the markers are cleared, since positions cannot be converted to
        // points.
        if (focused == null) {
            getMarkers(Orientation.HORIZONTAL).clear();
            getMarkers(Orientation.VERTICAL).clear();
        } else {
            final double x = focused.convert(Unit.PPM, Unit.PTS,
                    csi.valueAt(focused.getPhValue()));
            // The marker spans three times the scaled linewidth, centered on the model position;
            // e.g. x=500 and a scaled width of 4 give 494 to 506.
            final double w = 3.0 * (focused.getWidthFactor() * csi.valueAt(
                    focused.getPhValue(), focused.getFieldStrength()
            ));
            final double left = x - (w / 2.0);
            final double right = x + (w / 2.0);
            final double h = new CcsiPointSet(owner).getY(x);
            final List<Rectangle2D> rects = Lists.newArrayList();
            rects.add(new Rectangle2D(left, 0, right - left, h));
            getMarkers(Orientation.HORIZONTAL).setAll(rects);
            getMarkers(Orientation.VERTICAL).setAll(rects);
        }

        super.updateContent();
    }

    /** {@inheritDoc} */
    @Override protected void onMarkerAdded(Marker marker, int index) {
        // The layout hook is called here instead of the superclass add hook, and each new marker
        // is highlighted.
        super.onMarkerLayout(marker, index);
        marker.setHighlighted(true);
    }
}
