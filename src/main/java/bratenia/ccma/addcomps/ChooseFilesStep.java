/*
 * Wizard page where the user picks what to import: reference compounds, simulated reference
 * compounds or, unless activation reports the installation as unlicensed, other files chosen in a
 * multi-file field or dropped onto the page. A single action handler writes each choice into the
 * shared AddCompsModel, and file choices then queue a ScanPathsTask on the wizard's task runner.
 * Model change listeners and the page refresh listener all lead to refreshSummary, which re-syncs
 * the file list from the model, picks the next page, sets the status and enables Next. Listeners
 * are registered in the constructor and removed through onDispose.
 */
package bratenia.ccma.addcomps;

import static bratenia.ccma.dualist.MessageLevel.*;
import static bratenia.ccma.filechooser.FileType.*;
import static bratenia.ccma.libman.LibManMessages.*;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.device.CompoundImporter.FileKind;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.addcomps.AddCompsModel.ChangeProperty;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser.ExtensionFilter;

/** A page for selecting or dropping in compound sources to be imported.
 *  Chosen files are scanned for compounds with a {@linkplain ScanPathsTask background task}.
 */
final class ChooseFilesStep extends WizardPage<AddCompsModel> {

    private final RadioButton compsRadio = new RadioButton(addCompsWiz1BrateniaCompsRadioButton$);
    private final RadioButton simCompsRadio = new RadioButton(addCompsWiz1BrateniaSimCompsRadioButton$);
    private final RadioButton otherImportsRadio = new RadioButton(addCompsWiz1OtherImportsRadioButton$);
    private final FileField sourceChooser;

    /**
     * Stays true until startScan first runs; while true, refreshSummary shows no status, so a page
     * with nothing chosen yet does not open on an error message.
     */
    private boolean validationPending = true;
    /**
     * Kept so the same listener instances can be removed in unregisterListeners.
     */
    private StateListener refreshListener;
    private ListenerHandle stateListener;
    /**
     * Read once at construction; when false, the other-imports radio is left out of the toggle
     * group and the layout, and no drag-and-drop handler is installed.
     */
    private boolean showOtherImports = !Activation.getInstance().isUnlicensed();

    /** Create, configure and register listeners.
     *
     */
    ChooseFilesStep(LibmanModule libman, Wizard<AddCompsModel> wizard) {
        super("chooseFilesStep", wizard, LibManMessages.addCompsWiz1Summary$);
        // Fails fast with a NullPointerException before libman's default directory is used below.
        Preconditions.checkNotNull(libman);

        // set up source chooser
        FileDialog fileChooser = new FileDialog(libman.getDefaultDirectory());
        fileChooser.setTitle(addCompsWiz1ChooserTitle$);
        // Combined filter over pack, xcpd, zip and cnxlib extensions; it is made the selected
        // filter so the dialog opens showing every supported kind, while the legacy filter groups
        // cnxlib with cnx.
        ExtensionFilter allFilter = FileDialog.createFilter(addCompsWiz1ChooserAllFilterDesc$,
                PACK.getExtension(), XCPD.getExtension(), ZIP.getExtension(), CNXLIB.getExtension());
        ExtensionFilter legacyFilter = FileDialog.createFilter(addCompsWiz1ChooserLegacyFilterDesc$,
                CNXLIB.getExtension(), CNX.getExtension());
        fileChooser.getFilters().addAll(allFilter, FileDialog.packFilter, FileDialog.xcpdFilter, legacyFilter);
        fileChooser.setSelectedFilter(allFilter);
        // MULTI_OPEN lets one dialog pick several files; they land in getSelectedPaths, which the
        // shared action handler copies into the model.
        sourceChooser = new FileField(null, fileChooser, FileField.ChooserMode.MULTI_OPEN);

        // set up the last chooser directory
        if (getWizard().getModel().getChosenFiles().length > 0) {
            libman.getDefaultDirectory().setDirectory(getWizard().getModel().getChosenFiles()[0].getParent());
        }

        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(compsRadio, simCompsRadio);
        // Only the visible radios join the group, so a hidden option takes no part in the
        // exclusive selection.
        if (showOtherImports) {
            group.getToggles().add(otherImportsRadio);
        }

        // Layout first sets the radios from the model, listeners come next, and the final refresh
        // applies the status and Next state for the current model.
        buildLayout();
        registerListeners();
        refreshSummary();
    }

