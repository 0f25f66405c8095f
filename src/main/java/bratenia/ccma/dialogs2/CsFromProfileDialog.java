/*
 * Builds a dialog that creates a list compound set from the concentrations found in chosen CNX
 * files. buildContent lays out a name field and a multi-file chooser and wires their listeners.
 * Choosing files starts a LoadFilesTask, which reads the first metaprofile of each accepted file
 * and merges their concentrations into one set. onLoaded stores that set as the dialog result, and
 * updateStatus keeps the status text, the result's name and the OK button in step with the name
 * field. The loading flag keeps status messages back until the first load has finished.
 */
package bratenia.ccma.dialogs2;

import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.actions.compounds.sets.NewCompoundSetCommand;
import bratenia.utils.ObjectUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The dialog that appears when creating a Compound Set from profile.
 */
public final class CsFromProfileDialog extends ButtonDialog<ListCompoundSet> {
    private final LibmanModule parent; // module

    /** Paths of files selected by parameter. */
    private final Collection<Path> files;

    /** True until the selected files have been loaded. */
    private boolean loading = true;

    /** Range field in which to enter name of the compound set. */
    private StringField nameField;

    /** Chooser for CNX files. */
    private FileField fileField;

    /**
     * Construct the dialog.
     *
     * @param parent  custody module
     * @param paths   paths of CNX files, optionally to be loaded upon opening the dialog
     */
    public CsFromProfileDialog( LibmanModule parent, Collection<Path> paths ) {
        super( parent.getWindow(), LibManMessages.newCSFromProfileDialogTitle$, null, false, true);
        Preconditions.checkNotNull(parent);
        this.parent = parent;
        // The paths are copied into an immutable set, so the dialog keeps its own view of the
        // files even if the caller changes the collection, and duplicates collapse to one.
        files = ImmutableSet.copyOf(paths);
    }

    @Override
    protected void cleanup() {
        // The handler is removed before the base cleanup, so that no file action can start a new
        // load once the dialog is being torn down.
        detachListeners();
        super.cleanup();
    }

    @Override
    protected Region buildContent() {
        // Build chooser for CNX files
        final FileDialog chooser = new FileDialog(parent.getDefaultDirectory());
        chooser.getFilters().add(FileDialog.cnxFilter);
        fileField = new FileField(
                LibManMessages.newCSFromProfileDialogFileFieldTitle$, chooser, FileField.ChooserMode.MULTI_OPEN);

        // Build name field
        nameField = new StringField(NewCompoundSetCommand.defaultName);
        nameField.setPrefColumnCount(30);
        // A negative-infinity max width makes the field use its preferred width from the 30-column
        // count instead of stretching across the dialog.
        nameField.setMaxWidth(Double.NEGATIVE_INFINITY);

        // Build content
        final Node n1 = new VBox(UiScale.scale(0.583333),
                new Label(LibManMessages.newCSFromProfileDialogNameLabel$), nameField);
        VBox n2 = new VBox(UiScale.scale(3.),
                n1, fileField);
        n2.setPadding(new Insets(UiScale.scale(1.), UiScale.scale(1.), UiScale.scale(2.), UiScale.scale(1.)));

        // Build handlers
        attachListeners();

        // Runs once before anything is loaded; with loading still true, only an invalid name can
        // yield a message, and OK starts disabled because there is no result yet.
        updateStatus();

        // Files passed to the constructor are loaded only after the stage is shown, so the
        // progress handle has a visible stage to attach to.
        if ( ! files.isEmpty() ) {
            // Load the files given by parameter once the dialog is shown
            getStage().setOnShown( ev -> {
                fileField.getSelectedPaths().addAll(files);
                // The default directory becomes the parent of the first given path, in the
                // iteration order the immutable copy kept from the caller's collection.
                parent.getDefaultDirectory().setDirectory( files.stream( ).findFirst( ).get( ).getParent( ) );
                // Fires the same kind of action event that the handler installed in
                // attachListeners answers, so the preset files go through the normal loading path.
                fileField.fireEvent(new ActionEvent());
                // The handler clears itself, so the preset files are loaded only on the first
                // showing of the stage.
                getStage().setOnShown(null);
            } );
        }

        return n2;
    } // end buildContent()

    private void attachListeners() {
        nameField.setOnAction(event -> updateStatus());

        // Listening to every text change, not just to Enter, keeps the status and the OK button
        // current while the user types.
        nameField.textProperty().addListener((InvalidationListener) observable -> updateStatus());
        fileField.setActionHandler(new ActionHandler() {
            public void handleAction(ActionEvent event) {
                // A copy is taken so the background task never sees later edits to the field's
                // selection.
                final Set<Path> paths = new HashSet<Path>(fileField.getSelectedPaths());
                if ( paths.isEmpty()) {
                    // With no files chosen, any earlier result is dropped, so OK becomes disabled
                    // again.
                    setResult(null);
                    updateStatus();
                } else {
                    // Load the files in the background
                    new LoadFilesTask(paths).start();
                }
            }
            @Override
            public void handle(ActionEvent event) { handleAction(event); }
        });
    } // end attachListeners()

