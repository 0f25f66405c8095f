package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.DataSpectrum;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode.RefreshTrigger;
import bratenia.utils.ColorUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * X-axis overlay for 1D graphs.
 * Provides numeric labels and tick marks in the current XScale {@link Unit}.
 */
public final class SpectrumTickOverlay extends TickAxis {

    /**
     * Label spacing from the plot edge, scaled with the UI so it keeps the same proportion at any
     * display scale.
     */
    private static final double PADDING = UiScale.scale(0.1);

    /**
     * One formatter is shared by every label; updateContent resets its reference spacing before
     * each rebuild, so labels from one pass use the same precision.
     */
    private final NumberFormatter tickFormat = new NumberFormatter(1, 8);
    private final Line baseline = new Line();
    private final Rectangle background = new Rectangle();
    private final IntegerProperty labelHeight = new SimpleIntegerProperty();
    private StateListener xScaleListener;
    private Spectrum.Listener redrawListener;

    public SpectrumTickOverlay(final ChartContext ctx) {
        super(ctx);
        bindProperties();
        // Z-order 90 keeps the axis strip stacked above the graph content drawn in the same pane.
        WidgetPane.setZOrder(this, 90);
        registerListener();
    }

    @Override
    public void dispose() {
        unregisterListener();
        super.dispose();
    }

