package bratenia.ccma.batchwizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;

/**
 * Support for common functionality in all steps of the Batch Wizard. 
 */
abstract class WizardStepBase extends WizardPage<BatchSettings> {

    /**
     * Listen to changes in the {@link BatchSettings#processingSteps} setting and refresh appropriately.
     */
    private StateListener stepListener;

    /**
     * Create a new wizard step. Also registers listeners for changes to <i>processingSteps</i>.
     * @param name the key for the step
     * @param wizard container that holds the step
     * @param description the name of the step
     */
    protected WizardStepBase(String name, Wizard<BatchSettings> wizard, String description) {
        super(name, wizard, description);
        // The listener is registered before a subclass constructor body runs, so a refresh fired
        // during subclass setup can reach an override while its fields are still unset.
        registerListener();
    }

    @Override
    protected void onDispose() {
        // Without this the model keeps a reference to the page and refreshes it after the wizard
        // has been torn down.
        unregisterListener();
    }

    /**
     * Register to receive {@code BatchSettings.processingSteps} change notifications.
     */
    private void registerListener() {
        BatchSettings settings = getWizard().getModel();
        stepListener = state -> refresh();
        settings.addListener(stepListener, BatchSettings.Property.PROCESSING_STEPS);
    }

    /**
     * Unregister to receive {@code BatchSettings.processingSteps} change notifications.
     */
    private void unregisterListener() {
        BatchSettings settings = getWizard().getModel();
        settings.removeListener(stepListener);
    }

    /**
     * The configuration of the steps has changed; update the wizard page accordingly.
     */
    protected void refresh() {
        BatchWizard wizard = (BatchWizard)getWizard();
        // The next step depends on which processing steps are enabled, so it is recomputed
        // whenever they change.
        setNextStep(wizard.getNextStep(getName()));
    }
}