    private void detachListeners() {
        fileField.setActionHandler(null);
    }

    private void updateStatus() {
        StatusMessage statusMsg;
        if (!nameField.isTextValid()) {
            statusMsg = new StatusMessage(
                    LibManMessages.newCSFromProfileDialogEmptyNameMsg$, MessageLevel.ERR);
        } else if (!loading) {
            // After a load, a null result with files still selected means the files yielded no
            // concentrations.
            if (getResult() == null && !fileField.getSelectedPaths().isEmpty()) {
                statusMsg = new StatusMessage(
                        LibManMessages.newCSFromProfileDialogNoCompsMsg$, MessageLevel.ERR);
            } else if (getResult() != null) {
                if (!ObjectUtils.equal(nameField.getValue(), getResult().getName())) {
                    // When the user edits the name after a load, a new ListCompoundSet is built
                    // from the current result and the typed name, so the result always carries the
                    // displayed name.
                    setResult(new ListCompoundSet(getResult(), nameField.getValue()));
                }
                final int numComps = getResult().getMembers().size();
                // pluralize is applied only when there is more than one member: 1 gives the
                // singular text, 3 the plural.
                statusMsg = new StatusMessage(LibManMessages.printf(LibManMessages.pluralize(
                        LibManMessages.newCSFromProfileDialogNumCompsMsg$, numComps > 1), numComps),
                        MessageLevel.OK);
            } else {
                statusMsg = null;
            }
        } else {
            statusMsg = null;
        }

        // The bar is cleared first, so a null message also removes any message left by an earlier
        // call.
        getButtonBar().clear();
        if (statusMsg != null) getButtonBar().setStatus(statusMsg);
        // OK needs both a loaded set and a valid name; either one missing disables it.
        getOkButton().setDisable(getResult() == null || !nameField.isTextValid());
    } // end updateStatus()

    /**
     * Task (in background thread) for loading files.
     */
    private class LoadFilesTask extends BackgroundTask {
        // Paths of files about to be loaded;
        private final Set<Path> paths = new HashSet<Path>();

        /**
         * Constructor.
         *
         * @param paths paths of files about to be loaded
         */
        private LoadFilesTask(Set<Path> paths) {
            Preconditions.checkNotNull(paths);
            // An empty set is refused, because the action handler handles that case itself without
            // starting a task.
            Preconditions.checkArgument(!paths.isEmpty());
            this.paths.addAll(paths);
        }

        protected ListCompoundSet loadCompoundSet() {
            ListCompoundSet newCs = null;
            // Starting from EMPTY lets the finally block call close even if create throws.
            ProgressHandle handle = ProgressHandle.EMPTY;
            try {
                handle = ProgressHandle.create(LibManMessages.newCSFromProfileDialogReadingDelayTxt$, CsFromProfileDialog.this.getStage());
                final Set<Path> acceptedPaths = FileUtils.listFiles(paths, FileType.CNX::matchesFile, 20, null, null);
                // A HashSet merges duplicates across files: concentrations {a, b} from one file
                // and {b, c} from another give a set of three members.
                final Set concs = new HashSet<>();
                acceptedPaths.forEach( path -> {
                    MetaProfile profile = CnxFiles.readFirstMetaprofile(path);
                    // Files whose first metaprofile is null add nothing, and no error is raised
                    // for them.
                    if ( profile != null ) {
                        concs.addAll( profile.getConcs( ) );
                    }
                } );

                if (!concs.isEmpty()) {
                    String name = NewCompoundSetCommand.defaultName;
                    // A name built from the file's base name, with the CNX extension removed, is
                    // used only when exactly one file is accepted; two or more files keep the
                    // default name.
                    if (acceptedPaths.size() == 1) {
                        name = LibManMessages.printf(LibManMessages.newCSFromProfileDialogCSNameTxt$,
                                FileUtils.replaceExtension(FileUtils.baseName(acceptedPaths.stream().findFirst().get()),
                                        "", FileType.CNX.getExtension()).toString());
                    }
                    newCs = new ListCompoundSet(UUID.randomUUID(), name, concs);
                }
            } finally {
                // The progress handle is closed even when reading a file throws.
                handle.close();
            }
            return newCs;
        }

        /**
         * Called on success of compound set construction.
         *
         * @param newCs newly constructed Compound Set, or NULL if none
         */
        protected void onLoaded(ListCompoundSet newCs) {
            setResult(newCs);

            // The loaded name replaces the field text only if the user has left it at the default,
            // so a name the user typed is kept.
            final boolean useDefaultName = newCs != null && NewCompoundSetCommand.defaultName.equals(nameField.getValue());
            if (useDefaultName) {
                nameField.setValue(newCs.getName());
            }
            // Cleared before updateStatus so that the status now reports the load outcome, not
            // null.
            loading = false;
            updateStatus();
        }

        @Override
        protected void onResult(Object result) {
            // The cast holds because compute returns only what loadCompoundSet returns, a
            // ListCompoundSet or null.
            onLoaded((ListCompoundSet)result);
        }

        @Override
        protected Object compute() {
            return loadCompoundSet();
        }
    } // end class LoadFilesTask
} // end class CsFromProfileDialog
