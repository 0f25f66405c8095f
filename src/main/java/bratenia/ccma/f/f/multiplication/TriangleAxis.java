/*
 * Draws a single vertical marker whose height tracks the multiplication factor and turns drags on
 * it into scaled factor updates. The model calls refreshFromModel on each change, which requests a
 * redraw; updateContent then rebuilds the marker from the current spectrum and factor before the
 * base ruler update runs.
 */
package bratenia.ccma.f.f.multiplication;

import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

final class TriangleAxis extends AbstractRuler
{
    private final MultiplicationModel model;

    TriangleAxis(final MultiplicationModel model)
    {
        super(model.getApp());
        this.model = model;
        setLineId(LineId.PROC_TOOL_LINE_ID);
        WidgetPane.setZOrder(this, 92);
        setId("sc-axis-triangles");
        // Horizontal markers are emptied up front, leaving only the vertical one that
        // updateContent supplies.
        getMarkers(Orientation.HORIZONTAL).clear();
        setUpMarkers();
    }

    @Override
    public void dispose()
    {
        tearDownMarkers();
        super.dispose();
    }

    private void setUpMarkers()
    {
    }

    private void tearDownMarkers()
    {
    }

    void refreshFromModel()
    {
        requestRefresh();
    }

    @Override
    protected Object computeDragValue(Marker marker, double y1, double y2, Object prior)
    {
        if (marker.getOrientation() != Orientation.HORIZONTAL)
        {
            // scale the factor by the ratio of the new to the old position
            final Point2D selection1 = new Point2D(Double.NaN, y1);
            final Point2D selection2 = new Point2D(Double.NaN, y2);
            // Factor 2 dragged from y 40 to y 60 becomes 2 * 60 / 40 = 3; true is passed only when
            // no prior value is given.
            final double currentFactor = model.getCurrentModel();
            model.setModelUndoable(currentFactor * selection2.getY() / selection1.getY(), prior == null);
        }
        // Returns TRUE whether or not a drag was applied.
        return Boolean.TRUE;
    }

    @Override
    protected void updateContent()
    {
        final double currentFactor = model.getCurrentModel();
        final Spectrum spectrum = model.getApp().getOverlayLinesTab().getSpectrum();
        // Without a spectrum the markers keep their last bounds, but the base update still runs.
        if (spectrum != null)
        {
            final int size = spectrum.getSize();
            final double scale = spectrum.getScale();
            final double apex = currentFactor * scale;
            final List<Rectangle2D> points = Lists.newArrayList();
            // The rectangle spans the whole spectrum width; size 1024, scale 0.5 and factor 2 give
            // a height of 1.
            points.add(new Rectangle2D(0, 0, size, apex));
            getMarkers(Orientation.VERTICAL).setAll(points);
        }

        super.updateContent();
    }

    @Override
    protected void onMarkerAdded(Marker marker, int index)
    {
        super.onMarkerLayout(marker, index);
        marker.setHighlighted(true);
    }
}
