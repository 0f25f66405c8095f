/*
 * Radio submenu that shows and changes the Y axis unit system. One toggle group holds items for SI
 * and NI, plus points in debug mode, and each item is tagged with its unit system as user data.
 * The selection is synced from the chart settings once during building and again on every YSCALE
 * change, through a listener that dispose removes.
 */
package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.RadioItem;
import bratenia.ccma.app.util.RuntimeMode;

import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * Menu for selecting Y axis unit
 */
public final class YScaleMenu extends DisableableMenu
{
    private final ToggleGroup unitGroup = new ToggleGroup();
    private final ChartContext context;
    private StateListener listener = null;

    public YScaleMenu(final ChartContext context)
    {
        super(CommonMessages.menuBarViewMenuYScaleSubmenuText$);
        this.context = context;
        // buildItems already syncs once, so the menu is correct before any YSCALE change arrives
        // and before the listener is attached.
        buildItems();
        addListener();
    }

    public void dispose()
    {
        removeListener();
    }

    private void addListener()
    {
        listener = s -> syncSelection();
        context.getSettings().addListener(listener, GraphSettings.ChangeKind.YSCALE);
    }

    private void removeListener()
    {
        context.getSettings().removeListener(listener);
    }


    private void buildItems()
    {
        final GraphToolbar toolbar = context.getToolbar();

        final RadioItem itemSi = new RadioItem(toolbar.siValueAction);
        itemSi.setMnemonicParsing(false);
        // syncSelection matches this user data against the current unit system, compared by
        // identity.
        itemSi.setUserData(UnitSystem.SI);
        itemSi.setToggleGroup(unitGroup);

        final RadioItem itemNi = new RadioItem(toolbar.niValueAction);
        itemNi.setMnemonicParsing(false);
        itemNi.setUserData(UnitSystem.NI);
        itemNi.setToggleGroup(unitGroup);

        // The SI item is added first, so it is the item the fallback in syncSelection fires.
        getItems().addAll(itemSi, itemNi);

        if (RuntimeMode.isDebugMode())
        {
            final RadioItem itemPts = new RadioItem(toolbar.ptsValueAction);
            itemPts.setMnemonicParsing(false);
            itemPts.setUserData(UnitSystem.PTS);
            itemPts.setToggleGroup(unitGroup);
            getItems().addAll(itemPts);
        }

        syncSelection();
    }

    /**
     * Selects the toggle whose unit system is the settings' Y scale. If nothing ends up selected,
     * for instance because the scale is points outside debug mode and has no item, the first item
     * is fired instead.
     */
    private void syncSelection()
    {
        final UnitSystem unitSystem = context.getSettings().getYScale();
        for (final Toggle toggle : unitGroup.getToggles())
        {
            if (toggle.getUserData() == unitSystem)
            {
                toggle.setSelected(true);
                break;
            }
        }

        if (unitGroup.getSelectedToggle() == null)
        {
            ((RadioItem) getItems().get(0)).fire();
        }
    }
}
