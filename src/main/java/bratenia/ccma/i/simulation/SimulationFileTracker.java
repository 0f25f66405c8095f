package bratenia.ccma.i.simulation;

import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.extension.FileUtils;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Synchronizes a Simulator's file path (in the DocumentState sense) with the current set of data sets in the
 * SimulationOverlay. There are two possibilities:
 * 
 * <p>
 * <ol>
 * <li>If there are no data sets (an unsaved simulation), the Simulator's default filename is used.
 * <li>Otherwise the first data set's filename is used but with the xss extension (replacing .cnx if necessary).
 * </ol>
 * 
 */
public final class SimulationFileTracker implements OverlayListener, StateListener
{
    private final Simulator host;
    
    
    
    // === Public Methods =======================================================================================
    
    
    
    /**
     * Creates a SimulationFileTracker for the given Simulator.
     */
    public SimulationFileTracker(Simulator simulator)
    {
        // Fails fast on a null simulator, before any listener is attached that would later
        // dereference host.
        Preconditions.checkNotNull(simulator);
        host = simulator;
        
        // Registration comes before the first update so that no change that arrives between the
        // two calls is missed.
        register();
        
        // Sets an initial location at once, so the document never waits for the first overlay
        // event to get a path.
        updateFilePath();
    }
    
    /**
     * Detaches this SimulationFileTracker.
     * <p>
     * N.B. Always <b>must</b> be called, otherwise the Simulator's model keeps this SimulationFileTracker registered
     * as a listener.
     */
    public void dispose()
    {
        unregister();
    }
    
    
    
    // === Private Methods =====================================================================================
    
    
    
    private void register()
    {
        // Listens to the overlay store for saves and to the overlay state for SIMULATION changes;
        // both can change which data set is first.
        SimulationOverlay overlay = host.getModel();
        overlay.getOverlayStore().addListener(this);
        overlay.addStateListener(this, SimulationOverlay.ChangeKind.SIMULATION);
    }
    
    private void unregister()
    {
        SimulationOverlay overlay = host.getModel();
        overlay.getOverlayStore().removeListener(this);
        // Mirrors register; removing both listeners is what lets dispose release this tracker.
        overlay.removeStateListener(this);
    }
    
    @Override
    public void stateChanged(Object changeKind)
    {
        // Other change kinds are ignored because they cannot alter the data set list or the file
        // name.
        if (SimulationOverlay.ChangeKind.SIMULATION.equals(changeKind))
        {
            updateFilePath();
        }
    }
    
    @Override
    public void overlayAdded(FileLine input, String configFilename, Spectrum2 matchedSpectrum, Path simulationPath)
    {
        // An added data set can give a new path, so the derived .xss name is recomputed.
        updateFilePath();
    }
    
    @Override
    public void overlayRemoved(FileLine id)
    {
        // do nothing
    }
    
    private final void updateFilePath()
    {
        SimulationOverlay overlay = host.getModel();
        
        DocumentState.DocumentLocation location = overlay.getFile();
        // A read-only location is left as it is; a null location counts as writable and is
        // replaced.
        if (location != null && location.isReadOnly())
        {
            // Don't update read only files
            
            return;
            
        }
        
        OverlayStore overlayStore = overlay.getOverlayStore();
        
        Path path;
        // With no data set, the name is the simulator's default new filename plus the XSS
        // extension.
        if (overlayStore.size() == 0)
        {
            path =
                    Paths.get(SimulatorMessages.openSimulationDefaultNewFilename$
                            + FileType.XSS.getExtension());
        }
        else
        {
            // Only the first id of the sorted id set decides the name; any further data sets are
            // ignored.
            Path cnxPath = overlayStore.getPath(overlayStore.ids().first());
            Path xssPath = FileUtils.replaceExtension(cnxPath, FileType.XSS.getExtension(), FileType.CNX.getExtension());
            
            path = FileUtils.normalizePath(xssPath);
        }
        
        // The new location is always marked writable (false), whatever the previous location was.
        overlay.setFile(new DocumentState.DocumentLocation(path, false));
    }
}
