/*
 * Launches the preferences tool for one module: the task keeps the module id it was built with
 * and, when run, maps that id to a PrefMode, wraps it in options and hands them to a scheduled
 * launcher.
 */
package bratenia.ccma.preferences;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launchers.PrefManLauncher;
import bratenia.ccma.application.options.PrefModeOptions;
import bratenia.ccma.prefman.PrefMode;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * Launches PrefMan.
 */
public class PreferencesTask extends BackgroundTask
{
    /**
     * Creates a new <code>PreferencesTask</code>.
     * 
     * @param application <code>ModuleId</code>
     */
    public PreferencesTask(ModuleId application)
    {
        super(true, false);
        // Rejecting null here means run() always has a module id to map to a PrefMode.
        checkNotNull(application);
        this.application = application;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        // Launch PrefMan:
        PrefMode prefMode = PrefMode.fromProduct(application);
        PrefModeOptions options = new PrefModeOptions(prefMode);
        // The launcher is scheduled rather than run inline.
        new PrefManLauncher(options).schedule();
    }

    private final ModuleId application;
}
