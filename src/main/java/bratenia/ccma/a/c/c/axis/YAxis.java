/*
 * Draws the vertical ruler along the right edge of the canvas: a line, and a tinted band whose
 * left edge sits labelWidth in from that edge, plus one text label and one short tick mark per
 * tick. A refresh follows spectrum, zoom, screen-space and Y scale changes and the listed
 * frequency-data attribute changes. Each refresh rebuilds the children from ticks that
 * computeTicks produces in points. Labels widen labelWidth as their layout bounds become known,
 * and the bound line and band shift left to make room.
 */
package bratenia.ccma.a.c.c.axis;

import static bratenia.ccma.experiment.UnitSystem.PTS;
import static javafx.beans.binding.Bindings.createIntegerBinding;
import static javafx.beans.binding.Bindings.selectDouble;
import static javafx.beans.binding.Bindings.selectInteger;

import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.DataSpectrum.DataType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.widget.WidgetPane;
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
 * Class for creating Y axis ruler
 */
public final class YAxis extends TickAxis
{
    /**
     * Gap between the label text and the canvas edge; labelWidth counts it three times.
     */
    private static final double LABEL_PADDING = UiScale.scale(0.3);

    /**
     * One shared instance: updateContent sets its reference value before addTickLabel formats with
     * it, so that order of calls matters.
     */
    private final NumberFormatter formatter = new NumberFormatter(1, 6);
    private final Line axisLine = new Line();
    private final Rectangle axisBand = new Rectangle();

    /**
     * Widest label footprint seen since the last refresh; the line's x and the band's width are
     * bound to it.
     */
    private final IntegerProperty labelWidth = new SimpleIntegerProperty();

    private StateListener yScaleListener;

    private Spectrum.Listener freqListener;

    public YAxis(final ChartContext context)
    {
        super(context);
        WidgetPane.setZOrder(this, 90);
        bindAxis();
        registerListener();
    }

    @Override
    public void dispose()
    {
        unregisterListener();
        super.dispose();
    }

    private void registerListener()
    {
        // Rebuild on spectrum, zoom and screen-space changes; the two listeners below add Y scale
        // changes and the listed frequency-data attributes, and both only call requestRefresh.
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.ZOOM,
                           RefreshTrigger.SCREEN_SPACE);

        yScaleListener = obj -> requestRefresh();
        getEventBus().addListener(yScaleListener, GraphSettings.ChangeKind.YSCALE);

