/*
 * Builds the batch-edit wizard page where the user picks which compounds the batch works on: all
 * profiled compounds, compounds read from a profiled CNX file, the reference set for one
 * frequency, or an installed non-reference compound set. Four radio buttons share one toggle
 * group, and each choice enables only its own input control. Each choice is written to the shared
 * BatchSettings model as its compound source. Listeners attached in the constructor keep the
 * model, the summary text and the compound-set list in step, and onDispose detaches them. Reading
 * a CNX file runs as a background WizardTask whose results reach the model in onComplete.
 * updateSummary rebuilds the title, status message and completion flag from the model after every
 * change.
 */
package bratenia.ccma.batch.wizard;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.device.CompoundChangeListener;
import bratenia.ccma.device.SetLibraryListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ProfiledCompound;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.compoundset.CompoundSetComboBox;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

import org.apache.commons.lang3.Strings;

/**
 * Wizard page bound to the shared BatchSettings model; the constructor must run before onEnter
 * because onEnter lays out controls the constructor builds and wires.
 */
final class BatchEditCompSourcePage extends WizardPage<BatchSettings> {

    private final RadioButton allProfiledRadio = new RadioButton(batchEditWiz3allProfiledChoice$);
    private final RadioButton refCompsRadio = new RadioButton(batchEditWiz3refCompsChoice$);
    private final RadioButton compoundSetRadio = new RadioButton(batchEditWiz3compoundSetChoice$);
    private final RadioButton fromProfiledCnxRadio = new RadioButton(batchEditWiz3fromProfiledCNXChoice$);
    private final CheckBox transformsCheckBox =
            new CheckBox(batchEditWiz3transformsFromProfiledCheckboxTxt$);
    private final ComboBox<Integer> refFreqCombo = new ComboBox<>();
    private final FileField fileChooser;
    /**
     * Metaprofile and spectrum from the last CNX file read by ReadProfiledTask; updateSummary
     * copies them into the model as ideal transforms and clears them when another source is
     * chosen.
     */
    private MetaProfile cachedProfile = null;
    private Spectrum2 cachedProfileSource = null;
    private final CompoundSetComboBox compoundSetCombo = new CompoundSetComboBox();

    /**
     * Kept as fields so unbindListeners can remove the exact instances that bindListeners
     * registered.
     */
    private StateListener modelListener;
    private ListenerHandle pageObserver;
    private SetLibraryListener compoundListener;

    /**
     * refFreqs is a sorted set, so the combo items are in ascending order and the last item is the
     * highest frequency; the initial combo value depends on that order.
     */
    BatchEditCompSourcePage(ProfilerWindow profiler, Wizard<BatchSettings> wizard,
            SortedSet<Integer> refFreqs) {
        super("chooseCompSource", wizard, batchEditWiz3Summary$);
        Preconditions.checkNotNull(profiler);

        FileDialog dlg = new FileDialog(profiler.getLocation());
        dlg.getFilters().add(FileDialog.cnxFilter);
        fileChooser = new FileField(null, dlg, FileField.ChooserMode.FILE_OPEN);

        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(allProfiledRadio, refCompsRadio, compoundSetRadio, fromProfiledCnxRadio);

        // Disable the CNX file chooser and the transforms check box unless the profiled CNX
        // option is selected; the check box starts unchecked.
        fileChooser.disableProperty().bind(
                Bindings.not(fromProfiledCnxRadio.selectedProperty()));
        transformsCheckBox.disableProperty().bind(
                Bindings.not(fromProfiledCnxRadio.selectedProperty()));
        transformsCheckBox.setSelected(false);

        refFreqCombo.disableProperty().bind(Bindings.not(refCompsRadio.selectedProperty()));
        compoundSetCombo.disableProperty().bind(Bindings.not(compoundSetRadio.selectedProperty()));

        // Only let compound set option be active if there are non-reference pack compound sets installed.
        compoundSetRadio.disableProperty().bind(Bindings.isEmpty(compoundSetCombo.getItems()));

        populateCompoundSet();

        refFreqCombo.setMinWidth(UiScale.scale(6.0));
        // parse always returns null, so the combo only renders frequencies through the message
        // format and never turns typed text back into a value.
        refFreqCombo.setConverter(new StringConverter<Integer>() {
            public String format(Integer freq) {
                return ProfilerMessages.printf(batchEditWiz3refCompsComboText$, freq);
            }

            public Integer parse(String str) {
                return null;                  // No conversion from text
            }

            @Override
            public Integer fromString(String str) {
                return parse(str);
            }

            @Override
            public String toString(Integer obj) {
                return format(obj);
            }
        });
        refFreqCombo.getItems().setAll(refFreqs);

        // Init the selected reference frequency to the user's last saved selection, if available
        // and present in the option list.  Otherwise, choose the highest frequency available as
        // the default.
        if (!refFreqCombo.getItems().isEmpty()) {
            // The last frequency saved by onDispose is reused only if it is still in the list,
            // e.g. a saved value that is not among the items is ignored and the fallback search
            // runs.
            int modalFreq = Prefs.getInt("profiler.batchedit.reffreq"); // NON-NLS
            Integer selection = null;
            if (refFreqCombo.getItems().contains(modalFreq)) {
                selection = modalFreq;
            }

            // Look up refs and confirm they're present and bindable. If not, default to the
            // highest frequency bindable ref installed.
            SetLibrary localDb = LibraryDatabase.getCompoundSets();
            if (selection == null) {
                // Walks from the highest frequency down and stops at the first one whose reference
                // set is installed; with items 400, 500, 600 and only 500 installed, the loop
                // tries 600 and then picks 500.
                for (int i = refFreqCombo.getItems().size()-1; i >= 0; i--) {
                    int freq = refFreqCombo.getItems().get(i);
                    if (localDb.findByFrequency(freq) != null) {
                        selection = freq;
                        break;
                    }
                }

                // Somehow we do not have any usable reference compounds installed;
                // default to highest frequency available.
                if (selection == null) {
                    // Reached only when no listed frequency has an installed set; the combo then
                    // shows the highest one and referenceCompound later returns a
                    // MissingCompoundSet for it.
                    selection = refFreqCombo.getItems().get(refFreqCombo.getItems().size() - 1);
                }
            }

            refFreqCombo.setValue(selection);
        }

        bindListeners();
        updateSummary();
    }

