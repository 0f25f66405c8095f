package bratenia.ccma.ui.wizard;

import bratenia.ccma.dualist.StatusMessage;

/**
 * A {@link ListenerHandle} that ignores every change; subclasses override the ones they need.
 */
public abstract class PageRefreshListener implements ListenerHandle {

    /**
     * Every method here is empty, so a subclass overrides only what it handles. A method added to
     * ListenerHandle needs an empty body here too, or every subclass must implement it.
     */
    @Override
    public void onNextStepChanged(String stepId) {
        // ignored unless overridden
    }

    @Override
    public void onIncludedChanged(String stepId) {
        // ignored unless overridden
    }

    @Override
    public void onBusyChanged() {
        // ignored unless overridden
    }

    @Override
    public void onCompleteChanged(String stepId) {
        // ignored unless overridden
    }

    @Override
    public void onStatusChanged(StatusMessage oldStatus, StatusMessage newStatus) {
        // ignored unless overridden
    }

    @Override
    public void onTitleChanged() {
        // ignored unless overridden
    }

    @Override
    public void onRefresh() {
        // ignored unless overridden
    }
}
