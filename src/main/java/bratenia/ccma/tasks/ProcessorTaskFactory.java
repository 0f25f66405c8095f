/*
 * Wraps ProfileResetCommand for the SpectrumActionBase form. createCommand casts the module
 * controller to ProfilerWindow and returns a reset with its flag set to true.
 */
package bratenia.ccma.tasks;

import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.SpectrumActionBase;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.commands.tasks.profile.ProfileResetCommand;
import bratenia.utils.command.Command;

public final class ProcessorTaskFactory extends SpectrumActionBase
{
    public ProcessorTaskFactory(ProfilerWindow controller)
    {
        super(controller);
    }

    @Override
    protected Command createCommand(ModuleBase controller)
    {
        // A controller that is not a ProfilerWindow fails this cast with ClassCastException.
        return new ProfileResetCommand((ProfilerWindow) controller, true);
    }
}