        freqListener = (dataType, attribute) -> requestRefresh();
        getEventBus().getGraphModel().addListener(freqListener, DataType.FREQ_DATA,
                                                  Spectrum.Attribute.VERTICAL_SWEEP,
                                                  Spectrum.Attribute.CALIB_PEAK,
                                                  Spectrum.Attribute.PH,
                                                  Spectrum.Attribute.MAGNET_FREQ);
    }

    private void unregisterListener()
    {
        getEventBus().removeListener(yScaleListener);
        getEventBus().getGraphModel().removeListener(freqListener);
    }

    @Override
    protected NumberFormatter createFormatter()
    {
        return formatter;
    }

    private void bindAxis()
    {
        final GraphCanvas canvas = getView();
        // The axis x is the canvas maxX minus labelWidth, so a wider label moves the line left;
        // vertically the line spans the content bounds.
        axisLine.startXProperty().bind(
                Bindings.subtract(selectInteger(canvas.boundsProperty(), "maxX"), labelWidth));
        axisLine.startYProperty().bind(selectDouble(canvas.contentBoundsProperty(), "minY"));
        axisLine.endXProperty().bind(axisLine.startXProperty());
        axisLine.endYProperty().bind(selectDouble(canvas.contentBoundsProperty(), "maxY"));
        axisLine.strokeProperty().bind(colorValueProperty());
        axisLine.setStrokeWidth(TICK_SPACING);

        axisBand.xProperty().bind(axisLine.startXProperty());
        axisBand.yProperty().bind(selectDouble(getView().contentBoundsProperty(), "minY"));
        axisBand.widthProperty().bind(labelWidth);
        axisBand.heightProperty().bind(selectDouble(getView().boundsProperty(), "height"));

        // The band fill is recomputed whenever the color or the padding changes, blending the axis
        // color with white using the padding value.
        axisBand.fillProperty().bind(new ObjectBinding<Paint>()
        {
            {
                super.bind(colorValueProperty(), paddingProperty());
            }

            @Override
            protected Paint computeValue()
            {
                return computeColor();
            }

            private Paint computeColor()
            {
                return ColorUtils.blend(getColorValue(), Color.WHITE, paddingProperty().get());
            }
        });
    }

    @Override
    protected void updateContent()
    {
        assert getView() != null && getEventBus() != null;

        final UnitSystem yScale = getEventBus().getYScale();
        final Spectrum2 spectrum = getEventBus().getSpectrum();
        final Rectangle2D visibleBounds = getView().getVisibleBounds();

        if (spectrum != null)
        {
            final List<Node> newLabels = new LinkedList<>();
            newLabels.add(axisLine);
            newLabels.add(axisBand);

            // Reset before the new labels report their widths, so the band can shrink when labels
            // get narrower.
            labelWidth.set(0);

            final double spacing = computeTickSpacing(getContext(), false);

            final NumberFormatter numberFormatter = createFormatter();
            numberFormatter.setReferenceValue(spacing);
            final List<Double> labels = computeTicks(
                    visibleBounds.getMinY(), visibleBounds.getMaxY(), 0,
                    spectrum.convert(yScale, PTS, spacing));

            for (int i = 0; i < labels.size(); i++)
            {
                addTickLabel(labels.get(i), yScale, newLabels);
            }

            // Replaces every child, including the line and band placed at the head of the new
            // list.
            getChildren().setAll(newLabels);
        }
    }

    /**
     * Adds the label and tick mark for the point position y. The text is right-aligned at the
     * canvas's right edge minus LABEL_PADDING and centered on y's canvas coordinate. This
     * placement runs only when the text's layout bounds change, not at creation.
     */
    private void addTickLabel(final double y, final UnitSystem yScale,
                              final List<Node> labels)
    {
        final Spectrum2 spectrum = getEventBus().getSpectrum();
        final GraphCanvas canvas = getView();

        final Text text = new Text(createFormatter().format(
                spectrum.convert(PTS, yScale, y)));

        text.setStyle("-fx-font-size: 101%;");
        text.fillProperty().bind(colorValueProperty());

        text.layoutBoundsProperty().addListener((ChangeListener<Bounds>) (ov, ol, nv) -> {
            final Bounds bounds = nv;
            final Bounds boundsC = canvas.getBounds();

            int y2 = (int) canvas.toBaseCoordinate(y, false);
            text.relocate((int) (boundsC.getMaxX() - bounds.getWidth() - LABEL_PADDING),
                          (int) (y2 - bounds.getHeight() / 2));

            // Widen the reserved strip to this label's width plus three paddings and the tick
            // length, never narrowing within one refresh. For example, a 40-pixel label with
            // padding p and margin m claims 40 + 3p + m.
            labelWidth.set(Math.max(labelWidth.get(),
                                    (int) (bounds.getWidth() + LABEL_PADDING +
                                           LABEL_PADDING + LABEL_PADDING + TICK_MARGIN)));
        });

        // The label is shown only when it lies strictly inside the content bounds vertically;
        // otherwise it stays in place but is transparent. This is re-evaluated when the content
        // bounds or the label's bounds change.
        text.opacityProperty().bind(createIntegerBinding(() -> {
            final Rectangle2D visibleBounds = canvas.getContentBounds();
            final Bounds textBounds = text.getBoundsInParent();

            return (visibleBounds.getMinY() < textBounds.getMinY() &&
                    visibleBounds.getMaxY() > textBounds.getMaxY()) ? 1 : 0;
        }, canvas.contentBoundsProperty(), text.boundsInParentProperty()));

        // short tick mark next to the label
        final Line line = new Line();

        line.startXProperty().bind(axisLine.startXProperty());
        line.endXProperty().bind(Bindings.add(line.startXProperty(), TICK_MARGIN));

        // The tick's y follows content-bound changes; false is the flag this code passes for
        // vertical coordinates.
        line.startYProperty().bind(new IntegerBinding()
        {
            {
                super.bind(canvas.contentBoundsProperty());
            }

            @Override
            protected int computeValue()
            {
                return (int) canvas.toBaseCoordinate(y, false);
            }
        });
        line.endYProperty().bind(line.startYProperty());
        // The tick mark shows and hides together with its label.
        line.opacityProperty().bind(text.opacityProperty());

        line.setStrokeWidth(TICK_SPACING);
        line.strokeProperty().bind(colorValueProperty());

        labels.add(text);
        labels.add(line);
    }
}
