/*
 * Builds a JavaFX region with two multi-select lists: items start in the left list and move to the
 * right (chosen) list and back through arrow buttons, double-click, a context menu or drag and
 * drop, and the right list can optionally be reordered. Each view shows a FilteredList over its
 * backing list (leftItems or rightItems), narrowed by an optional search box. Every move made by
 * the component's own controls goes through moveItems. That method sets updatingItems so the
 * shared list listener skips rebuilding the left list. Changes to rightItems made elsewhere make
 * that listener recompute the left list as originalItems minus rightItems. originalItems keeps the
 * source order, which is used to put items back in order and to encode drag payloads as indices,
 * and any list that would show nothing is swapped for a one-element list holding null.
 */
package bratenia.ccma.dualist;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.ShortcutListView;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.a.b.filter.Refreshable;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Group of controls that comprise a dual list component. A dual list allows users to select items from
 * the left list and move them to the right, as well as move items in the right list to the left or to
 * other locations in the right list.
 */
public class DualList<T extends Labeled> extends Region
{
    /**
     * The id carries this instance's hash code, so the drag payload format belongs to one
     * DualList; the payload holds indices into originalItems, not the items themselves.
     */
    private final DataFormat dataFormat =
        new DataFormat("application/x-java-dual-list-data-" + hashCode());

    private final ListView<T> leftList = new ShortcutListView<T>();
    private final ListView<T> rightList = new ShortcutListView<T>();
    private final Label leftTitle = new Label();
    private final SearchBox leftSearch = new SearchBox();
    private final Label rightTitle = new Label();
    private final boolean showLeftSearch;
    private final boolean showRightSearch;
    /**
     * Enables reordering of the right list by drag or by the up/down menu items, and makes moves
     * into the right list honour the insertion index instead of the original order.
     */
    private final boolean reorderEnabled;
    private final MnemonicButton moveRightButton =
        new MnemonicButton("", ImageUtils.loadImageView("/graphics/icons/common/16x16/right.arrow.png"));
    private final MnemonicButton moveLeftButton =
        new MnemonicButton("", ImageUtils.loadImageView("/graphics/icons/common/16x16/left.arrow.png"));
    private final SearchBox rightSearch = new SearchBox();

    /**
     * Source items in their given order; the left list is rebuilt from it, moves back to the left
     * are placed by it, and drag payloads index into it.
     */
    private final List<T> originalItems = new ArrayList<T>();
    /**
     * Backing lists for the two views; the views show FilteredList wrappers or the placeholder
     * list, never these lists directly.
     */
    private final ObservableList<T> leftItems = FXCollections.observableArrayList();
    private final ObservableList<T> rightItems = FXCollections.observableArrayList();

    /**
     * Default factory for visible cells; the wrapping factory in the constructor reads this field
     * each time a cell is created, so a factory passed to setCellFactory applies to cells made
     * after that call.
     */
    private Callback<ListView<T>, DualListCell> cellFactory = new Callback<ListView<T>, DualListCell>()
    {
        @Override
        public DualListCell call(ListView<T> view)
        {
            return new DualListCell();
        }
    };

    /**
     * True while moveItems edits the lists, so the shared list listener does not rebuild the left
     * list from a half-finished right list.
     */
    private boolean updatingItems = false;