    @Override
    protected void onDispose() {
        // The frequency is saved only when the wizard was not cancelled and the reference option
        // is the chosen source, so the next wizard starts from the last frequency actually used.
        if (!getWizard().isCancelled()) {
            if (refCompsRadio.isSelected()) {
                Prefs.setValue("profiler.batchedit.reffreq", (Object) refFreqCombo.getValue());  // NON-NLS
            }
        }
        // Listeners are attached in the constructor and removed here, when the wizard is torn
        // down. They must be detached so the library and model do not keep notifying a page that
        // is no longer shown.
        unbindListeners();
    }

    @Override
    protected void onEnter() {
        super.onEnter();

        // Defaults while trying to determine what the most likely choice should be.
        final BatchSettings.Operation op = getWizard().getModel().getOperation();
        // Chooses a default only when no radio is selected yet, so a choice made before leaving
        // and returning to the page is kept; fire() selects the button and raises its action, so
        // the shared handler writes the matching compound source to the model.
        if (allProfiledRadio.getToggleGroup().getSelectedToggle() == null) {
            switch (op) {
                case AUTO_FIT:           // fallthrough
                case SCALE_CONC:         // fallthrough
                case LINEAR_FIT:         // fallthrough
                case SNAP_COMPOUNDS:     // fallthrough
                    allProfiledRadio.fire();
                    break;
                default:
                    fromProfiledCnxRadio.fire();
            }
        }
        // Apply some minor layout on first time through.
        GridPane grid;
        // On re-entry the existing grid is emptied and refilled rather than replaced, so the page
        // keeps a single child and the row layout can change with the current operation.
        if (!getChildren().isEmpty()) {
            grid = (GridPane) getChildren().get(0);
            grid.getChildren().clear();
        }
        else {
            grid = new GridPane();
            grid.setHgap(UiScale.scale(1.0));   // Specified in ems
            grid.setVgap(UiScale.scale(2.5));
            grid.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            getChildren().add(grid);
        }

        compoundSetRadio.setMinWidth(Region.USE_PREF_SIZE);
        compoundSetCombo.setMinWidth(UiScale.scale(14.0));

        Pane refCompsBox;
        // The HBox still holds the radio and frequency combo after the grid is cleared, so a
        // second HBox is not built; reusing it avoids moving those controls into a new parent.
        if (refCompsRadio.getParent() == null) {
            refCompsBox = new HBox(UiScale.scale(1.0), refCompsRadio, refFreqCombo);
            ((HBox) refCompsBox).setAlignment(Pos.BASELINE_LEFT);
            refCompsBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        }
        else { // Wizard being reentered, parents have already been set so reuse the box reference
            refCompsBox = (Pane) refCompsRadio.getParent();
        }

        // Rows are numbered as they are added; without the transforms check box the rows are 0 all
        // profiled, 1 CNX radio, 2 file chooser, 3 reference box, 4 compound set, and with it the
        // last two move to 4 and 5.
        int count = 0;
        grid.add(allProfiledRadio, 0, count++, 2, 1);
        grid.add(fromProfiledCnxRadio, 0, count++, 2, 1);
        // Nudge filechooser text field up a bit so it tracks the radio button better.
        GridPane.setMargin(fileChooser, new Insets(-UiScale.scale(1.5), 0, 0, UiScale.scale(2.0)));
        grid.add(fileChooser, 0, count++, 2, 1);
        GridPane.setMargin(transformsCheckBox,
                new Insets(-UiScale.scale(1.5), 0,0, UiScale.scale(2.0)));

        // The transforms check box is only laid out for the legacy auto-fit operation; for other
        // operations it stays off the page.
        if (op == BatchSettings.Operation.LEGACYAUTO_FIT) {
            grid.add(transformsCheckBox, 0, count++, 2, 1);
        }

        grid.add(refCompsBox, 0, count++, 2, 1);
        // The compound set radio and its combo share the final row in two columns, while every
        // earlier row spans both columns.
        grid.add(compoundSetRadio, 0, count);
        grid.add(compoundSetCombo, 1, count);

        grid.setPadding(new Insets(0, UiScale.scale(2.0), 0, UiScale.scale(2.0)));
        updateSummary();
    }

