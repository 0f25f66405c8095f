/*
 * Shows and edits the breakpoints of the current baseline model. The layer keeps a copy of the
 * model's points, ordered by model index, in an observable list and hands the handles a read-only
 * view of it. On refresh it adds or removes handles so there is one for each point. A click on a
 * handle whose delete marker is showing removes that point. A drag replaces a point with the
 * pointer position, converted to data coordinates. Both edits go through the controller's
 * setModelUndoable.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.shape.Shape;

/**
 * This class represents a graphical layer that visualizes breakpoints for editing baseline correction.
 * 
 */
class BreakpointLayer
    extends RefreshingGraphNode
{
    private final BaselineController controller;
    private final ObservableList<Point2D>            points;
    private final ObservableList<Point2D>            readOnlyPoints;
    private int                                      handleCount;
    private InvalidationListener                     pointsListener;

    BreakpointLayer(BaselineController cont)
    {
        super(cont.getApp(),true);

        this.points = FXCollections.observableArrayList();
        // The read-only view shares this list's storage, so handles see every change while only
        // this layer can make one.
        this.readOnlyPoints = FXCollections.unmodifiableObservableList(this.points);
        this.handleCount = 0;
        this.controller = cont;

        WidgetPane.setZOrder(this, 60);
        this.setLineId(LineId.PROC_TOOL_LINE_ID);
        
        // The listener is added before the first load, so that load also schedules a refresh.
        this.addListeners();
        // Loads the initial points from the current model.
        this.reloadPoints();
    }

    /**
     * De-registers property listeners, removes all the handles, then calls the superclass dispose method
     */
    @Override
    public void dispose()
    {
        this.removeListeners();
        
        // Handles are removed one at a time from the highest index down until none are left.
        while (this.handleCount > 0)
        {
            this.removeHandle();
        }

        super.dispose();
    }

    // -- Private -- //

    private void addListeners()
    {
        this.pointsListener = new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                // Any change to the point list schedules updateContent, which brings the handle
                // count back in line.
                BreakpointLayer.this.requestRefresh();
            }
        };

        this.points.addListener(this.pointsListener);
        this.setOnMouseClicked(evt -> {
            // The picked node is normally a handle's hit circle, whose user data is the handle;
            // the tagged dots and groups carry Integer user data and fail the instanceof check.
            Node n = evt.getPickResult().getIntersectedNode();
            
            if (n != null && n.getUserData() instanceof BreakpointHandle &&
                    evt.getButton() == MouseButton.PRIMARY &&
                    evt.isStillSincePress())
            {
                BreakpointHandle handle = (BreakpointHandle)n.getUserData();
                BaselineCorrection model = this.controller.getCurrentModel();
                
                // A click removes the breakpoint while its delete marker is shown
                if (handle.isAccessoryVisible())
                {
                    // The handle's index points into this list, and indexOfPoint turns that entry
                    // into the model's own index before removal.
                    int index = model.indexOfPoint(this.points.get(handle.getIndex()));
                    model = model.removePoint(index);
                    this.controller.setModelUndoable(model, true);
                    // Consuming the event stops the click from also reaching the click tool.
                    evt.consume();
                }
            }
        });
    }

    private void removeListeners()
    {
        this.points.removeListener(this.pointsListener);
        this.setOnMouseClicked(null);
    }
    
    /**
     * Reloads the breakpoints from the current model and requests a refresh
     */
    void reloadPoints()
    {        
        BaselineCorrection model = this.controller.getCurrentModel();
        // The model's index for each point is collected, and the points are then read back in
        // ascending index order; if iteration gives indices 2, 0, 1, the list ends up as points 0,
        // 1, 2.
        List<Integer> indices = new ArrayList<>(model.pointCount());

        for (Point2D pt : model)
        {
            indices.add(Integer.valueOf(model.indexOfPoint(pt)));
        }

        indices.sort(null);

        List<Point2D> pts = new ArrayList<>(model.pointCount());

        for (Integer ii : indices)
        {
            pts.add(model.getPoint(ii.intValue()));
        }

        // setAll replaces the list in one change, so the listener requests one refresh; the
        // explicit request covers the case where the points are unchanged.
        this.points.setAll(pts);
        this.requestRefresh();
    }
    
    // -- Package -- //

    ObservableList<Point2D> getPoints()
    {
        return this.readOnlyPoints;
    }

    @Override
    public Object drag(Node target, Point2D from, Point2D to, Object token)
    {
        GraphCanvas canvas = this.getView();
        BaselineCorrection model = this.controller.getCurrentModel();
        BreakpointHandle handle = (BreakpointHandle)target.getUserData();
        // The dragged node's handle index is turned into a model index, and the target point is
        // converted to data coordinates.
        int index = model.indexOfPoint(this.points.get(handle.getIndex()));
        to = canvas.toVisiblePoint(to);

        // The point is replaced only when the model has at least two points, but the model index
        // is returned either way.
        if (model.pointCount() >= 2)
        {
            model = model.replacePoint(index, to);
            // setModelUndoable receives true only when no token is passed.
            this.controller.setModelUndoable(model, token == null);
        }

        return Integer.valueOf(index);
    }

    // -- Overrides RefreshingGraphNode -- //

    @Override
    protected void updateContent()
    {
        super.updateContent();

        // Handles are added while there are fewer handles than points and removed while there are
        // more.
        while (this.handleCount < this.points.size())
        {
            this.addHandle();
        }

        while (this.handleCount > this.points.size())
        {
            this.removeHandle();
        }
    }

    private void addHandle()
    {
        // Handles get consecutive indices from zero, so handle i follows point i.
        int index = this.handleCount++;
        BreakpointHandle handle = new BreakpointHandle(index,this);
        // The group and its dot are both tagged with the index as an Integer, and removeHandle
        // removes every child carrying that tag.
        handle.setUserData(Integer.valueOf(index));
        this.getChildren().add(handle);

        Shape shape = handle.getShape();
        handle.getChildren().remove(shape);
        shape.setUserData(Integer.valueOf(index));
        // The dot is moved to position 0 so that it is drawn under every group with its ring and
        // hit circle.
        this.getChildren().add(0, shape);
    }

    private void removeHandle()
    {
        // The newest handle is removed first. The scan runs backward, so removing a child doesn't
        // shift the ones still to be checked.
        int index = --this.handleCount;
        List<Node> children = this.getChildren();

        for (int ii = children.size() - 1; ii >= 0; --ii)
        {
            Object obj = children.get(ii).getUserData();

            if (obj instanceof Integer && ((Integer)obj).intValue() == index)
            {
                children.remove(ii);
            }
        }
    }
}
