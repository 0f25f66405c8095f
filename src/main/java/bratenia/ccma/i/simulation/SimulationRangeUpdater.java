/*
 * Keeps the SimulationOverlay's spectrum in step with its spin systems, simulated magnet frequency
 * and open data set. The constructor registers four listeners and runs a first refresh through
 * FxThread; state changes and data-set additions or removals call refresh, which rebuilds the
 * spectrum in updateSpectrum, while line-cache invalidations only refill the current spectrum's
 * data through fillSimulation. With no data set open, a default spectrum gets a range and scale
 * computed from the spin systems and cached until the host's document location changes. dispose
 * must be called to remove all four listeners again.
 */
package bratenia.ccma.i.simulation;

import bratenia.ccma.common.graph.canvas.path.SpectrumPath;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.peak.model.IsotopePeakList;
import bratenia.ccma.overlay.DataSetAdapter;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.spectrum.Spectrum;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.LineCacheListener;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.i.simulation.undo.spin.SetCenterCommand;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains the spectrum associated with a Simulator's SimulationOverlay, i.e. the Spectrum2 generated from the
 * spin systems of the simulation, or the spectrum of its data set when one is open.
 */
public final class SimulationRangeUpdater
{
    private final Simulator host;
    
    /**
     * Range and scale for the spectrum shown when no data set is open; null means not computed
     * yet, and both are reset on a location change so the next refresh recomputes them.
     */
    private Double cachedScale = null;
    private DoubleRange cachedRange = null;
    /**
     * Count of refresh calls in progress; it is above zero only while updateSpectrum runs, which
     * is what the SPECTRUM assertion in the state listener checks.
     */
    private int updateDepth = 0;
    
    /**
     * Listener instances are kept in fields so that unregister can remove exactly the objects
     * register added.
     */
    private OverlayListener projectListener;
    private StateListener stateListener;
    private DocumentListener undoNotifier;
    private LineCacheListener linesListener;
    
    
    
    // === Public Methods #2 ==================================================================================
    
    
    
    /**
     * Creates a simulation range updater for a Simulator.
     * <p>
     * <b>N.B.</b> Must be paired with a call to dispose.
     */
    public SimulationRangeUpdater(Simulator simulator)
    {
        Preconditions.checkNotNull(simulator);
        host = simulator;
        
        register();
        
        // updateSpectrum asserts that it runs on the FX thread, so the first refresh goes through
        // FxThread instead of being called directly.
        FxThread.runNowOrWait(this::refresh);
    }
    
    /**
     * Detaches simulation range updater.
     * <p>
     * N.B. Always <b>must</b> be called, otherwise the Simulator keeps this SimulationRangeUpdater registered as a
     * listener.
     */
    public void dispose()
    {
        unregister();
    }
    
    
    
    // === Private Methods #2 ===================================================================
    
    
    
    private void register()
    {
        SimulationOverlay overlay = host.getModel();
        // Simulation and simulated magnet frequency changes rebuild the spectrum; a SPECTRUM
        // change seen while updateDepth is zero fails the assertion when assertions are enabled.
        stateListener = (changeKind) -> {
            if (SimulationOverlay.ChangeKind.SIMULATION == changeKind
                    || SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ == changeKind)
            {
                refresh();
            }
            else if (GraphSettings.ChangeKind.SPECTRUM == changeKind)
            {
                // the spectrum may only be changed from within a refresh
                
                assert updateDepth > 0 : "bad party changed spectrum";
            }
        };
        // The listener is registered for only these three change kinds, so no other kind reaches
        // it.
        overlay.addStateListener(stateListener, SimulationOverlay.ChangeKind.SIMULATION,
                GraphSettings.ChangeKind.SPECTRUM, SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ);
        
        projectListener = new DataSetAdapter()
        {
            @Override
            public void overlayAdded(FileLine fileID, String name, Spectrum2 spectrum, Path path)
            {
                // An added or removed data set can swap the spectrum shown, so it is rebuilt.
                refresh();
            }
            
            @Override
            public void overlayRemoved(FileLine fileID)
            {
                refresh();
            }
        };
        host.getModel().getOverlayStore().addListener(projectListener);
        
        // Runs when the host's document location changes; after it, the next refresh with no data
        // set open computes range and scale afresh instead of reusing the cached ones.
        undoNotifier = new ChangeListenerAdapter()
        {
            @Override
            public void locationChanged(DocumentState.DocumentLocation oldLocation)
            {
                // discard the cached scale and range
                
                cachedScale = null;
                cachedRange = null;
            }
        };
        host.addListener(undoNotifier);
        
        // edited spin systems change the lines, and so the simulated spectrum
        linesListener = new LineCacheListener()
        {
            @Override
            public void onLineInvalidated(int spinsys)
            {
                fillSimulation();
            }
            
            @Override
            public void onInvalidatedAll()
            {
                fillSimulation();
            }
        };
        // Unlike the other listeners, these callbacks keep the current spectrum object and only
        // rewrite its data.
        overlay.getSpinLinesCache().addListener(linesListener);
    }
    
    
    private void unregister()
    {
        // Removes the same four listener objects from the same places register added them to.
        SimulationOverlay overlay = host.getModel();
        overlay.removeStateListener(stateListener);
        overlay.getOverlayStore().removeListener(projectListener);
        host.removeListener(undoNotifier);
        overlay.getSpinLinesCache().removeListener(linesListener);
    }
    
    
    
