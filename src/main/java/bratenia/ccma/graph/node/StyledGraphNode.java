/*
 * Styles the shapes handed to styleShape by binding their stroke width, stroke paint and fill to
 * this node's style flags, color value, fill level, highlight, hover and pressed state, so later
 * changes restyle the shapes without further calls. The dash pattern is instead applied by a
 * listener: on each style flag change it rewrites the dash array of every shape in a weak set of
 * styled shapes. The fill level and style flag properties are created on first use and map null to
 * NONE and to the empty set. unstyleShape undoes the bindings and drops the shape from the set.
 */
package bratenia.ccma.graph.node;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ColorUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.WeakHashMap;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * <p>
 * A refreshing graph node that styles the shapes given to styleShape.
 * <p>
 * Within this class:<ul>
 * <li>Style flags: hide, thicken, make translucent or dash the stroke</li>
 * <li>Highlighted: uses the stronger fill while hovered or pressed</li>
 * <li>Fill level: scales the opacity of the fill</li>
 * </ul></p>
 */
public abstract class StyledGraphNode extends RefreshingGraphNode {
    /**
     * The stroke widths and dash lengths are fixed fractions passed once through UiScale.scale
     * when the class loads.
     */
    private static final double THIN_STROKE_WIDTH = UiScale.scale(0.8D/12);
    private static final double THICK_STROKE_WIDTH = UiScale.scale(1.1D/12);
    /**
     * Dash 3/12 on and 6/12 off, before scaling.
     */
    private static final List<Double> DASH_PATTERN = ImmutableList.of(UiScale.scale(3.0D/12), UiScale.scale(6.0D/12));
    private static final List<Double> NO_DASH_PATTERN = ImmutableList.of();

    public enum StyleFlag { DASHED, THICK, ALPHA, HIDDEN }
    public enum FillLevel {
        /**
         * NONE's alphas are never read for the fill, because computePaint returns transparent for
         * it first.
         */
        NONE(1f, 1f),
        /**
         * fillAlpha is used while the node is highlighted and also hovered or pressed, hoverAlpha
         * otherwise; for example, MED_ALPHA gives 0.08 and 0.06.
         */
        LIGHT_ALPHA(.05f, .02f), MED_ALPHA(.08f, .06f), HEAVY_ALPHA(.25f, .15f);
        private float fillAlpha, hoverAlpha;
        private FillLevel(float fillAlpha, float hoverAlpha) {this.fillAlpha = fillAlpha; this.hoverAlpha = hoverAlpha;}
        public float getFillAlpha() {return fillAlpha;}
        public float getHoverAlpha() {return hoverAlpha;}
    }

    // Status
    private BooleanProperty highlighted = new SimpleBooleanProperty(false);
    /**
     * Created on first access by the property getters, so read them through those, not directly.
     */
    private ObjectProperty<FillLevel> fillLevel = null;
    private ObjectProperty<ImmutableSet<StyleFlag>> styleFlags = null;

    // Listeners
    private WeakHashMap<Shape, Object> styledShapes = new WeakHashMap<>(2);
    /**
     * Kept so dispose can remove it. styleShape also calls it directly with null arguments, which
     * works because it ignores them and reads the current flags.
     */
    private ChangeListener<ImmutableSet<StyleFlag>> styleListener;

    // Init
    protected StyledGraphNode(ChartContext context, boolean useSelectionSpace) {
        super(context, useSelectionSpace);
        addStyleListener();
    }
    /**
     * Removes the dash listener before the base class removes its triggers and visibility
     * listeners.
     */
    @Override public void dispose() {removeStyleListener(); super.dispose();}

    /***********************************************
     * Style Listener
     **********************************************/
    private void addStyleListener() {
        styleListener = (fO, startValue, endValue) -> {
            boolean dashed = getStyleFlags().contains(StyleFlag.DASHED);
            for (Shape shape : styledShapes.keySet()) {
                // Shapes no longer held strongly elsewhere drop out of the weak set and are no
                // longer updated.
                shape.getStrokeDashArray().setAll(dashed ? DASH_PATTERN : NO_DASH_PATTERN);
            }
        };
        styleFlagsProperty().addListener(styleListener);
    }
    private void removeStyleListener() {styleFlagsProperty().removeListener(styleListener);}

    /***********************************************
     * Public Accessors
     **********************************************/
    // -- Fill Levels --
    public final ObjectProperty<FillLevel> fillLevelProperty() {
        if (fillLevel == null) {
            // Overriding set routes null to NONE, so getFillLevel never returns null.
            fillLevel = new UniqueObjectProperty<FillLevel>(FillLevel.NONE) {
                public void setFillLevel(FillLevel v) { super.set((v == null) ? FillLevel.NONE : v); }
                public @Override void set(FillLevel v) { setFillLevel(v); }
            };
        }
        return fillLevel;
    }