    /**
     * Construct a new dual list with the specified items in the left list.
     */
    public DualList(Collection<T> sourceItems, String leftTitle, String rightTitle,
        boolean showLeftSearch, boolean showRightSearch, boolean reorderEnabled)
    {
        Preconditions.checkNotNull(sourceItems);

        getStyleClass().add("dual-list");

        this.showLeftSearch = showLeftSearch;
        this.showRightSearch = showRightSearch;
        this.reorderEnabled = reorderEnabled;

        rightTitleProperty().set(rightTitle);
        leftTitleProperty().set(leftTitle);

        final DragHandler dragHandler = new DragHandler();

        // Every cell, whichever factory is current, gets the drag handlers installed before it is
        // returned.
        Callback<ListView<T>, ListCell<T>> cellFactory = new Callback<ListView<T>, ListCell<T>>()
        {
            @Override
            public ListCell<T> call(ListView<T> view)
            {
                ListCell<T> cell = DualList.this.cellFactory.call(view);

                dragHandler.installHandlers(cell);

                return cell;
            }
        };
        leftList.setCellFactory(cellFactory);
        rightList.setCellFactory(cellFactory);

        // Don't select an item automatically when a list view gains focus
        leftList.getProperties().put("selectOnFocusGain", Boolean.FALSE);
        rightList.getProperties().put("selectOnFocusGain", Boolean.FALSE);

        leftList.getSelectionModel().selectionModeProperty().set(SelectionMode.MULTIPLE);
        rightList.getSelectionModel().selectionModeProperty().set(SelectionMode.MULTIPLE);

        // Monitor changes to list selections and clear other list when items are selected
        InvalidationListener selectionListener = new InvalidationListener()
        {
            @Override
            public void invalidated(Observable observable)
            {
                ObservableList<Integer> leftSelections = leftList.getSelectionModel().getSelectedIndices();
                ObservableList<Integer> rightSelections = rightList.getSelectionModel().getSelectedIndices();

                // A selection in one list clears the other, so the buttons and the menu act on one
                // side at a time; the isEmpty test ignores the clearing events this listener
                // itself causes.
                if (observable == leftSelections && ! leftSelections.isEmpty()) {
                    rightList.getSelectionModel().clearSelection();
                } else if (observable == rightSelections && ! rightSelections.isEmpty()) {
                    leftList.getSelectionModel().clearSelection();
                }
            }
        };
        leftList.getSelectionModel().getSelectedIndices().addListener(selectionListener);
        rightList.getSelectionModel().getSelectedIndices().addListener(selectionListener);

        leftList.getSelectionModel().getSelectedIndices().addListener(new SelectionSyncListener(leftList));
        rightList.getSelectionModel().getSelectedIndices().addListener(new SelectionSyncListener(rightList));

        // The selection is copied before moveItems changes the lists behind the live
        // selected-items list; the end of the right list is passed as insertIndex, which only
        // counts when reordering is on.
        moveRightButton.setOnAction(event ->
            moveItems(false, new ArrayList<T>(leftList.getSelectionModel().getSelectedItems()),
                rightItems.size()));

        moveLeftButton.setOnAction(event ->
            moveItems(true, new ArrayList<T>(rightList.getSelectionModel().getSelectedItems()),
                leftItems.size()));

        // The views show these filtered wrappers, and the search boxes swap in new predicates.
        final FilteredList<T> leftFiltered = new FilteredList<T>(leftItems);
        final FilteredList<T> rightFiltered = new FilteredList<T>(rightItems);

        leftList.setItems(leftFiltered);
        rightList.setItems(rightFiltered);

        leftSearch.addRefreshable((Refreshable) () ->
        {
            final SearchPredicate filter = leftSearch.getSearchFilter();
            // A null filter, which comes from blank search text, lets every item through;
            // otherwise the label must contain the text, ignoring case.
            leftFiltered.setPredicate(item -> (filter == null) || filter.matches(item.getLabel()));
            leftList.pseudoClassStateChanged(
                PseudoClass.getPseudoClass("quick-filtered"), filter != null);
        });

        rightSearch.addRefreshable((Refreshable) () ->
        {
            final SearchPredicate filter = rightSearch.getSearchFilter();
            rightFiltered.setPredicate(item -> (filter == null) || filter.matches(item.getLabel()));
            rightList.pseudoClassStateChanged(
                PseudoClass.getPseudoClass("quick-filtered"), filter != null);
        });

        // Shown instead of an empty list; DualListCell renders its null item as a blank cell, and
        // handleDrop treats a list containing null as having no items.
        final ObservableList<T> placeholderItems = FXCollections.observableArrayList();
        placeholderItems.add(null);

        // Disable move right button when left list contains no items and enable it otherwise.
        // Likewise, disable the move left button when right list contains no items and enable it
        // otherwise.  This ensures the buttons can be disabled when there aren't any items from left
        // to right (or vice-versa) or on initial load.

        ListChangeListener<T> excludeRestoreListener = change ->
        {
            moveLeftButton.setDisable(rightItems.isEmpty());
            moveRightButton.setDisable(leftItems.isEmpty());

            // Install placeholder items if lists are empty
            rightList.setItems(rightItems.isEmpty() || rightFiltered.isEmpty() ?
                placeholderItems : rightFiltered);

            // Install placeholder items if lists are empty
            leftList.setItems(leftItems.isEmpty() || leftFiltered.isEmpty() ?
                placeholderItems : leftFiltered);

            // A change to rightItems not made by moveItems, such as an edit through getRightItems
            // or the clear in setSourceItems, rebuilds the left list: with originals [A,B,C,D] and
            // right [C,A], the left list becomes [B,D].
            if (! updatingItems && change.getList() == rightItems) {
                // When items are not in the right list, place them back into the left list with
                // proper ordering (based on original list items).

                List<T> missingItems = new ArrayList<T>(originalItems);

                missingItems.removeAll(rightItems);

                leftItems.setAll(missingItems);
            }
        };

        // Listening to the filtered lists too lets the placeholder swap follow filter changes, not
        // just item changes; only rightItems changes reach the restore branch, because
        // change.getList() is compared with it.
        rightFiltered.addListener(excludeRestoreListener);
        leftFiltered.addListener(excludeRestoreListener);

        leftItems.addListener(excludeRestoreListener);
        rightItems.addListener(excludeRestoreListener);

        if (reorderEnabled) {
            rightList.setTooltip(new WrappingTooltip(CommonMessages.dualListIncludeListReorderTooltip$));
        }

        DualListContextMenu contextMenu = new DualListContextMenu();
        leftList.setContextMenu(contextMenu);
        rightList.setContextMenu(contextMenu);

        buildLayout();

        // Runs after the listeners are attached, so filling the lists fires them and sets button
        // states and placeholders; with an empty source nothing changes and no listener runs.
        setSourceItems(sourceItems);
    }

