/*
 * Undoable command for a Phasing effect at a given position, built on EffectChangeAction.
 * withEffect creates follow-up commands from an EffectHistory and direction through the private
 * constructor with the same workspace. Menu names come from Messages, and isInvokeAndWait is
 * forced to true.
 */
package bratenia.ccma.f.a.a.a.effects;

import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

public final class PhasingEffectCommand extends EffectChangeAction
{
    private final ProcessorModule workspace;
    
    public PhasingEffectCommand(ProcessorModule workspace, Phasing phasing, int position) 
    {
        super(workspace, phasing, position);
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }
    
    /**
     * Reached only from withEffect. The null check repeats the public constructor's, so derived
     * commands keep the same guarantee.
     */
    private PhasingEffectCommand(ProcessorModule workspace, EffectHistory history, boolean isForward)
    {
        super(workspace, history, isForward);
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }
    
    @Override
    protected Command withEffect(EffectHistory history, boolean isForward)
    {
        return new PhasingEffectCommand(workspace, history, isForward);
    }

    @Override
    protected String getRedoMenuName()
    {
        return Messages.addPhasingEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return Messages.addPhasingEffectUndoMenuName$;
    }

    /**
     * A phasing effect waits for the UI update before the base action's sync block ends.
     */
    @Override
    protected boolean isInvokeAndWait()
    {
        // None of the other effect commands shown override this method.
        return true;
    }
}