    /**
     * Returns the installed reference set for the chosen frequency, or a MissingCompoundSet
     * placeholder carrying that frequency, so the model never gets a null source from this option.
     */
    private CompoundSet referenceCompound() {
        CompoundSet refcs = LibraryDatabase.getCompoundSets().findByFrequency(refFreqCombo.getValue());
        return refcs != null ? refcs : new BatchSettings.MissingCompoundSet(refFreqCombo.getValue());
    }

    private void bindListeners() {
        BatchSettings model = getWizard().getModel();

        // One handler serves all four radios and maps whichever is selected to the model's
        // compound source; the final branch covers the profiled CNX option.
        ActionHandler actionHandler = e -> {
            if (allProfiledRadio.isSelected()) {
                // Use a no-op batch set to represent the special-case "batch all profiled" option:
                model.setCompoundSrc(BatchSettings.allProfiled);
                model.setCompounds(Collections.emptySet());
            }
            else if (refCompsRadio.isSelected()) {
                model.setCompoundSrc(referenceCompound());
            }
            else if (compoundSetRadio.isSelected()) {
                model.setCompoundSrc(compoundSetCombo.getValue());
            }
            else {  // Use empty set as indicator that profiled CNX is the source
                model.setCompoundSrc(BatchSettings.emptyMpSet);
            }
        };

        allProfiledRadio.setOnAction(actionHandler);
        refCompsRadio.setOnAction(actionHandler);
        compoundSetRadio.setOnAction(actionHandler);
        fromProfiledCnxRadio.setOnAction(actionHandler);

        // Choosing a file does not read it here; the read is queued on the wizard's task runner as
        // a ReadProfiledTask.
        fileChooser.setActionHandler(e -> getWizard().getTaskRunner().invokeLater(new ReadProfiledTask()));

        transformsCheckBox.setOnAction(e -> updateSummary());

        // Changing the frequency updates the model only while the reference option is chosen and a
        // value exists, so the source is not switched behind another selection.
        refFreqCombo.setOnAction(e -> {
            if (refFreqCombo.getValue() != null && refCompsRadio.isSelected()) {
                model.setCompoundSrc(referenceCompound());
            }
        });

        compoundSetCombo.setOnAction(e -> {
            if (compoundSetCombo.getValue() != null && compoundSetRadio.isSelected()) {
                model.setCompoundSrc(compoundSetCombo.getValue());
            }
        });

        // Subscribed to both compound source and operation changes; only an operation change can
        // re-select a radio, and every notification ends by rebuilding the summary.
        modelListener = property -> {
            if (BatchSettings.Property.EDIT_OPERATION.equals(property)) {
                BatchSettings.Operation op = model.getOperation();
                if (EnumSet.of(BatchSettings.Operation.AUTO_FIT, BatchSettings.Operation.SCALE_CONC,
                        BatchSettings.Operation.LINEAR_FIT, BatchSettings.Operation.SNAP_COMPOUNDS).contains(op)) {
                    // Firing only when the button is not yet selected avoids re-running the action
                    // handler and rewriting a source that is already in place.
                    if (!fromProfiledCnxRadio.isSelected()) {
                        fromProfiledCnxRadio.fire();
                    }
                }
                else if (!allProfiledRadio.isSelected()) {
                    allProfiledRadio.fire();
                }
            }
            updateSummary();
        };
        model.addStateListener(modelListener, BatchSettings.Property.COMPOUND_SRC, BatchSettings.Property.EDIT_OPERATION);

        pageObserver = new PageRefreshListener() {
            @Override
            public void onRefresh() {
                updateSummary();
            }
        };
        addListener(pageObserver);

        // Wakeup if a change is made to the compound library so the compound set combo box
        // can track the content.
        compoundListener = new CompoundChangeListener() {
            @Override
            public void onCompoundChanged(CompoundSet cs, String changeType) {
                // Only changes whose set is a ProfiledCompound rebuild the combo list; other
                // library changes are ignored here.
                if (cs instanceof ProfiledCompound) {
                    populateCompoundSet();
                }
            }
        };
        LibraryDatabase.getCompoundSets().addChangeListener(compoundListener);
    }

