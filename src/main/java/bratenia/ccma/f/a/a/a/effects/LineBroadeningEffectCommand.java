/*
 * Undoable command for a LineBroadening effect, built from the effect and its position through
 * EffectChangeAction. withEffect builds follow-up commands from an EffectHistory and a direction
 * through the private constructor, keeping the same workspace. Undo and redo menu names come from
 * Messages.
 */
package bratenia.ccma.f.a.a.a.effects;

import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

public final class LineBroadeningEffectCommand extends EffectChangeAction
{
    private final ProcessorModule workspace;

    public LineBroadeningEffectCommand(ProcessorModule workspace, LineBroadening effect, int position)
    {
        super(workspace, effect, position);
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }

    /**
     * Reached only from withEffect. The null check repeats the public constructor's, so derived
     * commands keep the same guarantee.
     */
    private LineBroadeningEffectCommand(ProcessorModule workspace, EffectHistory history, boolean isForward)
    {
        super(workspace, history, isForward);
        Preconditions.checkNotNull(workspace);
        this.workspace = workspace;
    }

    @Override
    protected Command withEffect(EffectHistory history, boolean isForward)
    {
        return new LineBroadeningEffectCommand(workspace, history, isForward);
    }

    @Override
    protected String getRedoMenuName()
    {
        return Messages.addLineBroadeningEffectRedoMenuName$;
    }

    @Override
    protected String getUndoMenuName()
    {
        return Messages.addLineBroadeningEffectUndoMenuName$;
    }
}
