package bratenia.ccma.f.batchconv.wizard;

import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.batchconv.wizard.BatchConversionModel.Property;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.progress.CancelCheck;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * First step of the batch conversion wizard: choosing the source files to convert.
 */
final class ChooseFilesStep extends WizardPage<BatchConversionModel> {
    /** Working location the source file chooser opens in. */
    private final FileLocation workspace;

    /** Multi-select file input dialog field. */
    private final FileField fileField;

    /** True until the user has chosen files; status messages stay quiet until then. */
    private boolean firstRun = true;

    /** Hook for updating wizard on model changes. */
    private StateListener modelListener;

    /** Hook for updating wizard on changes in overall step validity. */
    private ListenerHandle validityListener;

    /**
     * Constructs a new wizard page for choosing the source files.
     *
     * @param module The current active module.
     * @param wizard The overall wizard
     */
    ChooseFilesStep(ProcessorModule module, BatchConversionWizard wizard) {
        super("chooseFilesStep", wizard, Messages.batchConvWiz1Summary$);
        Preconditions.checkNotNull(module);

        // Initialize controls
        workspace = module.getDefaultDirectory();
        FileDialog sourceChooser = new FileDialog(workspace);
        sourceChooser.setTitle(Messages.batchConvWiz1SourceChooserTitle$);
        sourceChooser.getFilters().addAll(FileDialog.nmrFilters);
        fileField = new FileField(Messages.batchConvWiz1FileFieldTitle$, sourceChooser, FileField.ChooserMode.MULTI_OPEN);

        layoutControls();
        bindListeners();
    }

    /*
     * Removes step event listeners when the wizard is torn down.
     */
    @Override
    protected void onDispose() {
        unbindListeners();
    }

    private void layoutControls() {
        getChildren().add(fileField);
        updateSummary();
    }

    /**
     * Updates wizard summary based on state of controls and model.
     */
    private void updateSummary() {
        BatchConversionModel model = getWizard().getModel();
        // The field's selection is seeded from the model's chosen files; this adds to what is
        // already selected rather than replacing it.
        fileField.getSelectedPaths().addAll(Arrays.asList(model.getChosenFiles()));
        Path[] files = model.getChosenFiles();
        boolean choosing = (files.length > 0);

        Map<FileType, List<Path>> spectra = model.getSourceSpectraMap();
        // The step is complete only once the scan has produced at least one grouped file type;
        // chosen files alone are not enough.
        boolean ready = !spectra.isEmpty();
        setComplete(ready);
        // With more than one detected type the user must pick one in the next step; with exactly
        // one, that type is set here and the type step is skipped.
        if (spectra.size() > 1) {
            setNextStepId("ChooseFileTypeStep");
        } else {
            if (!spectra.isEmpty()) {
                // Exactly one key exists here, so the first key from the iterator is the only
                // type.
                FileType type = model.getSourceSpectraMap().keySet().iterator().next();
                model.setFileType(type);
            }
            setNextStepId("ChooseCalibSettingsStep");
        }

        // Reporting on source validity
        if (!isTaskRunning() && !firstRun) {
            // A running scan or an unused field leaves the status blank so no error shows before
            // the user has acted.
            if (ready) {
                // There are valid spectra in the source, show a message
                int totalSpectra = 0;
                for (List<Path> list : model.getSourceSpectraMap().values()) {
                    totalSpectra += list.size();
                }
                final String msg;
                // A count of 1 takes the singular text with no number; any other count, e.g. 3, is
                // formatted into the plural text.
                if (totalSpectra == 1) {
                    msg = Messages.singular(Messages.batchConvWiz1NumSpectraText$);
                } else {
                    msg = Messages.printf(Messages.plural(Messages.batchConvWiz1NumSpectraText$), totalSpectra);
                }
                showStatus(msg, MessageLevel.OK);
            } else if (!choosing) {
                // User has made no selections yet, encourage them to choose something
                showStatus(Messages.batchConvWiz1NoSourceChosenText$, MessageLevel.ERR);
            } else {
                // There are no legit spectra files in the source
                showStatus(Messages.batchConvWiz1NoSpectraChosenText$, MessageLevel.ERR);
            }
        } else {
            // A task is running or nothing has been chosen yet. Leave this page's summary quiet for now.
            setStatus((StatusMessage) null);
        }
    }

