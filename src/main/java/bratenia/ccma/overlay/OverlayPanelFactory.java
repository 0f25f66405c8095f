/*
 * Legend for the overlay component: it returns an OverlayLegendSection for the overlay category
 * and throws IllegalStateException for any other category, narrowing the host to Component through
 * super.getHost().
 */
package bratenia.ccma.overlay;

import bratenia.ccma.legend.LegendBase;
import bratenia.ccma.core.ui.legend.LegendCategory;

public class OverlayPanelFactory extends LegendBase
{
    public OverlayPanelFactory(final Component component)
    {
        super(component);
    }

    protected Component getComponent()
    {
        return (Component) super.getHost();
    }

    @Override
    protected LegendCategory createCategory(Object category)
    {
        if (category == OverlayCommand.OVERLAY_CATEGORY)
        {
            return new OverlayLegendSection(getComponent());
        }
        throw new IllegalStateException();
    }

    @Override
    protected Component getHost()
    {
        return getComponent();
    }
}
