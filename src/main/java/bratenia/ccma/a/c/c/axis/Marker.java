package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.legend2.LegendSelectionBinding;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ColorUtils;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeType;

/**
 * Marker node for one entry of the ruler's marker list: a triangle on the plot edge, a short line,
 * a highlight line and an invisible handle that takes mouse picks. Index and orientation are fixed
 * for the node's lifetime.
 */
public final class Marker extends Group {

    /**
     * Placeholder used while the ruler's list has no entry at this index; it sits far outside the
     * usual view, so the offscreen binding hides the marker.
     */
    private static final Rectangle2D DEFAULT_BOUNDS = new Rectangle2D(-122200.012, -294944, 12.01, 13.2133);
    /**
     * Scaled widths are truncated to whole pixels and held to at least 1, so strokes never vanish
     * at small UI scales.
     */
    private static final double STROKE_WIDTH = Math.max(1, (int)UiScale.scale(0.25));
    private static final double BASE_SIZE = (int)UiScale.scale(1.0);
    private static final double LINE_STROKE_WIDTH = Math.max(1, (int)UiScale.scale(1.0 / 12.0));
    private static final double RECT_OFFSET = UiScale.scale(2.0 / 3.0);

    // ==========================================================================================================
    // VARIABLES

    private final int index;
    private final Orientation orientation;
    private final Path path = new Path();
    private final Line line = new Line();
    private final Line highlightLine = new Line();
    private final Rectangle handle = new Rectangle();

    private ObjectProperty<Color> overrideColor = new UniqueObjectProperty<>(null);
    private BooleanProperty highlighted = new SimpleBooleanProperty(false);
    private BooleanProperty lineVisible = new SimpleBooleanProperty(false);
    private BooleanProperty pinned = new SimpleBooleanProperty(false);
    /**
     * Rejects non-finite values: NaN or infinity is stored as null, so callers get the same
     * behaviour as clearing the override.
     */
    private ObjectProperty<Double> overridePosition = new UniqueObjectProperty(null) {
        public void setFinite(Double value) {
            if (value != null) {
                if (Double.isNaN(value) || Double.isInfinite(value)) {
                    value = null; // treat NaN and infinity as null
                }
            }
            super.set(value);
        }

        // Every set goes through the finite check, including set calls that come in through the
        // raw ObjectProperty type.
        @Override
        public void set(Object value) {
            setFinite((Double)value);
        }
    };
    private final ObjectProperty<Rectangle2D> bounds = new UniqueObjectProperty<>();
    private final ObjectProperty<Color> color = new UniqueObjectProperty<>();
    private final DoubleProperty pixelPosition = new SimpleDoubleProperty();
    private final DoubleProperty anchorPosition = new SimpleDoubleProperty();
    private final BooleanProperty moved = new SimpleBooleanProperty();
    private final BooleanProperty offscreen = new SimpleBooleanProperty();

    // ==========================================================================================================
    // CONSTRUCTORS

    public Marker(final int index, final AbstractRuler ruler, final Orientation orientation) {
        // Index must be non-negative, because it is used to look up the ruler's bounds list and to
        // tag child nodes.
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(ruler != null);
        Preconditions.checkArgument(orientation != null);
        this.index = index;
        this.orientation = orientation;

        // Bind all the properties as needed
        bindProperties(ruler);
    }

    // ==========================================================================================================
    // BINDING METHODS

