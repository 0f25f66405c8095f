/*
 * Region info label that can report on the one loaded overlay instead of the default spectrum.
 * setSpectrumAreaMode flips the mode, and spectrumData and formatSpectrumArea both branch on it.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.c.c.selection.RegionInfoLabel;

public abstract class SpectrumAreaOverlayBase extends RegionInfoLabel
{
    private boolean spectrumAreaMode = false;

    protected SpectrumAreaOverlayBase(final Component component)
    {
        super(component);
    }

    public void setSpectrumAreaMode(final boolean mode)
    {
        // A refresh is requested only when the mode actually changes.
        if (mode != spectrumAreaMode)
        {
            spectrumAreaMode = mode;
            requestRefresh();
        }
    }

    /**
     * In spectrum area mode, returns the spectrum of the only loaded overlay
     * (or null when there is not exactly one); otherwise the default spectrum.
     * {@inheritDoc}
     */
    @Override
    protected Spectrum2 spectrumData()
    {
        Spectrum2 data = null;
        if (spectrumAreaMode)
        {
            OverlayStore store = ((Component) getContext()).getOverlayCommand().getOverlayStore();
            // With zero overlays or two or more, the result stays null.
            if (store.size() == 1)
            {
                final FileLine file = store.ids().first();
                data = store.getSpectrum(file);
            }
        }
        else
        {
            data = super.spectrumData();
        }


        return data;
    }

    /** {@inheritDoc} */
    @Override
    protected String formatSpectrumArea(String text)
    {
        if (spectrumAreaMode)
        {
            // In this mode the area text is wrapped in the overlay message.
            return CommonMessages.printf(CommonMessages.overlayInfoLinesSpectrumArea$, text);
        }
        return super.formatSpectrumArea(text);
    }
}
