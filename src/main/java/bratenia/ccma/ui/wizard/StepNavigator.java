package bratenia.ccma.ui.wizard;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Internal class responsible for managing steps and validation of a wizard.
 */
public final class StepNavigator {

    /** Listeners on state change. */
    private final Set<StepListener> listeners = Sets.newHashSet();

    /**
     * All added steps.
     */
    private final LinkedHashMap<String, WizardPage<?>> steps = new LinkedHashMap<>();

    /**
     * Stores all previous visited steps in LIFO order, with the most recent step being stored at the top of the stack.
     */
    private final Deque<String> history = new ArrayDeque<>();

    /**
     * The current step id.
     */
    private String currentStepId = null;

    /** Whether the wizard was finished at the last check. */
    private boolean wasFinished = false;

    /** Whether the wizard step is at the last step. */
    private boolean atLastStep = true;

    /** Whether the wizard navigation is locked. */
    private boolean locked = false;

    /**
     * A step observer which notifies the listeners when the state of a step affects the navigation or the finished
     * state of the wizard.
     */
    private final ListenerHandle stepObserver = new PageRefreshListener() {
        @Override
        public void onCompleteChanged(final String stepId) {
            // The ids are compared by reference, so a match only happens when the page reports the
            // same String instance it is registered under.
            if (currentStepId != null && currentStepId == stepId) {
                // At the end of the path the next button stays unavailable whatever the completion
                // state, so no event is needed.
                if (!isAtEnd()) {
                    fireNextChanged();
                }
            }

            updateFinished();
        }

        @Override
        public void onNextStepChanged(final String stepId) {
            // Fires only when the current step's link change actually flips whether the wizard is
            // at its end.
            if (currentStepId == stepId && atLastStep != isAtEnd()) {
                atLastStep = isAtEnd();
                fireNextChanged();
            }

            updateFinished();
        }

        @Override
        public void onIncludedChanged(final String stepId) {
            // A change in inclusion can alter the path from any step, so the end-of-path state is
            // checked whatever the step id.
            if (atLastStep != isAtEnd()) {
                atLastStep = isAtEnd();
                fireNextChanged();
            }

            updateFinished();
        }
    };

    /**
     * Constructor.
     */
    StepNavigator() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Removes the step observer from all wizard steps, does nothing if no steps have been added.
     */
    public void detachStepObserver() {
        this.steps.values().forEach(step -> step.removeListener(stepObserver));
    }

    /**
     * Adds a step to the wizard and stores it such that the pages of the wizard can be navigated back and forth between
     * and have their state maintained.
     *
     * @param step
     *            The step to add.
     */
    public final void addStep(final WizardPage<?> step) {
        Preconditions.checkNotNull(step);
        // The step set is frozen once start() has picked a current step.
        Preconditions.checkState(currentStepId == null, "cannot add steps after wizard has been shown.");

        final String stepId = step.getStepId();

        // Step ids must be unique, because the map key is the step id.
        Preconditions.checkArgument(!steps.containsKey(stepId), stepId + " has already been added!");

        steps.put(stepId, step);
        // The observer keeps next, ready and finished state in line with changes inside each step.
        step.addListener(this.stepObserver);
    }

    /**
     * Guards against navigating to the previous page if the history stack is empty.
     *
     * @return <code>true</code> if the wizard has history, <code>false</code> otherwise.
     */
    public boolean hasPrevious() {
        return !isHistoryEmpty();
    }

    /**
     * Guards against navigating to the next page if <code>isAtEnd</code> or the current page is incomplete.
     *
     * @return <code>true</code> if there is a next page, <code>false</code> otherwise.
     */
    public boolean hasNext() {
        // Throws NullPointerException before start(), because there is no current step yet.
        final boolean complete = currentStep().isComplete();
        return !isAtEnd() && complete;
    }

    /**
     * Whether the history is empty, which in turn means that this is step 1.
     *
     * @return <code>true</code> if the navigation history contains no previous views, <code>false</code> otherwise.
     */
    public boolean isHistoryEmpty() {
        return this.history.isEmpty();
    }

    /**
     * Checks to see of there is a next WizardStep.
     *
     * @return True if the wizard is at the end, false otherwise.
     */
    public boolean isAtEnd() {
        return findNextStepId() == null;
    }

