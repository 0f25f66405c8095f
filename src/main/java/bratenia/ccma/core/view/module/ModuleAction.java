package bratenia.ccma.core.view.module;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.action.Action;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * An action of a module whose text, icon or selection follow a state of the module: when one of
 * the observed changes of the state is notified, {@link #updateState} is called on the FX thread.
 */
public abstract class ModuleAction extends Action {

    private final ChartContext module;
    private final Object[] changeKinds;
    /**
     * Only the listener of the latest bindSetting call is kept here.
     */
    private StateListener stateListener;

    /**
     * @param module the module the action works on
     * @param changeKinds the changes observed by {@link #bindSetting} when it is given none
     */
    protected ModuleAction(ChartContext module, Object... changeKinds) {
        Preconditions.checkNotNull(module);
        this.module = module;
        // Copied so that later changes to the caller's array do not change what is observed.
        this.changeKinds = changeKinds.clone();
    }

    protected final ChartContext getModule() {
        return module;
    }

    /**
     * Observes the given changes of the state (the changes given to the constructor if none are
     * given) and updates the action from the state now.
     */
    protected final void bindSetting(ModuleState state, Object... kinds) {
        Preconditions.checkNotNull(state);
        // An empty kinds list falls back to the kinds given to the constructor.
        Object[] observed = (kinds.length == 0) ? changeKinds : kinds;
        // Notifications may arrive on any thread; updateState is routed through the FX thread.
        stateListener = change -> FxThread.runNowOrWait(() -> updateState(state, change));
        // Registered before the first update, so a change made in between is still notified.
        state.fire(stateListener, observed);
        // The first update passes a null change, so the action matches the state before any change
        // is notified.
        FxThread.runNowOrWait(() -> updateState(state, null));
    }

    /**
     * Updates the action from the state.
     *
     * @param state the observed state
     * @param value the change that was notified, or null for the first update
     */
    protected abstract void updateState(ModuleState state, Object value);
}