    /** Unregister listeners when the wizard is torn down.
     */
    @Override
    protected void onDispose() {
        unregisterListeners();
    }

    /** Scan for compounds if files were chosen but no sources are known yet.
     */
    @Override
    public void onEnter() {
        Path[] chosen = getWizard().getModel().getChosenFiles();
        Set<Path> sources = getWizard().getModel().getSourceFiles();

        // Rescans only when files are chosen but no source was found, e.g. two chosen paths with
        // an empty source set; the scan reads the chooser's paths, which refreshSummary keeps
        // equal to the chosen files.
        boolean needsScan = chosen.length > 0 && sources.size() == 0;
        if (needsScan) {
            startScan();
        }
    }

    /** Build the page layout.
     */
    private void buildLayout() {
        double indent = UiScale.scale(1.8);
        // Adding reference compounds selects the plain or simulated radio according to the model's
        // flag; any other mode selects the other-imports radio.
        if (getWizard().getModel().isAddRefComps()) {
            compsRadio.setSelected(! getWizard().getModel().isRefAreSimulated());
            simCompsRadio.setSelected(getWizard().getModel().isRefAreSimulated());
        } else {
            otherImportsRadio.setSelected(true);
        }

        VBox.setMargin(sourceChooser, new Insets(0, 0, 0, indent));
        // The file field is usable only while the other-imports radio is selected.
        sourceChooser.disableProperty().bind(Bindings.not(otherImportsRadio.selectedProperty()));

        VBox b = new VBox(UiScale.scale(0.75), otherImportsRadio, sourceChooser);
        VBox c;
        if (showOtherImports) {
            c = new VBox(UiScale.scale(3), compsRadio, simCompsRadio, b);
        } else {
            c = new VBox(UiScale.scale(3), compsRadio, simCompsRadio);
        }
        c.setAlignment(Pos.TOP_LEFT);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box keeps its preferred size instead
        // of stretching to fill the page.
        c.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(c);

        refreshSummary();
    }

    /** Update the source list, next step and status from the model.
     */
    private void refreshSummary() {
        AddCompsModel model = getWizard().getModel();
        boolean chose = model.getChosenFiles().length > 0;
        boolean found = model.getSourceFiles().size() > 0;
        boolean choseCompsType = compsRadio.isSelected() || simCompsRadio.isSelected();

        // update source chooser path list
        sourceChooser.getSelectedPaths().clear();
        // Replacing the list rather than appending to it keeps the field an exact mirror of the
        // model's chosen files; the next-step ids chosen below match the ids of the reference and
        // merge/replace pages.
        sourceChooser.getSelectedPaths().addAll(Lists.newArrayList(model.getChosenFiles()));

        // next page depends on the chosen import type
        setNextStep(model.isAddRefComps()
                ? model.isRefAreSimulated() ? "chooseSimRefCompsStep" : "chooseRefCompsStep"
                : "mergeReplaceRefCompsStep");

        // provide feedback resulting from scan for compounds and import type setting
        if (isBusy() || validationPending) {
            // No status while busy or before the first scan. After that, a reference radio needs
            // no files, so no status; found sources give an error for an unknown sealed pack, else
            // a singular or counted plural message; nothing chosen gives a no-sources error; files
            // chosen but nothing found give a no-compounds error.
            setStatus((StatusMessage)null);
        } else if (choseCompsType) {
            setStatus((StatusMessage)null); // hard-wired source types
        } else if (found) {
            int numFound = model.getSourceFiles().size();
            StatusMessage msg;
            if (model.isUnknownSealedPack()) {
                msg = new StatusMessage(addCompsWiz1UnknownSealedPackErrorMsg$, ERR);
            } else if (numFound == 1) {
                msg = new StatusMessage(singular(addCompsWiz1NumCompsFoundTxt$), OK);
            } else {
                // E.g. three found sources give the plural text formatted with 3.
                msg = new StatusMessage(printf(plural(addCompsWiz1NumCompsFoundTxt$), numFound), OK);
            }
            setStatus(msg);
        } else if (! chose) {
            setStatus(new StatusMessage(addCompsWiz1NoSourcesTxt$, ERR));
        } else {
            setStatus(new StatusMessage(addCompsWiz1NoCompoundsFoundTxt$, ERR));
        }
        // Next is allowed for either reference radio, or when sources were found and none is an
        // unknown sealed pack; e.g. one found source with the sealed-pack flag clear enables it.
        setNextEnabled((choseCompsType || (found && ! model.isUnknownSealedPack())));
    }