    private void refresh()
    {
        // The finally block keeps updateDepth balanced even if updateSpectrum throws, so a later
        // spectrum change is still checked correctly.
        updateDepth++;
        try
        {
            updateSpectrum();
        }
        finally
        {
            updateDepth--;
        }
    }
    
    
    private void updateSpectrum()
    {
        FxThread.assertThread(true);
        
        SimulationOverlay overlay = host.getModel();
        
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        double magnet = overlay.getSimMagnetFrequency();
        
        Spectrum2 spectrum;
        // With no spin systems the overlay's spectrum is cleared and the method returns, so
        // neither fillSimulation nor the centre command runs.
        if (spinSystems == null)
        {
            overlay.setSpectrum((Spectrum2)null);
            return;
        }
        else
        {
            OverlayStore store = overlay.getOverlayStore();
            int size = store.size();
            
            // no data set is open
            if (size == 0)
            {
                spectrum = Spectrum2.createDefault(magnet);
                
                // compute the scale and range only when they are not cached yet
                
                if (cachedScale == null || cachedRange == null)
                {
                    // computeScale falls back to the spectrum's own scale and computeRange always
                    // builds a range, so after this block both caches hold values.
                    cachedScale = computeScale(spinSystems, spectrum);
                    cachedRange = computeRange(spinSystems, spectrum);
                }
                
                // apply the cached range and scale
                
                if (cachedRange != null)
                {
                    // The ranged spectrum replaces the default one, which is why the scale is
                    // applied afterwards, to the new object.
                    spectrum = Spectrum2.createWithRange(magnet, cachedRange);
                }
                if (cachedScale != null)
                {
                    spectrum.setScale(cachedScale);
                }
            }
            else
            {
                // An open data set implies a non-standalone overlay holding exactly one data set,
                // and only that first entry is used.
                assert !overlay.isStandalone();
                assert size == 1;
                
                FileLine fileLine = store.ids().first();
                spectrum = new Spectrum2(store.getSpectrum(fileLine));
            }
            
            // do we need to reset ranges and settings for this spectrum?
            
            Spectrum2 oldSpectrum = overlay.getSpectrum();
            // oldSpectrum is read before setSpectrum so the check below compares against the
            // previous spectrum, and fillSimulation runs after it because it fills whatever
            // spectrum the overlay now holds.
            overlay.setSpectrum(spectrum);
            fillSimulation();
            
            // updateRange is true only when the overlay goes from no or an empty spectrum to a
            // non-empty one; updateFreqs is true when the new spectrum's magnet frequency differs
            // from the simulation's, for example 400 against 300, and only both together trigger
            // the centre command.
            boolean updateRange = (oldSpectrum == null || oldSpectrum.isEmpty()) && !spectrum.isEmpty();
            boolean updateFreqs = (magnet != overlay.getSpectrum().getMagnetFrequency());
            
            if (updateRange && updateFreqs)
            {
                // The centre command is passed to host.execute with the new spectrum's magnet
                // frequency rather than being run directly.
                SetCenterCommand command = new SetCenterCommand(host, overlay.getSpectrum().getMagnetFrequency());
                host.execute(command);
            }
        }
    }
    
    
    /**
     * The spectrum is the simulation: the lines of every spin system on its points (on the data set's points when one
     * is open, so that the data set can be scaled to it).
     */
    private void fillSimulation()
    {
        // Each addSystemLine call gets the array returned by the previous one, starting from null;
        // with zero spin systems the loop never runs and null is passed to setData.
        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        Spectrum2 spectrum = overlay.getSpectrum();
        if (spinSystems != null && spectrum != null)
        {
            double[] simulated = null;
            for (int i = 0; i < spinSystems.getSpinSystemCount(); i++)
            {
                simulated = SpectrumPath.addSystemLine(overlay, i, simulated);
            }
            spectrum.setData(simulated);
        }
    }
    
    
    /**
     * Collects every transition energy of every spin system, with min and max starting at 0 so the
     * span always contains 0, pads the span by a tenth on each side, widens it to cover the
     * spectrum's current index range and converts both ends from points to ppm. For energies from
     * -40 to 60 the buffer is 10, giving -50 to 70; with an index range of 0 to 1023 the bounds
     * become -50 and 1023 before conversion.
     */
    private DoubleRange computeRange(BoundedSpinSystemCollection spinSystems, Spectrum2 spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spinSystems);
        
