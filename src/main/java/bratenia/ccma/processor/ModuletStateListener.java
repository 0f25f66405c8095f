package bratenia.ccma.processor;

import bratenia.ccma.a.a.c.profile.MetaProfileController;
import bratenia.ccma.model.config.DataSpectrum;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.overlay.OverlayRefresher;
import bratenia.ccma.overlaylines.OverlayLinesTab;

/**
 * Redraws the overview at once when a modulet is installed, and later on other spectrum changes.
 */
final class ModuletStateListener extends OverlayRefresher
{
    // the installed and peak listeners
    private StateListener installedListener = null;
    private Spectrum.Listener peakListener = null;
    
    public ModuletStateListener(ProcessorModule processor) 
    {
        super(processor);
	addListeners();
    }

    @Override
    public void dispose()
    {
	removeListeners();
	super.dispose();
    }

    /**
     * Installing a modulet redraws the overview at once; any other spectrum change, or a change to
     * the calibration peak or frequency data, queues a redraw.
     */
    private void addListeners()
    {
	// The cast assumes the context given to the superclass is an OverlayLinesTab.
	OverlayLinesTab overlayTab = (OverlayLinesTab) getContext();
	installedListener = (flag) -> 
	{
	    if (flag == OverlayLinesTab.ChangeFlag.MODULET_INSTALLED)
	    {
		updateMirror(true);
	    }
	    else 
	    {
		updateMirror(false);
	    }
	};
	// The listener is registered for both spectrum changes and modulet installation, which is why
	// the else branch queues a redraw on plain spectrum changes.
	overlayTab.addListener(installedListener, GraphSettings.ChangeKind.SPECTRUM, OverlayLinesTab.ChangeFlag.MODULET_INSTALLED);

	// queue a redraw when the calibration peak or frequency data changes
	peakListener = (source, attribute) -> updateMirror(false);
	overlayTab.getMetaProfileController().addListener(peakListener, Spectrum.Attribute.CALIB_PEAK, DataSpectrum.DataType.FREQ_DATA);
    }
    
    /**
     * Removes exactly the two instances stored by addListeners, so both fields must still hold
     * them when dispose runs.
     */
    private void removeListeners()
    {
	OverlayLinesTab overlayTab = (OverlayLinesTab) getContext();
	overlayTab.removeListener(installedListener);
	overlayTab.getMetaProfileController().removeListener(peakListener);
    }
}