    private void registerListener() {
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM, RefreshTrigger.SCREEN_SPACE);
        // The x-scale unit is read from settings rather than the graph model, so it needs its own
        // listener besides the refresh triggers.
        xScaleListener = observable -> requestRefresh();
        getEventBus().addListener(xScaleListener, GraphSettings.ChangeKind.XSCALE);
        // Add listener on Spectrum attributes that should cause a refresh
        redrawListener = (obj, flag) -> requestRefresh();
        // These attributes change the mapping from points to ppm or Hz without changing zoom, so
        // the labels must be rebuilt when any of them changes.
        getEventBus().getGraphModel().addListener(redrawListener,
                Spectrum.Attribute.CALIB_PEAK,
                Spectrum.Attribute.PH,
                Spectrum.Attribute.MAGNET_FREQ,
                DataSpectrum.DataType.FREQ_DATA,
                Spectrum.Attribute.FREQ_DOMAIN_SIZE);
    }

    /**
     * Removes exactly the listener instances stored at registration; dispose must run before the
     * settings are dropped or redraw keeps firing on a dead overlay.
     */
    private void unregisterListener() {
        getEventBus().removeListener(xScaleListener);
        getEventBus().getGraphModel().removeListener(redrawListener);
    }

    @Override
    protected NumberFormatter createFormatter() {
        return tickFormat;
    }

    private void bindProperties() {
        final GraphCanvas canvas = getView();
        baseline.startXProperty().bind(Bindings.selectDouble(canvas.visibleBoundsProperty(), "minX"));
        // SpectrumTickOverlay line should be just drawn at the plotBounds maxY height,
        // then move up by labelHeight
        baseline.startYProperty().bind(Bindings.subtract(Bindings.selectInteger(canvas.contentBoundsProperty(), "maxY"), labelHeight));
        baseline.endXProperty().bind(Bindings.selectDouble(canvas.visibleBoundsProperty(), "maxX"));
        baseline.endYProperty().bind(baseline.startYProperty());
        baseline.strokeProperty().bind(colorValueProperty());
        baseline.setStrokeWidth(TICK_SPACING);

        background.xProperty().bind(Bindings.selectDouble(getView().visibleBoundsProperty(), "minX"));
        // The background sits under the baseline and has the label strip's height, so it covers
        // the area the labels occupy.
        background.yProperty().bind(baseline.startYProperty());
        background.widthProperty().bind(Bindings.selectDouble(getView().contentBoundsProperty(), "width"));
        background.heightProperty().bind(labelHeight);
        // Fill tracks both the stroke colour and the drag state; the blend moves toward white by
        // the padding amount, as on the y axis.
        background.fillProperty().bind(new ObjectBinding<Paint>() {{
            super.bind(colorValueProperty(), paddingProperty());
        }

            protected Paint computePaint() {
                return ColorUtils.blend(getColorValue(), Color.WHITE, paddingProperty().get());
            }

            @Override
            protected Paint computeValue() {
                return computePaint();
            }
        });
    }

    /**
     * Rebuilds the labels and tick marks for the current spectrum, zoom and x-scale.
     */
    @Override
    protected void updateContent() {
        assert getView() != null && getEventBus() != null;
        final Unit unit = getEventBus().getXScale();
        final Spectrum2 spectrum = getEventBus().getSpectrum();
        final Rectangle2D bounds = getView().getVisibleBounds();
        // With no spectrum the previous children are kept unchanged rather than cleared.
        if (spectrum != null) {
            final List<Node> content = new LinkedList<>();
            content.add(baseline);
            content.add(background);
            // Reset so the strip height is recomputed from the labels of this pass only; stale
            // larger values from a previous zoom would leave a gap.
            labelHeight.set(0);

            // Spacing is in the display unit; the formatter uses it to choose how many decimals to
            // show.
            final double spacing = computeTickSpacing(getContext(), true);
            createFormatter().setReferenceValue(spacing);

            final double minBound = bounds.getMinX();
            final double maxBound = bounds.getMaxX();
            // Ticks are computed in point coordinates, so the spacing is converted from the
            // display unit to points.
            final double tickSpacing = spectrum.convertDistance(unit, Unit.PTS, spacing);
            // Only ppm and Hz take the spectrum's offset in points into account; other units place ticks
            // from zero.
            final double offset = (unit == Unit.PPM || unit == Unit.HZ ? spectrum.getOffsetPts() : 0);
            final List<Double> ticks = computeTicks(minBound, maxBound, offset, tickSpacing);
            // Loops through every tick to add their label and ruler
            for (int i = 0; i < ticks.size(); i++) {
                addTickLabel(ticks.get(i), unit, content);
            }
            getChildren().setAll(content);
        }
    }

    /**
     * Adds and performs layout of an individual label and tick mark.  The label is positioned
     * once its layout bounds are known.
     *
     * @param position the spectrum coordinate where the tick mark should go
     * @param unit     the axis scale unit
     * @param out      the list of nodes to which the label and tick should be added
     */
    private void addTickLabel(final double position, final Unit unit, final List<Node> out) {

        final Spectrum2 spectrum = getEventBus().getSpectrum();
        final GraphCanvas canvas = getView();

        // position is in points; the label shows it converted into the axis unit.
        final Text text = new Text(createFormatter().format(spectrum.convert(Unit.PTS, unit, position)));
        text.setStyle("-fx-font-size: 101%;");
        text.fillProperty().bind(colorValueProperty());

        // Relocate the tick mark label after bounds computed
        text.layoutBoundsProperty().addListener((ChangeListener<Bounds>) (bounds, from, to) -> {
            final Bounds textBounds = to; // bounds for the size of labels
            final Rectangle2D plotBounds = canvas.getContentBounds(); // bounds for the plotting area
            final int x = (int) canvas.toBaseCoordinate(position, true);  // tick position in canvas coordinates
            final int y = (int) (plotBounds.getMaxY() - textBounds.getHeight() - PADDING);
            text.relocate((int) (x - textBounds.getWidth() / 2.0), y);
            // Strip height is the tallest label plus three paddings and the tick length, and only
            // ever grows within one rebuild.
            labelHeight.set(Math.max(labelHeight.get(),
                    (int) (textBounds.getHeight() + PADDING + PADDING + PADDING + TICK_MARGIN)));
        });
        // Hides any label that reaches or crosses either canvas edge; opacity is 0 or 1, never
        // partial.
        text.opacityProperty().bind(Bindings.createIntegerBinding(() -> {
            final Rectangle2D canvasBounds = canvas.getContentBounds();
            final Bounds textBounds = text.getBoundsInParent();
            int isVisible = (canvasBounds.getMinX() >= textBounds.getMinX())
                    || (canvasBounds.getMaxX() <= textBounds.getMaxX()) ? 0 : 1;
            return isVisible;
        }, canvas.visibleBoundsProperty(), text.boundsInParentProperty()));

        final Line line = new Line();

        // Recomputed whenever the visible bounds change so the tick follows scrolling and zoom
        // without a rebuild.
        line.startXProperty().bind(new IntegerBinding() {
            {
                super.bind(canvas.visibleBoundsProperty());
            }

            @Override
            protected int computeValue() {
                return (int) canvas.toBaseCoordinate(position, true);
            }
        });
        line.endXProperty().bind(line.startXProperty());
        line.startYProperty().bind(baseline.startYProperty());
        line.endYProperty().bind(line.startYProperty().add(TICK_MARGIN));
        // A tick is shown only when its label is, so no bare ticks appear at the edges.
        line.opacityProperty().bind(text.opacityProperty());
        line.setStrokeWidth(TICK_SPACING);
        line.strokeProperty().bind(colorValueProperty());

        // Add all the nodes
        out.add(text);
        out.add(line);
    }
}