    public final void setFillLevel(FillLevel level) {fillLevelProperty().set(level);}
    public final FillLevel getFillLevel() {return fillLevelProperty().get();}

    // Style Flags
    public final ObjectProperty<ImmutableSet<StyleFlag>> styleFlagsProperty() {
        if (styleFlags == null) {
            // The initializer stores the empty set, so getStyleFlags never returns null, even
            // before any flag is set.
            styleFlags = new UniqueObjectProperty<ImmutableSet<StyleFlag>>() {
                { setStyleFlags(null); }
                public void setStyleFlags(ImmutableSet<StyleFlag> v) {
                    if (v == null) v = ImmutableSet.of();
                    super.set(v);
                }
                public @Override void set(ImmutableSet<StyleFlag> v) { setStyleFlags(v); }
            };
        }
        return styleFlags;
    }

    public final void setStyleFlags(StyleFlag...flags) {
        // copyOf drops duplicate flags; a null array gives the empty set, which clears all flags.
        ImmutableSet<StyleFlag> val = ImmutableSet.copyOf((flags == null) ? new StyleFlag[0] : flags);
        styleFlagsProperty().set(val);
    }
    public final ImmutableSet<StyleFlag> getStyleFlags() {return styleFlagsProperty().get();}

    // Activity
    /** An active node takes the mouse (hover, press, clicks); an inactive one lets it through */
    public final void setActive(boolean active) {setMouseTransparent(!active);}
    public final boolean isActive() {return !isMouseTransparent();}

    // Highlight
    public final BooleanProperty highlightedProperty() {return highlighted;}
    public final void setHighlighted(boolean value) {highlightedProperty().set(value);}
    public final boolean isHighlighted() {return highlightedProperty().get();}

    /***********************************************
     * Public Content Manager
     **********************************************/
    /** Binds the shape's stroke width, stroke and fill to this node's style settings */
    protected final void styleShape(Shape shape) {
        checkArgument(shape != null);
        // A shape seen before keeps its dash pattern; calling again rebinds its three properties,
        // and each bind replaces the previous one.
        boolean newShape = !styledShapes.containsKey(shape);
        styledShapes.put(shape, null);

        // Apply the current dash pattern to a new shape
        if (newShape) styleListener.changed(null, null, null);

        // Line Thickness
            shape.strokeWidthProperty().bind(new DoubleBinding() { { super.bind(styleFlagsProperty()); }
                                                                   protected double computeValue() {
                                                                       // HIDDEN wins over THICK and gives width 0.
                                                                       if (getStyleFlags().contains(StyleFlag.HIDDEN)) return 0d;
                                                                       return getStyleFlags().contains(StyleFlag.THICK) ? THICK_STROKE_WIDTH : THIN_STROKE_WIDTH;
                                                                   } });

        // Line Color
        shape.strokeProperty().bind(new ObjectBinding<Paint>() { { super.bind(styleFlagsProperty(), colorValueProperty()); }
                                                                 @Override protected Paint computeValue() {return computePaint();}
                                                                 private Paint computePaint() {
                                                                     Color c = getColorValue();
                                                                     // ALPHA gives the color at alpha 0.4 through
                                                                     // ColorUtils.withAlpha; the stroke ignores fill
                                                                     // level and highlight.
                                                                     return getStyleFlags().contains(StyleFlag.ALPHA) ? ColorUtils.withAlpha(c, 0.4f) : c;
                                                                 } });

        // Line Fill
        shape.fillProperty().bind(new ObjectBinding<Paint>() { { super.bind(fillLevelProperty(), colorValueProperty(), highlightedProperty(),
                                                                            hoverProperty(), pressedProperty()); }
                                                               // Bound to five properties, so a change in any of
                                                               // them recomputes the fill.
                                                               @Override protected Paint computeValue() {return computePaint();}
                                                               private Paint computePaint() {
                                                                   // When highlighted, hover or press uses the stronger fill
                                                                   FillLevel level = getFillLevel();
                                                                   if (level == FillLevel.NONE) return Color.TRANSPARENT;
                                                                   // Example with LIGHT_ALPHA: highlighted and hovered
                                                                   // gives alpha 0.05; not highlighted, or highlighted
                                                                   // but neither hovered nor pressed, gives 0.02.
                                                                   if (isHighlighted() && (isHover() || isPressed()))
                                                                       return ColorUtils.withAlpha(getColorValue(), level.getFillAlpha());
                                                                   return ColorUtils.withAlpha(getColorValue(), level.getHoverAlpha());
                                                               } });
    }

    /**
     * Null is ignored. Unbinding leaves the shape's last width, stroke and fill in place, and its
     * dash array keeps its current pattern.
     */
    protected final void unstyleShape(Shape shape) {
        if (shape == null) return;
        styledShapes.remove(shape);
        shape.strokeWidthProperty().unbind();
        shape.strokeProperty().unbind();
        shape.fillProperty().unbind();
    }
}
