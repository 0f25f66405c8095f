package bratenia.ccma.f.batchconv.wizard;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.f.batchconv.wizard.BatchConversionModel.Property;

import javafx.beans.value.ChangeListener;

/**
 * Wizard step showing the processing settings for the chosen file type.
 */
class ChooseProcessSettingsStep extends WizardPage<BatchConversionModel> {
    /** Model listener for hooking in and out of view updates */
    private StateListener stateListener;
    /** Hooks update steps to option changes of the current view */
    private ChangeListener<ConversionSettings> summaryListener;
    /** Summary state listener */
    private ChangeListener<StatusMessage> resultListener;

    /**
     * Initialize the visual controls and listeners for this wizard step
     * @param wizard Overall presentation and flow for the wizard
     */
    ChooseProcessSettingsStep(BatchConversionWizard wizard) {
        super("ChooseProcessSettingsStep",
                wizard,
                Messages.printf(Messages.batchConvWiz4Summary$,
                        wizard.getModel().getFileType().getDescription()));
        bindSettings();
    }

    /**
     * Removes the model listener when the wizard is torn down
     */
    @Override
    protected void onDispose() {
        unbindSettings();
    }

    /**
     * Set up listeners for model updates
     */
    private void bindSettings() {
        final BatchConversionModel model = getWizard().getModel();
        summaryListener = (observable, options, currentOptions) -> refreshSummary();
        resultListener = (observable, oldResult,
                newResult) -> refreshSummary();

        // Controls whether the conversion view is correctly hooked up and displayed
        stateListener = new StateListener() {
            // Keep track of the last view so we can remove the correct listeners and
            // remove it from the stage
            private BaselineOptionsView view = null;

            @Override
            public void stateChanged(Object property) {
                // Other properties fall through to only refresh the summary.
                if (Property.CONVERSION_VIEW.equals(property)) {
                    BaselineOptionsView oldView = view;
                    // Fetch the new conversion view and initialize the listeners
                    BaselineOptionsView newView = model.getConversionView();

                    // Cleanup the old view if there is one
                    if (oldView != null) {
                        // Listeners are detached before dispose so the old view cannot trigger
                        // summaries for this page afterwards.
                        oldView.getOptionsProperty().removeListener(summaryListener);
                        oldView.getResultProperty().removeListener(resultListener);
                        // The page shows only the current view's pane; clearing first keeps the
                        // old pane from remaining on screen.
                        getChildren().clear();
                        oldView.dispose();
                    }

                    view = newView;
                    if (newView != null) {
                        newView.getOptionsProperty().addListener(summaryListener);
                        newView.getResultProperty().addListener(resultListener);
                        getChildren().setAll(newView.getOptionsPane());
                    }
                }
                // Update the summary if anything has changed
                refreshSummary();
            }
        };
        model.addListener(stateListener, Property.CONVERSION_VIEW);
    }

    private void unbindSettings() {
        BatchConversionModel model = getWizard().getModel();
        // Only the model listener is removed; listeners on the current view stay attached until
        // the view is replaced.
        model.removeListener(stateListener);
    }

    /**
     * Update the current summary message and current state of this step based on
     *  the settings chooser.
     */
    private void refreshSummary() {
        BatchConversionModel model = getWizard().getModel();

        // Get the result of the current state of this view
        FileType type = model.getFileType();
        BaselineOptionsView view = model.getConversionView();
        // A status is shown only when the view reports itself invalid; a valid view leaves the
        // status blank.
        StatusMessage result = (view != null &&
                !view.isValid()) ? view.getResultProperty().get() : null;

        // The summary keeps its previous text when the type is UNKNOWN, since there is no
        // description to show.
        if (type != FileType.UNKNOWN) {
            setSummary(Messages.printf(Messages.batchConvWiz4Summary$, type.getDescription()));
        }
        setStatus(result);
        // The step is complete when a view exists and yields options, regardless of the status
        // shown.
        setComplete(view != null &&
                view.getOptions() != null);
    }
}