    /**
     * Replaces content only when items differs from the current originals; list equality needs a
     * List with equal elements in the same order, so any non-List collection always resets. A
     * reset empties the right list, whose listener then refills the left list from the originals.
     */
    public final void setSourceItems(Collection<T> items)
    {
        Preconditions.checkNotNull(items);

        if (! originalItems.equals(items)) {
            originalItems.clear();
            leftItems.clear();

            originalItems.addAll(items);
            leftItems.addAll(items);

            rightItems.clear();
        }
    }

    /**
     * This is the live backing list of chosen items; editing it from outside rebuilds the left
     * list through the list listener.
     */
    public final ObservableList<T> getRightItems()
    {
        return rightItems;
    }

    public final StringProperty rightTitleProperty()
    {
        return rightTitle.textProperty();
    }

    /**
     * The title over the chosen items, on the right; the same as {@link #rightTitleProperty()}.
     */
    public final StringProperty titleProperty()
    {
        return rightTitleProperty();
    }

    public final StringProperty leftTitleProperty()
    {
        return leftTitle.textProperty();
    }

    /**
     * Takes effect for cells created after the call, because the wrapping factory reads the field
     * at each call.
     */
    public final void setCellFactory(Callback<ListView<T>, DualListCell> factory)
    {
        Preconditions.checkNotNull(factory);
        cellFactory = factory;
    }

    /**
     * Stretches each managed child, here the single HBox from buildLayout, over the area inside
     * the insets, passing half the height as the baseline offset.
     */
    @Override
    protected void layoutChildren()
    {
        List<Node> children = getManagedChildren();

        double width = getWidth();
        double height = getHeight();

        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();

        int length = children.size();

        for (int i = 0; i < length; i++) {
            layoutInArea(
                children.get(i),
                left,
                top,
                width - left - right,
                height - top - bottom,
                height / 2,
                HPos.CENTER,
                VPos.CENTER);
        }
    }

