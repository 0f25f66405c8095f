/*
 * Runs a job that starts from a wizard, off the FX thread: while holding the module state lock
 * keyed by the concrete class name, it checks the license, shows the wizard and waits for its
 * model, then opens a progress handle and hands both to runTask. Subclasses supply the four hooks;
 * a failed license check or a null model ends the run early, and the handle and lock are released
 * either way.
 */
package bratenia.ccma.ui.wizard;

import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public abstract class WizardBackgroundTask<T extends WizardModelBase> extends BackgroundTask
{
    private final ModuleBase module;

    protected WizardBackgroundTask(final ModuleBase module)
    {
        super(false, false);
        Preconditions.checkNotNull(module);
        this.module = module;
    }

    @Override
    public final void run()
    {
        super.run();
        FxThread.assertThread(false);

        final ModuleState state = module.getState();
        state.requestLock(getClass().getName());
        // Starts as EMPTY so the finally block can close it even when no progress was created.
        ProgressHandle handle = ProgressHandle.EMPTY;
        try
        {
            // Ensure the the feature is licensed before anything else
            if (!isLicensed())
            {
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(getModule().getWindow());
                setCancelled(true); // task cannot continue beyond this point
            }

            if (!isCancelled())
            {
                // Show the wizard and wait for its model.
                final WizardModelBase model = getWizard().show();
                setCancelled(model == null); // a null return value => cancelation => we ignore this task
                if (!isCancelled())
                {
                    handle = createProgress();
                    runTask((T) model, handle);
                }
            }
        }
        finally
        {
            handle.close();
            // Released with the same class-name key used for the request, also when runTask
            // throws.
            state.releaseLock(getClass().getName());
        }
    }

    protected ModuleBase getModule()
    {
        return module;
    }

    protected abstract boolean isLicensed();

    protected abstract Wizard<T> getWizard();

    protected abstract ProgressHandle createProgress();

    protected abstract void runTask(final T model, final ProgressHandle handle);
}
