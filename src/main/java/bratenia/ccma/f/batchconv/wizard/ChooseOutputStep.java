/*
 * Lets the user choose whether converted files are saved beside their sources or collected into
 * one chosen folder, and checks whether either choice would overwrite existing files. The radio
 * buttons and folder field send the user's choices to the shared BatchConversionModel, and
 * updateSummary always redraws the controls, status message and completeness from that model. A
 * CheckOverwritesTask runs in the background when the page is entered without a stored result, or
 * when the output folder, source map or file type changes while this page is current. The task
 * maps each source file of the chosen type to both possible outputs and stores the combined
 * results in the model, which feeds back into updateSummary.
 */
package bratenia.ccma.f.batchconv.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.batchconv.wizard.BatchConversionModel.OverwriteState;
import bratenia.ccma.f.batchconv.wizard.BatchConversionModel.Property;
import bratenia.ccma.batch.BatchConvertTask;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Wizard page for choosing how the converted files should be output.
 */
final class ChooseOutputStep extends WizardPage<BatchConversionModel> {
    /** The check option to save to input source location */
    private final RadioButton nextToSourceRadio =
            new RadioButton(Messages.batchConvWiz5NextToSrcRadioButtonText$);
    /** The check option to save to specified output location */
    private final RadioButton collectOutputRadio =
            new RadioButton(Messages.batchConvWiz5CollectOutputRadioButtonText$);

    /** The field for selecting the output folder */
    private final FileField outputDirField;

    /** The model listener for handling activity valid event */
    private StateListener modelListener;

    /** The wizard listener */
    private ListenerHandle validityListener;

    /**
     * Constructs a new wizard page for choosing where to save output.
     *
     * @param module The current active module.
     * @param wizard The overall wizard
     */
    ChooseOutputStep(ProcessorModule module, BatchConversionWizard wizard) {
        super("ChooseOutputStep", wizard, Messages.batchConvWiz5Summary$);
        Preconditions.checkNotNull(module);

        // Output directory chooser
        FileDialog sourceChooser = new FileDialog(module.getDefaultDirectory());
        sourceChooser.setTitle(Messages.batchConvWiz5OutputChooserTitle$);
        // Directory mode means the field holds a single folder, the destination used when output
        // is collected.
        outputDirField = new FileField(null, sourceChooser, FileField.ChooserMode.DIRECTORY);
        // While the next-to-source radio is selected, the folder field is disabled because that
        // mode ignores the output folder.
        outputDirField.disableProperty().bind(nextToSourceRadio.selectedProperty());

        // Group the radio controls
        ToggleGroup group = new ToggleGroup();
        // The toggle group makes the two radios mutually exclusive, so exactly one output mode can
        // be selected at a time.
        group.getToggles().addAll(collectOutputRadio, nextToSourceRadio);

        layoutControls();
        // Listeners are bound only after the controls exist, because the handlers read the radios
        // and the folder field.
        bindListeners();
    }

    /*
     * Remove all event listeners when the wizard is torn down.
     */
    @Override
    protected void onDispose() {
        unbindListeners();
    }

    /*
     * Starts the overwrite check upon entering the page if there is no result yet
     */
    @Override
    protected void onEnter() {
        // A null overwrite state means no check has run yet, or its results were cleared while
        // another step was current.
        if (getWizard().getModel().getOverwriteState() == null) {
            getWizard().getTaskRunner().invokeLater(new CheckOverwritesTask());
        }
    }

    private void layoutControls() {
        // This left inset indents both radios under the label; the folder field gets a negative
        // top margin and a larger left indent so it sits nested just below its radio.
        Insets options = new Insets(0.0, 0.0, 0.0, UiScale.scale(2.0));
        VBox.setMargin(collectOutputRadio, options);
        VBox.setMargin(outputDirField, new Insets(UiScale.scale(-1.5), 0, 0, UiScale.scale(3.75)));
        VBox.setMargin(nextToSourceRadio, options);

        VBox outputControls = new VBox(UiScale.scale(2.0),
                new Label(Messages.batchConvWiz5OutputChoiceText$),
                collectOutputRadio, outputDirField,
                nextToSourceRadio);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so the box never stretches
        // past its preferred size.
        outputControls.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().add(outputControls);
    }

