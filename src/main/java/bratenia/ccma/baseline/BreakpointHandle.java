/*
 * Draws one breakpoint of the baseline: a filled dot at the point that sits at this handle's index
 * in the layer's point list. A larger, invisible circle receives the mouse, and a red ring with a
 * slash appears while the handle is hovered with shift held. Every position is a binding on the
 * point list and the canvas transform, so the handle moves when either changes. It hides itself
 * when its point is outside the visible bounds. The layer's click handler finds the handle through
 * the hit circle's user data and reads the ring's visibility to decide whether to delete the
 * point.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;

/**
 * This class represents one breakpoint of a baseline correction.
 * 
 */
public final class BreakpointHandle
    extends Group
{
    /**
     * This is the fallback position when the index is past the end of the point list; the handle
     * is then visible only if the visible bounds contain this point.
     */
    private static final Point2D     DEFAULT_POINT = new Point2D(-122200.12d, -294944.0d);
    /**
     * Every size is scaled to the UI and rounded to whole pixels.
     */
    private static final int         HANDLE_RADIUS = UiScale.scaleRounded(5d / 12d);
    private static final int         HOVER_MARGIN  = UiScale.scaleRounded(0.5d);
    /**
     * The ring sits outside the dot, so the dot stays visible inside it.
     */
    private static final int         RING_RADIUS   = HANDLE_RADIUS + UiScale.scaleRounded(2d / 5d);
    private static final Color       HIGHLIGHT_COLOR = Color.RED;
    private static final int         RING_STROKE   = UiScale.scaleRounded(0.25d);

    /**
     * The index is fixed for the handle's lifetime and selects which entry of the point list it
     * follows.
     */
    private final int                          index;
    private Circle                             handle;
    private Group                              accessories;
    private Circle                             hitArea;
    private ObjectProperty<Point2D>            position;

    /**
     * Constructs a new {@link BreakpointHandle} with an index that specifies which object in a list of points it is
     * associated with.
     */
    public BreakpointHandle(int index, BreakpointLayer layer)
    {
        // A negative index or a null layer is rejected before any node is built.
        Preconditions.checkArgument(index >= 0);
        Preconditions.checkArgument(layer != null);

        this.handle = new Circle();
        this.accessories = new Group();
        this.hitArea = new Circle();
        // The position starts as null and is bound to the point list in bindTo.
        this.position = new UniqueObjectProperty<>(null);
        this.index = index;

        // bindTo binds the circles created above, so it has to run after them.
        this.bindTo(layer);
    }

    // -- Private -- //

    private void bindTo(BreakpointLayer layer)
    {
        ObservableList<Point2D> points = layer.getPoints();

        // The position is recomputed whenever the point list changes, including when it shrinks
        // below this index.
        this.position.bind(new ObjectBinding<Point2D>() {
            {
                super.bind(points);
            }

            protected Point2D computePoint()
            {
                return (BreakpointHandle.this.index < points.size()) ? points.get(BreakpointHandle.this.index)
                    : DEFAULT_POINT;
            }

            @Override
            protected Point2D computeValue()
            {
                return computePoint();
            }
        });

        final GraphCanvas canvas = layer.getView();
        
        // The handle is hidden while its data point lies outside the canvas's visible bounds.
        this.visibleProperty().bind(new BooleanBinding() {
            {
                super.bind(canvas.visibleBoundsProperty(), position);
            }

            @Override
            protected boolean computeValue()
            {
                Point2D p = BreakpointHandle.this.position.get();

                return canvas.getVisibleBounds().contains(p);
            }
        });

        // The handle is bound first because the ring, the slash and the hit circle all bind to its
        // center.
        this.bindHandle(layer);
        this.buildAccessories(layer);
        this.buildHitArea(layer);

        // The hit circle is added last so that it lies on top of the dot and the ring.
        this.getChildren().addAll(this.handle, this.accessories, this.hitArea);
    }

    private void bindHandle(BreakpointLayer layer)
    {
        final GraphCanvas canvas = layer.getView();

        // The center x is the point's data x converted to screen space, and it is recomputed on
        // changes to the transform, the visible bounds or the position.
        this.handle.centerXProperty().bind(new DoubleBinding()
	        {
	            {
	                super.bind(canvas.transformProperty(),canvas.visibleBoundsProperty(), position);
	            }
	            
	            @Override
	            protected double computeValue()
	            {
	                Point2D p = position.get();
	                return canvas.toBaseCoordinate(p.getX(), true);
	            }
	        });
	
	        this.handle.centerYProperty().bind(new DoubleBinding()
	        {
	            {
	                super.bind(canvas.transformProperty(),canvas.visibleBoundsProperty(), position);
	            }
	
	            @Override
	            protected double computeValue()
	            {
	                Point2D p = position.get();
	                return canvas.toBaseCoordinate(p.getY(), false);
	            }
	        });
	
        this.handle.setRadius(HANDLE_RADIUS);
        this.handle.setStroke(null);
        this.handle.fillProperty().bind(layer.colorProperty());
        // The dot ignores the mouse, so clicks and hovers reach the hit circle instead.
        this.handle.setMouseTransparent(true);
    }
    
    private void buildAccessories(BreakpointLayer layer)
    {        
        Preconditions.checkArgument(layer != null);
        
        Circle ring = new Circle();

        ring.centerXProperty().bind(this.handle.centerXProperty());
        ring.centerYProperty().bind(this.handle.centerYProperty());
        ring.setRadius(RING_RADIUS);
        ring.setFill(null);
        ring.setStrokeWidth(RING_STROKE);
        ring.setStroke(HIGHLIGHT_COLOR);
        
        Line line = new Line();
        // The slash runs from 135° to -45° at one pixel inside the ring; with a ring radius of 5,
        // each end is about 2.83 pixels from the center on both axes.
        double radialUnit = RING_RADIUS - 1;
        double angleUR = Math.toRadians(135);
        double angleLL = Math.toRadians(-45);

        line.startXProperty().bind(this.handle.centerXProperty().add(radialUnit * Math.cos(angleUR)));
        line.startYProperty().bind(this.handle.centerYProperty().add(radialUnit * Math.sin(angleUR)));
        line.endXProperty().bind(this.handle.centerXProperty().add(radialUnit * Math.cos(angleLL)));
        line.endYProperty().bind(this.handle.centerYProperty().add(radialUnit * Math.sin(angleLL)));
        line.setStroke(HIGHLIGHT_COLOR);
        line.setStrokeWidth(RING_STROKE);

        this.accessories.getChildren().setAll(line, ring);
        this.accessories.setMouseTransparent(true);

        // The delete marker shows only while the hit circle is hovered, shift is held and the
        // mouse button is not pressed.
        this.accessories.visibleProperty().bind(this.hitArea.hoverProperty().and(
                layer.getContext().getTrackingScene().shiftDownProperty()).and(this.hitArea.pressedProperty().not()));
    }
    
    private void buildHitArea(BreakpointLayer layer)
    {
        Preconditions.checkArgument(layer != null);

        this.hitArea.centerXProperty().bind(this.handle.centerXProperty());
        this.hitArea.centerYProperty().bind(this.handle.centerYProperty());
        // The hit circle is larger than the dot by the hover margin, which makes the breakpoint
        // easier to grab.
        this.hitArea.setRadius(HANDLE_RADIUS + HOVER_MARGIN);
        this.hitArea.setMouseTransparent(false);
        // Opacity zero hides the hit circle without stopping it from being picked.
        this.hitArea.setOpacity(0);
        // Mouse handlers that pick the hit circle get back to this handle through its user data.
        this.hitArea.setUserData(this);        
    }
    
    // -- Package -- //

    Shape getShape()
    {
        // Returns the dot, which the layer moves out of this group into its own children.
        return this.handle;
    }

    // -- Public -- //

    /**
     * Returns the index of this breakpoint that allows it to be associated with an object in any list of points.
     */
    public int getIndex()
    {
        return this.index;
    }
    
    public boolean isAccessoryVisible()
    {
        // The layer's click handler removes a point only while this returns true.
        return this.accessories.isVisible();
    }

    // -- Overrides Object -- //

    @Override
    public String toString()
    {
        return "[" + BreakpointHandle.class.getSimpleName() + ": breakpoint " + this.getIndex() + "]";
    }
}