    /**
     * Clears every handler and listener set in bindListeners, including the library listener,
     * which would otherwise keep calling populateCompoundSet for this page.
     */
    private void unbindListeners() {
        allProfiledRadio.setOnAction(null);
        transformsCheckBox.setOnAction(null);
        refCompsRadio.setOnAction(null);
        compoundSetRadio.setOnAction(null);
        fromProfiledCnxRadio.setOnAction(null);
        refFreqCombo.setOnAction(null);
        compoundSetCombo.setOnAction(null);
        fileChooser.setActionHandler(null);
        getWizard().getModel().removeStateListener(modelListener);
        removeListener(pageObserver);
        LibraryDatabase.getCompoundSets().removeChangeListener(compoundListener);
    }

    /**
     * Reads the chosen CNX file off the UI flow and hands its profiles and a compound source built
     * from them to the model in onComplete.
     */
    private class ReadProfiledTask extends WizardTask<BatchSettings> {

        /**
         * Starts as the empty sentinel set, so a file with no metaprofiles leaves the model on the
         * sentinel and updateSummary then reports the selected file as unusable.
         */
        private CompoundSet defaultCompound = BatchSettings.emptyMpSet;

        private ArrayList<MetaProfile> profiledCompounds = new ArrayList<>();
        private ReadProfiledTask() {
            super(BatchEditCompSourcePage.this, ProgressHandle.CancelMode.NONE, false, false);
        }

        @Override
        protected String getMessage() {
            return batchEditWiz2ReadingProfiledDelayMsg$;
        }