    /**
     * Updates wizard summary based on state of controls and model.
     */
    private void updateSummary() {
        BatchConversionModel model = getWizard().getModel();
        boolean hasDir = (model.getOutputDir() != null);
        boolean nextToSrc = model.isOutputNextToSource();
        // splitToOutput is always the inverse of nextToSrc; it is kept as a separate name so the
        // checks below read clearly.
        boolean splitToOutput = !model.isOutputNextToSource();

        // Calling setSelected here does not raise an action event, so syncing the radios from the
        // model does not write the value back.
        if (nextToSrc) {
            nextToSourceRadio.setSelected(true);
        } else {
            collectOutputRadio.setSelected(true);
        }

        // The field is cleared and refilled from the model, so the model's output folder is the
        // only source of truth.
        outputDirField.getSelectedPaths().clear();
        if (model.getOutputDir() != null) {
            outputDirField.getSelectedPaths().add(model.getOutputDir());
        }

        // Reporting on output validity
        boolean overwrite = false;
        OverwriteState state = model.getOverwriteState();
        if (state != null) {
            // Only the flag for the active mode counts: with a stored state of (true, false),
            // next-to-source shows the overwrite warning and collect mode shows none.
            if (nextToSrc) {
                overwrite = state.getOverwrite();
            } else if (splitToOutput) {
                overwrite = state.getCreateDir();
            }
        }

        // The checks run in priority order: a running task blocks and hides the status, then a
        // failed output mapping, then a missing folder. An overwrite only warns and still lets the
        // step complete.
        boolean ready;
        if (isTaskRunning()) {
            setStatus((StatusMessage) null);
            ready = false;
        } else if (splitToOutput && model.isMaxFilenameFound()) {
            showStatus(Messages.batchConvWiz5MaxFilenameText$, MessageLevel.ERR);
            ready = false;
        } else if (splitToOutput && !hasDir) {
            showStatus(Messages.batchConvWiz5NoOutputDirText$, MessageLevel.ERR);
            ready = false;
        } else if (overwrite) {
            showStatus(Messages.batchConvWiz5OverwriteText$, MessageLevel.WARN);
            ready = true;
        } else {
            setStatus((StatusMessage) null);
            ready = true;
        }
        setComplete(ready);
    }

    /**
     * Hooks up all listeners
     */
    private void bindListeners() {
        final BatchConversionModel model = getWizard().getModel();
        // Both radios share one handler; because the group keeps them exclusive, reading the
        // next-to-source radio alone gives the mode for either click.
        ActionHandler nextToSrcHandler = e -> model.setOutputNextToSource(nextToSourceRadio.isSelected());
        nextToSourceRadio.setOnAction(nextToSrcHandler);
        collectOutputRadio.setOnAction(nextToSrcHandler);

        outputDirField.setActionHandler(
                e -> model.setOutputDir(outputDirField.getSelectedPath()));

        modelListener = state -> {
            // Only these properties change the mapped output paths. Switching the output mode
            // needs no rescan, because each check already computes the results for both modes.
            if (state == Property.OUTPUT_DIR || state == Property.SOURCE_SPECTRA_MAP || state == Property.FILETYPE) {
                // Only run the overwrite check while this step is the current one
                if (getWizard().getStepper().currentStep() == this) {
                    getWizard().getTaskRunner().invokeLater(new CheckOverwritesTask());
                } else {
                    // Otherwise clear the stale check results
                    model.setOverwriteState((OverwriteState) null);
                    model.setMaxFilenameFound(false);
                }
            }
            updateSummary();
        };
        model.addListener(modelListener,
            Property.SOURCE_SPECTRA_MAP,
            Property.OUTPUT_DIR,
            Property.OUTPUT_NEXT_TO_SRC,
            Property.MAX_FILENAME_FOUND,
            Property.FILETYPE,
            Property.OVERWRITE_STATE);
        validityListener = new PageRefreshListener() {
            @Override
            public void onRefresh() {
                updateSummary();
            }
        };
        addListener(validityListener);
    }

