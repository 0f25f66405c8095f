/*
 * Undoable command for a RegionDeletion effect at a given position, built on EffectChangeAction.
 * withEffect creates follow-up commands from an EffectHistory and direction through the private
 * constructor, keeping the same workspace. Undo and redo menu names come from Messages.
 */
package bratenia.ccma.f.a.a.a.effects;

import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

public final class RegionDeletionEffectCommand extends EffectChangeAction
{
    private final ProcessorModule workspace;
    
    public RegionDeletionEffectCommand(ProcessorModule workspace, RegionDeletion effect, int position) 
    {
        super(workspace, effect, position);
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }
    
    /**
     * Reached only from withEffect. The null check repeats the public constructor's, so derived
     * commands keep the same guarantee.
     */
    private RegionDeletionEffectCommand(ProcessorModule workspace, EffectHistory history, boolean isForward)
    {
        super(workspace, history, isForward);
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }
    
    @Override
    protected Command withEffect(EffectHistory history, boolean isForward)
    {
        return new RegionDeletionEffectCommand(workspace, history, isForward);
    }

    @Override
    protected String getRedoMenuName()
    {
        return Messages.addRegionDeletionEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return Messages.addRegionDeletionEffectUndoMenuName$;
    }
}
