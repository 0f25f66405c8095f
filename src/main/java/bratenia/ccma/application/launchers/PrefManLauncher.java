/*
 * Launch task for the preferences manager, always carrying PrefModeOptions that name the page to
 * open. A new launch creates a PreferencesManager. A repeat launch while one is open switches that
 * instance to the requested mode and brings it to the front.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.options.PrefModeOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.prefman.PreferencesManager;

import com.google.common.base.Preconditions;

import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public final class PrefManLauncher extends LaunchTask
{
    public PrefManLauncher()
    {
        // A PrefModeOptions built with no map has the mode PrefMode.GENERAL.
        this(new PrefModeOptions()); // Default
    }

    public PrefManLauncher(PrefModeOptions options)
    {
        super(ModuleId.PREFMAN, options);
        // The check runs after super, so a null first reaches LaunchTask and then fails here with
        // a NullPointerException.
        Preconditions.checkNotNull(options);
    }

    protected ModuleBase createDelegate()
    {
        return new PreferencesManager();
    }

    @Override
    protected void showTooManyInstancesError()
    {
        // Move existing instance to requested mode...
        List<PreferencesManager> prefMen = LauncherService.getInstance().getModules(ModuleId.PREFMAN);
        // Takes the first registered instance; an empty list would throw
        // IndexOutOfBoundsException.
        PreferencesManager prefMan = prefMen.get(0);
        // The mode is switched before bringToFront, so the window comes forward already showing
        // the requested mode.
        prefMan.openMode(((PrefModeOptions) getOptions()).getPrefMode());
        bringToFront(ModuleId.PREFMAN);
    }

    @Override
    protected LaunchableModule createModule()
    {
        return createDelegate();
    }
}
