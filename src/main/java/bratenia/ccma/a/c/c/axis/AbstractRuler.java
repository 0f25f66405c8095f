package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.controls.handlers.MouseHandler;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Ruler that keeps one Marker per entry in each orientation's bounds list. Changes to either list
 * trigger a refresh, and updateContent then syncs the markers with the lists.
 */
public abstract class AbstractRuler extends RefreshingGraphNode {
    // ==========================================================================================================
    // VARIABLES

    private ObservableList<Rectangle2D> horizontalBounds = FXCollections.observableArrayList();
    private ObservableList<Rectangle2D> verticalBounds = FXCollections.observableArrayList();
    private int horizontalCount = 0;
    private int verticalCount = 0;
    private Selection selection = null;
    private InvalidationListener boundsListener;
    private MouseHandler releaseHandler;

    // ==========================================================================================================
    // CONSTRUCTORS

    public AbstractRuler(ChartContext context) {
        super(context, true);

        // Sets up refresh triggers and listeners; it must run before
        // requestRefresh.
        addListeners();

        requestRefresh();
    }

    // ==========================================================================================================
    // OVERRIDDEN METHODS

    @Override
    public void dispose() {
        // Remove all listeners
        removeListeners();

        // Remove all markers
        while (this.horizontalCount > 0) { removeMarker(Orientation.HORIZONTAL); }
        // Markers are removed from the highest index down; removeMarker always takes the last
        // index.
        while (this.verticalCount > 0) { removeMarker(Orientation.VERTICAL); }

        super.dispose();
    }

    // ==========================================================================================================
    // PRIVATE METHODS

    private void addListeners() {
        // Changes to the marker bounds trigger a refresh so that updateContent() can
        // add, remove and lay out the markers.

        // Register for and handle data model changed events
        setRefreshTriggers(
            RefreshTrigger.SPECTRUM,
            RefreshTrigger.SCREEN_SPACE,
            RefreshTrigger.ZOOM);
        boundsListener = o -> requestRefresh();
        this.horizontalBounds.addListener(this.boundsListener);
        this.verticalBounds.addListener(this.boundsListener);

        // Any mouse release ends the current drag selection.
        releaseHandler = event -> selection = null;
        this.addEventHandler(MouseEvent.MOUSE_RELEASED, releaseHandler);
    }

    private void removeListeners() {
        this.horizontalBounds.removeListener(this.boundsListener);
        this.verticalBounds.removeListener(this.boundsListener);
        this.removeEventHandler(MouseEvent.MOUSE_RELEASED, this.releaseHandler);
    }

    // ==========================================================================================================
    // PUBLIC METHODS

    public final ObservableList<Rectangle2D> getMarkers(final Orientation orientation) {
        return orientation == Orientation.VERTICAL ? this.verticalBounds : this.horizontalBounds;
    }

    @Override
    public final Object drag(Node picked, Point2D start, Point2D end, Object context) {
        // Drag should only do something if the marker is being dragged.

        // Initially we are considered to be interested, then for each state we figure out if we
        // are still interested. Mark those interests as locals for readability
        boolean isInterested = true;

        // Check for spectrum active
        final GraphSettings data = this.getEventBus();
        // Dragging does nothing unless a spectrum is loaded and the settings allow editing; the
        // current selection is still returned.
        isInterested = isInterested && (data.getSpectrum() != null) && !data.isReadOnly();

        // Start a new drag if context is null
        if (isInterested) {
            if (context == null) {
                // Extract the index of the marker we picked up so we can use
                // this later when we're awoken for each drag operation
                final Marker pickedMarker = (Marker)picked.getUserData();
                // Records the list size at drag start; later drag steps stop when the list has
                // grown or shrunk since then.
                final int index = this.getMarkers(pickedMarker.getOrientation()).size();
                this.selection = new Selection(pickedMarker, index, null);
            } else {
                // Determine if the selection index is different and therefore no
                // longer valid.
                this.selection = (Selection)context;
                if (this.getMarkers(this.selection.marker.getOrientation()).size() != this.selection.index) {
                    isInterested = false;
                }
            }
        }

        // Compute the new dragged value
        if (isInterested) {
            final Marker marker = this.selection.marker;
            final boolean isX = marker.getOrientation() == Orientation.HORIZONTAL;
            if (isX) {
                final double dv = this.getView().toVisibleCoordinate(end.getX(), true) - this.getView().toVisibleCoordinate(start.getX(), true);
                // A zero value delta skips the work, which keeps the previous context.
                if (dv != 0) {
                    final double p0 = this.getView().toVisibleCoordinate(marker.getPixelPosition(), true);
                    final double p1 = p0 + dv;
                    final Object newContext = computeDragValue(marker, p0, p1, this.selection.data);
                    this.selection = new Selection(marker, this.selection.index, newContext);
                }
            } else {
                final double dv = this.getView().toVisibleCoordinate(end.getY(), false) - this.getView().toVisibleCoordinate(start.getY(), false);
                if (dv != 0) {
                    final double p0 = this.getView().toVisibleCoordinate(marker.getPixelPosition(), false);
                    // Vertical drag values are never allowed below zero.
                    final double p1 = Math.max(0.0, p0 + dv);
                    final Object newContext = computeDragValue(marker, p0, p1, this.selection.data);
                    this.selection = new Selection(marker, this.selection.index, newContext);
                }
            }
        }

        // Return the current state, which may be updated later
        return this.selection;
    }

