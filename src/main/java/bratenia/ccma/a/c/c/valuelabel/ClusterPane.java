/*
 * Shows a row of clickable cells, one per cluster adapter, above a plot, and lets the user select
 * clusters, step through them and zoom the plot to them. Subclasses hand in adapters through
 * setItems, which sorts them and carries the selection over. updateContent matches the tile count
 * to the item count, marks items whose visible part is under a fifth of their width as too narrow,
 * and restyles the cells. One mouse handler tells cells from arrow areas by each node's user data:
 * an Integer tile index or a Boolean arrow direction. A static weak map from canvas to pane lets
 * navigate and selectItem reach the pane of a given plot.
 */
package bratenia.ccma.a.c.c.valuelabel;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.utils.ObjectUtils;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.beans.value.ObservableObjectValue;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * A container pane that presents a collection of {@link ClusterAdapter}s.
 *
 * @param <T> cluster index type
 */
public abstract class ClusterPane<T extends Comparable<T>> extends RefreshingGraphNode {

    public static final Color HIGHLIGHT_COLOR = Color.rgb(51, 153, 51);

    /**
     * Gap between the plot's content bounds corner and this pane's content, scaled for the UI;
     * buildLayout truncates it to int when binding the position.
     */
    private static final Point2D LAYOUT_OFFSET = new Point2D(UiScale.scale(1.0), UiScale.scale(1.0));
    /**
     * Side length in pixels of each arrow triangle after UI scaling and rounding; together with
     * ARROW_MARGIN it also sets the label's left padding.
     */
    private static final int ARROW_WIDTH = UiScale.scaleRounded(10. / 12.);
    private static final int ARROW_MARGIN = UiScale.scaleRounded(8. / 12.);

    /**
     * At most one pane per canvas, looked up by navigate and selectItem; weak keys let the map
     * drop a canvas that is no longer referenced elsewhere. The constructor registers the pane and
     * dispose unregisters it.
     */
    private static final WeakHashMap<GraphCanvas, ClusterPane<?>> PANES_BY_PLOT = new WeakHashMap<>();

    /**
     * Adapters in natural order; tile i always shows items.get(i), and the mouse handler relies on
     * that to map a cell back to its item. Only setItems replaces the contents.
     */
    private final ObservableList<ClusterAdapter<T>> items = FXCollections.observableArrayList();
    /**
     * Read-only view given out by getAdapters, so callers can't reorder the list that the tile
     * indexes point into.
     */
    private final ObservableList<ClusterAdapter<T>> unmodifiableItems = FXCollections.unmodifiableObservableList(items);
    private final TilePane tilePane = new TilePane();
    /**
     * Number of ValueLabel tiles created so far; each tile's index and user data equal its
     * position in creation order, and updateContent grows or shrinks the count to items.size().
     */
    private int tileCount = 0;
    /**
     * Kept in natural order so first() and last() bound the selection for extendSelection and the
     * candidate search. After updateSelection it holds no too-narrow item.
     */
    private final SortedSet<ClusterAdapter<T>> selectedItems = Sets.newTreeSet();
    /**
     * Rebuilt on each updateContent; members can't be selected, aren't passed to onItemClicked,
     * and the arrows skip over them.
     */
    private final Set<ClusterAdapter<T>> tooNarrowItems = Sets.newTreeSet();
    /**
     * Cell under the pointer; its text and item feed formatLabel. Cleared when the item list
     * changes, since its index might then point to a different item.
     */
    private ValueLabel<T> hoveredCell = null;
    private StringProperty labelText = new SimpleStringProperty();
    /**
     * False when there are no items or every item is too narrow; it then makes both arrow areas
     * ignore the mouse and keeps the arrows faint.
     */
    private BooleanProperty arrowsEnabled = new SimpleBooleanProperty(true);
    private MouseHandler mouseHandler;