        @Override
        protected void doInBackground() {
            // The cache fields of the enclosing page are set here only when the file holds
            // metaprofiles; otherwise the previous cache is left as is.
            final CnxFile cnx = CnxFiles.readCnx(fileChooser.getSelectedPath());
            profiledCompounds = cnx.getMetaprofiles();
            final MetaProfile mProfile = cnx.getMetaprofile();
            final Spectrum2 source = new Spectrum2(cnx.getSpectrum());
            if (!profiledCompounds.isEmpty()) {
                cachedProfile = mProfile;
                cachedProfileSource = source;

                Set<Compound> ids = mProfile.getConcs();
                Set<Compound> tmpIds = mProfile.getConcs();
                // The library check runs only for operations that need a fit; other operations
                // take every compound of the metaprofile.
                if (getWizard().getModel().needsFit()) {
                    // Check if all the peak ID compounds are loaded into the library.  If any are
                    // not found, then the user is warned that these compounds will not be
                    // included in the operation.
                    LibraryDatabase database = LibraryDatabase.getInstance();
                    String missingCompounds = "";
                    for (Compound id : ids) {
                        if (!database.containsCompound(id)) {
                            tmpIds.remove(id);
                            missingCompounds += id.getName() + "\t";
                        }
                    }

                    // The count of compounds not found in the library; zero means no warning is
                    // shown.
                    int removeLen = ids.size() - tmpIds.size();
                    if (removeLen != 0) {

                        // limit compound names to no more than 10
                        if (removeLen > 10) {
                            // Keeps the first ten names by cutting at the tenth tab; with twelve
                            // missing names A to L, the text is cut to A through J with no
                            // trailing tab.
                            List<Integer> indexes = StringUtils2.indexesOf(missingCompounds, "\t");
                            missingCompounds = missingCompounds.substring(0, indexes.get(9));
                        }

                        // mark a truncated list with an ellipsis
                        String compoundNames = missingCompounds.replaceAll("\t", ", ");
                        // With ten or fewer names the trailing tab has become a trailing comma and
                        // space, which is stripped here; a truncated list has none, so this leaves
                        // it unchanged.
                        String commaRemoved = Strings.CI.removeEnd(compoundNames, ", ");
                        if (removeLen > 10) {
                            commaRemoved = commaRemoved + ", ...";
                        }
                        // The singular or plural message form is chosen by whether more than one
                        // compound is missing, and the count and name list fill its placeholders.
                        String message = printf(pluralize(batchEditMissingCompounds$, removeLen > 1), removeLen, commaRemoved);
                        MessageDialog.showWarning(getWizard().getStage(), message,
                                pluralize(batchEditMissingCompoundsTitle$, removeLen > 1), true);
                    }
                }
                // The source set is built only from compounds that passed the library check, or
                // from all of them when no fit is needed.
                defaultCompound = BatchSettings.createMpSet(tmpIds);
            }

        }

        @Override
        protected void onComplete() {
            // Pushes the read profiles and the new source into the model and then refreshes the
            // summary so the status reflects the file just read.
            BatchSettings model = getWizard().getModel();
            model.setBatchProfiles(profiledCompounds);
            model.setCompoundSrc(defaultCompound);
            updateSummary();
        }
    }

    /**
     * Fills the compound set combo with every set except the reference packs, by passing their
     * UUIDs as exclusions; an empty result disables the compound set radio through its binding.
     */
    private void populateCompoundSet() {
        SetLibrary compSetService = LibraryDatabase.getCompoundSets();
        Set<Integer> frequencies = ReferencePacks.availableFrequencies(true);
        List uuids = new ArrayList<>();
        for (int freq : frequencies) {
            uuids.add(compSetService.findByFrequency(freq).getUuid());
        }
        compoundSetCombo.getExcludedIds().setAll(uuids);

        // Select the first available compound set.
        if (!compoundSetCombo.getItems().isEmpty()) {
            // Picks the first remaining set so the combo has a value whenever the option can be
            // chosen.
            compoundSetCombo.setValue(compoundSetCombo.getItems().get(0));
        }
    }

