package bratenia.ccma.simulator;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.overlay.OverlayPanelFactory;
import bratenia.ccma.overlay.OverlayPresenter;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.utils.StringUtils2;

/**
 * Creates the legend categories of the simulator module.
 */
public final class SimulatorLabelFactory extends OverlayPanelFactory
{
    /** Lists the measured spectra laid under the simulation (the overlay store) in this legend. */
    private final OverlayPresenter overlayPresenter;

    public SimulatorLabelFactory(Simulator simulator)
    {
        super(simulator);
        overlayPresenter = new OverlayPresenter(simulator, "simulator.color.overlaylines");
    }

    @Override
    public void dispose()
    {
        overlayPresenter.dispose();
        super.dispose();
    }

    /**
     * Creates the module category for the legend placeholder; any other category is created by the parent.
     *
     * {@inheritDoc}
     */
    @Override
    protected LegendCategory createCategory(Object proxy)
    {
        // The placeholder is told apart by reference, not by equals.
        LegendCategory category = null;

        if (proxy == LegendHost.placeholder)
        {
            // getHost() is called twice; the module's display name is put into the category
            // name, and the order is 0.
            category = new LegendCategory(getHost(), StringUtils2.format(CommonMessages.legendModuleCategoryName$,
                    new Object[]{getHost().getType().getModuleName()}), proxy, 0);
        }
        else
        {
            // Let the parent create any other category.
            category = super.createCategory(proxy);
        }

        return category;
    }

}
