package bratenia.ccma.customizer;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.overlay.OverlayPanelFactory;
import bratenia.ccma.overlay.OverlayPresenter;
import bratenia.utils.StringUtils2;

//=====================================================================================================================
// LegendHeaderFactory

/**
 * A factory that creates {@linkplain LegendCategory LegendCategories}.
 */
public final class LegendHeaderFactory extends OverlayPanelFactory {

    /** Lists the spectra laid under the compound (the overlay store) in this legend. */
    private final OverlayPresenter overlayPresenter;
    
    /**
     * Creates a LegendHeaderFactory.
     *
     * @param controller - The customizer controller.
     */
    public LegendHeaderFactory(CustomizerController controller) {
        super(controller);
        overlayPresenter = new OverlayPresenter(controller, "customizer.color.overlaylines");
    }

    @Override
    public void dispose() {
        overlayPresenter.dispose();
        super.dispose();
    }

    /** Overridden to use a custom name for the placeholder. */
    @Override
    protected LegendCategory createCategory(Object model) {
        // Identity comparison against the shared placeholder object. Only that placeholder gets
        // the module-named category; all other models use the default.
        if (model == LegendHost.placeholder) {
            // @formatter:off
            return new LegendCategory(
                    getHost(),
                    StringUtils2.format(CommonMessages.legendModuleCategoryName$, getHost().getType().getModuleName()), model, 0);
            // @formatter:on
        } else {
            return super.createCategory(model);
        }
    }
}
