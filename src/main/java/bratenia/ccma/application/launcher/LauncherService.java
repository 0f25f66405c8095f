/*
 * Runs module launches on one dedicated command thread at maximum priority and tracks which
 * modules are running. ServiceTask subclasses are posted to that thread. When one of them launches
 * a module, startModule adds it to a set guarded by synchronizing on the set itself, installs an
 * exit callback and notifies ModuleListeners. When a module exits, or when the invoker's error
 * handler runs, an idle check is queued on the same thread, and it schedules a StartupTask if no
 * module is left. The service is a lazily created singleton, and its LauncherActions are built by
 * the first task queued on its thread.
 */
package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launchers.StartupTask;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.stage.Stage;
import javafx.stage.Window;

public final class LauncherService
    {
    private static LauncherService instance = null;

    // ===============================================================
    // Methods
    // ===============================================================
    final public static synchronized LauncherService getInstance()
        {
        // Creation happens under the class lock, so concurrent first callers all get the same
        // instance and only one service thread is started.
        if (instance == null)
            {
            instance = new LauncherService();
            }
        return instance;
        }

    final public static synchronized void shutdown()
        {
        if (instance != null)
            {
            // actions is assigned asynchronously on the executor. On the service thread (the quit
            // task) that has already happened; elsewhere it is disposed by a task queued behind the
            // one that creates it.
            final LauncherService service = instance;
            if (service.executor.isOnCommandThread())
                {
                service.actions.dispose();
                }
            else
                {
                service.executor.invokeLater(new BackgroundTask(true, false)
                    {
                    @Override
                    public void run()
                        {
                        service.actions.dispose();
                        }
                    });
                }
            // Cleared right away, so a later getInstance builds a fresh service with its own
            // thread even while the old service's dispose task is still queued; that task uses the
            // captured service, not this field.
            instance = null;
            }
        }

    private final CommandInvoker executor;
    private LauncherActions actions;
    /**
     * Modules that have been started and have not yet exited. The set is read from more than the
     * service thread (findFocusedModule runs on the JavaFX thread), so accesses synchronize on it.
     */
    private Set<LaunchableModule> modules = Sets.newHashSet();
    private final ListenerRegistry<ModuleListener> listeners = new ListenerRegistry<>();

    private LauncherService()
        {
        ErrorHandler2 errorHandler = new ErrorHandler2()
            {
            @Override
            public void run()
                {
                // After the default error handling, an idle check is queued, so a task that ends
                // in an error does not leave the application with no module open and no startup
                // path.
                super.run();
                scheduleIdleCheck();
                }
            };
        executor = new CommandInvoker("LauncherService", errorHandler);
        // Runs as the first queued task on the service thread, so getActions returns null until
        // that task has run.
        executor.invokeLater(new BackgroundTask(true, false)
            {
            @Override
            public void run()
                {
                actions = new LauncherActions();
                }
            });

        executor.setThreadPriority(Thread.MAX_PRIORITY);
        }

    /**
     * Fetches an existing module and brings it to the front next;
     */
    private void bringExistingToFront(ModuleId type)
        {
        synchronized (modules)
            {
            for (LaunchableModule module : modules)
                {
                // Modules are matched by assignability to the type's module class, so subclasses
                // count. Modules without a window are skipped, and only the first one that has a
                // window is raised, on the JavaFX thread.
                if (type.getModuleClass().isAssignableFrom(module.getClass()))
                    {
                    ModuleStage window = module.getWindow();
                    if (window != null)
                        {
                        FxThread.runLater(() ->
                            {
                            window.setIconified(false);
                            window.toFront();
                            window.requestFocus();
                            });
                        break;
                        }
                    }
                }
            }
        }

    private void startModule(LaunchableModule module)
        {
        Preconditions.checkNotNull(module);

        synchronized (modules)
            {
            // The module is added before the exit callback is installed, so the callback's removal
            // can never run ahead of the add and leave a stale entry.
            modules.add(module);
            }
        module.setOnExit(new Runnable()
            {
            @Override
            public void run()
                {
                synchronized (modules)
                    {
                    modules.remove(module);
                    }

                Log.logObject(StringUtils2.centerWithChar(" Exiting " + module.getType().getModuleName() + " ", '*'));
                Log.logBlankLine();

                // Listeners hear about the stop only after the module has been removed, so a
                // listener that calls canLaunch, as LauncherActions does, no longer sees it.
                notifyListeners(module.getType(), false);

                // schedule the check to relaunch the launcher if no other modules are running
                scheduleIdleCheck();
                }
            });

        Log.logBlankLine();
        Log.logObject(StringUtils2.centerWithChar(" Starting " + module.getType().getModuleName() + " ", '*'));
        // The started notification comes after the add, so listeners that query canLaunch or
        // getModules already see the new module.
        notifyListeners(module.getType(), true);
        }

    private void scheduleIdleCheck()
        {
        BackgroundTask idleCheck = new BackgroundTask(false, false)
            {
            @Override
            public void run()
                {
                super.run();

                // This check runs on the service thread behind tasks already queued, so a launch
                // queued before the exit adds its module first, the size is non-zero and no
                // StartupTask is scheduled.
                if (modules.size() == 0)
                    {
                    new StartupTask().schedule();
                    }
                }
            };
        executor.invokeLater(idleCheck);
        }

    public boolean canLaunch(ModuleId type)
        {
        Preconditions.checkNotNull(type);
        synchronized (modules)
            {
            // Only the first module in the list decides, and it returns at once. For example, if a
            // running processor is busy the result is false, and if none of that type is running
            // the result is true.
            for (LaunchableModule module : getModules(type))
                {
                return !module.isBusy();
                }
            return true;
            }
        }

    /**
     * @return the running modules of the given type (all of them for a null type), as the module
     *         class of that type
     */
    @SuppressWarnings("unchecked")
    public <T extends LaunchableModule> List<T> getModules(ModuleId type)
        {
        // A new list is filled while the lock is held, so callers can iterate it afterwards
        // without holding the lock. For a null type the method calls itself once per ModuleId
        // value; Java monitors are reentrant, so the nested synchronized blocks do not deadlock.
        List<T> result = Lists.newLinkedList();
        synchronized (modules)
            {
            if (type == null)
                {
                for (ModuleId module : EnumSet.allOf(ModuleId.class))
                    {
                    assert module != null;
                    result.addAll(this.<T>getModules(module));
                    }
                }
            else
                {
                for (LaunchableModule module : modules)
                    {
                    if (type.getModuleClass().isAssignableFrom((module.getClass())))
                        {
                        result.add((T) module);
                        }
                    }
                }
            }
        return result;
        }

    public LaunchableModule findFocusedModule()
        {
        return (LaunchableModule) new FxSupplier()
            {
            @Override
            protected Object compute()
                {
                return findFocused();
                }

            protected LaunchableModule findFocused()
                {
                // The search walks up the owner chain, so a dialog owned by a module's window
                // resolves to that module. It stops with null at a window that has no owner or
                // whose owner is not a Stage.
                Stage stage = ManagedStage.focusedStage();
                while (stage != null)
                    {
                    synchronized (modules)
                        {
                        for (LaunchableModule moduleWrapper : modules)
                            {
                            if (stage == moduleWrapper.getWindow())
                                {
                                return moduleWrapper;
                                }
                            }
                        }

                    Window owner = stage.getOwner();
                    stage = owner instanceof Stage ? (Stage) owner : null;
                    }
                return null;
                }
            }.evaluate();
        }

    public LauncherActions getActions()
        {
        // May return null before the constructor's queued task has run on the service thread.
        return actions;
        }

    // ===============================================================
    // Listener Pattern
    // ===============================================================
    /**
     * Adds a listener for module start and stop events.
     */
    public void addListener(ModuleListener listener)
        {
        listeners.addWildcard(listener);
        }

    /**
     * Removes a listener
     */
    public void removeListener(ModuleListener listener)
        {
        listeners.removeListener(listener);
        }

    private void notifyListeners(ModuleId type, boolean started)
        {
        listeners.fireAll((ModuleListener listener) ->
            {
            if (started)
                {
                listener.onModuleStarted(type);
                }
            else
                {
                listener.onModuleStopped(type);
                }
            });
        }

    /**
     * Hides the launcher window, if one is open, for instance while the library is repaired; showing
     * the launcher again brings it back.
     */
    static public void hideLauncher()
        {
        // getInstance here creates the service if none exists yet. Every launcher-type module's
        // window is hidden on the JavaFX thread.
        for (LaunchableModule module : getInstance().getModules(ModuleId.LAUNCHER))
            {
            final ModuleStage window = module.getWindow();
            if (window != null)
                {
                FxThread.runLater(window::hide);
                }
            }
        }

    static public void postTask(Command command, boolean synchronous)
        {
        // A null command is ignored. With synchronous set, the caller blocks until the command has
        // finished on the service thread.
        if (command != null)
            {
            if (synchronous)
                {
                LauncherService.getInstance().executor.invokeAndWait(command);
                }
            else
                {
                LauncherService.getInstance().executor.invokeLater(command);
                }
            }
        }

    static public void checkOnServiceThread()
        {
        // LaunchTask.run calls this, so launch logic fails fast if it runs anywhere other than the
        // service thread.
        if (!LauncherService.getInstance().executor.isOnCommandThread())
            {
            throw new IllegalStateException("Current thread is not the LauncherService thread");
            }
        }

    // ===============================================================
    // Nested Classes
    // ===============================================================
    static abstract public class ServiceTask extends BackgroundTask
        {
        protected ServiceTask()
            {
            super(false, false, false);
            }

        protected void launchModule(LaunchableModule inModule)
            {
            // Registers the module as running and fires the started event. Tasks launch modules
            // only through this method, so the module set and the listeners stay in step.
            LauncherService.getInstance().startModule(inModule);
            }

        protected boolean canLaunch(ModuleId type)
            {
            return LauncherService.getInstance().canLaunch(type);
            }

        protected void bringToFront(ModuleId type)
            {
            LauncherService.getInstance().bringExistingToFront(type);
            }

        public void schedule()
            {
            LauncherService.getInstance();
            LauncherService.postTask(this, false);
            }
        }
    }
