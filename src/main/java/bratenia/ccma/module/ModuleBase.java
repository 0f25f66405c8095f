package bratenia.ccma.module;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.ui.window.TrackingScene;
import bratenia.utils.MemoryLeakTracker;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

/**
 * Abstract base class for all modules.
 */
public abstract class ModuleBase implements LaunchableModule {

    // tracks how many windows of each type there are open
    private static final Map<ModuleId, Integer> instanceCounts = Maps.newHashMap();

    // Module Identification Members ----------------------------------------------------------------------------------

    private final ModuleId module;

    // ModuleBase Lifecycle Members ------------------------------------------------------------------------------------

    private final CommandInvoker lifecycleRegistry;

    // actions waiting for the stage to be shown; null once they have run
    private LinkedList<Runnable> pendingActions = Lists.newLinkedList();
    /**
     * Set at most once through setOnExit(), run once after dispose() in the WINDOW_HIDDEN
     * handler, then cleared.
     */
    private Runnable closeAction = null;

    // Trackers --------------------------------------------------------------------------------------------------------

    private boolean initialized = false;
    private boolean disposed = false;

    // Protected Constructor -------------------------------------------------------------------------------------------

    protected ModuleBase(final ModuleId module) {

        Preconditions.checkNotNull(module);

        this.module = module;

        // lifecycle command registry; stopped on dispose
        this.lifecycleRegistry = new CommandInvoker(module.getModuleName(), new ErrorHandler2(this));

        // register that a window of this type is open
        {
            // A type with no entry yet starts from 0, so the first window of a type stores 1.
            Integer numWindows = instanceCounts.get(module);
            if (numWindows == null) {
                numWindows = 0;
            }
            instanceCounts.put(module, ++numWindows);
        }

        // track this instance for leaks
        MemoryLeakTracker.watch(this);

        // install the window handlers once the stage is showing
        this.runWhenReady(() -> {

            // WindowEvent.WINDOW_CLOSE_REQUEST Handler
            closeRequestHandler = event -> {
                // Consuming the request stops the platform from hiding the window itself; close()
                // decides whether and how the module closes.
                event.consume();
                close();
            };
            this.getWindow().addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, closeRequestHandler);

            // WINDOW_HIDDEN handler that disposes the module and then runs the exit action
            hiddenHandler = event -> {
                try {
                    // The handler removes itself first, so a second hide cannot reach dispose(),
                    // which throws when it is called twice.
                    this.getWindow().removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
                    dispose();
                    assert disposed : "forgot to call Module's super.dispose() somewhere!";
                } finally {
                    // In a finally block the exit action still runs when dispose() or its
                    // assertion throws.
                    if (closeAction != null) {
                        closeAction.run();
                        closeAction = null;
                    }
                }
            };
            this.getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
        });

        // run the pending actions once the stage is showing
        FxThread.runLater(() -> {
            // By the time this runs, getWindow() must return a stage; a subclass that has not
            // created one fails here.
            final ManagedStage stage = this.getWindow();
            if (stage == null) {
                throw new IllegalStateException("module has no Stage!");
            }
            // If the stage is already showing, the actions run at once; otherwise a one-shot
            // WINDOW_SHOWN handler runs them and then removes itself.
            if (stage.isShowing()) {
                runPendingActions();
            } else {
                stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        runPendingActions();
                        stage.removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
                    }
                });
            }
        });

        // call initialize() after construction
        FxThread.assertThread(true);
        // Deferred so that subclass constructors finish before initialize() runs; overrides can
        // therefore rely on subclass fields.
        FxThread.runLater(this::initialize);
    }

    // Lifecycle Methods -----------------------------------------------------------------------------------------------

    /** Fired just after the constructor returns. */
    protected void initialize() {
        // initialize() may run only once per instance.
        Preconditions.checkState(!initialized, "initialize() was called twice");
        initialized = true;
    }

    /** Fired during module close; if you override this you MUST call super. */
    public void dispose() {
        // A second call throws, and the instance count is decremented only once.
        if (disposed) {
            throw new UnsupportedOperationException("don't call dispose() twice!");
        }
        disposed = true;
        lifecycleRegistry.stop();

        // count fewer of any Module type that is closed
        {
            // The entry always exists here, because the constructor created it; the count may
            // reach 0 but the entry is kept.
            Integer numWindows = instanceCounts.get(module);
            assert (numWindows != null && numWindows > 0);
            instanceCounts.put(module, --numWindows);
        }
    }

    // LaunchableModule Interface Methods ------------------------------------------------------------------------------

    @Override
    public final ModuleId getType() {
        return this.module;
    }

    @Override
    public final boolean isBusy() {
        // Busy when the number of open windows of this type has reached the type's priority; for
        // example, with priority 1 one open window makes it busy.
        return instanceCounts.get(module) >= this.module.getPriority();
    }

    @Override
    public final void setOnExit(final Runnable onExit) {
        // Only one exit action is allowed, and none after dispose.
        if ((this.closeAction != null) || this.disposed) {
            throw new UnsupportedOperationException();
        }
        this.closeAction = onExit; // run after dispose()
    }

    // Listeners -------------------------------------------------------------------------------------------------------

    public final void runWhenReady(final Runnable onReady) {
        Preconditions.checkNotNull(onReady);
        Preconditions.checkArgument(!disposed);

        // The lock is reentrant, so an action queued from inside a running pending action sees
        // pendingActions as null and runs immediately.
        synchronized (this) {
            if (pendingActions != null) {
                pendingActions.add(onReady);
            } else {
                FxThread.runNowOrWait(onReady);
            }
        }
    }

    private final void runPendingActions() {
        assert this.getWindow().isShowing();

        synchronized (this) {
            // The actions run from a copy, and pendingActions is nulled before they run, so any
            // later runWhenReady() call runs directly instead of queueing.
            final LinkedList<Runnable> pending = new LinkedList<>(pendingActions);
            pendingActions = null;
            while (!pending.isEmpty()) {
                pending.removeFirst().run();
            }
        }
    }

    // Module Lifecycle Methods ----------------------------------------------------------------------------------------

    /** Add a listener */
    public final void addListener(final Command onDispose) {
        if (onDispose != null) {
            lifecycleRegistry.invokeLater(onDispose);
        }
    }

    /** Remove a listener */
    public final void removeListener(final Command listener) {
        if (listener != null) {
            lifecycleRegistry.invokeAndWait(listener);
        }
    }

    /** @return the lifecycle command registry */
    public final CommandInvoker getLifecycleRegistry() {
        // The registry cannot be fetched after dispose.
        Preconditions.checkArgument(!disposed);
        return lifecycleRegistry;
    }

    // Abstract Methods ------------------------------------------------------------------------------------------------

    /**
     * Override this to return the Module's main display {@link ModuleStage}
     */
    @Override
    abstract public ModuleStage getWindow();

    /** @return the scene of the module's window */
    public final TrackingScene getTrackingScene() { return (TrackingScene) getWindow().getScene(); }

    // Lifecycle State -------------------------------------------------------------------------------------------------

    /** @return the module's state */
    public abstract ModuleState getState();

    // Dispose Members -------------------------------------------------------------------------------------------------

    private EventHandler<WindowEvent> closeRequestHandler;
    private EventHandler<WindowEvent> hiddenHandler;

}
