package bratenia.ccma.core.ui.wizard.steps;

import bratenia.ccma.ui.wizard.StepListener;

/**
 * A {@link StepListener} that ignores every navigation change; subclasses override the ones they
 * need.
 */
public abstract class StepListenerAdapter implements StepListener {

    /**
     * Every callback is empty, so a subclass that overrides one method still ignores all the other
     * navigation events.
     */
    @Override
    public void onStepChanged(String oldStepId, String newStepId) {
        // ignored unless overridden
    }

    @Override
    public void onReadyChanged() {
        // ignored unless overridden
    }

    @Override
    public void onNextChanged() {
        // ignored unless overridden
    }

    @Override
    public void onPreviousChanged() {
        // ignored unless overridden
    }

    @Override
    public void onLockedChanged() {
        // ignored unless overridden
    }
}