    /**
     * Puts a column of title, list and optional search box on each side of a centred column of
     * move buttons; both side columns grow horizontally and so share the extra width.
     */
    private void buildLayout()
    {
        VBox.setVgrow(leftList, Priority.ALWAYS);

        VBox leftVbox = new VBox(UiScale.scale(0.25), leftTitle, leftList);

        if (showLeftSearch) {
            leftVbox.getChildren().add(leftSearch);
        }

        leftList.setPrefHeight(UiScale.scale(20.0));
        leftList.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        VBox.setVgrow(rightList, Priority.ALWAYS);

        VBox rightVbox = new VBox(UiScale.scale(0.25), rightTitle, rightList);

        if (showRightSearch) {
            rightVbox.getChildren().add(rightSearch);
        }

        rightList.setPrefHeight(UiScale.scale(20.0));
        rightList.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Keeps the icon-only buttons from being squeezed below their preferred width when space
        // runs short.
        moveRightButton.setMinWidth(Region.USE_PREF_SIZE);
        moveLeftButton.setMinWidth(Region.USE_PREF_SIZE);

        VBox buttonsVbox = new VBox(UiScale.scale(1.0), moveRightButton, moveLeftButton);
        buttonsVbox.setAlignment(Pos.CENTER);

        HBox.setHgrow(leftVbox, Priority.ALWAYS);
        HBox.setHgrow(rightVbox, Priority.ALWAYS);

        getChildren().add(new HBox(UiScale.scale(1.0), leftVbox, buttonsVbox, rightVbox));
    }

    /**
     * The first item replaces the selection, takes focus and scrolls the view to the loop counter,
     * which is 0 at that point; later items are added by their positions in the view's current
     * items.
     */
    private void selectItems(ListView<T> listView, List<T> items)
    {
        for (int index = 0; index < items.size(); index++) {
            if (index == 0) {
                listView.getSelectionModel().clearSelection();
                listView.getSelectionModel().select(items.get(index));
                listView.scrollTo(index);
                listView.requestFocus();
            } else {
                int foundIndex = listView.getItems().indexOf(items.get(index));
                listView.getSelectionModel().select(foundIndex);
            }
        }
    }

    /**
     * Moves items into the left list when moveLeft is true and otherwise into the right list,
     * first removing them from both sides; insertIndex counts positions in the destination's
     * backing list and only matters for right moves with reordering on.
     */
    @SuppressWarnings("unchecked")
    private void moveItems(boolean moveLeft, List<T> items, int insertIndex)
    {
        List<T> insertList = moveLeft ? leftItems : rightItems;

        if (moveLeft) {
            leftSearch.resetFilter(true, false);
        } else {
            rightSearch.resetFilter(true, false);
        }

        updatingItems = true;

        // Delete items from target list
        for (Labeled item : items) {
            // Removing moved items from the destination as well makes moves within the right list
            // work: in [A,B,C,D], moving C to index 1 removes it at 2, which is not before 1, so
            // the result is [A,C,B,D].
            int itemIndex = insertList.indexOf(item);

            if (itemIndex >= 0) {
                insertList.remove(itemIndex);

                // Adjust index for removed items that occur prior to insertion index
                if (itemIndex < insertIndex) {
                    // With B in [A,B,C,D] and insertIndex 3, B is removed at 1, so the index drops
                    // to 2 and B ends up after C.
                    insertIndex--;
                }
            }

            if (moveLeft) {
                rightItems.remove(item);
            } else {
                leftItems.remove(item);
            }
        }

        if (moveLeft || ! reorderEnabled) {
            // Insert moved items following the original item order. This applies to moves to the
            // left and, when reordering is disabled, to moves to the right.

            int index = 0;

            // Counts the originals already in the destination and inserts each moved item after
            // them: with originals [A,B,C,D] and left list [A,D], moving C counts A, skips B, and
            // inserts C at 1, giving [A,C,D]. Moved items are matched by identity here.
            for (Labeled leftItem : originalItems) {
                if (insertList.contains(leftItem)) {
                    index++;
                } else {
                    Labeled foundItem = null;

                    for (Labeled item : items) {
                        if (item == leftItem) {
                            foundItem = item;
                            break;
                        }
                    }

                    if (foundItem != null) {
                        insertList.add(index, (T) foundItem);
                        index++;
                    }
                }
            }
        } else {
            // Preserve order of items being moved
            for (int index = 0; index < items.size(); index++) {
                // Moved items keep the order of the given list; [X,Y] at insertIndex 2 land at
                // positions 2 and 3.
                rightItems.add(insertIndex + index, items.get(index));
            }
        }

        updatingItems = false;
    }

