package bratenia.ccma.processor;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.overlay.OverlayPanelFactory;
import bratenia.ccma.overlay.OverlayPresenter;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.utils.StringUtils2;

/**
 * Factory for building legend categories for the Processor module.
 */
public final class LegendItemFactory extends OverlayPanelFactory
{
    /** Lists the spectra laid over the processed one (the overlay store) in this legend. */
    private final OverlayPresenter overlayPresenter;

    /**
     * @param context the processor module.
     */
    public LegendItemFactory(ProcessorModule context) 
    {
        super(context);
        overlayPresenter = new OverlayPresenter(context, "processor.color.overlaylines");
    }

    @Override
    public void dispose()
    {
        overlayPresenter.dispose();
        super.dispose();
    }

    @Override
    protected LegendCategory createCategory(Object object)
    {
	// Comparison is by identity: only the shared placeholder object gets the module-named category
	// at position 0; every other object uses the inherited category.
	if(object == LegendHost.placeholder)
	{
	    return new LegendCategory(getHost(), StringUtils2.format(CommonMessages.legendModuleCategoryName$, new Object[]{getHost().getModuleId().getModuleName()}), object, 0);
	}
	else
	{
	    return super.createCategory(object);
	}
    }
}