    /**
     * Verifies that the navigation of the wizard as a whole is correct and that every step on the path from the first
     * step is complete.
     *
     * @return True if the wizard can be committed, false otherwise.
     */
    public boolean isFinished() {
        // The walk below starts at the first added step, so an empty wizard has no path to check.
        Preconditions.checkState(!steps.isEmpty(), "cannot call isFinished when there are no steps.");

        // follow the path from the first step while every step on it is complete
        String currentId = steps.keySet().iterator().next();
        boolean stepFinished = true;
        final Set<String> visits = Sets.newHashSet();
        do {
            final WizardPage<?> step = getStep(currentId);
            final boolean visited = step.isComplete();
            // fail early and return
            if (visits.contains(currentId)) {
                throw new IllegalStateException("wizard steps must not loop!");
            } else if (this.history.contains(currentId) && !visited) {
                throw new IllegalStateException("previous steps must stay complete!");
            }
            visits.add(currentId);

            stepFinished &= visited;
            currentId = resolveNextStep(currentId);
        } while (stepFinished && currentId != null);

        return stepFinished;
    }

    /**
     * Whether the wizard is locked.
     *
     * @return True if locked, false otherwise.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets whether the wizard is locked.
     *
     * @param lock
     * True to lock, false otherwise.
     */
    public void setLocked(final boolean lock) {
        // Listeners are notified only when the value actually changes.
        if (locked != lock) {
            this.locked = lock;
            fireLockedChanged();
        }
    }

    /**
     * Navigates to the next step, pushing the current step onto the history.
     */
    public final void nextStep() {
        // Moving forward requires the current step to be complete and not at the end.
        Preconditions.checkState(hasNext(), "Cannot call nextStep if the next step is not available!");

        // Availability before the move is saved so that only real changes fire events.
        final boolean hadPrevious = hasPrevious();
        final boolean hadNext = hasNext();
        // The current id is pushed before it is replaced, so peek() returns the step just left.
        history.push(currentStepId);
        currentStepId = findNextStepId();
        fireStepChanged(history.peek(), currentStepId);
        if (hadPrevious != hasPrevious()) {
            firePreviousChanged();
        }
        if (hadNext != hasNext()) {
            fireNextChanged();
        }

        // Recorded so the observer can detect a later flip in end-of-path state.
        atLastStep = isAtEnd();
        updateFinished();
    }

    /**
     * Navigates back to the most recent step in the history.
     */
    public final void previousStep() {
        Preconditions.checkState(hasPrevious(), "Cannot call previousStep if the previous step is not available!");

        final boolean hadPrevious = hasPrevious();
        final boolean hadNext = hasNext();
        final String oldStep = currentStepId;
        // History holds the path in reverse, so pop() returns the step directly before this one.
        currentStepId = history.pop();
        fireStepChanged(oldStep, currentStepId);
        if (hadPrevious != hasPrevious()) {
            firePreviousChanged();
        }
        if (hadNext != hasNext()) {
            fireNextChanged();
        }

        atLastStep = isAtEnd();
    }

    /**
     * The current WizardStep.
     *
     * @return The current WizardStep, can be null if the wizard has not been shown yet.
     */
    public WizardPage<?> currentStep() {
        return this.currentStepId != null ? getStep(currentStepId) : null;
    }

    /**
     * Gets the size of the current path, which includes the current step and all steps navigated prior. For example, if
     * starting on step 3 and the wizard navigates from steps 4-8, the current size is 6, and the current step id is 8.
     *
     * @return The current path size, which will always be >= 1.
     */
    public final int stepCount() {
        // For example, a history of 5 steps gives 6, counting the current step.
        return this.history.size() + 1;
    }

    /**
     * Checks if the wizard had visited the step.
     *
     * @param stepId
     * The key of the WizardStep.
     * @return True if the Wizard has visited the step, false otherwise.
     */
    public final boolean hasVisited(final String stepId) {
        // The current id is compared by reference, while history.contains compares with equals().
        return this.currentStepId == stepId || this.history.contains(stepId);
    }

