/*
 * Launch task for the profiler. It registers under ModuleId.PROFILER with optional
 * CompSelectionOptions, and createModule returns a new ProfilerWindow from createDelegate on each
 * call.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.profiler.ProfilerWindow;

@SuppressWarnings("HardCodedStringLiteral")
public final class ProfilerLauncher extends LaunchTask
{
    public ProfilerLauncher()
    {
        // The cast selects the CompSelectionOptions constructor for a null argument, so the task
        // carries no options.
        this((CompSelectionOptions) null);
    }

    public ProfilerLauncher(CompSelectionOptions options)
    {
        super(ModuleId.PROFILER, options);
    }

    protected ModuleBase createDelegate()
    {
        return new ProfilerWindow();
    }

    @Override
    protected LaunchableModule createModule()
    {
        return createDelegate();
    }
}
