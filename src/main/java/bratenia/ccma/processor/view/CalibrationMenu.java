package bratenia.ccma.processor.view;

import bratenia.ccma.overlay.SpectrumAreaOverlayBase;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;

/**
 * The spectrum area overlay of the {@link ProcessorView}.
 * <p>
 * It refreshes when the calibration peak, effect history, FID or spectral width
 * of the spectrum change or a modulet is installed, and shows no area text while
 * a modulet is installed.
 * </p>
 */
final class CalibrationMenu extends SpectrumAreaOverlayBase
{
    /**
     * The model supporting this overlay.
     */
    private final ProcessorModule processor;
    
    /**
     * Calibration peak listener adds / removes widget.
     */
    private Spectrum.Listener peakListener;
    
    /**
     * Refreshes the items when a modulet is installed.
     */
    private StateListener moduleListener;

    /**
     * Constructs a new instance for the given overlay model.
     * @param processor the model that provides the overlay specifics
     */
    CalibrationMenu(final ProcessorModule processor)
    {
        // Listeners are registered in the constructor and removed in dispose.
        super(processor);

        this.processor = processor;
        registerListener();
    }

    /**
     * Handles hygiene and then delegates to the parent class for its disposal.
     */
    @Override
    public void dispose()
    {
        unregisterListener();

        super.dispose();
    }

    /**
     * Registers listeners for calibration peak and effect history change.
     */
    private void registerListener()
    {
        peakListener = (spectrum, attribute) -> 
        {
            requestRefresh();
        };

        // Only calibration peak, effect history, read-only FID and spectral width changes trigger
        // a refresh.
        processor.getOverlayLinesTab().getMetaProfileController().addListener(peakListener,
            Spectrum.Attribute.CALIB_PEAK,
            Spectrum.Attribute.EFFECT_HISTORY,
            Spectrum.Attribute.READ_ONLY_FID,
            Spectrum.Attribute.SPECTRAL_WIDTH);

        moduleListener = notification -> requestRefresh();
        processor.getOverlayLinesTab().addListener(moduleListener,
            OverlayLinesTab.ChangeFlag.MODULET_INSTALLED);
    }

    /**
     * Unregisters listeners for calibration peak and effect history change.
     */
    private void unregisterListener()
    {
        // Both the spectrum listener and the modulet listener are removed here.
        processor.getOverlayLinesTab().getMetaProfileController().removeListener(peakListener);
        processor.getOverlayLinesTab().removeListener(moduleListener);
    }

    @Override
    protected String formatSpectrumArea(final String area)
    {
        // While a modulet is installed, null is returned so no area text is shown.
        if (processor.getOverlayLinesTab().isModuletInstalled())
        {
            return null;
        }
        
        return super.formatSpectrumArea(area);
    }
    
}
