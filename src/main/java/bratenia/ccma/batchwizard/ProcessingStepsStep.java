package bratenia.ccma.batchwizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.DualList;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.batchwizard.BatchSettings.Property;
import bratenia.ccma.batchwizard.BatchSettings.Step;
import bratenia.utils.OperatingSystem;

import java.util.EnumSet;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

/**
 *  Step for choosing which processing steps will be performed.
 */
final class ProcessingStepsStep extends WizardPage<BatchSettings> {
    /** Size used for step icons */
    final static double iconWidth = UiScale.scale(1.5);

    /** Dual list for including/excluding processing steps */
    private final DualList<Step> stepList = new DualList<>(EnumSet.allOf(Step.class),
            Messages.batchProcessWiz2ExcludeListTitle$, Messages.batchProcessWiz2IncludeListTitle$,
            false, false, true);

    private ListChangeListener<Step> stepsListener;
    private StateListener settingsListener;


    ProcessingStepsStep(BatchWizard wizard) {
        super("chooseProcessingSteps", wizard, Messages.batchProcessWiz2Summary$);
        // Set up the dual list for choosing the processing steps
        stepList.setCellFactory(cell -> new StepCell());
        layoutList();
        wireList();
    }


    @Override
    protected void onDispose() {
        unwireList();
    }


    /**
     *  Lays out the page content.
     */
    private void layoutList() {
        // Lay out the list
        stepList.setPadding(new Insets(UiScale.scale(0.25), UiScale.scale(1.0),
                UiScale.scale(0.25), UiScale.scale(1.0)));
        getChildren().add(stepList);
        refreshList();
    }

    /**
     *  Wires up the list.
     */
    private void wireList() {
        // Observe changes in the step list
        BatchSettings settings = getWizard().getModel();
        // The model is replaced with the right-hand items after every change to the included list,
        // so its order follows the list.
        stepsListener = (change) -> settings.setProcessingSteps(stepList.getRightItems());
        stepList.getRightItems().addListener(stepsListener);
        settingsListener = (state) -> refreshList();
        settings.addListener(settingsListener, Property.PROCESSING_STEPS);
    }


    /**
     *  Unwires the list.
     */
    private void unwireList() {
        stepList.getRightItems().removeListener(stepsListener);
        getWizard().getModel().removeListener(settingsListener);
    }


    /**
     *  Refreshes the main dual list from the backing model.
     */
    private void refreshList() {
        // Update the step list to reflect any unexpected changes in the model
        BatchSettings settings = getWizard().getModel();
        List<Step> modelSteps = settings.getProcessingSteps();
        // The list is reset only when it differs from the model. Without this check, the list
        // change would write back to the model and cause a further refresh.
        if (!modelSteps.equals(stepList.getRightItems())) {
            stepList.getRightItems().setAll(modelSteps);
        }
        // Set a warning if included steps require recalibration
        EnumSet<Step> recalcSteps = EnumSet.of(Step.LINE_BROADENING, Step.AUTO_PHASING, Step.AUTO_BASELINE, Step.AUTO_SHIM_CORRECTION, Step.REVERSE_SPECTRUM);
        if (modelSteps.stream().filter(recalcSteps::contains).count()  > 0L) {
            setStatus(Messages.batchProcessWiz2RecalibrateMsg$, MessageLevel.WARN);
        } else {
            setStatus((StatusMessage) null);
        }
        // Update the step that follows this one
        setNextStepId(((BatchWizard) getWizard()).getNextStep(getName()));
        // The step is valid only when at least one processing step is included.
        setValid(modelSteps.size() > 0);
    }


    /**
     *  List cell for displaying processing steps.
     */
    private class StepCell extends DualList<Step>.DualListCell {
        private final ImageView icon = new ImageView();
        private final StackPane container = new StackPane(icon);

        public StepCell() {
            // A DualListCell is an inner class of DualList, so it must be created through the
            // stepList instance.
            stepList.super();

            // Set up the icon
            if (OperatingSystem.isWindows()) {
                // add some vertical padding under Windows
                container.setPadding(new Insets(1.0, 0.0, 1.0, 0.0));
            }
            icon.setPreserveRatio(true);
            icon.setFitWidth(iconWidth);
        }

        @Override
        protected void updateLabel(Step item, boolean isEmpty) {
            super.updateLabel(item, isEmpty);
            if ((item != null) && !isEmpty) {
                icon.setImage(item.getIcon());
                // The icon is wrapped in a padded container so that Windows gets extra vertical
                // spacing. Empty cells show no graphic.
                setGraphic(container);
            } else {
                setGraphic(null);
            }
        }

        @Override
        protected void updateItem(Step item, boolean empty) {
            // Every update is passed on, so updateLabel handles it.
            updateLabel(item, empty);
        }
    }
}
