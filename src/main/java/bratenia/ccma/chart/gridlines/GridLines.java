package bratenia.ccma.chart.gridlines;

import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.c.c.axis.TickAxis;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.ui.input.UiScale;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Rectangle2D;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;

/**
 * Draws dotted grid lines across the view, and reuses Line nodes between refreshes through a pool.
 * The lines are also offered as clip shapes.
 */
public class GridLines extends RefreshingGraphNode {

    // constants
    private static final long spacing = (int) (UiScale.scale(1.7) * Math.min(5.0, Math.max(0.5, Prefs
        .getDouble("platform.graphs.gridlines.scale"))));

    // instance shared data
    private final List<Node> linePool = new LinkedList<Node>();
    private StateListener gridlinesListener;
    private DocumentListener viewListener;

    public GridLines(ChartContext context) {
        super(context, false);

        addGridListeners();
        // The grid lies on the pane's background layer, behind the lines it helps to read.
        setPinned(true);
    }

    @Override
    public void dispose() {
        unregisterListeners();
        this.linePool.clear();
        super.dispose();
    }

    @Override
    public List<Shape> getClipShapes() {
        List<Shape> result = getChildren().stream().filter(node -> node instanceof Shape)
            .map(node -> ((Shape) node)).collect(Collectors.toList());
        return result;
    }

    private void addGridListeners() {
        // we refresh on zoom and resize in case the grid scaling changes
        setRefreshTriggers(RefreshTrigger.ZOOM, RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE);
        this.gridlinesListener = o -> requestRefresh();
        getEventBus().addListener(this.gridlinesListener, GraphSettings.ChangeKind.SHOW_GRIDLINES);

        this.viewListener = new ChangeListenerAdapter() {
            @Override
            public void locationChanged(final DocumentState.DocumentLocation a_location) {
                requestRefresh();
            }

            @Override
            public void documentChanged() {
                requestRefresh();
            }
        };
        getContext().addListener(this.viewListener);
    }

    private void unregisterListeners() {
        getEventBus().removeListener(this.gridlinesListener);
        getContext().removeListener(this.viewListener);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        final GraphSettings settings = getEventBus();

        setSuppressed(!settings.isShowGridlines(), "pref turned off");
        setSuppressed(settings.getFile() == null, "no document loaded");
    }

    @Override
    protected void updateContent() {
        final double xSpacing = computeXSpacing();
        final double ySpacing = computeYSpacing();

        // get current content and return it to the pool, then clear the children
        this.linePool.addAll(getChildren());
        getChildren().clear();

        // current bounds in the view, take the "ideal" value by rounding to
        // integers - that way the gridlines won't jump around as you scroll
        // pixel by pixel
        final Rectangle2D bounds = getView().getContentBounds();

        // ok, now for the horizontal lines, no scaling required
        final List<Node> content = new LinkedList<Node>();
        // The origin is rounded to a whole pixel so that every line offset below is measured from
        // a fixed integer point.
        final long y = (long) getView().toVisibleCoordinate(0.0, false); // use vertical
                                                                      // graph-space origin

        // maxY and minY are screen coords, not graph coords
        final long maxY = (long) bounds.getMaxY() - y;
        final long minY = (long) bounds.getMinY() - y;

        // the first and last gridline won't be at 0 - they'll be a multiple of the spacing
        final double min = minY - (minY % ySpacing);
        final double max = maxY - (maxY % ySpacing);

        // Uses a strict bound, so no line is drawn at max. With an empty or inverted range the
        // loop adds nothing.
        for (double i = min; i < max; i += ySpacing) {
            content.add(obtainLine(bounds.getMinX(), i + y, bounds.getMaxX(), i + y));
        }

        Spectrum2 spectrum = getEventBus().getSpectrum();
        // With no spectrum, the vertical lines are anchored at graph x = 0.
        double origin = spectrum == null ? 0.0 : spectrum.getOrigin();

        // now for the vertical lines, scaling required
        final long x = (long) getView().toVisibleCoordinate(origin, true); // use horizontal
                                                                        // graph-space
                                                                        // origin
        final long maxX = (long) bounds.getMaxX() - x;
        final long minX = (long) bounds.getMinX() - x;

        // the first and last gridline won't be at 0 - they'll be a multiple of the spacing
        final double minXN = minX - (minX % xSpacing);
        final double maxXN = maxX - (maxX % xSpacing);

        for (double i = minXN; i < maxXN; i += xSpacing) {
            content.add(obtainLine(i + x, bounds.getMinY(), i + x, bounds.getMaxY()));
        }
        // Replaces every child in one call. Any pooled line that is not used is left out of the
        // scene.
        getChildren().setAll(content);

        // if there are more recyclables than needed, dump em all.
        if (this.linePool.size() > 5) {
            this.linePool.clear();
        }

    }

