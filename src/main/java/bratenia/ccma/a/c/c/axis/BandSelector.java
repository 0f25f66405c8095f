package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.utils.range.DoubleRange;

import java.util.Iterator;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;

/**
 * A helper class for managing a variable number of handles along the
 * horizontal axis. Each such handle is represented by a range of data space.
 * RangeHandle objects are created and removed to correspond to the number of
 * ranges.
 * <p>
 * Subclasses implement applyDelta to react to drags of a handle's ends, and
 * may override checkHandle to update each handle, for example its colors or
 * hidden state.
 */
public abstract class BandSelector extends RefreshingGraphNode {
    private ObservableList<DoubleRange> ranges = FXCollections.observableArrayList();
    private int handleCount = 0;
    private final boolean draggable;
    private InvalidationListener rangesListener;

    public BandSelector(ChartContext context, boolean draggable) {
        super(context, draggable);
        this.draggable = draggable;
        addListeners();
        requestRefresh();
    }

    @Override
    public void dispose() {
    	removeListeners();
	    // Removing the listener first stops pending range changes from re-creating handles during
	    // disposal.
	    while (handleCount > 0) {
	        removeHandle();
    	}
        super.dispose();
    }

    private void addListeners() {
        setRefreshTriggers(
                RefreshTrigger.SPECTRUM,
                RefreshTrigger.SCREEN_SPACE,
                RefreshTrigger.ZOOM
                );
        rangesListener = observable -> requestRefresh();
        ranges.addListener(this.rangesListener);
    }

    private void removeListeners() {
        ranges.removeListener(rangesListener);
    }

    public final ObservableList<DoubleRange> getRanges() {
        return ranges;
    }

    /**
     * Returns the draggable flag fixed at construction.
     */
    public final boolean isDraggable() {
        return draggable;
    }

    @Override
    public final Object drag(Node node, Point2D start, Point2D current, Object state) {
        if (!draggable) {
            return null;
        }
        GraphCanvas canvas = getView();
        Object info = null;

        // Hit areas carry their RangeHandle as user data, so node is expected to be one of them.
        RangeHandle handle = (RangeHandle) node.getUserData();
        DragState dragState;
        double offset;
        boolean atLow;

        // On the first step of a drag, the end of the range nearest the press is chosen and the
        // offset between the press and that end is recorded. This keeps the end from jumping to
        // the pointer. Later steps reuse the offset and end from the previous state.
        if (state == null && handle != null) {
            double pressedX = canvas.toVisibleCoordinate(start.getX(), true);
            int linkedRangeIndex = handle.getIndex();
            DoubleRange linkedRange = ranges.get(linkedRangeIndex);
            double x = linkedRange.nearestEndpoint(pressedX);
            // When the press is exactly at an end, the exact comparison decides which end moves; a
            // tie between both ends goes to the low end.
            atLow = x == linkedRange.lowerValue().doubleValue();
            offset = canvas.toBaseCoordinate(x, true) - start.getX();
        }
        else {
            dragState = (DragState) state;
            offset = dragState.offset;
            atLow = dragState.atLow;
        }
        // A new state is returned on every step. Only the first one has isNew set.
        dragState = new DragState(handle, offset, atLow, state == null);
        moveHandle(current, dragState);
        info = dragState;

        return info;
    }


    private void moveHandle(Point2D current, DragState dragState) {
        GraphCanvas canvas = getView();
        Rectangle2D dataBounds = canvas.getClampedBounds();
        double left = dataBounds.getMinX();
        // One pixel is taken off the right edge so the dragged end stays strictly inside the data
        // bounds.
        double right = dataBounds.getMaxX() - 1;
        double newV = Math.max(Math.min(current.getX() + dragState.offset, right), left);
        int index = dragState.handle.getIndex();
        assert index != -1;
        DoubleRange chartRange = ranges.get(index);
        double lowBound = canvas.toBaseCoordinate(chartRange.lowerValue(), true);
        double highBound = canvas.toBaseCoordinate(chartRange.upperValue(), true);

        double oldV = dragState.atLow ? lowBound : highBound;
        // keep the dragged end from crossing the other end of the range
        if (dragState.atLow) {
            if (newV > highBound) {
                newV = highBound;
            }
        }
        else if (newV < lowBound) {
            newV = lowBound;
        }

        // No callback is made when clamping leaves the end where it was, so subclasses never see a
        // zero delta.
        if (newV == oldV) {
            return;
        }
        applyDelta(dragState.handle, (newV - oldV), dragState.atLow, dragState.isNew);
    }

    /**
     * Called when a drag moves one end of a handle's range.
     *
     * @param handle the dragged handle
     * @param delta the change of the dragged end, in screen coordinates
     * @param atLow whether the lower end is dragged
     * @param isNew whether this is the first step of the drag
     */
    protected abstract void applyDelta(RangeHandle handle, double delta, boolean atLow, boolean isNew);

    @Override
    protected void registerListeners() {
        super.registerListeners();
        setSuppressed(getEventBus().getSpectrum() == null, "no-spectrum-available");
    }

    @Override
    protected void updateContent() {
        super.updateContent();

        // Add or remove handle objects until we have a handle for each range
        while (handleCount < ranges.size()) {
            addHandle();
        }
        while (handleCount > ranges.size()) {
            removeHandle();
        }

        for (Iterator<Node> i = getChildren().iterator(); i.hasNext();) {
            Object child = i.next();
            if (child instanceof RangeHandle) {
                RangeHandle handle = (RangeHandle) child;
                checkHandle(handle, handle.getIndex());
            }
        }
    }

    /**
     * Hook for subclasses to update a handle; the base implementation only
     * checks its arguments.
     *
     * @param handle the handle to check
     * @param index the index of the handle's range
     */
    protected void checkHandle(RangeHandle handle, int index) {
        assert handle != null;
        assert index >= 0;
    }

    private void addHandle() {
        int index = handleCount++;
        RangeHandle handle = new RangeHandle(index, this);
        // The Integer user data is what removeHandle matches on. It is separate from the hit
        // areas' user data, which holds the RangeHandle itself.
        handle.setUserData(index);
        getChildren().add(handle);
    }

    private void removeHandle() {
        int index = --handleCount;
        List<Node> children = getChildren();
        // Walks backwards so that removing a child does not shift the children still to be
        // checked.
        for (int i = children.size() - 1; i >= 0; i--) {
            Object userData = children.get(i).getUserData();
            if (userData instanceof Integer) {
                if (((Integer) userData).intValue() == index) {
                    children.remove(i);
                }
            }
        }
    }

    private static final class DragState {
        private final RangeHandle handle;
        private final double offset;
        private final boolean atLow;
        private final boolean isNew;

        private DragState(RangeHandle handle, double offset, boolean atLow, boolean isNew) {
            this.handle = handle;
            this.offset = offset;
            this.atLow = atLow;
            this.isNew = isNew;
        }
    }
}
