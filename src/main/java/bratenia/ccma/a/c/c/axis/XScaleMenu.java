/*
 * Radio submenu that shows and changes the X axis unit. One toggle group holds items for ppm and
 * Hz, plus points in debug mode, and each item is tagged with its unit as user data. The selection
 * is synced from the chart settings once during building and again on every XSCALE change, through
 * a listener that dispose removes.
 */
package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.Unit;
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
 * Menu for selecting X axis unit
 */
public final class XScaleMenu extends DisableableMenu
{
    private final ToggleGroup unitGroup = new ToggleGroup();
    private final ChartContext context;
    private StateListener listener = null;

    public XScaleMenu(final ChartContext context)
    {
        super(CommonMessages.menuBarViewMenuXScaleSubmenuText$);
        this.context = context;
        // buildItems already syncs once, so the menu is correct before any XSCALE change arrives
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
        context.getSettings().addListener(listener, GraphSettings.ChangeKind.XSCALE);
    }

    private void removeListener()
    {
        context.getSettings().removeListener(listener);
    }

    private void buildItems()
    {
        final GraphToolbar toolbar = context.getToolbar();

        final RadioItem itemPpm = new RadioItem(toolbar.ppmUnitsAction);
        itemPpm.setMnemonicParsing(false);
        // syncSelection matches this user data against the current unit, compared by identity.
        itemPpm.setUserData(Unit.PPM);
        itemPpm.setToggleGroup(unitGroup);

        final RadioItem itemHz = new RadioItem(toolbar.hzUnitsAction);
        itemHz.setMnemonicParsing(false);
        itemHz.setUserData(Unit.HZ);
        itemHz.setToggleGroup(unitGroup);

        // The ppm item is added first, so it is the item the fallback in syncSelection fires.
        getItems().addAll(itemPpm, itemHz);

        if (RuntimeMode.isDebugMode())
        {
            final RadioItem itemPts = new RadioItem(toolbar.ptsUnitsAction);
            itemPts.setMnemonicParsing(false);
            itemPts.setUserData(Unit.PTS);
            itemPts.setToggleGroup(unitGroup);
            getItems().addAll(itemPts);
        }

        syncSelection();
    }

    /**
     * Selects the toggle whose unit is the settings' X scale. If nothing ends up selected, for
     * instance because the scale is points outside debug mode and has no item, the first item is
     * fired instead.
     */
    private void syncSelection()
    {
        final Unit unit = context.getSettings().getXScale();
        for (final Toggle toggle : unitGroup.getToggles())
        {
            if (toggle.getUserData() == unit)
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