    /**
     * Constructor
     *
     * @param chartCtx  associated chart context; may not be null
     */
    public ClusterPane(ChartContext chartCtx) {
        super(chartCtx, false);
        // Lets the pane receive the mouse events that the handler added below acts on.
        setMouseTransparent(false);

        final GraphCanvas plot = chartCtx.getCanvas();

        // Only one pane per canvas is allowed; the assert checks this only when assertions are on,
        // and otherwise put replaces the pane registered earlier.
        assert !PANES_BY_PLOT.containsKey(plot);
        PANES_BY_PLOT.put(plot, this);

        buildLayout();
        addMouseHandlers();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Removes the mouse handlers and clears the items and tiles.
     */
    @Override
    public void dispose() {
        // Must run on the FX thread because it changes scene graph children and listeners.
        FxThread.assertThread(true);

        removeMouseHandlers();
        // Unregisters the pane so navigate and selectItem no longer reach it.
        PANES_BY_PLOT.remove(getView());

        // Clearing the selection first leaves setItems' same-size carry-over nothing to map;
        // setItems(null) then empties the items and requests a refresh.
        selectedItems.clear();
        setItems((Set<ClusterAdapter<T>>)null);
        hoveredCell = null;
        tilePane.getChildren().clear();

        super.dispose();
    }

    /********************************************************************
     * Mouse handling
     ********************************************************************/

    private void addMouseHandlers() {

        // All six event types go through this one handler, and each event is consumed here. The
        // target's user data tells what was hit: an Integer is a cell's tile index, a Boolean is
        // an arrow area, anything else counts as background.
        mouseHandler = event -> {
            event.consume();
            Node eventNode = (Node)event.getTarget();
            Object eventUserData = eventNode.getUserData();

            boolean isItemEvent = eventUserData instanceof Integer;
            boolean isArrowEvent = eventUserData instanceof Boolean;
            // The cell is found by the tile index that addTile stored as its user data.
            @SuppressWarnings("unchecked")
            ValueLabel<T> eventCell = !isItemEvent ? null : (ValueLabel<T>)tilePane.getChildren().get((Integer)eventUserData);

            if( event.getEventType() == MouseEvent.MOUSE_PRESSED ) {
                if( isItemEvent ) {
                    // A shortcut double click goes to onItemDoubleClicked and leaves the selection
                    // alone. Shift without shortcut adds the item to the current selection, and
                    // extendSelection then fills the gap; e.g. selected {2}, shift-press on 5
                    // gives {2,5}, then {2,3,4,5}. Any other press selects only this item.
                    ClusterAdapter<T> item = items.get(eventCell.getIndex());
                    Set<ClusterAdapter<T>> newSelection = Sets.newHashSet();

                    if( event.getClickCount() == 2 && event.isShortcutDown() ) {
                        onItemDoubleClicked(item, event);
                    }
                    else {
                        if( event.isShiftDown() && !event.isShortcutDown() ) {
                            newSelection.addAll(selectedItems);
                        }
                        newSelection.add(item);
                        updateSelection(newSelection);

                        if( event.isShiftDown() && !event.isShortcutDown() ) {
                            extendSelection();
                        }
                    }
                }
                else if( isArrowEvent ) {

                    // The left area (user data true) steps to the previous candidate, the right
                    // one (false) to the next, then the plot zooms. The identity test works
                    // because setUserData(true) autoboxes to the cached Boolean.TRUE.
                    if( eventNode.getUserData() == Boolean.TRUE ) {
                        moveSelection(false);
                        zoomTo(selectedItems);
                    }
                    else if( eventNode.getUserData() == Boolean.FALSE ) {
                        moveSelection(true);
                        zoomTo(selectedItems);
                    }
                }
                else {
                    // A press on the background clears the selection.
                    updateSelection(null);
                }
            }
            else if( event.getEventType() == MouseEvent.MOUSE_RELEASED && !event.isShortcutDown() ) {
                if( isItemEvent ) {
                    if( !selectedItems.isEmpty() ) {
                        zoomTo(selectedItems);
                    }
                }
                else if( !isArrowEvent ) {
                    updateSelection(null);
                }
            }
            else if( event.getEventType() == MouseEvent.MOUSE_DRAGGED ) {

                // During a drag the event target stays the pressed node, so the cell under the
                // pointer comes from the pick result. Dragging onto a cell adds it and fills the
                // range between the first and last selected items.
                Node onNode = event.getPickResult().getIntersectedNode();
                if( onNode instanceof ValueLabel ) {
                    @SuppressWarnings("unchecked")
                    ValueLabel<T> onCell = (ValueLabel<T>)onNode;
                    ClusterAdapter<T> onItem = items.get(onCell.getIndex());

                    if( !selectedItems.contains(onItem) ) {
                        Set<ClusterAdapter<T>> newSelection = Sets.newHashSet();
                        newSelection.addAll(selectedItems);
                        newSelection.add(onItem);
                        updateSelection(newSelection);
                    }
                    extendSelection();
                }

            }
            else if( event.getEventType() == MouseEvent.MOUSE_MOVED ) {
                if( isItemEvent ) {
                    // A refresh is requested only when the hovered cell changes, which keeps the
                    // label current without refreshing on every pointer move.
                    if( !ObjectUtils.areEqual(eventCell, hoveredCell) ) {
                        hoveredCell = eventCell;
                        requestRefresh();
                    }
                }
                else if( hoveredCell != null ) {
                    hoveredCell = null;
                    requestRefresh();
                }
            }
            else if( event.getEventType() == MouseEvent.MOUSE_EXITED ) {
                if( hoveredCell != null ) {
                    hoveredCell = null;
                    requestRefresh();
                }
            }
            else if( event.getEventType() == MouseEvent.MOUSE_CLICKED ) {
                if( isItemEvent ) {
                    // Only a primary-button click with no movement since the press counts, and
                    // too-narrow items never reach onItemClicked.
                    if( event.isStillSincePress() && event.getButton() == MouseButton.PRIMARY ) {
                        ClusterAdapter<T> clickItem = items.get(eventCell.getIndex());
                        if( !tooNarrowItems.contains(clickItem) ) {
                            onItemClicked(clickItem, event);
                        }
                    }
                }
            }

        };

        // removeMouseHandlers must remove the same handler under the same six types.
        addEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_MOVED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_EXITED, mouseHandler);
        addEventHandler(MouseEvent.MOUSE_CLICKED, mouseHandler);
    }

