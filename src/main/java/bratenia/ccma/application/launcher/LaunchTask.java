package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launchers.LauncherAppLauncher;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.utils.fxthread.FxSupplier;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Base class for launching a module.
 */
public abstract class LaunchTask extends LauncherService.ServiceTask
    {
    /**
     * Module types whose last launch attempt was refused as busy. Static, so it is shared by every
     * task; it is only read and changed on the service thread, where run executes.
     */
    private static Set<ModuleId> launchingModules = Sets.newHashSet();

    private final ModuleId module;
    private final BaseOptions options;

    /**
     * Constructor
     *
     * @param type ModuleType to launch.
     * @param options -- launch options (may be null)
     */
    public LaunchTask(ModuleId type, BaseOptions options)
        {
        Preconditions.checkNotNull(type);
        // A fresh request for this type clears any earlier refusal, so the check in run does not
        // drop it as a duplicate.
        launchingModules.remove(type);

        this.module = type;
        this.options = options;
        }

    /**
     * The run method is intended to launch the module with the outlined configuration settings. Subclasses need not
     * deal with threading issues. The service takes care of that.
     */
    @Override
    public final void run()
        {
        super.run();
        // Throws IllegalStateException if off the service thread, which also guards the
        // unsynchronized static set.
        LauncherService.checkOnServiceThread();
        // if we're already in the queue, ignore this request
        if (!launchingModules.contains(module))
            {
            if (canLaunch(module))
                {
                // The module is built on the JavaFX thread. evaluate returns its result to this
                // thread, so the launch below sees the finished module.
                LaunchableModule launchable = (LaunchableModule) new FxSupplier()
                    {
                    @Override
                    protected Object compute()
                        {
                        return createLaunchable();
                        }

                    protected LaunchableModule createLaunchable()
                        {
                        LaunchableModule module = createModule();
                        if (module != null)
                            {
                            module.setOptions(options);
                            }
                        return module;
                        }
                    }.evaluate();

                // A null result from createModule is ignored silently and nothing is started.
                if (launchable != null)
                    {
                    launchModule(launchable);
                    }
                }
            else
                {
                // The type is marked only after the dialog is shown. A repeated run of this same
                // task then does nothing until a new task for the type is constructed.
                showTooManyInstancesError();
                launchingModules.add(module);

                // now start the launcherApp
                if (LauncherService.getInstance().getModules(null).isEmpty())
                    {
                    new LauncherAppLauncher().schedule();
                    }
                }
            }
        }

    /**
     * Alerts the user that they have launched too many instances of the given module.
     */
    protected void showTooManyInstancesError()
        {
        MessageDialog.showInfo(null,
                ApplicationMessages.printf(ApplicationMessages.launchModuleTooManyInstancesText$, module.getModuleName()),
                ApplicationMessages.printf(ApplicationMessages.launchModuleCantLaunchDialogTitle$, module.getModuleName()),
                false);
        }

    /**
     * May be null, as the constructor accepts it.
     */
    protected BaseOptions getOptions()
        {
        return options;
        }

    /**
     * Method that subclasses need to override to create the module but do not need to worry about JavaFX threading or initializing
     * the module with the options. This will be called on the JavaFX thread.
     */
    protected abstract LaunchableModule createModule();
    }
