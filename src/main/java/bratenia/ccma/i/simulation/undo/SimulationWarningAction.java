/*
 * Background task that, when run, shows the simulation warning dialog with a warning icon over the
 * host Simulator's frame; the static methods give other callers the full and short warning texts.
 */
package bratenia.ccma.i.simulation.undo;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.utils.fxthread.BackgroundTask;

/**
 * A command that displays the simulation warning dialog over the Simulator's frame.
 */
public final class SimulationWarningAction extends BackgroundTask
{
    private final Simulator host;
    
    
    
    // === Public Methods =====================================================================================
    
    
    
    public SimulationWarningAction(Simulator h)
    {
        super(false, false);
        
        // A null host is rejected here so that run can always call host.getFrame.
        if (h == null)
        {
            throw new IllegalArgumentException();
        }
        
        host = h;
    }
    
    @Override
    public void run()
    {
        // The base task's run is called first, then the dialog is shown with the full warning
        // text.
        super.run();
        MessageDialog.showMessage(host.getFrame(), warningText(), SimulatorMessages.simulationWarningTitle$,
                MessageDialog.warningIcon, true);
    }
    
    public static final String warningText()
    {
        return SimulatorMessages.simulationWarningText$;
    }
    
    public static final String shortWarningText()
    {
        return SimulatorMessages.simulationWarningShortText$;
    }
}