    /**
     * Register listeners to sync data model and update UI properly.
     */
    private void bindListeners() {
        final BatchConversionModel model = getWizard().getModel();

        fileField.setActionHandler(e -> {
            // The selection is copied into the model before the scan is submitted, so the task
            // reads the files just chosen.
            model.setChosenFiles(fileField.getSelectedPaths().toArray(new Path[0]));
            // Cleared before the scan so that later summaries report results instead of staying
            // quiet.
            firstRun = false;
            getWizard().getTaskRunner().invokeLater(new ScanFilesTask(model.getChosenFiles()));
        });

        modelListener = (Object state) -> updateSummary();
        // Only chosen-file and spectra-map changes refresh this page.
        model.addListener(modelListener, Property.CHOSEN_FILES, Property.SOURCE_SPECTRA_MAP);
        validityListener = new PageRefreshListener() {
            @Override
            public void onRefresh() {
                updateSummary();
            }
        };
        addListener(validityListener);
    }

    /**
     * Unregister all listeners.
     */
    private void unbindListeners() {
        // Clearing the handler and both listeners at wizard teardown keeps this page from reacting
        // to model changes once it is disposed.
        fileField.setActionHandler(null);
        getWizard().getModel().removeListener(modelListener);
        removeListener(validityListener);
    }

    private class ScanFilesTask extends FileScanTask<BatchConversionModel> {
        private final Map<FileType, List<Path>> pathsByType  = Maps.newHashMap();
        private Path convertedDir;

        /**
         * Creates a task that scans the given paths for convertible files.
         *
         * @param paths The paths to process
         */
        protected ScanFilesTask(Path[] paths) {
            // Only paths detected as convertible files reach processFiles.
            super(ChooseFilesStep.this, paths, new ConvertibleFileMatcher());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void processFiles(Set<Path> directs) {
            // Group the files by type and determine output directory
            if (!directs.isEmpty()) {
                CancelCheck check = getProgress().getCancelHandler();
                // Cancellation is checked only before grouping begins; once started, grouping runs
                // through every path.
                if (!check.isCancelled()) {
                    for (Path path : directs) {
                        FileType type = FileType.detect(path);
                        // Each detected type gets a list on first sight; later paths of the same
                        // type are appended, so the lists keep iteration order of the set.
                        if (!pathsByType.containsKey(type)) {
                            List<Path> list = Lists.newArrayList();
                            list.add(path);
                            pathsByType.put(type, list);
                        } else {
                            pathsByType.get(type).add(path);
                        }
                    }
                }

                if (!check.isCancelled()) {
                    Path[] paths = getPaths();
                    // The output folder is derived from the first chosen path; e.g.
                    // /data/a/spec.fid gives /data/a/converted.
                    Path parent = paths[0].getParent();
                    if (parent != null) {
                        convertedDir = parent.toAbsolutePath().resolve("converted");
                    } else {
                        // A path with no parent, such as a root, gets "converted" resolved beneath
                        // the path itself.
                        convertedDir = paths[0].toAbsolutePath().resolve("converted");
                    }
                    // uniquePath is applied so the default folder does not collide with an
                    // existing one.
                    convertedDir = FileUtils.uniquePath(convertedDir);
                } else {
                    convertedDir = null;
                }
                // Cancellation is recorded from the latest check so applyResult can tell whether
                // to keep or discard the results.
                setCancelled(check.isCancelled());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onComplete() {
            BatchConversionModel model = ChooseFilesStep.this.getWizard().getModel();
            if (!isCancelled()) {
                // The spectra map is set before the output dir; each setter can notify listeners
                // that recompute the summary.
                model.setSourceSpectraMap(pathsByType);
                model.setOutputDir(convertedDir);
            } else {
                // Cancelled, reset input files
                model.setChosenFiles(new Path[0]);
                model.setSourceSpectraMap(new HashMap<FileType, List<Path>>());
                model.setOutputDir(null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getMessage() {
            return Messages.batchConvWiz1DelayText$;
        }
    }

    /**
     * A path matcher for finding files that can be converted.
     */
    private static final class ConvertibleFileMatcher implements PathMatcher {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Path path) {
            return bratenia.ccma.filechooser.FileType.detect(path) == bratenia.ccma.filechooser.FileType.CONVERTIBLE;
        }
    }
}