    private void bindProperties(final AbstractRuler ruler) {
        // Live list from the ruler; the bindings below depend on it, so add or remove entries
        // rather than replacing the list.
        final ObservableList<Rectangle2D> markers = ruler.getMarkers(this.orientation);

        // Bind the base rectangle of the marker
        this.bounds.bind(new ObjectBinding<Rectangle2D>() {
            {
                // Trigger recomputes when marker list changes
                bind(markers);
            }

            @Override
            protected Rectangle2D computeValue() {
                // The list can be shorter than this index for a moment while the ruler adds or
                // removes markers, so an index past the end falls back to the placeholder.
                if (index < markers.size()) {
                    return markers.get(index);
                } else {
                    // No bounds for this index yet, use the placeholder bounds
                    return DEFAULT_BOUNDS;
                }
            }
        });

        // Bind whether the marker is offscreen
        final GraphCanvas canvas = ruler.getView();
        this.offscreen.bind(new BooleanBinding() {
            {
                bind(canvas.visibleBoundsProperty(), bounds);
            }

            @Override
            protected boolean computeValue() {
                // Offscreen means the bounds do not intersect the visible area; only a partial
                // overlap is needed to count as onscreen.
                return !bounds.get().intersects(canvas.getVisibleBounds());
            }
        });

        // Bind whether the marker is moved
        this.moved.bind(Bindings.equal(this.pixelPosition, this.anchorPosition).not());

        // Bind the marker's color
        this.color.bind(new ObjectBinding<Color>() {
            {
                // Moved depends on the anchor, so clamping to the plot edge also tints the marker.
                bind(ruler.colorValueProperty(), moved, overrideColor);
            }

            @Override
            protected Color computeValue() {
                // Override color wins over the ruler's foreground; a moved marker is blended 35%
                // toward the contrast color.
                final Color base = overrideColor.get() == null ? ruler.colorValueProperty().get() : overrideColor.get();
                return moved.get() ?
                    ColorUtils.blend(base, LegendSelectionBinding.contrastColor, 0.35) :
                    base;
            }
        });

        // Bind the visibility of both pieces of the marker based on overall visibility
        this.visibleProperty().bind(this.offscreen.not());

        // Bind the visibility and shape of the path for the marker
        bindPath(ruler);

        // Bind the visibility of a line to follow the marker
        bindLine(ruler);

        // Bind the visibility, position and length of the highlight line
        bindHighlight(ruler);

        // Bind the handle rectangle that will be used to pick up selection events
        bindHandle(ruler);

        // Add all nodes that were just configured - this only has to be done once
        getChildren().addAll(this.highlightLine, this.path, this.line, this.handle);
    }

    /**
     * The path is the triangle glyph. It only draws and ignores the mouse, so picks fall through
     * to the handle.
     */
    private void bindPath(final AbstractRuler ruler) {
        // Build and bind the geometry path of the marker
        if (this.orientation == Orientation.HORIZONTAL) {
            buildHorizontalPath(ruler);
        } else {
            buildVerticalPath(ruler);
        }

        // Bind the stroke color of the marker
        this.path.strokeProperty().bind(this.color);

        // Bind the fill of the marker
        this.path.fillProperty().bind(new ObjectBinding<Color>() {
            {
                bind(highlighted, color);
            }

            @Override
            protected Color computeValue() {
                final Color base = color.get();
                final Color white = LegendSelectionBinding.contrastColor;
                // Unhighlighted markers are filled with the contrast color; highlighting mixes 25%
                // of that color into the stroke color.
                return highlighted.get() ? ColorUtils.blend(base, white, 0.25) : white;
            }
        });

        // Make the marker ignore clicks
        this.path.setMouseTransparent(true);

        // Set the stroke width
        this.path.setStrokeWidth(STROKE_WIDTH);
    }

    /**
     * X-axis marker. The triangle apex sits at the anchor, half the base size above the plot's
     * bottom edge.
     */
    private void buildHorizontalPath(final AbstractRuler ruler) {
        // With BASE_SIZE 3 this gives round(1.5) = 2.
        final int offset = (int)Math.round(BASE_SIZE / 2.0);

        // The position of the marker will be basically the same as the pixel position
        // though it may need to shift in or out a few pixels to avoid hanging off the edge
        final GraphCanvas canvas = ruler.getView();
        this.pixelPosition.bind(new DoubleBinding() {
            {
                bind(canvas.contentBoundsProperty(), canvas.visibleBoundsProperty(), bounds);
            }

            @Override
            protected double computeValue() {
                final Rectangle2D b = bounds.get();
                // Uses the horizontal center of the bounds, cast to an int so the glyph lands on a
                // whole pixel.
                return (int)canvas.toBaseCoordinate(b.getMinX() + (b.getWidth() / 2.0), true);
            }
        });

        // The anchor position is clamped to the horizontal extent of the plot area
        this.anchorPosition.bind(new DoubleBinding() {
            {
                bind(canvas.contentBoundsProperty(), pixelPosition);
            }

            @Override
            protected double computeValue() {
                final Rectangle2D axisView = canvas.getContentBounds();
                // Keeps the glyph inside the plot area when the value scrolls out of view. When
                // the clamp changes the value, moved becomes true.
                return new DoubleRange(axisView.getMinX(), axisView.getMaxX()).clamp(pixelPosition.get());
            }
        });

        // Now we can build the triangle
        final IntegerBinding maxYBinding = Bindings.selectInteger(canvas.contentBoundsProperty(), "maxY");
        final MoveTo moveTo = new MoveTo();
        moveTo.xProperty().bind(this.anchorPosition);
        moveTo.yProperty().bind(maxYBinding.subtract(offset));
        final LineTo top = new LineTo();
        top.xProperty().bind(this.anchorPosition.subtract(offset));
        top.yProperty().bind(maxYBinding.add(offset));
        final LineTo bottom = new LineTo();
        bottom.xProperty().bind(this.anchorPosition.add(offset));
        bottom.yProperty().bind(maxYBinding.add(offset));
        this.path.getElements().setAll(moveTo, top, bottom, new ClosePath());
    }

