package bratenia.ccma.ui.wizard;

/**
 * Receives the navigation changes of a wizard's {@link StepNavigator}.
 */
public interface StepListener {

    /**
     * The current step changed.
     *
     * @param oldStepId the step left, or null when the wizard starts
     * @param newStepId the step now current
     */
    void onStepChanged(String oldStepId, String newStepId);

    /** Whether the wizard can be finished changed. */
    void onReadyChanged();

    /** Whether a next step is available may have changed. */
    void onNextChanged();

    /** Whether a previous step is available changed. */
    void onPreviousChanged();

    /** The wizard was locked or unlocked. */
    void onLockedChanged();
}
