package bratenia.ccma.a.b.filter;

import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;

/**
 * A text field whose text filters items. The kind of filter comes from one of the field's
 * {@link FilterFactory}s, which the user picks from the field's context menu when there are
 * several. Each change of text or kind refreshes the {@link Refreshable}s of the field.
 *
 * @param <T> the type of the items filtered
 */
public abstract class ItemSource<T> extends TextField {

    /**
     * Copy-on-write, so a Refreshable may add or remove itself inside refresh() while fireRefresh
     * iterates, without a ConcurrentModificationException.
     */
    private final List<Refreshable> refreshables = new CopyOnWriteArrayList<>();

    private final ObjectProperty<FilterFactory<T>> selectedFilterFactory = new SimpleObjectProperty<>();

    /**
     * One listener instance is kept in a field so that dispose removes the very object the
     * constructor added.
     */
    private final InvalidationListener refreshListener = observable -> fireRefresh();

    private FilterMenu<T> filterMenu = null;

    protected ItemSource() {
        textProperty().addListener(refreshListener);
        selectedFilterFactory.addListener(refreshListener);
        // The menu needs the factories of the subclass, so it is made on the first request; a
        // filter runs before the control shows its context menu.
        addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            // With one factory or none there is nothing to pick, so the field keeps its default
            // context menu. The menu is made only once, and later changes to the factory list do
            // not rebuild it.
            if (filterMenu == null && getFilterFactories().size() > 1) {
                filterMenu = new FilterMenu<>(this);
                setContextMenu(filterMenu);
            }
        });
    }

    /**
     * The kinds of filter this field offers, the first being the default.
     */
    protected abstract List<FilterFactory<T>> getFilterFactories();

    /**
     * The kind of filter in use: the one picked, or else the first one offered.
     */
    public FilterFactory<T> getSelectedFilterFactory() {
        FilterFactory<T> factory = selectedFilterFactory.get();
        if (factory == null) {
            List<FilterFactory<T>> factories = getFilterFactories();
            // When no factory is offered this gives null, and getFilter then gives no filter.
            factory = factories.isEmpty() ? null : factories.get(0);
        }
        return factory;
    }

    public void setSelectedFilterFactory(FilterFactory<T> factory) {
        // A null here would make the property fall back silently to the first factory, so it is
        // refused.
        Preconditions.checkNotNull(factory);
        selectedFilterFactory.set(factory);
    }

    /**
     * The filter for the current text, or null while the text is blank.
     */
    public TextFilter<T> getFilter() {
        final String text = getText();
        final FilterFactory<T> factory = getSelectedFilterFactory();
        // Null stands for no filtering, whether the text is blank or there is no factory.
        return (factory == null || StringUtils2.isBlank(text)) ? null : factory.createFilter(this, text);
    }

    /**
     * Clears the text, which removes the filter. Subclasses use the flags to also reset the
     * selection of the items they filter and to move the focus.
     *
     * @param clearSelectedItems whether the selection of the filtered items is cleared too
     * @param moveFocus whether the focus moves on to the filtered items
     */
    public void resetFilter(boolean clearSelectedItems, boolean moveFocus) {
        clear();
    }

    public void addRefreshable(Refreshable refreshable) {
        Preconditions.checkNotNull(refreshable);
        refreshables.add(refreshable);
    }

    public void removeRefreshable(Refreshable refreshable) {
        refreshables.remove(refreshable);
    }

    /**
     * Refreshes everything that depends on this field's filter.
     */
    protected void fireRefresh() {
        for (Refreshable refreshable : refreshables) {
            refreshable.refresh();
        }
    }

    /**
     * Detaches the field from its listeners and its menu.
     */
    public void dispose() {
        // After this, changes of text or kind refresh nothing.
        textProperty().removeListener(refreshListener);
        selectedFilterFactory.removeListener(refreshListener);
        refreshables.clear();
        if (filterMenu != null) {
            filterMenu.clearMenuItems();
            setContextMenu(null);
            filterMenu = null;
        }
    }
}
