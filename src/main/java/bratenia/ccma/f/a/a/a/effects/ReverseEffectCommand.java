/*
 * Undoable command that applies a ReverseSpectrum effect through EffectChangeAction. withEffect
 * creates follow-up commands from an EffectHistory and direction through the private constructor
 * with the same workspace. Menu names come from Messages.
 */
package bratenia.ccma.f.a.a.a.effects;

import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

public final class ReverseEffectCommand extends EffectChangeAction
{
    private final ProcessorModule workspace;
    
    public ReverseEffectCommand(ProcessorModule workspace) 
    {
        // Unlike the other effect commands, the caller supplies no effect or position. A new
        // ReverseSpectrum is built on each construction, and the position is fixed at -1.
        super(workspace, new ReverseSpectrum(), -1);
        this.workspace = workspace;
    }
    
    private ReverseEffectCommand(ProcessorModule workspace, EffectHistory history, boolean isForward)
    {
        super(workspace, history, isForward);

        Preconditions.checkNotNull(workspace);
        
        this.workspace = workspace;
    }
    
    @Override
    protected Command withEffect(EffectHistory history, boolean isForward)
    {
        return new ReverseEffectCommand(workspace, history, isForward);
    }

    @Override
    protected String getRedoMenuName()
    {
        return Messages.addReverseEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return Messages.addReverseEffectUndoMenuName$;
    }
}
