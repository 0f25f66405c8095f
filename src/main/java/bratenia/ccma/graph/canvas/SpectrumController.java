package bratenia.ccma.graph.canvas;

import bratenia.ccma.core.model.notify.KeyedListener;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.fxthread.ListenerRegistry;

/**
 * Keeps a fixed set of Spectrum listeners attached to whichever spectrum the settings currently
 * hold. They move across when the spectrum changes.
 */
public class SpectrumController extends KeyedListener
{
    private final GraphSettings view;

    private Spectrum2 spectrum;

    private final ListenerRegistry<Spectrum.Listener> listeners = new ListenerRegistry<>();
    
    

    public SpectrumController(GraphSettings view)
    {
        super(view);
        this.view = view;
        observeKey(GraphSettings.ChangeKind.SPECTRUM);
    }



    @Override
    public synchronized void onDispose()
    {
        // Every listener must have been removed with removeListener before dispose.
        listeners.assertNoListeners();
        
        spectrum = null;
        super.onDispose();
    }



    @Override
    protected boolean accepts(Object key)
    {
        boolean accepted = false;

        // Only SPECTRUM changes are handled; every other key returns false.
        if (GraphSettings.ChangeKind.SPECTRUM.equals(key))
        {
            refreshSpectrum();
            accepted = true;
        }
        return accepted;
    }



    /**
     * Registers the listener so later spectrum swaps carry it over. It is also attached now to the
     * current spectrum, if there is one.
     */
    public synchronized void addListener(Spectrum.Listener listener, Object... args)
    {
        listeners.addListener(false, listener, args);
        if (spectrum != null)
            spectrum.registerListener(listener, args);
    }



    /**
     * Unregisters the listener and detaches it from the current spectrum if it is present there.
     */
    public synchronized void removeListener(Spectrum.Listener listener, Object... args)
    {
        listeners.removeListener(listener, args);
        if (spectrum != null)
            spectrum.unregisterListener(listener, args);
    }



    /**
     * Synchronized with addListener and removeListener, so the registry cannot change between
     * unmerging from the old spectrum and merging into the new one.
     */
    private synchronized void refreshSpectrum()
    {
        Spectrum2 newSpectrum = view.getSpectrum();
        // Unhook listeners from existing spectrum
        if (spectrum != null)
            spectrum.getListeners().unmergeFrom(listeners);
        
        // Hook our listeners to new spectrum
        if (newSpectrum != null)
            newSpectrum.getListeners().mergeFrom(listeners);
        
        // Assigned last so the old spectrum is still at hand to unmerge. A null new spectrum just
        // leaves the listeners held in the registry.
        spectrum = newSpectrum;
    }
}