    /**
     * Y-axis marker. The triangle points left, with its apex half the base size left of the plot's
     * right edge.
     */
    private void buildVerticalPath(final AbstractRuler ruler) {
        final int offset = (int)Math.round(BASE_SIZE / 2.0);

        // The position of the marker will be basically the same as the pixel position
        // though it may need to shift in or out a few pixels to avoid hanging off the edge
        final GraphCanvas canvas = ruler.getView();
        this.pixelPosition.bind(new DoubleBinding() {
            {
                bind(canvas.contentBoundsProperty(), canvas.visibleBoundsProperty(), bounds);
            }

            @Override
            protected double computeValue() {
                // Uses the top of the bounds in value space (max Y), unlike the horizontal marker,
                // which uses the center.
                return (int)canvas.toBaseCoordinate(bounds.get().getMaxY(), false);
            }
        });

        // The anchor position is clamped to the vertical extent of the plot area
        this.anchorPosition.bind(new DoubleBinding() {
            {
                bind(canvas.contentBoundsProperty(), pixelPosition);
            }

            @Override
            protected double computeValue() {
                final Rectangle2D axisView = canvas.getContentBounds();
                return new DoubleRange(axisView.getMinY(), axisView.getMaxY()).clamp(pixelPosition.get());
            }
        });

        // Now we can build the triangle
        final IntegerBinding maxXBinding = Bindings.selectInteger(canvas.contentBoundsProperty(), "maxX");
        final MoveTo moveTo = new MoveTo();
        moveTo.xProperty().bind(maxXBinding.subtract(offset));
        moveTo.yProperty().bind(this.anchorPosition);
        final LineTo top = new LineTo();
        top.xProperty().bind(maxXBinding.add(offset));
        top.yProperty().bind(this.anchorPosition.subtract(offset));
        final LineTo bottom = new LineTo();
        bottom.xProperty().bind(maxXBinding.add(offset));
        bottom.yProperty().bind(this.anchorPosition.add(offset));
        this.path.getElements().setAll(moveTo, top, bottom, new ClosePath());
    }

    private void bindLine(final AbstractRuler ruler) {
        // Half-length of the short line; it covers the glyph plus half its stroke. For example,
        // base 3 and stroke 1 give (int)2.0 = 2.
        final int length = (int)((BASE_SIZE / 2.0) + (STROKE_WIDTH / 2.0));
        // The line is placed past the plot edge, just beyond the triangle's base.
        final int height = (int)(BASE_SIZE - (STROKE_WIDTH / 2.0));

        // Anchor the line to the axis
        final GraphCanvas canvas = ruler.getView();
        if (getOrientation() == Orientation.HORIZONTAL) {
            this.line.startXProperty().bind(this.anchorPosition.subtract(length));
            this.line.endXProperty().bind(this.anchorPosition.add(length));
            this.line.startYProperty().bind(Bindings.selectInteger(canvas.contentBoundsProperty(), "maxY").add(height));
            this.line.endYProperty().bind(this.line.startYProperty());
        } else {
            this.line.startXProperty().bind(Bindings.selectInteger(canvas.contentBoundsProperty(), "maxX").add(height));
            this.line.endXProperty().bind(this.line.startXProperty());
            this.line.startYProperty().bind(this.anchorPosition.subtract(length));
            this.line.endYProperty().bind(this.anchorPosition.add(length));
        }

        // Bind the line stroke
        this.line.strokeProperty().bind(this.color);
        this.line.setMouseTransparent(true);
        this.line.setStrokeWidth(LINE_STROKE_WIDTH);
        // The outside stroke type keeps thin lines from being drawn at half width around the
        // centerline.
        this.line.setStrokeType(StrokeType.OUTSIDE);

        // Bind the visibility of the line
        this.line.visibleProperty().bind(this.lineVisible);
    }