    /** Start scan for compounds in selected paths (called from multiple locations).
     */
    private void startScan() {
        // Cleared before queueing so later refreshes report the scan's outcome.
        validationPending = false;
        // The task gets an array copy of the chooser's paths at this moment and runs later through
        // the wizard's task runner.
        getWizard().getTaskRunner().invokeLater(new ScanPathsTask(this,
                sourceChooser.getSelectedPaths().toArray(new Path[0])));
    }

    /** Register page-specific listeners.
     */
    private void registerListeners() {
        AddCompsModel model = getWizard().getModel();
        // One handler serves all three radios and the file field, told apart by the event target.
        ActionHandler radioListener = e -> {
            if (e.getTarget() == sourceChooser) {
                // A file choice stores the chooser's paths as the model's chosen files and rescans
                // them.
                model.setChosenFiles(sourceChooser.getSelectedPaths().toArray(new Path[0]));
                startScan();
            } else {
                // A radio change records the import mode and clears chosen files, found sources
                // and pack prints, so results from an earlier mode are not carried into the new
                // one; the model listener below refreshes the page on these changes.
                model.setAddRefComps(compsRadio.isSelected() || simCompsRadio.isSelected());
                model.setRefAreSimulated(simCompsRadio.isSelected());
                model.setChosenFiles((Path[])null);
                model.setSourceFiles(null);
                model.setPackPrints(new HashSet<>());
            }
        };
        compsRadio.setOnAction(radioListener);
        simCompsRadio.setOnAction(radioListener);
        otherImportsRadio.setOnAction(radioListener);
        sourceChooser.setActionHandler(radioListener);
        refreshListener = s -> refreshSummary();
        // Any change to these model properties re-runs refreshSummary, whichever code makes it.
        model.addListener(refreshListener,
                ChangeProperty.SOURCE_FILES,
                ChangeProperty.CHOSEN_FILES,
                ChangeProperty.ADD_REF_COMPS,
                ChangeProperty.REF_ARE_SIMULATED,
                ChangeProperty.UNKNOWN_SEALED_PACK,
                ChangeProperty.PACK_PRINTS);
        stateListener = new PageRefreshListener() {
            @Override public void onRefresh() {
                ChooseFilesStep.this.refreshSummary();
            }
        };
        addListener(stateListener);

        if (showOtherImports) {
            // Drops are accepted for xcpd and pack extensions only.
            DragDropHandler ddHandler = new DragDropHandler(true, XCPD.getExtension(), PACK.getExtension()) {
                @Override protected void onFilesDropped(List<Path> paths) {
                    // Switching the radio first matters: its handler clears the chosen files,
                    // which would otherwise wipe the dropped paths set below.
                    if (! otherImportsRadio.isSelected()) {
                        otherImportsRadio.fire();
                    }
                    sourceChooser.getSelectedPaths().clear();
                    sourceChooser.getSelectedPaths().addAll(paths);
                    // Firing an ActionEvent at the chooser routes the drop through the shared
                    // handler's file-choice branch, which stores the paths and starts a scan.
                    Event.fireEvent(sourceChooser, new ActionEvent());
                }
            };
            setOnDragOver(ddHandler);
            setOnDragDropped(ddHandler);
        }
    }

    /** Unregister page-specific listeners.
     */
    private void unregisterListeners() {
        // Clears every handler and listener set in registerListeners, using the stored instances
        // so the model drops its references to this page.
        compsRadio.setOnAction(null);
        simCompsRadio.setOnAction(null);
        otherImportsRadio.setOnAction(null);
        sourceChooser.setActionHandler(null);
        getWizard().getModel().removeListener(refreshListener);
        removeListener(stateListener);
        setOnDragOver(null);
        setOnDragDropped(null);
    }

    /** Path matcher that matches paths of a recognized source file kind. */
    static final class CompsFileMatcher implements PathMatcher {
        @Override public boolean matches(Path path) {
            // A null path never matches; otherwise a path matches when FileKind.detect recognizes
            // a kind for it.
            return path == null ? false : FileKind.detect(path) != null;
        }
    }
}
