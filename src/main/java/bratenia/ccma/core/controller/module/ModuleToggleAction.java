package bratenia.ccma.core.controller.module;

import bratenia.ccma.module.ModuleState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.sidebar.ApplicationContext;
import bratenia.ccma.ui.action.Action;

import com.google.common.base.Preconditions;

/**
 * An action whose look follows one kind of change in a module's sidebar state: each time the
 * state reports the given change, {@link #updateButton(ModuleState, Object)} runs.
 */
public abstract class ModuleToggleAction extends Action {

    private final ModuleState state;

    private final StateListener listener;

    protected ModuleToggleAction(ApplicationContext context, Object change) {
        // Fails with a NullPointerException here rather than inside getSidebarState.
        Preconditions.checkNotNull(context);
        this.state = context.getSidebarState();
        // Kept in a field so that dispose removes the same listener instance that was added.
        this.listener = event -> updateButton(state, event);
        state.addListener(listener, change);
    }

    /**
     * Updates text, graphic or tooltip from the module state after a change.
     *
     * @param moduleState the state that changed
     * @param change what changed, or null for the initial update
     */
    protected abstract void updateButton(ModuleState moduleState, Object change);

    @Override
    public void dispose() {
        // Removed before super.dispose so no later state change reaches a disposed action.
        state.removeListener(listener);
        super.dispose();
    }
}