    /**
     * Handles drag and drop between and within the lists; the payload holds the dragged items'
     * positions in originalItems.
     */
    private class DragHandler extends DragDropCellHandler<T>
    {
        DragHandler()
        {
            super(DualList.this.dataFormat);
        }

        @Override
        protected boolean isDropEnabled(ListCell<T> cell)
        {
            // Only cells of the right list qualify, and only when reordering is on.
            return reorderEnabled && cell.getListView() == rightList;
        }

        @Override
        protected boolean canAcceptDrop(ListCell<T> cell, DragEvent event)
        {
            // A drop into the left list is accepted only from the right list. A drop into the
            // right list is accepted from the left list, or from the right list itself when
            // reordering is on. The base class check must also pass.
            boolean dropIntoLeft = cell.getListView() == leftList;

            return (! dropIntoLeft || event.getGestureSource() == rightList) &&
                (dropIntoLeft || reorderEnabled || event.getGestureSource() == leftList) &&
                super.canAcceptDrop(cell, event);
        }

        @Override
        protected void handleDrop(ListCell<T> cell, DragEvent event)
        {
            Dragboard dragboard = event.getDragboard();
            List<Integer> indices = (List<Integer>) dragboard.getContent(dataFormat);
            List<T> items = new ArrayList<T>();

            // Dragged indices refer to the original list items
            for (Integer index : indices) {
                T item = originalItems.get(index);

                assert item != null;

                items.add(item);
            }

            boolean moveLeft = cell.getListView() == leftList;
            boolean isUpperHalf = isInUpperHalf(cell, event);
            // Dropping on the lower half of a cell inserts after it: on cell 2 the upper half
            // gives 2 and the lower half gives 3.
            int dropIndex = isUpperHalf ? cell.getIndex() : cell.getIndex() + 1;
            List<T> targetItems = cell.getListView().getItems();
            // A view showing the placeholder holds null, so the drop index is clamped to 0;
            // otherwise it is clamped to the view's item count.
            int max = targetItems.contains(null) ? 0 : targetItems.size();

            moveItems(moveLeft, items, Math.min(max, dropIndex));
            selectItems(cell.getListView(), items);

            for (int index = 0; index < items.size(); index++) {
                if (index == 0) {
                    cell.getListView().getSelectionModel().clearSelection();
                    cell.getListView().getSelectionModel().select(items.get(index));
                    cell.getListView().scrollTo(index);
                    cell.getListView().requestFocus();
                } else {
                    int foundIndex = cell.getListView().getItems().indexOf(items.get(index));
                    cell.getListView().getSelectionModel().select(foundIndex);
                }
            }
        }
    }

    /**
     * Cell used by both lists: it starts drags of the whole selection and moves a double-clicked
     * item to the other list.
     */
    public class DualListCell extends Labeled.NamedItemCell<T>
    {
        public DualListCell()
        {
            setOnDragDetected((MouseHandler) event ->
            {
                // A drag carries the whole selection of the cell's list, not just the pressed
                // cell, as indices into originalItems; selecting the second and fourth originals
                // sends [1,3].
                List<T> selectedItems = getListView().getSelectionModel().getSelectedItems();
                List<Integer> indices = new ArrayList<Integer>();

                // Extract indices for transfer via Dragboard
                for (Labeled item : selectedItems) {
                    int index = originalItems.indexOf(item);

                    assert index >= 0;

                    indices.add(index);
                }

                // With an empty selection no drag starts and the event is not consumed.
                if (! selectedItems.isEmpty()) {
                    Dragboard dragboard =
                        getListView().startDragAndDrop(TransferMode.MOVE);

                    dragboard.setDragView(new Image("/graphics/icons/common/48x48/add.document.png"));

                    ClipboardContent content = new ClipboardContent();
                    content.put(dataFormat, indices);
                    dragboard.setContent(content);

                    event.consume();
                }
            });

            setOnMouseClicked(event ->
            {
                // The null check skips the placeholder cell, which holds a null item at a real
                // index.
                if (event.getClickCount() == 2 && ! isEmpty() && getItem() != null) {
                    boolean moveLeft = getListView() != leftList;
                    // The end of the destination is passed as the index; left moves are still
                    // placed by original order, and right moves are placed by it too when
                    // reordering is off.
                    int insertIndex = moveLeft ? leftItems.size() : rightItems.size();
                    List<T> items = new ArrayList<T>();

                    items.add(getItem());

                    moveItems(moveLeft, items, insertIndex);
                }
            });
        }