    /**
     * Coordinates are rounded to whole pixels so the thin dashed stroke does not blur or shift
     * slightly between refreshes. Pooled lines keep the style they were created with, so only
     * their positions are reset.
     */
    private Line obtainLine(double startX, double startY, double endX, double endY) {
        Line result;
        if (this.linePool.isEmpty()) {
            // create new
            result = new Line(Math.round(startX), Math.round(startY), Math.round(endX), Math.round(endY));
            result.setStrokeLineCap(StrokeLineCap.BUTT);
            result.setStroke(Color.GREY);
            result.setStrokeWidth(0.3);
            result.getStrokeDashArray().addAll(1.0, 2.0);
        } else {
            // Every child added to the pool came from this method, so the cast to Line holds.
            result = ((Line) this.linePool.remove(0));
            result.setStartX(Math.round(startX));
            result.setEndX(Math.round(endX));
            result.setStartY(Math.round(startY));
            result.setEndY(Math.round(endY));
        }
        return result;
    }

    /**
     * Returns the pixel distance between vertical lines. It starts from the axis tick spacing and
     * never goes below the base spacing.
     */
    private double computeXSpacing() {
        Spectrum2 spectrum = getEventBus().getSpectrum();
        Unit xScale = getEventBus().getXScale();
        GraphCanvas graphCanvas = getView();

        if (spectrum == null) {
            return spacing;
        }

        // get the tick spacing
        double tickSpacing = TickAxis.computeTickSpacing(getContext(), true);

        // convert to spacing
        double result = spectrum.convertXDistance(xScale, Unit.PTS, tickSpacing);

        // correct for zoom
        result = result / graphCanvas.getXScale();

        // if it's less the lower limit, use the lower limit
        if (result > spacing) {
            // we don't want bumpy motion, and a scroll-by will tend to move by
            // one small incremental value, then transition to the next value.
            // integer domain logic is the way to avoid this.
            long multiples = (long) result / spacing;
            result = result / multiples;
        } else {
            // otherwise reset to default value
            result = spacing;
        }

        return result;
    }

    /**
     * This works the same way as computeXSpacing, but on the vertical axis and with its unit
     * system.
     */
    private double computeYSpacing() {
        Spectrum2 spectrum = getEventBus().getSpectrum();
        UnitSystem yScale = getEventBus().getYScale();
        GraphCanvas graphCanvas = getView();

        if (spectrum == null) {
            return spacing;
        }

        // get the tick spacing
        double tickSpacing = TickAxis.computeTickSpacing(getContext(), false);

        // convert to spacing
        double result = spectrum.convertYDistance(yScale, UnitSystem.PTS, tickSpacing);

        // correct for zoom
        result = result / graphCanvas.getYScale();

        // if it's less the lower limit, use the lower limit
        if (result > spacing) {
            // we don't want bumpy motion, and a scroll-by will tend to move by
            // one small incremental value, then transition to the next value.
            // integer domain logic is the way to avoid this.
            long multiples = (long) result / spacing;
            result = result / multiples;
        } else {
            // otherwise reset to default value
            result = spacing;
        }

        return result;
    }

}
