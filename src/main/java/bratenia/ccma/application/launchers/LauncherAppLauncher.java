package bratenia.ccma.application.launchers;

import bratenia.ccma.animation.Launcher;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.module.ModuleBase;

@SuppressWarnings("HardCodedStringLiteral")
public final class LauncherAppLauncher extends LaunchTask
{
    public LauncherAppLauncher()
    {
        super(ModuleId.LAUNCHER, null);
    }

    /**
     * A new Launcher is built on each call.
     */
    protected ModuleBase createDelegate()
    {
        return new Launcher();
    }

    @Override
    protected void showTooManyInstancesError()
    {
        // Launching again brings the open launcher to the front; it shows no error and opens no
        // second window.
        bringToFront(ModuleId.LAUNCHER);
    }

    @Override
    protected LaunchableModule createModule()
    {
        return createDelegate();
    }
}