    /**
     * Adds a listener to the collection.
     *
     * @param listener
     * The Listener to add.
     */
    public void addListener(final StepListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener from the collection.
     *
     * @param listener
     * The Listener to remove.
     */
    public void removeListener(final StepListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Internals
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the following step after the specified stepId.
     *
     * @param stepId
     * The identifier of the current step.
     * @return The following step after the specified stepId, or null.
     */
    String getNextStepId(final String stepId) {
        String nextStepId = null;
        for (Iterator<String> it = steps.keySet().iterator(); it.hasNext();) {
            // This follows insertion order, not the next links of each step. Ids are compared by
            // reference.
            if (it.next() == stepId && it.hasNext()) {
                nextStepId = it.next();
                break;
            }
        }

        return nextStepId;
    }

    /**
     * Gets the stored step based on its key.
     *
     * @param stepId The WizardStep key.
     * @return A step.
     */
    WizardPage<?> getStep(final String stepId) {
        Preconditions.checkNotNull(stepId);

        final WizardPage<?> step = steps.get(stepId);
        Preconditions.checkNotNull(step, "No step for stepId: " + stepId);

        return step;
    }

    /**
     * Gets the stored steps.
     */
    final Stream<WizardPage<?>> stepStream() {
        return this.steps.values().stream();
    }

    /**
     * Starts the wizard on the first step after initialization is done.
     */
    void start() {
        // start() runs only once, because the current step id never returns to null after this
        // point.
        Preconditions.checkState(currentStepId == null, "cannot call this method twice!");
        Preconditions.checkState(!steps.isEmpty(), "wizard must have at least one step!");

        // the first added step becomes the current step; every step is initialized once
        for (final WizardPage<?> s : steps.values()) {
            final WizardPage<?> step = s;
            if (currentStepId == null) {
                currentStepId = step.getStepId();
            }
            step.initialize();
        }

        // A null old id tells listeners that this is the initial display and not a navigation.
        fireStepChanged(null, currentStepId);
        if (hasNext()) {
            fireNextChanged();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the next step, respecting dependencies.
     *
     * @return The next step, or null if there isn't one to continue onto.
     */
    private final String findNextStepId() {
        return currentStepId != null ? resolveNextStep(currentStepId) : null;
    }

    /**
     * Finds the next included step after the specified step.
     *
     * @param stepId
     * The identifier of the current step.
     *
     * @return The id of the next step, or null if there is none.
     */
    private final String resolveNextStep(String stepId) {
        String nextStepId = null;

        // follow the next step links until an included step is found
        WizardPage<?> step = getStep(stepId);
        // Steps that are not included are skipped by following their own next links. A null link
        // ends the path.
        do {
            nextStepId = step.nextStepId();
            if (nextStepId != null) {
                step = getStep(nextStepId);
            }
        } while (nextStepId != null && !step.isIncluded());

        return nextStepId;
    }

    /**
     * Alerts Listeners that the current step has changed.
     *
     * @param oldId
     * The old step id.
     * @param newId
     * The new step id.
     */
    private final void fireStepChanged(final String oldId, final String newId) {
        for (final StepListener listener : listeners) {
            listener.onStepChanged(oldId, newId);
        }
    }

    /**
     * Alerts Listeners that wizard is ready or not.
     */
    private final void fireReadyChanged() {
        for (final StepListener listener : listeners) {
            listener.onReadyChanged();
        }
    }

    /**
     * Alerts Listeners that the next step availability may have changed.
     */
    private final void fireNextChanged() {
        for (final StepListener listener : listeners) {
            listener.onNextChanged();
        }
    }

    /**
     * Alerts Listeners that the previous step availability has changed.
     */
    private final void firePreviousChanged() {
        for (final StepListener listener : listeners) {
            listener.onPreviousChanged();
        }
    }

    /**
     * Alerts Listeners when the finished state of the wizard has changed.
     */
    private void updateFinished() {
        final boolean finished = isFinished();
        // No event fires before start(), but the finished check above still runs and throws on an
        // empty wizard.
        if (currentStepId != null && wasFinished != finished) {
            fireReadyChanged();
            wasFinished = finished;
        }
    }

    /**
     * Alerts Listeners that wizard is locked or not.
     */
    private final void fireLockedChanged() {
        for (final StepListener listener : listeners) {
            listener.onLockedChanged();
        }
    }
}
