package bratenia.ccma.table;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.app.ui.table.compound.ResultItem;
import bratenia.ccma.module.ModuleBase;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.Callback2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;

import java.util.SortedSet;

import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * A bar shown above a SearchableTable: the title on the left, a spacer, then the selector. You must
 * implement the createSelector() method, and call dispose() when the owning table is removed so the
 * listeners on the table are released. The constructor creates, lays out and binds the pieces.
 *
 */
public abstract class ColumnHeaderBar extends HBox {
    private final ItemSource<BaseCompound> selector;
    private final StatusPanel titleLabel = new StatusPanel();
    private final SearchableTable source;
    private ChangeListener<ImmutableSortedSet<ResultItem>> sortListener;
    private ListChangeListener<BaseCompound> itemsListener;
    protected final Callback2 refresher = new Callback2() {
        @Override
        public void call() { refreshTitle(); }
    };

    /**
     * @param module passed to createSelector()
     * @param source the table this bar belongs to
     */
    public ColumnHeaderBar(ModuleBase module, SearchableTable source) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(module);
        this.source = source;
        // createSelector is called from the constructor, so a subclass override runs before the
        // subclass's own fields are set.
        selector = createSelector(module);
        selector.setPrefWidth(UiScale.scale(25D));
        assert selector != null;
        buildLayout();
        bindListeners();
        // The title is computed once at construction; afterwards it updates only through the
        // listeners.
        refresher.invoke();
    }

    public void dispose() {
        unbindListeners();
        selector.dispose();
        titleLabel.setTooltip(null);
    }

    public final ItemSource<BaseCompound> getSelector() {
        return selector;
    }

    /** @see #getSelector() */
    public final ItemSource<BaseCompound> getItemSource() {
        return getSelector();
    }

    /**
     * Implement this method to return the selector shown at the right of the bar.
     *
     * @param module the module passed to the constructor
     * @return the selector
     */
    protected abstract ItemSource<BaseCompound> createSelector(ModuleBase module);

    protected final StatusPanel getTitleLabel() {
        return titleLabel;
    }

    protected void refreshTitle() {
        SortedSet<ResultItem> set = source.sortedSelectionProperty().get();
        // The set is sorted, so the first item is the highest-ranked result; an empty set gives no
        // message.
        ResultItem topResult = set.isEmpty() ? null : set.first();
        StatusMessage message = topResult == null ? null : topResult.getMessage();
        if (message != null) {
            titleLabel.setMessage(message);
        } else {
            int size = source.getItems().size();
            // Items differ in count from matched items only while a filter hides some, e.g. 3
            // shown of 10 gives "3" with the plural text.
            boolean filtered = source.getItems().size() != source.getMatchedItems().size();
            if (filtered) {
                titleLabel.setMessage(
                        StringUtils2.format(CommonMessages.pluralize(CommonMessages.cmpTableTitleBarSearchText$, size != 1), size),
                                MessageLevel.INFO);
            } else {
                titleLabel.clear();
            }
        }

        // The tooltip collects every result's text, one per line, not just the one shown in the
        // title.
        String aggregateMessage = "";
        for (ResultItem item : set) {
            StatusMessage innerMessage = item.getMessage();
            if (innerMessage != null) {
                aggregateMessage += innerMessage.getText() + "\n";
            }
        }

        // The title text is put in front unless the collected text already starts with it, so it
        // never appears twice at the top.
        if (!aggregateMessage.startsWith(titleLabel.getText())) {
            aggregateMessage = titleLabel.getText() + "\n" + aggregateMessage;
        }

        // Whitespace-only text removes the tooltip; otherwise one tooltip is created once and its
        // text replaced.
        if (StringUtils2.isBlank(aggregateMessage)) {
            titleLabel.setTooltip(null);
        } else {
            if (titleLabel.getTooltip() == null) {
                titleLabel.setTooltip(new WrappingTooltip());
            }
            titleLabel.getTooltip().setText(aggregateMessage.trim());
        }
    }

    private void buildLayout() {
        double spacing = UiScale.scale(0.5);
        // The left inset is five times the others to indent the title from the bar's edge.
        Insets insets = new Insets(spacing, spacing, spacing, spacing * 5D);
        setMargin(titleLabel, insets);
        // The title keeps its text's width; the selector and the tool bars beside it give way.
        titleLabel.setMinWidth(Region.USE_PREF_SIZE);
        Pane spacer = new Pane();
        // The spacer takes all spare width, pushing the selector to the right edge.
        setHgrow(spacer, Priority.ALWAYS);
        setAlignment(Pos.CENTER);
        setMargin(selector, new Insets(spacing / 2d));
        getChildren().setAll(titleLabel, spacer, selector);
    }

    private void bindListeners() {
        sortListener = (value, oldValue, newValue) -> refresher.invoke();
        source.sortedSelectionProperty().addListener(sortListener);
        // Binding means the bar's disable flag cannot be set directly until dispose unbinds it.
        disableProperty().bind(source.disabledProperty());
        itemsListener = change -> refresher.invoke();
        source.getItems().addListener(itemsListener);
    }

    private void unbindListeners() {
        source.sortedSelectionProperty().removeListener(sortListener);
        disableProperty().unbind();
        source.getItems().removeListener(itemsListener);
    }
}