        int spinSystemCount = spinSystems.getSpinSystemCount();
        Map<Spectrum, Double> indexedSpectra = new HashMap<>();
        
        for (int i = 0; i < spinSystemCount; ++i)
        {
            Spectrum computedSpectrum = spinSystems.computeSpectrum(i, spectrum);
            indexedSpectra.put(computedSpectrum, spinSystems.getIntensity(i) * spectrum.getScaleFactor());
        }
        
        double min = 0.0;
        double max = 0.0;
        for (Spectrum spectrumComponent : indexedSpectra.keySet())
        {
            int levels = spectrumComponent.getLevelCount();
            for (int l = 0; l < levels; ++l)
            {
                int transitions = spectrumComponent.getTransitionCount(l);
                for (int t = 0; t < transitions; ++t)
                {
                    double energy = spectrumComponent.getEnergy(l, t);
                    
                    if (energy < min)
                    {
                        min = energy;
                    }
                    
                    if (energy > max)
                    {
                        max = energy;
                    }
                }
            }
        }
        
        // add 10% of the span on each side
        
        double buffer = (max - min) * 0.10;
        min -= buffer;
        max += buffer;
        
        IntegerRange currentBoundaries = spectrum.getIndexRange();
        
        min = Math.min(min, currentBoundaries.getLower());
        max = Math.max(max, currentBoundaries.getUpper());
        
        return new DoubleRange(spectrum.convert(Unit.PTS, Unit.PPM, min), spectrum.convert(Unit.PTS, Unit.PPM, max));
    }
    
    
    /**
     * Sets the scale so the strongest peak fills 60% of the spectrum's current scale: with scale
     * 100, scale factor 1 and maximum intensity 30 the result is 60 / 30 = 2. A zero, negative,
     * infinite or NaN result, such as from a maximum intensity of 0, falls back to the spectrum's
     * existing scale.
     */
    private Double computeScale(BoundedSpinSystemCollection spinSystems, Spectrum2 spectrum)
    {
        Preconditions.checkNotNull(spectrum);
        Preconditions.checkNotNull(spinSystems);
        
        int spinSystemCount = spinSystems.getSpinSystemCount();
        Map<Spectrum, Double> indexedSpectra = new HashMap<>();
        
        for (int i = 0; i < spinSystemCount; ++i)
        {
            Spectrum computedSpectrum = spinSystems.computeSpectrum(i, spectrum);
            indexedSpectra.put(computedSpectrum, spinSystems.getIntensity(i) * spectrum.getScaleFactor());
        }
        
        IsotopePeakList list = new IsotopePeakList(indexedSpectra, null);
        
        double rangeHeight = spectrum.getScale() * 0.60;
        double scale = (rangeHeight * spectrum.getScaleFactor()) / list.getMaxIntensity();
        
        boolean isValidScale = scale > 0.0 && !Double.isInfinite(scale) && !Double.isNaN(scale);
        return isValidScale ? scale : spectrum.getScale();
    }
}
