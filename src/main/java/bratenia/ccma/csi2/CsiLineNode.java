/*
 * Draws the CSI peak as a filled path widget on the processor view and turns drags on it into
 * undoable peak edits. The drawn model is a Baseline built lazily from the module's current peak.
 * It stays cached until requestRefresh or refreshFromModel clears it. A listener for spectrum
 * changes on the overlay tab triggers that refresh and is removed in dispose. Drags merge
 * CsiHelper.dragDelta for position with dragPhase for height, and the widget is suppressed while
 * the phase is imaginary or no spectrum exists.
 */
package bratenia.ccma.csi2;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.processor.view.ProcessorView;
import bratenia.utils.range.DoubleRange;

import javafx.geometry.Point2D;
import javafx.scene.Node;

final class CsiLineNode extends AbstractPathWidget
{
    private final CsiModule module;
    /**
     * Null means stale; the next getModel call rebuilds it from the module's current peak.
     */
    private Baseline cachedModel = null;
    /**
     * Kept so that dispose can remove the same listener instance it registered.
     */
    private StateListener redrawListener;

    public CsiLineNode(final CsiModule module)
    {
        super(module.getApp(), true);
        this.module = module;
        setFillLevel(FillLevel.HEAVY_ALPHA);
        this.setActive(true);
        WidgetPane.setZOrder(this, 31);
        this.setLineId(LineId.CSI_LINE_ID);
        setId("csi-line");

        // Registers the listener that refreshes the line whenever the
        // spectrum changes; dispose removes it.
        addRedrawListener();
    }

    @Override
    public void dispose()
    {
        removeRedrawListener();
        super.dispose();
    }

    private void addRedrawListener()
    {
        // The change argument is ignored; any spectrum change simply invalidates the cache.
        redrawListener = (c) -> requestRefresh();
        this.module.getApp().getOverlayLinesTab()
                .addListener(redrawListener, GraphSettings.ChangeKind.SPECTRUM);
    }

    private void removeRedrawListener()
    {
        this.module.getApp().getOverlayLinesTab().removeListener(redrawListener);
    }

    @Override
    public LineView getModel(final DoubleRange visibleRange)
    {
        if (cachedModel == null)
        {
            final CalibrationPeak phase = module.getCurrentModel();
            final ProcessorView procCache = module.getApp().getProcessorView();
            final double amp = phase.getHeight();
            final double x = phase.getPosition();
            final double w = phase.getWidth();
            final Peak peak = Peak.create(amp, x, w, procCache);
            cachedModel = new Baseline(peak);
        }

        return cachedModel;
    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();

        final Spectrum2 specLine = module.getApp().getOverlayLinesTab().getSpectrum();

        // Each suppression is keyed by its own reason string, so the two conditions are set
        // independently.
        setSuppressed(module.getCurrentModel().getPhase().isImaginary(), "csi-is-imaginary");
        setSuppressed(specLine == null, "no-spectrum-available");
    }

    @Override
    protected void requestRefresh()
    {
        // Clearing before the redraw request makes the redraw rebuild from the current peak
        // instead of a stale Baseline.
        cachedModel = null;
        super.requestRefresh();
    }

    @Override
    public Object onWidgetDragged(final Node widget, final Point2D point1, final Point2D point2, final Object anchor)
    {
        GraphCanvas canvas = this.module.getApp().getProcessorView();
        // Drag points are converted to the canvas's visible coordinates before the deltas are
        // computed.
        Point2D point1local = canvas.toVisiblePoint(point1);
        Point2D point2local = canvas.toVisiblePoint(point2);

        // With an anchor, the screen delta is reapplied from the anchor. For example, anchor
        // (10,20) and a drag of (3,-2) give a second point of (13,18).
        if (anchor != null)
        {
            // Get x and y delta from dragging from point1 to point2
            final double dfracx = point2local.getX() - point1local.getX();
            final double dfracy = point2local.getY() - point1local.getY();
            // Move the anchor by the same delta
            point1local = (Point2D) anchor;
            point2local = new Point2D(point1local.getX() + dfracx, point1local.getY() + dfracy);
        }

        CalibrationPeak model = CsiHelper.dragDelta(this.module, point1local, point2local); // get x axis
        // Both helpers read the same current model, so neither sees the other's change. The
        // position from dragDelta is therefore laid onto dragPhase's height and width result.
        model = CsiHelper.dragPhase(this.module, point1local, point2local).withPosition(model.getPosition());

        // True only when there is no anchor; passed as the second argument of setModelUndoable.
        boolean start= anchor == null;
        this.module.setModelUndoable(model, start);

        return point2local;
    }

    void refreshFromModel()
    {
        cachedModel = null;
        requestRefresh();
    }
}
