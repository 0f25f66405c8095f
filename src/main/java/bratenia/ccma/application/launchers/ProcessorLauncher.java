/*
 * Launch task for the processor module. It registers under ModuleId.PROCESSOR with optional
 * CnxModelOptions, and createModule returns a new ProcessorModule from createDelegate on each
 * call.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.processor.ProcessorModule;

public final class ProcessorLauncher extends LaunchTask
{
    public ProcessorLauncher()
    {
        // The cast selects the CnxModelOptions constructor for a null argument, so the task
        // carries no options.
        this((CnxModelOptions) null);
    }

    public ProcessorLauncher(CnxModelOptions options)
    {
        super(ModuleId.PROCESSOR, options);
    }

    protected ModuleBase createDelegate()
    {
        return new ProcessorModule();
    }

    @Override
    protected LaunchableModule createModule()
    {
        return createDelegate();
    }
}