    /**
     * Hook for subclasses. It returns the context carried to the next drag step; the default keeps
     * none.
     */
    protected Object computeDragValue(final Marker marker, final double p0, final double p1, final Object context) {
        assert(marker != null);
        assert !(context != null && context == null && p0 != 0 && p1 != 0);
        return null;
    }

    /**
     * Returns the marker of the active drag, or null when no drag is active.
     */
    public final Marker getActiveMarker() {
        return (this.selection == null ? null : this.selection.marker);
    }

    /**
     * Returns the Marker behind the event target's user data, or null when the target is not a
     * marker handle.
     */
    public final Marker getPickedMarker(MouseEvent event) {
        Marker pickedMarker = null;
        if (event.getTarget() instanceof Node) {
            Node node = (Node)event.getTarget();
            if (node.getUserData() instanceof Marker) {
                pickedMarker = (Marker)node.getUserData();
            }
        }
        return pickedMarker;
    }

    // ==========================================================================================================
    // OVERRIDDEN METHODS

    @Override
    protected void registerListeners() {
        super.registerListeners();
        this.setSuppressed(this.getEventBus().getSpectrum() == null, "no-spectrum-available");
    }

    @Override
    protected void updateContent() {
        super.updateContent();

        // Add and remove markers as needed
        while (this.horizontalCount < horizontalBounds.size()) { addMarker(Orientation.HORIZONTAL); }
        while (this.verticalCount < verticalBounds.size()) { addMarker(Orientation.VERTICAL); }
        while (this.horizontalCount > horizontalBounds.size()) { removeMarker(Orientation.HORIZONTAL); }
        while (this.verticalCount > verticalBounds.size()) { removeMarker(Orientation.VERTICAL); }

        // Update the position of each marker after add and remove complete
        final List<Node> children = getChildren();
        for (Node child : children) {
            if (child instanceof Marker) {
                final Marker marker = (Marker)child;
                onMarkerLayout(marker, marker.getIndex());
            }
        }
    }

    protected void onMarkerLayout(final Marker marker, final int index) {
        assert(marker != null);
        assert(index >= 0);
    }

    private void addMarker(final Orientation orientation) {
        final int index = (orientation == Orientation.HORIZONTAL) ? this.horizontalCount++ : this.verticalCount++;

        // Add the new marker
        final Marker marker = new Marker(index, this, orientation);
        // Tags the marker and its highlight line with the index so removeMarker can find both.
        // Horizontal and vertical markers with the same index share a tag.
        marker.setUserData(index);
        getChildren().add(marker);

        // Move the highlight line so that it is underneath everything else
        final Node line = marker.getHighlightLine();
        marker.getChildren().remove(line);
        line.setUserData(index);
        // Inserting at 0 keeps highlight lines under all the markers.
        getChildren().add(0, line);

        // Trigger event after marker is configured
        onMarkerAdded(marker, marker.getIndex());
    }

    private void removeMarker(final Orientation orientation) {
        // Decrement and get the index of the last marker to remove
        final int index = (orientation == Orientation.HORIZONTAL) ? --this.horizontalCount : --this.verticalCount;

        // Remove the last marker
        final List<Node> children = getChildren();
        // Walks backward so that removing an entry does not shift children still to be checked. It
        // removes the marker of this orientation tagged with the index, together with its highlight line.
        for (int i = children.size() - 1; i >= 0; i--) {
            final Node child = children.get(i);
            Object userData = child.getUserData();
            if (userData instanceof Integer && child instanceof Marker
                    && ((Marker)child).getOrientation() == orientation) {
                if (((Integer)userData).intValue() == index) {
                    children.remove(((Marker)child).getHighlightLine());
                    children.remove(child);
                    break;
                }
            }
        }
    }

    protected void onMarkerAdded(final Marker marker, final int index) {
        assert(marker != null);
        assert(index >= 0);
    }

    // ==========================================================================================================
    // INNER CLASSES

    private final class Selection {
        public final Marker marker;
        public final int index;
        public final Object data;

        Selection(final Marker marker, final int index, final Object data) {
            Preconditions.checkArgument(marker != null);
            this.marker = marker;
            this.index = index;
            this.data = data;
        }
    }
}