    /**
     * Recomputes transforms, title, status message and completion from the model and the radio
     * state; it runs after every relevant UI or model change.
     */
    private void updateSummary() {
        BatchSettings settings = getWizard().getModel();
        CompoundSet compoundSrc = settings.getCompoundSrc();
        boolean allProf = settings.isAllProfiled();

        // If we aren't using a profiled source, clear any stored mp information.
        if (!fromProfiledCnxRadio.isSelected()) {
            // Dropping the file selection and cache here means returning to the CNX option
            // requires choosing a file again.
            fileChooser.getSelectedPaths().clear();
            cachedProfile = null;
            cachedProfileSource = null;
        }

        // Transforms from the CNX file are applied only when all three hold: CNX option chosen,
        // check box ticked and a profile cached; any other state clears them in the model.
        if (fromProfiledCnxRadio.isSelected() && transformsCheckBox.isSelected()
                && cachedProfile != null) {
            settings.setIdealMpTransforms(cachedProfile);
            settings.setIdealSpectrumTransforms(cachedProfileSource);
        }
        else {
            // Load remembered transform behavior turned off or no active CNX, so clear any prior
            // saved data.
            settings.setIdealMpTransforms((MetaProfile) null);
            settings.setIdealSpectrumTransforms((Spectrum2) null);
        }

        String title = null;
        switch (settings.getOperation()) {
            case AUTO_FIT:
                title = printf(batchEditWiz3Summary$, batchEditWiz3FitSummaryString$);
                break;
            case SCALE_CONC:
                title = printf(batchEditWiz3Summary$, batchEditWiz3ScaleSummaryString$);
                break;
            case LINEAR_FIT:
                title = printf(batchEditWiz3Summary$, batchEditWiz3FitSummaryString$);
                break;
            case SNAP_COMPOUNDS:
                title = printf(batchEditWiz3Summary$, batchEditWiz3SnapSummaryString$);
                break;
            case LEGACYAUTO_FIT:
                title = printf(batchEditWiz3Summary$, batchEditWiz3FitSummaryString$);
                break;
            case STAR:
                title = printf(batchEditWiz3Summary$, batchEditWiz3StarSummaryString$);
                break;
            case CONC_LOCKS:
                title = printf(batchEditWiz3Summary$, batchEditWiz3ConcLockSummaryString$);
                break;
            case PEAK_ANNOTATIONS:
                title = printf(batchEditWiz3Summary$, batchEditWiz3PeakAnnotationsSummaryString$);
                break;
            case PIN:
                title = printf(batchEditWiz3Summary$, batchEditWiz3PinSummaryString$);
                break;
            case COLOR:
                title = printf(batchEditWiz3Summary$, batchEditWiz3ColorSummaryString$);
                break;
            case CLEAR:
                title = printf(batchEditWiz3Summary$, batchEditWiz3ClearSummaryString$);
                break;
            case AUTOMATIC_PH:
                title = printf(batchEditWiz3Summary$, batchEditWiz3PhSummaryString$);
                break;
            case IMPORT_PROFILE:
                // The profile import operation gets an empty title, while operations not listed
                // leave the title null.
                title = "";
                break;
            default:
                break;
        }
        setSummary(title);

        // The compounds the chosen source resolves to; its emptiness decides both the status
        // branch and whether the page can complete.
        Set<?> compoundsFor = LibraryDatabase.getCompounds().getCompoundsFor(compoundSrc, true);

        StatusMessage statusMsg = null;
        // True only for the placeholder set that stands for reference
        // compounds not yet installed. It still lets the page complete, so the batch can proceed
        // and point the user to an install.
        boolean missingCompoundSet = (compoundSrc instanceof BatchSettings.MissingCompoundSet);
        // Once the wizard is finished no status is built, so the message is cleared.
        if (!getWizard().isFinished()) {
            // Identity comparison against the sentinel: with a file already chosen it means the
            // file yielded nothing usable, otherwise the user has not chosen one yet.
            if (compoundSrc == BatchSettings.emptyMpSet) {
                if (fileChooser.getSelectedPath() != null) {
                    statusMsg = new StatusMessage(batchEditWiz3badProfiledCNXMsg$, MessageLevel.ERR);
                }
                else {
                    statusMsg = new StatusMessage(batchEditWiz3chooseProfiledCNXMsg$, MessageLevel.INFO);
                }
            }
            else if (compoundsFor.isEmpty()) {
                if (settings.isEmptyMpSet()) {
                    // empty profiled source content was passed, give a better message
                    statusMsg = new StatusMessage(batchEditWiz3noProfiledCompsMsg$, MessageLevel.ERR);
                }
                else if (missingCompoundSet) {
                    statusMsg = new StatusMessage(
                            printf(batchEditWiz3RefCompsToInstallMsg$, refFreqCombo.getValue()), MessageLevel.OK);
                }
                else if (!allProf) {
                    statusMsg = new StatusMessage(batchEditWiz3emptyCompSetMsg$, MessageLevel.ERR);
                }
            }
            else if (settings.isEmptyMpSet()
                    && settings.getCnxFiles().contains(fileChooser.getSelectedPath())
                    && settings.getOperation() != BatchSettings.Operation.AUTOMATIC_PH) {
                // Warns when the profiled CNX file is also one of the batch's files, except for
                // the automatic pH operation.
                statusMsg = new StatusMessage(batchEditWiz3ProfiledInBatchOperationMsg$, MessageLevel.WARN);
            }
            else {
                // Normal case: reports how many compounds the batch will use, with the plural form
                // when there is more than one.
                statusMsg = new StatusMessage(
                        printf(pluralize(batchEditWiz3NumCompsMsg$, compoundsFor.size() > 1),
                                compoundsFor.size()), MessageLevel.OK);
            }
        }
        setStatusMessage(statusMsg);
        // The page can complete for all profiled compounds or a placeholder reference set even
        // when no compounds resolve, and otherwise only when at least one compound does.
        setComplete(allProf || missingCompoundSet || !compoundsFor.isEmpty());
    }
}