    /**
     * Cleans up all bound listeners
     */
    private void unbindListeners() {
        nextToSourceRadio.setOnAction(null);
        collectOutputRadio.setOnAction(null);
        outputDirField.setActionHandler(null);
        getWizard().getModel().removeListener(modelListener);
        removeListener(validityListener);
    }

    /**
     * Async scan for any files that already exist in the destination location and would be
     * overwritten by saving the converted files.
     */
    private class CheckOverwritesTask extends WizardTask<BatchConversionModel> {
        /** Derived value storing overwrite state */
        private OverwriteState overwriteState = new OverwriteState(false, false);
        /** Derived value storing the max filename length detection */
        private boolean anyOverwrite = false;

        /**
         * Constructs a new task that checks nearby output file paths.
         */
        public CheckOverwritesTask() {
            super(ChooseOutputStep.this, ProgressHandle.CancelMode.CANCEL, true, true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void doInBackground() {
            BatchConversionModel model = getPage().getWizard().getModel();
            // Only the files of the chosen type are checked; shouldSkip prevents running when the
            // source map is empty.
            List<Path> paths = model.getSourceSpectraMap().get(model.getFileType());
            ProgressHandle handle = getProgress();
            ProgressCounter progress = new ProgressCounter(handle.getProgressSource(), paths.size());
            CancelCheck check = handle.getCancelHandler();
            Path outDir = model.getOutputDir();
            BatchConvertTask.OutputPathMapper checkNextToSrc = new BatchConvertTask.InPlaceOutputPathMapper();
            // The collected-output mapper is given the whole file list and the output folder, so
            // each file's destination is computed against the full set of files.
            BatchConvertTask.OutputPathMapper checkSplitout = new BatchConvertTask.DistinctOutputPathMapper(paths, outDir);
            int size = 0;  
            for (Path path : paths) {
                if (check.isCancelled()) {
                    setCancelled(true);
                    break;
                }
                boolean overwrite1 = false;
                boolean overwrite2 = false;
                boolean checkMoot = false;
                // After one existing next-to-source output has been found, further lookups for
                // that mode are skipped because the result cannot change.
                if (!overwriteState.getOverwrite()) {
                    Path check1 = checkNextToSrc.mapOutput(path);
                    overwrite1 = Files.exists(check1);
                }
                // checkMoot starts false for every path, so the collected-output mapping is
                // computed for each file, even after an existing output has been found.
                if (!overwriteState.getCreateDir() ||
                        // Need to run the maxlength check
                        !checkMoot) {
                    Path output = checkSplitout.mapOutput(path);
                    // A null mapping means no destination could be produced for this file, so
                    // there is no file to test for existence.
                    if (output == null) {
                        checkMoot = true;
                    }
                    if (!checkMoot) {
                        overwrite2 = Files.exists(output);
                    }
                }
                // The ORs make earlier findings stick: if the first file's output exists and the
                // second's does not, the state stays true.
                boolean overwrite3 = overwrite1 || overwriteState.getOverwrite(); 
                boolean overwrite4 = overwrite2 || overwriteState.getCreateDir();
                overwriteState = new OverwriteState(overwrite3, overwrite4);
                anyOverwrite |= checkMoot;
                progress.increment();
            }
            // The loop has already counted each path, so progress is finished with the total path
            // count.
            size += paths.size();
            progress.finish(size);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onComplete() {
            BatchConversionModel model = ChooseOutputStep.this.getWizard().getModel();
            // These properties are in the model listener's list, so storing them refreshes this
            // page's summary.
            model.setOverwriteState(overwriteState);
            model.setMaxFilenameFound(anyOverwrite);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getMessage() {
            return Messages.batchConvWiz5DelayText$;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean shouldSkip() {
            // Skipping on an empty source map keeps doInBackground from looking up a file type
            // that has no list of files.
            BatchConversionModel model = getPage().getWizard().getModel();
            return model.getSourceSpectraMap().isEmpty();
        }
    }
}