        /**
         * Sends updates through updateLabel so the placeholder rule below applies.
         */
        @Override
        protected void updateItem(T item, boolean empty) {
            updateLabel(item, empty);
        }

        @Override
        protected void updateLabel(T item, boolean empty) {
            // Hide placeholder cells
            super.updateLabel(item, empty || item == null);
        }
    }

    /**
     * Search field for one list with a single filter factory: blank text yields no filter and
     * other text a case-insensitive substring match; the refreshables set up in the constructor
     * apply it to that list's FilteredList.
     */
    private class SearchBox extends ItemSource<String>
    {
        private SearchBox()
        {
            setPromptText(CommonMessages.dualListSearchWatermarkText$);
        }

        @Override
        protected List<FilterFactory<String>> getFilterFactories()
        {
            return Lists.newArrayList(ImmutableList.<FilterFactory<String>>of(
                new FilterFactory<String>()
                {
                    @Override
                    public String getLabel()
                    {
                        return "";
                    }

                    @Override
                    public TextFilter<String> createFilter(ItemSource<String> itemSource, String searchText)
                    {
                        return StringUtils2.isBlank(searchText) ? null : new SearchPredicate(searchText);
                    }
                }));
        }

        public SearchPredicate getSearchFilter()
        {
            // The factory above returns only a SearchPredicate or null, which this cast relies on.
            return (SearchPredicate) super.getFilter();
        }

        @Override
        public TextFilter getFilter() {
            return getSearchFilter();
        }
    }

    private static class SelectionSyncListener implements ListChangeListener<Integer>
    {
        private final ListView<?> view;

        private SelectionSyncListener(ListView<?> view)
        {
            this.view = view;
        }

        @Override
        public void onChanged(Change<? extends Integer> change)
        {
            while (change.next()) {
                if (! change.wasPermutated() && !change.wasUpdated()) {
                    if (view.getSelectionModel().getSelectedIndices().size() == 1) {
                        view.getSelectionModel().getSelectedIndices().toString();
                    }
                }
            }
        }
    }

    /**
     * Context menu shared by both lists: it moves the selection to the other list and, on the
     * right list with reordering on, moves it up or down.
     */
    private class DualListContextMenu extends ColorPalettePopup
    {
        private final ActionMenuItem moveItem = new ActionMenuItem();

        private final ActionMenuItem moveUpItem = new ActionMenuItem(
                CommonMessages.singular(CommonMessages.dualListContextMenuUpDownText$));

        private final ActionMenuItem moveDownItem = new ActionMenuItem(
                CommonMessages.plural(CommonMessages.dualListContextMenuUpDownText$));

        private final ImageView rightIcon =
                ImageUtils.loadImageView("/graphics/icons/common/16x16/right.arrow.png");

        private final ImageView leftIcon =
                ImageUtils.loadImageView("/graphics/icons/common/16x16/left.arrow.png");

        /**
         * Set by populateItems to the list the menu was opened on, then read by the actions.
         */
        private ListView<T> targetList = null;

