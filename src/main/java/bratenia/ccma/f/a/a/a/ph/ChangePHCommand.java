/*
 * Undoable pH change. Run replaces the spectrum's pH target and uncertainty with the stored pair
 * and refreshes the overlay-lines tab. It records the previous pair in a new command, which
 * createInverse returns. Running that inverse records the pair it replaces in turn, so undo and
 * redo alternate between the two states.
 */
package bratenia.ccma.f.a.a.a.ph;

import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class ChangePHCommand extends BackgroundTask
{
    private final ProcessorModule workspace;
    private final PhValue target;
    private final double pH;
    
    /**
     * Stays null until run makes a change, so createInverse returns null before run or after a run
     * that found nothing to change.
     */
    private ChangePHCommand nextCommand = null;
    
    public ChangePHCommand(ProcessorModule workspace, PhValue target, double newPh)
    {
        this(workspace, target, newPh, false);
    }
    
    private ChangePHCommand(ProcessorModule workspace, PhValue target, double newPh, boolean isForward)
    {
        super(true, true, isForward);
        
        Preconditions.checkNotNull(workspace);
        Preconditions.checkNotNull(target);
        
        this.workspace = workspace;
        this.target    = target;
        this.pH        = newPh;
        
        this.setUndoName(Messages.changePHUndoMenuName$);
        this.setRedoName(Messages.changePHRedoMenuName$);
    }
    
    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);
        
        OverlayLinesTab dirs = workspace.getOverlayLinesTab();
        Spectrum2 spectrum = dirs.getSpectrum();
        PhValue currentTarget = spectrum.getPhTarget();
        double currentPh = spectrum.getPhUncertainty();

        // Exact equality on both values: A with 7.0 against A with 7.0 cancels the task, while A
        // with 7.0 against A with 7.4 applies the change.
        if (currentTarget.equals(target) && currentPh == pH) {
            // The PH config is already set to that of the PhChange instance,
            // so do nothing
            setCancelled(true);
        } else {

            // Save the current config in case of an "undo" operation
            nextCommand = new ChangePHCommand(workspace, currentTarget, currentPh, !isUndo());

            // Set the config
            spectrum.setPhTarget(target);
            spectrum.setPhUncertainty(pH);
            // Refresh runs after both setters, so it sees the new pair.
            dirs.refresh(true);
        }
    }

    @Override
    public Command createInverse()
    {
        return nextCommand;
    }
}