    private void removeMouseHandlers() {
        removeEventHandler(MouseEvent.MOUSE_PRESSED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_MOVED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_EXITED, mouseHandler);
        removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseHandler);
    }

    /********************************************************************
     * Layout
     ********************************************************************/

    private void buildLayout() {
        setAutoSizeChildren(true);

        tilePane.setCursor(HAND_CURSOR);
        tilePane.setTileAlignment(Pos.CENTER);

        double aw = ARROW_WIDTH;
        double am = ARROW_MARGIN;

        BorderPane moveLeftArea = new BorderPane();
        // User data true marks this area as the previous-item arrow for the mouse handler.
        moveLeftArea.setUserData(true);
        // With the arrows disabled the area ignores the mouse, so the handler never sees an arrow
        // event from it.
        moveLeftArea.mouseTransparentProperty().bind(arrowsEnabled.not());
        moveLeftArea.setCursor(HAND_CURSOR);

        // Triangle pointing left: tip at (0, aw/2), base along x = aw.
        Polygon leftArrow = new Polygon(0., aw/2, aw, 0., aw, aw);
        leftArrow.setMouseTransparent(true);
        leftArrow.getStyleClass().add("always-looks-enabled");
        BorderPane.setAlignment(leftArrow, Pos.CENTER);
        // Full opacity only while the area is hovered and the arrows are enabled; otherwise the
        // arrow shows at 10 percent.
        leftArrow.opacityProperty().bind(
            new When(moveLeftArea.hoverProperty()
                     .and(arrowsEnabled))
            .then(1.)
            .otherwise(0.1));

        BorderPane.setMargin(leftArrow, new Insets(0, am, 0, am));
        moveLeftArea.setCenter(leftArrow);

        BorderPane moveRightArea = new BorderPane();
        // User data false marks this area as the next-item arrow.
        moveRightArea.setUserData(false);
        moveRightArea.mouseTransparentProperty().bind(arrowsEnabled.not());
        moveRightArea.setCursor(HAND_CURSOR);

        // Triangle pointing right: base along x = 0, tip at (aw, aw/2).
        Polygon rightArrow = new Polygon(0., 0., aw, aw/2, 0., aw);
        rightArrow.setMouseTransparent(true);
        rightArrow.getStyleClass().add("always-looks-enabled");
        BorderPane.setAlignment(rightArrow, Pos.CENTER);
        rightArrow.opacityProperty().bind(
            new When(moveRightArea.hoverProperty()
                     .and(arrowsEnabled))
            .then(1.)
            .otherwise(0.1));

        BorderPane.setMargin(rightArrow, new Insets(0, am, 0, am));
        moveRightArea.setCenter(rightArrow);

        // Filler after the right arrow that can take spare row width, holding the arrows and tiles
        // to the left.
        Pane leftPadding = new Pane();
        HBox.setHgrow(leftPadding, Priority.SOMETIMES);

        HBox centralBox = new HBox(moveLeftArea, tilePane, moveRightArea, leftPadding);
        centralBox.setAlignment(Pos.CENTER);
        // The row of arrows and tiles is hidden while there are no items; the label above it lives
        // outside this box.
        centralBox.visibleProperty().bind(Bindings.size(items).greaterThan(0));

        Label label = new Label();
        label.getStyleClass().add("always-looks-enabled");
        label.setStyle("-fx-font-weight: bold;");
        label.textProperty().bind(labelText);
        label.setMouseTransparent(true);
        // Left padding aw + 2 * am equals the left arrow area's width (arrow plus a margin on each
        // side), so the label starts above the first tile.
        label.setPadding(new Insets(0, 0, UiScale.scale(0.1), aw + 2 * am));

        VBox.setVgrow(centralBox, Priority.ALWAYS);
        VBox containerBox = new VBox(label, centralBox);
        // The container's top-left follows the plot's content bounds, offset by LAYOUT_OFFSET.
        ReadOnlyObjectProperty<Rectangle2D> plotBounds = getView().contentBoundsProperty();
        containerBox.layoutXProperty().bind(
            Bindings.selectInteger(plotBounds, "minX")
            .add((int)LAYOUT_OFFSET.getX()));
        containerBox.layoutYProperty().bind(
            Bindings.selectInteger(plotBounds, "minY")
            .add((int)LAYOUT_OFFSET.getY()));

        getChildren().addAll(containerBox);
    }

    /********************************************************************
     * ClusterAdapter collection management
     ********************************************************************/

    /** Sets the items to be displayed in the tile pane */
    protected final void setItems(Set<ClusterAdapter<T>> items) {
        // A null set is treated as empty.
        if( items == null ) {
            items = Collections.emptySet();
        }

        // The size is compared before the list is replaced, since the selection carry-over below
        // only runs when the count is unchanged.
        boolean sameSize = items.size() == this.items.size();

        List<ClusterAdapter<T>> sorted = new ArrayList<>(items);
        // Passing null sorts by the adapters' natural order, which the tile indexes and the sorted
        // selection both assume.
        sorted.sort(null);

        // The list is only replaced when content or order differs, so an identical set keeps the
        // hovered cell and fires no list change.
        if( !this.items.equals(sorted) ) {
            hoveredCell = null;
            this.items.setAll(sorted);
        }

        // With an unchanged item count, carry the selection over to items with the same cluster id
        if( sameSize ) {
            Set<ClusterAdapter<T>> newSelectedItems = new TreeSet<>();

            for( ClusterAdapter<T> selectedItem : selectedItems ) {
                // A selected item still present is kept; otherwise the first new item with an
                // equal cluster id takes its place, and a selected item with no match is dropped.
                // E.g. a selected adapter for cluster 3 is swapped for the new adapter whose id is
                // 3.
                if( this.items.contains(selectedItem) ) {
                    newSelectedItems.add(selectedItem);
                }
                else {
                    for( ClusterAdapter<T> newItem : this.items ) {
                        if( newItem.getClusterId().equals(selectedItem.getClusterId()) ) {
                            newSelectedItems.add(newItem);
                            break;
                        }
                    }
                }
            }

            // With a changed count the selection is left as it was here; updateContent's retainAll
            // later removes items that are gone.
            selectedItems.clear();
            selectedItems.addAll(newSelectedItems);
        }

        requestRefresh();
    }

    protected final ObservableList<ClusterAdapter<T>> getAdapters() {
        return unmodifiableItems;
    }

    /** Text color of the cells that have none of their own: the color of this pane's line */
    protected final ObservableObjectValue<Color> getDefaultTextColor() {
        return colorValueProperty();
    }

    /** Callback triggered when the specified <code>item</code> is clicked */
    protected void onItemClicked(ClusterAdapter<T> item, MouseEvent event) {
        // Not called for too-narrow items; the base version only checks its arguments when
        // assertions are on.
        assert item != null && event != null;
    }

    /** Callback triggered when the specified <code>item</code> is double-clicked with the shortcut key down */
    protected void onItemDoubleClicked(ClusterAdapter<T> item, MouseEvent event) {
        assert item != null && event != null;
    }

    /********************************************************************
     * Cell management
     ********************************************************************/

    /** {@inheritDoc} */
    @Override
    protected void updateContent() {
        super.updateContent();

        // An item whose visible part is under 20 percent of its own width counts as too narrow.
        double clusterMinWidth = 0.2;

        // Drops selected items no longer in the list, e.g. after setItems changed the count.
        selectedItems.retainAll(items);
        // Tiles are added and removed only at the end, so tile i keeps showing items.get(i).
        while( tileCount < items.size() ) {
            addTile();
        }
        while( tileCount > items.size() ) {
            removeTile();
        }

        // At most 8 columns; further items wrap onto more rows.
        tilePane.setPrefColumns(Math.min(tileCount, 8));

        // Find the items whose visible part is too small
        tooNarrowItems.clear();

        // The plot's visible x-range, against which each cluster's annotation range is measured.
        Rectangle2D plotBounds = this.getView().getClampedBounds();
        DoubleRange plotRange = new DoubleRange(plotBounds.getMinX(), plotBounds.getMaxX());

        for( int i = 0; i < items.size(); i++ ) {
            ClusterAdapter<T> clusterAdapter = items.get(i);
            DoubleRange clusterRange = clusterAdapter.getAnnotation();

            // Items with no annotation or a zero-width one never count as too narrow.
            if( clusterRange != null && !clusterRange.isPoint() ) {
                // Fraction of the cluster's width that lies inside the plot

                DoubleRange intersectRange = plotRange.intersection(clusterRange);
                // Visible length over full length, e.g. plot 0–100 and cluster 90–140: overlap 10
                // over 50 gives 0.2, which is kept; cluster 95–145 gives 5 / 50 = 0.1 and is too
                // narrow. A cluster wholly outside the plot gives 0.
                double plotFrac       = (intersectRange == null) ? 0.0 : intersectRange.length();
                // A non-positive length is replaced by 1.0 so the division never divides by zero.
                double clusterFrac    = (clusterRange.length() <= 0.0) ? 1.0 : clusterRange.length();
                double clusterPlotRel = plotFrac / clusterFrac;

                if( clusterPlotRel < clusterMinWidth ) {
                    tooNarrowItems.add(clusterAdapter);
                }
            }
        }

        // Arrows are enabled only if at least one item can be selected.
        arrowsEnabled.set(!items.isEmpty() && tooNarrowItems.size() < items.size());

        // Update the appearance of the cells
        for( Node childNode : tilePane.getChildren() ) {
            if( childNode instanceof ValueLabel ) {
                @SuppressWarnings("unchecked")
                ValueLabel<T> cell = (ValueLabel<T>)childNode;
                ClusterAdapter<T> item = items.get(cell.getIndex());

                // Selected cells are highlighted and too-narrow ones dimmed before the subclass's
                // updateCell runs.
                cell.setHighlighted(selectedItems.contains(item));
                cell.setDimmed(tooNarrowItems.contains(item));
                updateCell(cell, items.get(cell.getIndex()));
            }
        }

        // Update the cluster label

        String hoveredText = (hoveredCell == null) ? "" : hoveredCell.getValueText();
        // A cell without text is treated as empty text.
        if( hoveredText == null ) hoveredText = "";

        // With no hovered cell the index is Integer.MAX_VALUE, so the bounds check yields a null
        // item; the same check covers an index past the end of a shrunken list.
        int hoveredIndex = (hoveredCell == null) ? Integer.MAX_VALUE : hoveredCell.getIndex();
        ClusterAdapter<T> hoveredItem = (hoveredIndex >= items.size()) ? null : items.get(hoveredIndex);

        // The bold label shows whatever formatLabel returns for the hovered item and text.
        labelText.set(formatLabel(hoveredItem, hoveredText));

        // Apply CSS to the tile pane
        tilePane.applyCss();
    }

    /**
     * Chooses an appropriate label based on the hovered item and the hovered cell's text.
     *
     * @param hoveredItem  hovered item; may be null
     * @param labelText  text of the hovered cell, or an empty string
     * @return updated label text
     */
    protected String formatLabel(ClusterAdapter<T> hoveredItem, String labelText) {
        // The base version supplies no label text; subclasses override it to fill the label above
        // the tiles.
        return null;
    }

    /** Performs a subclass-specific update to the specified <code>cell</code> */
    protected void updateCell(ValueLabel<T> cell, ClusterAdapter<T> item) {
        assert cell != null;
        assert item != null;
    }

    /********************************************************************
     * Tile management
     ********************************************************************/

    /** Adds a tile to the tile pane */
    private void addTile() {
        // Post-increment gives the new tile the old count as its index, e.g. count 3 makes tile 3
        // and leaves the count at 4.
        int index = tileCount++;
        ValueLabel<T> cell = new ValueLabel<>(this, index);
        // The Integer user data is how the mouse handler recognises a cell and finds its item.
        cell.setUserData(index);
        tilePane.getChildren().add(cell);
    }

    /** Removes the last tile from the tile pane */
    private void removeTile() {
        // Pre-decrement yields the index of the last tile; the scan from the end removes the child
        // whose Integer user data matches it.
        int index = --tileCount;
        List<Node> children = tilePane.getChildren();
        for( int i = children.size() - 1; i >= 0; i-- ) {
            if( children.get(i).getUserData() instanceof Integer ) {
                Integer dataIndex = (Integer)children.get(i).getUserData();
                if( dataIndex == index ) {
                    children.remove(i);
                }
            }
        }
    }

    /********************************************************************
     * Item selection and navigation
     ********************************************************************/

    /** Selects all items between the first and last items that are currently selected*/
    private void extendSelection() {
        if( !selectedItems.isEmpty() ) {
            // A TreeSet of all items in natural order, cut inclusively from the first to the last
            // selected item; e.g. items 1–6 with {2,5} selected gives {2,3,4,5}. updateSelection
            // then drops any too-narrow ones.
            Set<ClusterAdapter<T>> newSelection = new TreeSet<>(items).subSet(selectedItems.first(), true, selectedItems.last(), true);
            updateSelection(newSelection);
        }
    }

    /** Selects all <code>newSelection</code> items that are not too narrow, and none other */
    private void updateSelection(Set<ClusterAdapter<T>> newSelection) {
        if( newSelection == null ) {
            newSelection = Collections.emptySet();
        }

        // Too-narrow items are filtered out, and the result is compared with the current selection
        // so a refresh is only requested on a real change.
        newSelection = Sets.difference(newSelection, tooNarrowItems);
        if( !newSelection.equals(selectedItems) ) {
            selectedItems.clear();
            selectedItems.addAll(newSelection);
            requestRefresh();
        }
    }

    /**
     * Selects the next (or previous if <code>next</code> is <code>false</code>) item
     * in the collection.
     */
    private void moveSelection(boolean next) {
        ClusterAdapter<T> selectItem = null;
        if( next ) {
            selectItem = nextCandidate();
        }
        else {
            selectItem = previousCandidate();
        }

        // This local shadows the field; the new selection holds at most one item, and a null
        // candidate clears it.
        Set<ClusterAdapter<T>> selectedItems = Sets.newHashSet();
        if( selectItem != null ) {
            selectedItems.add(selectItem);
        }
        updateSelection(selectedItems);
    }

    /** Returns the next candidate for selection, or {@code null} */
    private ClusterAdapter<T> nextCandidate() {
        // Candidates are the selectable items in natural order.
        SortedSet<ClusterAdapter<T>> candidates = new TreeSet<>(items);
        candidates.removeAll(tooNarrowItems);

        ClusterAdapter<T> result = null;
        if( candidates.size() > 0 ) {

            // Relies on the selection being a subset of the candidates, which updateSelection's
            // filtering keeps.
            assert candidates.containsAll(selectedItems);

            // With everything or nothing selected, stepping forward starts over at the first
            // candidate.
            if( selectedItems.size() == candidates.size() ) {
                result = candidates.first();
            }
            else if( selectedItems.isEmpty() ) {
                result = candidates.first();
            }
            else {
                ClusterAdapter<T> last = selectedItems.last();

                // If the last selected item is the last candidate, wrap to the first unselected
                // candidate, e.g. candidates 1–5 with {4,5} selected gives 1. Otherwise take the
                // first unselected candidate after it: {2,3} gives 4.
                if( last.equals(candidates.last()) ) {
                    candidates.removeAll(selectedItems);
                    result = candidates.first();
                }
                else {
                    SortedSet<ClusterAdapter<T>> subset = candidates.tailSet(last);
                    subset.removeAll(selectedItems);
                    result = subset.first();
                }
            }
        }

        return result;
    }

    /** Returns the previous candidate for selection, or {@code null} */
    private ClusterAdapter<T> previousCandidate() {
        SortedSet<ClusterAdapter<T>> candidates = new TreeSet<>(items);
        candidates.removeAll(tooNarrowItems);

        ClusterAdapter<T> result = null;
        if( candidates.size() > 0 ) {

            assert candidates.containsAll(selectedItems);

            // With everything or nothing selected, stepping back starts at the last candidate.
            if( selectedItems.size() == candidates.size() ) {
                result = candidates.last();
            }
            else if( selectedItems.isEmpty() ) {
                result = candidates.last();
            }
            else {
                ClusterAdapter<T> first = selectedItems.first();

                // Mirror of nextCandidate: with candidates 1–5, {1,2} selected gives 5, and {3,4}
                // selected gives 2.
                if( first.equals(candidates.first()) ) {
                    candidates.removeAll(selectedItems);
                    result = candidates.last();
                }
                else {
                    SortedSet<ClusterAdapter<T>> subset = candidates.headSet(first);
                    subset.removeAll(selectedItems);
                    result = subset.last();
                }
            }
        }
        return result;
    }

    /** Moves the selection of the pane on <code>plot</code> and zooms to it */
    public static final void navigate(boolean next, GraphCanvas plot) {
        // Does nothing when no pane is registered for the canvas.
        ClusterPane<?> pane = PANES_BY_PLOT.get(plot);

        if( pane != null ) {
            pane.moveSelection(next);
            pane.zoomTo(pane.selectedItems);
        }
    }

    /** Selects <code>item</code> in the pane on <code>plot</code> and zooms to it */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final void selectItem(ClusterAdapter<?> item, GraphCanvas plot) {
        ClusterPane<?> pane = PANES_BY_PLOT.get(plot);

        if( pane != null ) {
            // The raw cast lets an adapter of unknown type reach the pane's typed selection; a
            // too-narrow item is filtered out, leaving an empty selection and no zoom.
            Set<ClusterAdapter<?>> newSelection = new HashSet<>();
            newSelection.add(item);
            pane.updateSelection((Set)newSelection);
            pane.zoomTo(pane.selectedItems);
        }
    }

    /* zoom the plot to the given items */
    private void zoomTo(Set<? extends ClusterAdapter<?>> items) {
        // An empty selection leaves the zoom as it is.
        if( items == null || items.size() == 0 ) return;

        // Compute the overall domain range of the items
        GraphCanvas canvas = getView();
        Spectrum2 s2d = getEventBus().getSpectrum();
        ZoomController zoomCtlr = canvas.getZoomModel();

        // Without a spectrum there is no ppm-to-points conversion for the fallback window, so the
        // zoom is skipped with a warning.
        if( s2d == null ) {
            Log.logFormat("WARNING: can't zoom to a cluster with no spectrum loaded!");
            return;
        }

        DoubleRange itemRange = null;

        for( ClusterAdapter<?> item : items ) {
            DoubleRange annotation = item.getAnnotation();
            DoubleRange annotRange = (annotation == null) ? null : annotation.toDoubleRange();

            // An item with no range, or a zero-width or infinite one, gets a window of 0.25 ppm on
            // each side of its position, converted to points.
            if( annotRange == null || annotRange.isPoint() || annotRange.isInfinite() ) {
                // 1/4 ppm radius around the item's position
                double r = s2d.convert(Unit.PPM, Unit.PTS, .25);
                double center = item.getPts();
                annotRange = new DoubleRange(center - r, center + r);
            }

            if( itemRange == null ) {
                itemRange = annotRange;
            }
            else {
                // The union spans the gaps between items, so the zoom covers all of them.
                itemRange = itemRange.union(annotRange);
            }
        }

        assert !itemRange.isInfinite();

        // Add padding around a range of several items
        if( items.size() > 1 ) {
            final double padding = 0.1;
            // For several items the range is padded by 10 percent of its span; e.g. 200–300 gets a
            // delta of 10 on each side.
            double span = itemRange.length();
            double delta = padding * span;
            itemRange = itemRange.shift(-delta, delta);
        }

        // Clip the item range to the plot bounds
        Rectangle2D dataBounds = canvas.getClampedBounds();
        DoubleRange dataRange = new DoubleRange(dataBounds.getMinX(), dataBounds.getMaxX());
        // The range is clipped to the plot bounds; with no overlap nothing is zoomed.
        DoubleRange rangeToZoom = itemRange.intersection(dataRange);

        if( rangeToZoom != null ) {
            // Range ends become fractions of the data width, e.g. bounds 0–1000 and range 250–500
            // give 0.25 and 0.5, which AutoZoomAction.computeZoomRange turns into the zoom range.
            double lowerFactor = (rangeToZoom.lowerValue() - dataBounds.getMinX()) / dataBounds.getWidth();
            double upperFactor = (rangeToZoom.upperValue() - dataBounds.getMinX()) / dataBounds.getWidth();
            zoomCtlr.zoomTo(AutoZoomAction.computeZoomRange(getContext(), lowerFactor, upperFactor), ZoomController.ZoomMode.SINGLE, true);
        }

    }

}