        public DualListContextMenu()
        {
            super();

            getItems().addAll(moveItem, moveUpItem, moveDownItem);

            moveUpItem.setGraphic(ImageUtils.loadImageView("/graphics/icons/common/16x16/up.arrow.png"));
            moveDownItem.setGraphic(ImageUtils.loadImageView("/graphics/icons/common/16x16/down.arrow.png"));

            moveItem.setOnAction(event ->
            {
                // Moves the selection to the end of the other list; an empty selection does
                // nothing.
                boolean moveLeft = targetList == rightList;
                List<T> items = new ArrayList<T>(targetList.getSelectionModel().getSelectedItems());
                if (!items.isEmpty()) {
                    moveItems(moveLeft, items, moveLeft ? leftItems.size() : rightItems.size());
                }
            });

            // Reorders the right list by moving items onto itself; in [A,B,C,D] with B selected,
            // up inserts at 0 giving [B,A,C,D], and down passes 3, which drops to 2 after B's
            // removal and gives [A,C,B,D]. For a gap-free selection, down passes two past the last
            // index; for one with gaps, it passes one past the last gap.
            ActionHandler moveUpDownHandler = event -> {
                boolean up = event.getSource() == moveUpItem;

                List<Integer> indices = targetList.getSelectionModel().getSelectedIndices();
                ArrayList<T> items = new ArrayList<T>(targetList.getSelectionModel().getSelectedItems());

                moveItems(false, items,
                        up ? Math.max(indices.get(0) - 1, 0) :
                        IntStream.range(indices.get(0), indices.get(indices.size() - 1))
                                .filter(i -> ! indices.contains(i))
                                .max()
                                .orElse(indices.get(indices.size() - 1) + 1) + 1);

                // Reselects the moved items so further up/down steps act on the same items.
                selectItems(targetList, items);
            };

            moveUpItem.setOnAction(moveUpDownHandler);
            moveDownItem.setOnAction(moveUpDownHandler);
        }

        @Override
        protected boolean populateItems(Node anchor)
        {
            // Anything other than the left list is treated as the right list.
            final boolean moveRight = anchor == leftList;
            targetList = moveRight ? leftList : rightList;

            List<T> items = targetList.getSelectionModel().getSelectedItems();
            boolean moveUpEnabled = targetList == rightList && reorderEnabled;
            boolean atStart = ! items.isEmpty() && targetList.getItems().indexOf(items.get(0)) == 0;
            boolean atEnd = ! items.isEmpty() && targetList.getItems().indexOf(items.get(items.size() - 1)) ==
                targetList.getItems().size() - 1;

            // Collectors.reducing yields an empty Optional when the final value is null; the
            // reduction keeps the latest index while neighbours differ by exactly 1 and turns null
            // at the first gap, so the flag is true only for a non-empty selection stepping by
            // one, e.g. [2,3,4] but not [2,4].
            boolean hasEmbeddedGrowth = targetList.getSelectionModel().getSelectedIndices().stream()
                    .collect(Collectors.reducing((integer, integer2) -> {
                        if (integer == null) {
                            return null;
                        } else {
                            return Math.abs(integer - integer2) == 1 ? integer2 : null;
                        }
                    })).isPresent();

            // Up is disabled with no selection or when a gap-free selection already starts at the
            // top, and down likewise at the bottom; a selection with gaps stays movable at either
            // end.
            moveUpItem.setDisable(items.isEmpty() || atStart && hasEmbeddedGrowth);
            moveDownItem.setDisable(items.isEmpty() || atEnd && hasEmbeddedGrowth);
            moveUpItem.setVisible(moveUpEnabled);
            moveDownItem.setVisible(moveUpEnabled);

            moveItem.setText(
                CommonMessages.pluralize(
                    CommonMessages.dualListContextMenuLeftRightText$, moveRight));

            moveItem.setGraphic(moveRight ? rightIcon : leftIcon);

            // True only when the target list has a selection.
            return ! items.isEmpty();
        }
    }

    /**
     * Matches an item label that contains the search text, ignoring case.
     */
    private static class SearchPredicate extends TextFilter<String> {
        public SearchPredicate(String matchText) {
            super(matchText);
        }

        @Override
        public boolean matches(String value) {
            return StringUtils2.containsIgnoreCase(value, getText());
        }
    }
}
