/*
 * Popup menu of radio items, one per filter factory of an ItemSource, used to pick which factory
 * that source uses. The constructor copies the source's factories and builds one item per factory
 * in a single ToggleGroup, so only one item can be checked, and choosing an item calls
 * setSelectedFilterFactory on the source. Each time the popup is populated, the items are put back
 * in factory order and the source's current factory is checked.
 */
package bratenia.ccma.a.b.filter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;

import bratenia.ccma.controls.menus.ColorPalettePopup;

final class FilterMenu<T>
    extends ColorPalettePopup
{

    private final ItemSource<T>          field;
    private final ArrayList<FilterFactory<T>> filters      =
        Lists.newArrayList();
    private final ArrayList<RadioMenuItem> menuItems = Lists.newArrayList();

    FilterMenu(ItemSource<T> field)
    {
        Preconditions.checkNotNull(field);
        this.field = field;
        this.filters.addAll(field.getFilterFactories());
        buildMenuItems();
    }

    public void clearMenuItems()
    {
        for (RadioMenuItem item : menuItems)
            item.setOnAction(null);
        menuItems.clear();
    }

    @Override
    protected boolean populateItems(Node node)
    {
        getItems().setAll(Collections2.transform(filters, (f) -> findMenuItem(f)));
        findMenuItem(field.getSelectedFilterFactory()).setSelected(true);
        return (super.populateItems(node));
    }

    private void buildMenuItems()
    {
        ToggleGroup group = new ToggleGroup();
        RadioMenuItem item;
        menuItems.clear();
        for (FilterFactory<T> fac : filters)
        {
            item = new RadioMenuItem(fac.getLabel());
            item.setUserData(fac);
            // The lambda captures this loop's factory, so each item selects its own factory.
            item.setOnAction(event -> field.setSelectedFilterFactory(fac));
            menuItems.add(item);
        }
        group.getToggles().setAll(menuItems);
    }

    private RadioMenuItem findMenuItem(FilterFactory<T> fac)
    {
        // Items and factories share indexes because both lists are filled in the same order;
        // indexOf uses equals, which in FilterFactory's default compares classes only.
        return (menuItems.get(filters.indexOf(fac)));
    }

}
