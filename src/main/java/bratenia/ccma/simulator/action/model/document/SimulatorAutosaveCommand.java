/*
 * Supplies the writer used for autosaving the simulator: the inherited autosave command asks for a
 * writer per module, and this class casts that module to a Simulator and wraps it in a
 * ModelPathFilter.
 */
package bratenia.ccma.simulator.action.model.document;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.ModelPathFilter;

/** Implements the Autosave command for the Simulator */
public final class SimulatorAutosaveCommand extends AutosaveCommand
{
    /**
     * Create a new autosave command.
     */
    public SimulatorAutosaveCommand(final Simulator simulator)
    {
        super(simulator);
    }

    @Override
    protected CacheWriter createSaveCommand(final AutosaveModule module)
    {
        // The cast throws ClassCastException if the module handed in is not a Simulator.
        final Simulator simulator = (Simulator) module;
        return new ModelPathFilter(simulator);
    }
}
