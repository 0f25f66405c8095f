/*
 * Launch task for the customizer module. It registers under ModuleId.CUSTOMIZER with optional
 * CompoundOptions, and when LaunchTask asks for a module, createModule returns a new
 * CustomizerController built by createDelegate.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.customizer.CustomizerController;

public final class CustomizerLauncher extends LaunchTask
{
    public CustomizerLauncher()
    {
        // Delegates with null options, so LaunchTask receives no CompoundOptions at all.
        this((CompoundOptions) null);
    }
 
    public CustomizerLauncher(CompoundOptions options)
    {
        super(ModuleId.CUSTOMIZER, options);
    }

    protected ModuleBase createDelegate()
    {
        return new CustomizerController();
    }
 
    @Override
    protected LaunchableModule createModule()
    {
        // Each call builds a new controller, and nothing is cached here.
        return createDelegate();
    }
}
