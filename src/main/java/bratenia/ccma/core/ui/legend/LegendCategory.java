/*
 * Shows one category of a chart legend as a collapsible titled pane. Its content box holds one
 * LegendEntryBox per child item that the legend model lists under the category key, and a menu
 * button of actions sits over the pane's top right corner. A content listener on the model calls
 * refresh, which reuses boxes whose item is still listed, creates the rest through createItem and
 * disposes the dropped ones. The pane arrow, the menu button, the action bar and every entry box
 * share hoverOpacity. A timeline fades it in while the pointer is over the category, the category
 * is highlighted or the menu is open, and fades it out otherwise. Call dispose once the category
 * is taken off screen, to release its entry boxes and listeners.
 */
package bratenia.ccma.core.ui.legend;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.legend.LegendActionBar;
import bratenia.ccma.legend.LegendEntryBox;
import bratenia.ccma.legend2.LegendContentListener;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.dualist.MenuButton;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.CoalescingCallback;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class LegendCategory extends VBox {
    /**
     * Sorts by category index first and by title only when the indexes are equal. Indexes 1 and 2
     * order as 1, 2 whatever the titles; two categories with index 3 titled "B" and "A" order as
     * "A", "B".
     */
    public static final Comparator<LegendCategory> ORDER = (item1, item2) -> {
        int order = Integer.compare(item1.index, item2.index);
        return order == 0 ? item1.titledPane.getText().compareTo(item2.titledPane.getText()) : order;
    };
    /**
     * The category key used to ask the legend model for children and to register the content
     * listener; never null.
     */
    private final Object key;
    /**
     * Its opacity follows hoverOpacity (see buildUi); dispose empties its buttons.
     */
    private final LegendActionBar overlay = new LegendActionBar();
    private final MenuButton menuButton = new MenuButton();
    /**
     * Actions of the menu button. Each change of this list rebuilds the menu items through the
     * callback set up in bindListeners, and the button is hidden while the list is empty.
     */
    private final ObservableList<Action> items = FXCollections.observableArrayList();
    private final int index;
    /**
     * Each layout pass looks up the arrow node and binds its opacity to hoverOpacity, so the arrow
     * fades with the rest of the category. Binding again on later passes replaces the earlier
     * binding, and the arrow is hidden once its opacity reaches 0.
     */
    private final TitledPane titledPane = new TitledPane() {
        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            Node arrow = lookup(".arrow");
            arrow.opacityProperty().bind(hoverOpacity);
            arrow.visibleProperty().bind(Bindings.lessThan(0, arrow.opacityProperty()));
        }
    };
    /**
     * Spacing of half an em between entry boxes.
     */
    private final VBox contentBox = new VBox(UiScale.scale(0.5));
    /**
     * Highlight flag exposed by highlightedProperty; while it is true the category counts as
     * hovered and stays faded in.
     */
    private final BooleanProperty pinned = new SimpleBooleanProperty(false);
    /**
     * Shared opacity of the faded parts. It starts at 1, refresh snaps it to 1 or 0 from the hover
     * state, and the timeline animates it between those ends.
     */
    protected final DoubleProperty hoverOpacity = new SimpleDoubleProperty(1);
    /**
     * Goes from 0 to 1 in 300 ms. The hover listener plays it forward to fade in, and at rate -1
     * backward to fade out.
     */
    private final Timeline fadeTimeline = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(hoverOpacity, 0.0)),
            new KeyFrame(Duration.millis(300), new KeyValue(hoverOpacity, 1.0)));
    private final ChartContext context;
    private LegendContentListener categoryListener;
    private ChangeListener<Boolean> hoverListener;
    /**
     * True while the pointer is over the category, it is pinned or its menu is showing; only
     * changes of this value start a fade.
     */
    private Binding<Boolean> hoverBinding = hoverProperty().or(pinned).or(menuButton.getMenu().showingProperty());
    private InvalidationListener itemsListener;

    public LegendCategory(ChartContext context, String title, Object categoryKey, int categoryIndex) {
        Preconditions.checkNotNull(categoryKey);
        Preconditions.checkNotNull(context);
        Preconditions.checkArgument(categoryIndex >= 0);

        key = categoryKey;
        this.context = context;
        index = categoryIndex;
        titledPane.setText(title);
        // buildUi sets the alignment again to TOP_LEFT right after this, so TOP_LEFT is the value
        // in effect.
        setAlignment(Pos.TOP_CENTER);
        setMaxHeight(Double.MAX_VALUE);
        buildUi();

        bindListeners();
        // The first fill of the content box is queued rather than run inside the constructor, so
        // the category shows no entries until it runs.
        FxThread.runLater(this::refresh);
    }

    /**
     * Disposes each entry box before clearing the content box, then removes the listeners from
     * bindListeners. Every child of the content box is cast to LegendEntryBox.
     */
    public void dispose() {
        overlay.getButtons().clear();
        for (Node child : contentBox.getChildren()) {
            LegendEntryBox box = (LegendEntryBox) child;
            box.dispose();
        }
        contentBox.getChildren().clear();
        unbindListeners();
    }

    /**
     * The list of actions offered in the category's menu.
     */
    public final ObservableList<Action> getItems() {
        return items;
    }

    public final Object getKey() {
        return key;
    }

    /**
     * Linear search of the content box for the box whose item equals the given one; returns null
     * when none matches. A child that is not a LegendEntryBox, met before the match, throws
     * IllegalStateException.
     */
    protected final LegendEntryBox findItem(final Object item) {
        Preconditions.checkNotNull(item);

        LegendEntryBox result = null;

        for (Node child : contentBox.getChildren()) {
            if (!(child instanceof LegendEntryBox)) {
                throw new IllegalStateException();
            }

            LegendEntryBox box = (LegendEntryBox) child;

            if (box.getItem().equals(item)) {
                result = box;
                break;
            }
        }

        return result;
    }

    protected final BooleanProperty expandedProperty() {
        return titledPane.expandedProperty();
    }

    protected ChartContext getModel() {
        return context;
    }

    /**
     * Builds the box for a newly listed child, with its opacity following hoverOpacity like the
     * rest of the category. The context must also be a Component for the cast below.
     */
    protected LegendEntryBox createItem(Object item) {
        // Overlay rows offer their slider row where the module stacks several overlays.
        final Boolean showFixedItems = ((Component) context).getOverlayCommand().isStacked();
        LegendEntryBox result = new LegendEntryBox(item, context.getLegendHost().getLegend(), showFixedItems);
        result.entryOpacityProperty().bind(hoverOpacity);

        return result;
    }

    /**
     * Brings the content box in line with the model's children of key, in the model's order.
     * Example: boxes for A and B are shown and the model now lists B then C; B's box is reused,
     * one is created for C, and A's box is removed and then disposed.
     */
    protected void refresh() {
        List<Object> childItems = context.getLegendHost().getLegend().getChildren(key);
        List<LegendEntryBox> newContent = new ArrayList<>();
        for (Object childItem : childItems) {
            LegendEntryBox foundItem = findItem(childItem);
            newContent.add(foundItem == null ? createItem(childItem) : foundItem);
        }
        // remove, then clear properly un-used items
        Set<Node> outdatedItems = new HashSet<>(contentBox.getChildren());
        outdatedItems.removeAll(newContent);
        // The outdated boxes leave the scene here and are disposed only after that.
        contentBox.getChildren().setAll(newContent);
        for (Node outdatedItem : outdatedItems) {
            LegendEntryBox box = (LegendEntryBox) outdatedItem;
            box.dispose();
        }
        // Snaps the shared opacity to the current pointer hover without animating, so newly
        // created boxes match the rest; the pinned flag and the open menu are not looked at here.
        hoverOpacity.set(isHover() ? 1.0 : 0.0);
    }

    /**
     * Highlight property that keeps action bar visible when true.
     */
    public final BooleanProperty highlightedProperty() {
        return pinned;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // private methods
    //

    private void buildUi() {
        getStyleClass().add("category-pane");
        contentBox.setPadding(new Insets(UiScale.scale(0.8)));
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the content box, the pane and the stack
        // never grow beyond their preferred size.
        contentBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        titledPane.getStyleClass().add("category-titled-pane");
        titledPane.setPadding(new Insets(UiScale.scale(0.25), 0, 0, 0));
        titledPane.setExpanded(true);
        titledPane.setFocusTraversable(false);
        titledPane.setMinWidth(0);
        titledPane.setMaxWidth(Double.NEGATIVE_INFINITY);
        titledPane.setContent(contentBox);

        // Padding in em: top 0.666, right 1.55 on Windows and 1.4 elsewhere, bottom 0.0833, left
        // 1.0.
        menuButton.setPadding(new Insets(UiScale.scale(0.666), UiScale.scale(OperatingSystem.isWindows() ? 1.55 : 1.4), UiScale.scale(0.0833), UiScale.scale(1.0)));
        menuButton.opacityProperty().bind(hoverOpacity);
        // Shown only while the button is at least partly faded in and the action list is not
        // empty.
        menuButton.visibleProperty().bind(Bindings.lessThan(0, menuButton.opacityProperty()).and(Bindings.createBooleanBinding(() -> !getItems().isEmpty(), getItems())));
        setStyle("-fx-background-color: -fx-light-background;");
        titledPane.setPrefHeight(TitledPane.USE_COMPUTED_SIZE);

        overlay.opacityProperty().bind(hoverOpacity);
        overlay.visibleProperty().bind(Bindings.lessThan(0, overlay.opacityProperty()));

        setAlignment(Pos.TOP_LEFT);
        StackPane.setAlignment(menuButton, Pos.TOP_RIGHT);
        // The menu button is stacked over the titled pane at its top right corner rather than laid
        // out beside it.
        StackPane stack = new StackPane(titledPane, menuButton);
        stack.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(stack);
    }

    private void bindListeners() {
        final LegendModel model = context.getLegendHost().getLegend();
        // Refreshes only when the model reports children for the notified parent; otherwise the
        // shown boxes stay as they are.
        categoryListener = parent -> {
            if (model.hasChildren(parent)) {
                refresh();
            }
        };
        model.addContentListener(key, categoryListener);

        // Every change of hoverBinding plays the timeline, forward when the binding turns true and
        // backward when it turns false.
        hoverListener = (observable, oldValue, newValue) -> {
            if (newValue) {
                fadeTimeline.setRate(1.0);
                fadeTimeline.play();
            } else {
                fadeTimeline.setRate(-1.0);
                fadeTimeline.play();
            }
        };
        hoverBinding.addListener(hoverListener);

        // Rebuilds the menu from items, one ActionMenuItem per action in list order; the items
        // listener only schedules this callback.
        @SuppressWarnings("CodeBlock2Expr") final CoalescingCallback callback = new CoalescingCallback() {
            @Override
            public void execute() {
                menuButton.getMenu().getItems().setAll(Collections2.transform(items, action -> new ActionMenuItem(action)));
            }
        };
        itemsListener = observable -> {
            callback.schedule();
        };
        items.addListener(itemsListener);
    }

    /**
     * Undoes bindListeners and also disposes hoverBinding, releasing its dependencies on hover,
     * pinned and the menu.
     */
    private void unbindListeners() {
        context.getLegendHost().getLegend().removeContentListener(categoryListener);
        hoverBinding.removeListener(hoverListener);
        hoverBinding.dispose();
        items.removeListener(itemsListener);
    }

    /**
     * Action that checks or unchecks all non-fixed children of a legend item.
     */
    protected class CheckAllItem extends Action {
        /**
         * Two icons, compared by identity in the action handler: checkIcon offers to show children
         * and uncheckIcon offers to hide them.
         */
        private final Image uncheckIcon = ImageUtils.loadImage("/graphics/icons/common/legend/24x24/uncheck.all.png");
        private final Image checkIcon = ImageUtils.loadImage("/graphics/icons/common/legend/24x24/check.all.png");
        /**
         * The item whose children this action toggles; it hides the outer category key.
         */
        private final Object key;
        @SuppressWarnings("FieldCanBeLocal") private LegendItemListener listener;
        private LegendContentListener changeListener;

        public CheckAllItem(Object key) {
            super();
            Preconditions.checkNotNull(key);
            this.key = key;
            setTooltip(new WrappingTooltip());
            final LegendModel model = LegendCategory.this.getModel().getLegendHost().getLegend();
            // The shown icon decides the effect. With checkIcon shown the click makes every
            // non-fixed child visible; otherwise it hides them. Fixed children are never touched.
            addActionHandler(event -> {
                boolean isCheckAll = getGraphic() == checkIcon;
                LegendCategory.this.getModel().getLegendHost().getLegend().getChildren(key)
                        .stream()
                        .filter(child -> !model.isFixed(child))
                        .forEach(child -> model.setVisible(child, isCheckAll));
            });
            // Re-reads the state only when the item whose visibility changed is key itself,
            // compared by identity.
            listener = new LegendListener() {
                @Override
                public void visibilityChanged(Object parent, Object item, boolean fixed) {
                    if (item == CheckAllItem.this.key) {
                        initBindings();
                    }
                }
            };
            // Registered with a null parent, unlike the content listener below, which is tied to
            // key.
            LegendCategory.this.getModel().getLegendHost().getLegend().addItemListener(null, listener);
            changeListener = model1 -> initBindings();
            LegendCategory.this.getModel().getLegendHost().getLegend().addContentListener(key, changeListener);
            initBindings();
        }

        /**
         * Also removes both model listeners added in the constructor.
         */
        @Override
        public void dispose() {
            super.dispose();
            LegendCategory.this.getModel().getLegendHost().getLegend().removeItemListener(listener);
            LegendCategory.this.getModel().getLegendHost().getLegend().removeContentListener(changeListener);
        }

        /**
         * checkAll stays true unless some non-fixed child is hidden, and also when key has no
         * children. The icon then shows what a click would do. Example: with X visible, Y hidden
         * and Z fixed and hidden, checkAll is false, checkIcon is shown, and a click makes X and Y
         * visible.
         */
        private void initBindings() {
            LegendModel model = LegendCategory.this.getModel().getLegendHost().getLegend();
            boolean checkAll = true;
            if (model.hasChildren(key)) {
                for (Object child : model.getChildren(key)) {
                    if (!model.isFixed(child)) {
                        if (!model.isVisible(child)) {
                            checkAll = false;
                            break;
                        }
                    }
                }
            }

            getTooltip().setText(CommonMessages.pluralize(CommonMessages.legendCheckUncheckAllActionName$, checkAll));
            setText(CommonMessages.pluralize(CommonMessages.legendCheckUncheckAllActionName$, checkAll));
            setGraphic(checkAll ? uncheckIcon : checkIcon);
        }
    }
}
