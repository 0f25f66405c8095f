/*
 * Draws one range from a BandSelector's ranges list as two small triangles at the bottom edge of
 * the canvas bounds, one at each end, and adds transparent hit areas for dragging when the
 * selector is draggable. All state is wired as JavaFX bindings in the constructor, so positions,
 * fill colors and visibility follow the range list, the canvas bounds and the selector's hover and
 * press state without explicit refresh calls. BandSelector.drag finds the handle again through the
 * user data set on each hit area.
 */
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
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class RangeHandle extends Group {
	// marker size and hit padding, scaled for the UI
    private static final int markerSize = UiScale.scaleRounded(5.0/6.0);
    private static final int hitPadding = UiScale.scaleRounded(2.0/3.0);

    /**
     * Fixed position of this handle's range in the selector's list; it is never rebound, so a
     * handle always tracks whatever range currently sits at this index.
     */
    private final int index;
    private final Path lowMarker = new Path();
    private final Path highMarker = new Path();
    private final Rectangle lowHitArea = new Rectangle();
    private final Rectangle highHitArea = new Rectangle();
    /**
     * A null color means the marker uses the selector's color value instead.
     */
    private ObjectProperty<Color> lowColor = new UniqueObjectProperty<Color>(null);
    private ObjectProperty<Color> highColor = new UniqueObjectProperty<Color>(null);
    /**
     * Combined with the overlap test into the visible binding, so hiding wins even when the range
     * is on screen.
     */
    private BooleanProperty hidden = new SimpleBooleanProperty();

    private final ObjectProperty<DoubleRange> range = new UniqueObjectProperty<DoubleRange>();
    /**
     * Screen x of each end, truncated to whole pixels; these drive the marker paths and toString.
     */
    private final DoubleProperty lowX = new SimpleDoubleProperty();
    private final DoubleProperty highX = new SimpleDoubleProperty();


    /**
     * Checks throw IllegalArgumentException for a negative index or a null selector before any
     * binding is built.
     */
    public RangeHandle(int index, final BandSelector selector) {
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(selector !=  null);
        this.index = index;
        bindToSelector(selector);
    }

    private void bindToSelector(BandSelector selector) {
        final GraphCanvas canvas = selector.getView();
        final ObservableList<DoubleRange> ranges = selector.getRanges();

        // If the ranges list shrinks below this index, the binding yields DoubleRange.INFINITE
        // rather than failing, covering the gap before updateContent removes the surplus handle.
        ObjectBinding<DoubleRange> indexedRange = new ObjectBinding<DoubleRange>() {
            {
                super.bind(ranges);
            }

            protected DoubleRange currentRange() {
                return index < ranges.size() ? ranges.get(index) : DoubleRange.INFINITE;
            }

            protected DoubleRange computeValue() {
                return currentRange();
            }
        };

        // update range when related values change
        range.bind(new ObjectBinding<DoubleRange>() {
            {super.bind(indexedRange);}
            // Maps a null entry in the list to DoubleRange.INFINITE, so the bindings below never
            // see a null range.
            protected DoubleRange currentRange() {
                return indexedRange.get() == null ? DoubleRange.INFINITE : indexedRange.get();
            }
            protected DoubleRange computeValue() {return currentRange();}
        });


        lowX.bind(new DoubleBinding() {
            {super.bind(canvas.boundsProperty(), canvas.visibleBoundsProperty(), range);}
            protected double computeValue() {
                double x = range.get().lowerValue();
                // An infinite or NaN end is not converted; the fixed constant is used instead, so
                // toBaseCoordinate only receives finite values.
                if (Double.isInfinite(x) || Double.isNaN(x)) {
                    return -9.999999E06;
                }
                // The cast truncates toward zero, so a base coordinate of 12.7 gives 12.
                return (int) canvas.toBaseCoordinate(x, true);
            }
        });
        highX.bind(new DoubleBinding() {
            {super.bind(canvas.boundsProperty(), canvas.visibleBoundsProperty(), range);}
            protected double computeValue() {
                double x = range.get().upperValue();
                if (Double.isInfinite(x) || Double.isNaN(x)) {
                    return 9.999999E06;
                }
                return (int) canvas.toBaseCoordinate(x, true);
            }
        });

        // Shows the handle only when the visible bounds' x span overlaps the range and the handle
        // is not hidden.
        visibleProperty().bind(new BooleanBinding() {
            {super.bind(canvas.visibleBoundsProperty(), range);}
            protected boolean computeValue() {
                Rectangle2D visibleRect = canvas.getVisibleBounds();
                DoubleRange visibleRange = new DoubleRange(visibleRect.getMinX(), visibleRect.getMaxX());
                return visibleRange.overlaps(range.get());
            }
        }.and(hidden.not()));


        bindLowMarker(selector);
        bindHighMarker(selector);

        // Hit areas are bound even when not added as children, but only a draggable selector puts
        // them in the scene.
        bindHitArea(lowHitArea, lowMarker);
        bindHitArea(highHitArea, highMarker);

        getChildren().addAll(lowMarker, highMarker);
        if (selector.isDraggable()) {
            getChildren().addAll(lowHitArea, highHitArea);
        }
    }

    /**
     * Builds a triangle whose tip sits at lowX on the bottom edge and whose flat side lies depth
     * pixels to the left, so the marker points into the range.
     */
    private void bindLowMarker(final BandSelector selector) {
        // Math.round rounds half up, so a markerSize of 5 gives a half height of 3 and a triangle
        // 6 pixels tall.
        int halfSize = (int) Math.round(markerSize / 2.0);
        int depth = markerSize;
        IntegerBinding base = Bindings.selectInteger(selector.getView().boundsProperty(), "maxY");

        MoveTo m0 = new MoveTo();
        m0.xProperty().bind(lowX);
        m0.yProperty().bind(base);

        LineTo l1 = new LineTo();
        l1.xProperty().bind(lowX.subtract(depth));
        l1.yProperty().bind(base.subtract(halfSize));

        LineTo l2 = new LineTo();
        l2.xProperty().bind(lowX.subtract(depth));
        l2.yProperty().bind(base.add(halfSize));

        lowMarker.getElements().setAll(m0, l1, l2, new ClosePath());

        // The fill is recomputed whenever the color source or the selector's hover or pressed
        // state changes.
        lowMarker.fillProperty().bind(new ObjectBinding<Color>() {
            {super.bind(selector.colorValueProperty(), lowColor, selector.hoverProperty(), selector.pressedProperty());}
            protected Color computeColor() {
                Color brushColor = lowColor.get() == null ? selector.colorValueProperty().get() : lowColor.get();
                // Only a draggable selector that is hovered or pressed shows the unmixed color;
                // otherwise the color is mixed with LegendSelectionBinding.contrastColor at 0.4.
                boolean highlight = selector.isDraggable() && (selector.isHover() || selector.isPressed());
                if (highlight) {
                    return brushColor;
                }
                return ColorUtils.mix(brushColor, LegendSelectionBinding.contrastColor, 0.4f);
            }
            protected Color computeValue() {
                return computeColor();
            }
        });
        lowMarker.setStroke(null);
        // Mouse transparency lets events fall through to the hit area, which is larger than the
        // marker.
        lowMarker.setMouseTransparent(true);


    }

    /**
     * Mirror of bindLowMarker: the tip sits at highX and the triangle extends depth pixels to the
     * right, away from the range.
     */
    private void bindHighMarker(final BandSelector selector) {
        int halfSize = (int) Math.round(markerSize / 2.0);
        int depth = markerSize;
        IntegerBinding base = Bindings.selectInteger(selector.getView().boundsProperty(), "maxY");

        MoveTo m0 = new MoveTo();
        m0.xProperty().bind(highX);
        m0.yProperty().bind(base);

        LineTo l1 = new LineTo();
        l1.xProperty().bind(highX.add(depth));
        l1.yProperty().bind(base.subtract(halfSize));

        LineTo l2 = new LineTo();
        l2.xProperty().bind(highX.add(depth));
        l2.yProperty().bind(base.add(halfSize));

        highMarker.getElements().setAll(m0, l1, l2, new ClosePath());

        highMarker.fillProperty().bind(new ObjectBinding<Color>() {
            {super.bind(selector.colorValueProperty(), highColor, selector.hoverProperty(), selector.pressedProperty());}
            protected Color computeColor() {
                Color brushColor = highColor.get() == null ? selector.colorValueProperty().get() : highColor.get();
                boolean highlight = selector.isDraggable() && (selector.isHover() || selector.isPressed());
                if (highlight) {
                    return brushColor;
                }
                return ColorUtils.mix(brushColor, LegendSelectionBinding.contrastColor, 0.4f);
            }
            protected Color computeValue() {
                return computeColor();
            }
        });
        highMarker.setStroke(null);
        highMarker.setMouseTransparent(true);
    }

    /**
     * Keeps a rectangle around the marker's bounds in its parent, padded by hitPadding on every
     * side; with marker bounds minX 10 and width 5 and padding 2, the area spans x 8 with width 9.
     */
    private void bindHitArea(Rectangle hitArea, Shape marker) {
        int s = hitPadding;
        final ReadOnlyObjectProperty<Bounds> visualBounds = marker.boundsInParentProperty();
        hitArea.xProperty().bind(Bindings.selectDouble(visualBounds, "minX").subtract(s));
        hitArea.yProperty().bind(Bindings.selectDouble(visualBounds, "minY").subtract(s));
        hitArea.widthProperty().bind(Bindings.selectDouble(visualBounds, "width").add(s * 2));
        hitArea.heightProperty().bind(Bindings.selectDouble(visualBounds, "height").add(s * 2));
        hitArea.setMouseTransparent(false);
        // Zero opacity hides the rectangle while it still receives mouse events, since it is not
        // mouse transparent.
        hitArea.setOpacity(0);
        // BandSelector.drag casts the pressed node's user data to RangeHandle, so this must be the
        // handle itself, not the Integer index kept on the handle for removeHandle.
        hitArea.setUserData(this);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Setting null returns the marker to the selector's color.
     */
    public void setLowColor(Color color) {
        lowColor.set(color);
    }

    public void setHighColor(Color color) {
        highColor.set(color);
    }

    public void setHidden(boolean hidden) {
        this.hidden.set(hidden);
    }

    /**
     * Reports the truncated pixel ends, for example "[RangeHandle: 12px to 40px]".
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("[")
                .append(RangeHandle.class.getSimpleName())
                .append(": ")
                .append(lowX.intValue()).append("px to ")
                .append(highX.intValue()).append("px")
                .append("]")
                .toString();
    }
}