    /**
     * Highlight line: runs from the override position, or from the anchor when none is set, back
     * to the anchor along the plot edge.
     */
    private void bindHighlight(final AbstractRuler ruler) {
        // Interpret the override position for use here
        final DoubleBinding startLine = new DoubleBinding() {
            {
                bind(overridePosition, anchorPosition);
            }

            @Override
            protected double computeValue() {
                if (overridePosition.get() == null) {
                    return anchorPosition.get();
                } else {
                    return overridePosition.get();
                }
            }
        };

        // Anchor the line to the axis
        final GraphCanvas canvas = ruler.getView();
        if (getOrientation() == Orientation.HORIZONTAL) {
            this.highlightLine.startXProperty().bind(startLine);
            this.highlightLine.endXProperty().bind(this.anchorPosition);
            this.highlightLine.startYProperty().bind(Bindings.selectInteger(canvas.contentBoundsProperty(), "maxY"));
            this.highlightLine.endYProperty().bind(this.highlightLine.startYProperty());
        } else {
            this.highlightLine.startXProperty().bind(Bindings.selectInteger(canvas.contentBoundsProperty(), "maxX"));
            this.highlightLine.endXProperty().bind(this.highlightLine.startXProperty());
            this.highlightLine.startYProperty().bind(startLine);
            this.highlightLine.endYProperty().bind(this.anchorPosition);
        }

        // Make the line behave like the marker line wrt to colors
        this.highlightLine.strokeProperty().bind(this.color);

        // Make the line mouse transparent
        this.highlightLine.setMouseTransparent(true);

        // Do some additional line formatting
        this.highlightLine.setStrokeWidth(STROKE_WIDTH);
        // Round caps keep a zero-length segment as a visible dot, though visibility already hides
        // the line when start equals anchor.
        this.highlightLine.setStrokeLineCap(StrokeLineCap.ROUND);

        // Bind the visibility of the line
        this.highlightLine.visibleProperty().bind(
            Bindings.isNotNull(this.overridePosition).and(Bindings.equal(this.overridePosition, this.anchorPosition).not())
                .and(this.visibleProperty()));
        this.highlightLine.opacityProperty().bind(this.opacityProperty());
    }

    /**
     * Invisible hit area. It extends across the plot edge, h2*4 deep, so the marker is easy to
     * grab.
     */
    private void bindHandle(final AbstractRuler ruler) {
        final int w2 = (int)((BASE_SIZE / 2.0) + STROKE_WIDTH);
        final int h2 = (int)(RECT_OFFSET + (BASE_SIZE / 2.0));

        final GraphCanvas canvas = ruler.getView();
        if (getOrientation() == Orientation.HORIZONTAL) {
            this.handle.xProperty().bind(this.anchorPosition.subtract(w2));
            this.handle.yProperty().bind(Bindings.selectInteger(canvas.contentBoundsProperty(), "maxY").subtract(h2));
            this.handle.setWidth(w2 * 2);
            this.handle.setHeight(h2 * 4);
        } else {
            this.handle.yProperty().bind(this.anchorPosition.subtract(w2));
            this.handle.xProperty().bind(Bindings.selectInteger(canvas.contentBoundsProperty(), "maxX").subtract(h2));
            this.handle.setWidth(h2 * 4);
            this.handle.setHeight(w2 * 2);
        }

        this.handle.setMouseTransparent(false);
        // Opacity 0 still receives mouse events, unlike setVisible(false).
        this.handle.setOpacity(0);
        // getPickedMarker and drag read this user data to find the Marker from the picked node.
        this.handle.setUserData(this);
    }

    // ==========================================================================================================
    // PUBLIC ACCESSORS

    Shape getHighlightLine() {
        return this.highlightLine;
    }

    public int getIndex() {
        return this.index;
    }

    /** @see #getIndex() */
    public int getMarkerIndex() {
        return getIndex();
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public double getPixelPosition() {
        return this.pixelPosition.get();
    }

    public void setOverrideColor(final Color color) {
        this.overrideColor.set(color);
    }

    public void setHighlighted(final boolean value) {
        this.highlighted.set(value);
    }

    public void setLineVisible(final boolean value) {
        this.lineVisible.set(value);
    }

    public void setOverridePosition(final Double value) {
        this.overridePosition.set(value);
    }

    // ==========================================================================================================
    // OVERRIDDEN METHODS

    @Override
    public String toString() {
        final boolean isX = getOrientation() == Orientation.HORIZONTAL;
        final String o = isX ? "X" : "Y";
        return "[" + Marker.class.getSimpleName() + ": " + o + getIndex() + " (" + this.pixelPosition.get() + " px)]";
    }
}
