package bratenia.ccma.batchwizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.extension.ExtensionPathMatcher;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 *  Step for choosing CNX files.
 */
final class ChooseFilesStep extends WizardPage<BatchSettings> {
    /** Field for choosing files */
    private final FileField fileField;
    /** Whether this is the initial running */
    private boolean initialRun = true;

    /**
     * Both listeners are stored so onDispose can detach the same instances.
     */
    private StateListener settingsListener;
    private ListenerHandle filesListener;


    ChooseFilesStep(ProcessorModule module, BatchWizard wizard) {
        super("chooseFilesStep", wizard, Messages.batchProcessWiz1Summary$);
        // Create field for selecting the source files
        FileDialog chooser = new FileDialog(module.getDefaultDirectory());
        chooser.setTitle(Messages.batchProcessWiz1SourceChooserTitle$);
        chooser.getFilters().addAll(FileDialog.cnxFilter);
        fileField = new FileField(Messages.batchProcessWiz1FileFieldTitle$,
                chooser, FileField.ChooserMode.MULTI_OPEN);
        layoutContent();
        wireListeners();
    }


    @Override
    protected void onDispose() {
        unwireListeners();
    }


    /**
     *  Lays out the page content.
     */
    private void layoutContent() {
        getChildren().add(fileField);
        refreshStatus();
    }

    /**
     *  Called to wire up the listeners.
     */
    private void wireListeners() {
        // Update the model when the user's choices change
        BatchSettings settings = getWizard().getModel();
        // Handle action from the user
        fileField.setActionHandler((event) -> {
            // The selection is copied into an array so the model gets a snapshot rather than the
            // live list.
            Path[] chosen = fileField.getSelectedPaths().toArray(new Path[0]);
            settings.setChosenFiles(chosen);    // update model
            // After the first user action, status messages are shown. Before it, an empty
            // selection produces no error.
            initialRun = false;                 // no longer first invocation
            // Scanning runs on the wizard's task runner. Its result reaches the page through the
            // CNX_FILES listener.
            getWizard().getTaskRunner().invokeLater(new ScanTask(chosen));   // start scanning the chosen files
        });

        // Monitor for outside changes
        settingsListener = (state) -> refreshStatus();
        settings.addListener(settingsListener,
                BatchSettings.Property.CHOSEN_FILES, BatchSettings.Property.CNX_FILES);
        filesListener = new PageRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStatus();
            }
        };
        addListener(filesListener);
    }


    /**
     *  Called to unwire the listeners.
     */
    private void unwireListeners() {
        fileField.setActionHandler(null);
        getWizard().getModel().removeListener(settingsListener);
        removeListener(filesListener);
    }


    /**
     *  Updates the view components to match the current model state and disables them appropriately.
     */
    private void refreshStatus() {
        BatchSettings settings = getWizard().getModel();
        // haveFiles tells "nothing chosen" apart from "chosen but no CNX files found", and each
        // case gets a different error message.
        boolean haveFiles = settings.getChosenFiles().length > 0;
        boolean haveMatches = settings.getCnxFiles().size() > 0;
        List<Path> folders = Arrays.asList(settings.getChosenFiles());
        // Refresh the file field
        if ((fileField.getSelectedPaths().size() != folders.size())
                || !fileField.getSelectedPaths().containsAll(folders)) {
            fileField.getSelectedPaths().clear();
            fileField.getSelectedPaths().addAll(folders);
        }
        fileField.setDisable(isLocked());
        // Set status and error message
        setValid(haveMatches);
        // A locked page or a first showing clears the status, so no error appears before the user
        // acts.
        if (isLocked() || initialRun) {
            setStatus((StatusMessage) null);
        } else if (haveMatches) {
            int matchCount = settings.getCnxFiles().size();
            String msg;
            // A single match uses the singular message with no count. Otherwise the count is
            // inserted into the plural form.
            if (matchCount == 1) {
                msg = Messages.singular(Messages.batchProcessWiz1SomeCNXChosenMsg$);
            } else {
                msg = Messages.printf(Messages.plural(Messages.batchProcessWiz1SomeCNXChosenMsg$), Integer.valueOf(matchCount));
            }
            setStatus(msg, MessageLevel.OK);
        } else {
            String msg;
            if (!haveFiles) {
                msg = Messages.batchProcessWiz1NoFilesChosenMsg$;
            } else {
                msg = Messages.batchProcessWiz1NoCNXChosenMsg$;
            }
            setStatus(msg, MessageLevel.ERR);
        }
    }


    /**
     *  Task for scanning files and folders for CNX files.
     */
    private class ScanTask extends FileScanTask<BatchSettings> {

        protected ScanTask(Path[] files) {
            super(ChooseFilesStep.this, files, new ExtensionPathMatcher(FileType.CNX.getExtension()));
        }

        @Override
        protected String getMessage() {
            return Messages.batchProcessWiz1ScanningDelayMsg$;
        }

        @Override
        protected void onComplete() {
            BatchSettings settings = getPage().getWizard().getModel();

            // A completed scan stores the matches. A cancelled scan clears both the chosen paths
            // and the matches, so the field and status go back to empty.
            if (!isCancelled()) {
                settings.setCnxFiles(getFoundFiles());      // triggers changes in page
            } else {
                settings.setChosenFiles((Path[]) null);       // scanning canceled - reset
                settings.setCnxFiles((Set<Path>) null);       // to force field to reset
            }
        }
    }

}
