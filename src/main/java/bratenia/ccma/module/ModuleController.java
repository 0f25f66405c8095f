package bratenia.ccma.module;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.action.Action;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.command.CommandListener;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for module controllers; provides a hook for changes of the module's state.
 */
public abstract class ModuleController {

    // Members ---------------------------------------------------------------------------------------------------------

    private final ModuleBase module;

    // listeners on the module's state and lifecycle registry
    private StateListener stateListener = null;
    private CommandListener registryListener = null;

    // handler added to all public Action fields of this controller
    private ActionHandler actionHandler = null;

    private boolean initialized = false;

    // Constructors ----------------------------------------------------------------------------------------------------

    public ModuleController(final ModuleBase module) {
        super();
        Preconditions.checkNotNull(module);
        this.module = module;

        // This runs inside the constructor, so module.getState() and getLifecycleRegistry() must
        // already work, and the module must not be disposed.
        registerListeners();

        FxThread.assertThread(true);
        // Deferred so that initialize() runs after subclass constructors have finished.
        FxThread.runLater(this::initialize);
    }

    // Lifecycle Methods Using Hook Points -----------------------------------------------------------------------------

    /** Disposes the actions of this controller and unregisters its listeners. */
    public void dispose() {
        // The actions are disposed before the listeners are unregistered; unregistering collects
        // the same fields again.
        final Set<Action> actions = collectModules();
        for (Action action : actions) {
            action.dispose();
        }
        unregisterListeners();
    }

    /** Called after the class is constructed. */
    public void initialize() {
        Preconditions.checkState(!initialized, "initialize() was called twice");
        initialized = true;
    }

    // State Listeners -------------------------------------------------------------------------------------------------

    /**
     * Hook called when the module's state or lifecycle registry notifies.
     */
    protected void onStateChanged() { }

    // Action Methods --------------------------------------------------------------------------------------------------

    /** Collects the values of all public Action fields of this class and its superclasses. */
    private Set<Action> collectModules() {
        final Set<Action> actions = new HashSet<>();

        try {
            // Walks up to and including Object, so public Action fields declared in superclasses
            // are included too.
            for (Class<?> aClass = this.getClass(); aClass != null; aClass = aClass.getSuperclass()) {
                for (final Field field : aClass.getDeclaredFields()) {
                    // Only public fields whose declared type is Action or a subtype are collected.
                    if (((Modifier.PUBLIC & field.getModifiers()) != 0)
                        && Action.class.isAssignableFrom(field.getType()))
                    {
                        // Every matching field must already be assigned; a null value trips the
                        // assertion.
                        final Action action = (Action) field.get(this);
                        assert(action != null);
                        actions.add(action);
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure in reflection or the field reads is rethrown unchecked.
            throw new RuntimeException(ex);
        }

        return actions;
    }

    // Registry Methods ------------------------------------------------------------------------------------------------

    /**
     * Registers the state, registry and action listeners.
     */
    private void registerListeners() {
        final ModuleState moduleState = this.module.getState();
        final CommandInvoker registry = this.module.getLifecycleRegistry();

        // react to state changes
        stateListener = (newState) -> onStateChanged();
        moduleState.fire(stateListener, new Object[0]);

        // react to lifecycle registry notifications
        this.registryListener = (notification) -> onStateChanged();
        registry.addListener(registryListener);

        // define ActionHandler
        this.actionHandler = (actionEvent) -> {
            // undo and redo actions are reported separately
            final UndoRedoActions undoRedoActions = this instanceof UndoRedoActions ? (UndoRedoActions) this : null;
            // Undo and redo are recognised by identity of the event source with this controller's
            // own undo and redo actions.
            final boolean undoRedoAction = (undoRedoActions != null
                && (actionEvent.getSource() == undoRedoActions.undoAction
                    || actionEvent.getSource() == undoRedoActions.redoAction));

            // The focused field of the module's scene is updated whenever any collected action
            // fires.
            ValidatedTextField.updateFocusedField(module.getWindow().getScene(), undoRedoAction);
        };

        // add the handler to all public actions later on the FX thread
        FxThread.runLater(() -> {
            final Set<Action> actions = collectModules();
            for (final Action action : actions) {
                action.addActionHandler(true, actionHandler);
            }
        });
    }

    /**
     * Unregisters the listeners added by registerListeners().
     */
    private void unregisterListeners() {
        module.getState().fire(stateListener);
        module.getLifecycleRegistry().removeListener(registryListener);

        final Set<Action> actions = collectModules();
        for (Action action : actions) {
            action.removeActionHandler(actionHandler);
        }
    }
}
