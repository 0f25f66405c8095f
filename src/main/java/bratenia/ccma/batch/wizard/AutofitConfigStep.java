/*
 * A wizard page for batch auto-fit that lets the user pick where locked compounds come from: none,
 * built from a spectrum file's profile with a tolerance window, or read from a CSV/TSV config
 * file. Each radio button enables its own file field. Chooser and radio actions queue background
 * tasks, and each task's onComplete stores its map in one of two page fields and pushes it to the
 * BatchSettings model as overwritten compounds. updateState is where the controls and model are
 * reread, the description, completeness and status are set, and a changed tolerance is written to
 * the model. The tolerance field, the model's config-file property and page refresh all trigger it
 * through listeners that are kept in fields and detached on dispose.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.experiment.LockedCompounds;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.Strings;

/**
 * Keeps one locked-compound map per source, so switching radios can hand the model a map that is
 * already loaded without reading its file again.
 */
final class
AutofitConfigStep
    extends WizardPage<BatchSettings>
{

    /**
     * Supplies the initial directory for every file dialog and the stage that error dialogs belong
     * to.
     */
    private
    ProfilerWindow
        context;

    /**
     * The constructor puts these in one ToggleGroup with the no-config option selected, so at most
     * one is selected and updateState branches on whichever that is.
     */
    private final RadioButton
        noConfigRadio = new RadioButton(ProfilerMessages.batchEditWiz6NoConfigFile$),
        spectrumRadio = new RadioButton(ProfilerMessages.batchEditWiz6FromSpectrum$),
        configFileRadio = new RadioButton(ProfilerMessages.batchEditWiz6ConfigFile$);

    /**
     * Replaced by updateState with the explanation for the selected option and shown inside the
     * titled description panel.
     */
    private final Text
        descriptionText = new Text();

    /**
     * Its action queues SpectrumLoadTask; it is disabled through a binding whenever spectrumRadio
     * is not selected.
     */
    private final FileField
        spectrumChooser;

    /**
     * Its action queues ConfigFileLoadTask; it is disabled whenever configFileRadio is not
     * selected.
     */
    private final FileField
        configFileChooser;

    /**
     * Spectrum tolerance entry, created in buildLayout rather than the constructor, which is why
     * it is not final; updateState copies its value into the model only when the text validates.
     */
    private NumberField
        calibrationSpinner;

    /**
     * Locked compounds last loaded from the config file. It stays empty until ConfigFileLoadTask
     * finishes, and an empty map makes the radio handler queue a reload.
     */
    private SortedMap <ClusterKey, LockedCompounds>
        manualOtmMap = new TreeMap <> (new Comparator()
                                        {
                                            public
                                            int
                                            compareKeys (ClusterKey lhs, ClusterKey rhs)
                                                { return (lhs.compareKey (rhs)); }

                                            // The raw Comparator casts both arguments, so a key
                                            // that is not a ClusterKey fails with
                                            // ClassCastException; ordering follows
                                            // ClusterKey.compareKey.
                                            @Override
                                            public
                                            int
                                            compare (Object lhs, Object rhs)
                                                { return (compareKeys ((ClusterKey) lhs, (ClusterKey) rhs)); }
                                        });

    /**
     * Locked compounds last built from a spectrum file. updateState rebuilds their windows in
     * place when the tolerance changes.
     */
    private SortedMap <ClusterKey, LockedCompounds>
        cnxOtmMap = new TreeMap <> (new Comparator()
                                        {
                                            public
                                            int
                                            compareKeys (ClusterKey lhs, ClusterKey rhs)
                                                { return (lhs.compareKey (rhs)); }

                                            @Override
                                            public
                                            int
                                            compare (Object lhs, Object rhs)
                                                { return (compareKeys ((ClusterKey) lhs, (ClusterKey) rhs)); }
                                        });

    /**
     * Set false once a stored config file is restored or either chooser fires its action.
     */
    private boolean
        firstRun = true;

    /**
     * This and the three listener fields below keep the exact instances registered in
     * bindListeners, so unbindListeners can remove them.
     */
    private
    StateListener
        stateListener;

    private
    ListenerHandle
        activationListener;

    private
    ChangeListener <String>
        calibrationTextListener;

    private
    ChangeListener <Boolean>
        calibrationFocusListener;


    /**
     * buildLayout must run before bindListeners, because it creates calibrationSpinner, which
     * bindListeners attaches listeners to. updateState runs last to set the first description and
     * status.
     */
    public
    AutofitConfigStep (ProfilerWindow context, Wizard <BatchSettings> wizard)
    {
        super ("autofitConfigurationFileStep", wizard,  ProfilerMessages.batchEditWiz6Title$);

        // Fails fast here, since context is dereferenced just below for the dialogs' location.
        Preconditions.checkNotNull (context);

        this.context = context;

        // The main option set

        ToggleGroup stepGroup = new ToggleGroup();
        stepGroup.getToggles().addAll (noConfigRadio, configFileRadio, spectrumRadio);
        // The default option requires no input, so a fresh page starts complete.
        noConfigRadio.setSelected (true);

        FileDialog calibrationChooser = new FileDialog (this.context.getLocation());
        calibrationChooser.setTitle (ProfilerMessages.batchEditWiz6ChooserTitle$);

        FileDialog configFileChooser = new FileDialog (this.context.getLocation());
        configFileChooser.getFilters().addAll (FileDialog.csvFilter, FileDialog.tsvFilter);
        configFileChooser.setSelectedFilter (FileDialog.tsvFilter);

        // Restores the last used config file only when the stored path still exists and is
        // readable; otherwise the chooser and model are left without a file.
        String lastConfigFile = Prefs.getString ("profiler.autofit.configFile");

        if (! "".equals (lastConfigFile)) {

            // Get and test the path, and set it in the wizard model, if found.

            Path filePath = Paths.get (lastConfigFile);

            if (filePath.toFile().exists() && Files.isReadable (filePath)) {

                configFileChooser.setInitialPath (filePath);
                firstRun = false;
                // The model gets the file path here, but its compounds are not read yet; they are
                // loaded the first time configFileRadio is chosen, because manualOtmMap is still
                // empty.
                wizard.getModel().setAutofitConfigFile (filePath);
            }
        }

        this.configFileChooser =
            new FileField (null, configFileChooser, FileField.ChooserMode.FILE_OPEN);
        // Disabling follows the radio automatically, so no handler has to toggle the field.
        this.configFileChooser.disableProperty().bind (Bindings.not (configFileRadio.selectedProperty()));

        // Ask for a spectrum sample for auto-fit.

        String title = ProfilerMessages.batchEditWiz1SourceChooserTitleText$;
        FileDialog cnxChooser = new FileDialog (this.context.getLocation());
        cnxChooser.setTitle (title);
        cnxChooser.getFilters().add (FileDialog.cnxFilter);

        spectrumChooser = new FileField (null, cnxChooser, FileField.ChooserMode.FILE_OPEN);
        // Same binding scheme as the config file field, tied to spectrumRadio.
        spectrumChooser.disableProperty().bind (Bindings.not (spectrumRadio.selectedProperty()));

        buildLayout();
        bindListeners();
        updateState();
    }

    /**
     * Detaches this page's listeners from the controls, the model and the page when the page is
     * disposed.
     */
    @Override
    protected
    void
    onDispose()
    {
        unbindListeners();
    }

    private
    void
    buildLayout()
    {
        // The tolerance is limited to 0.0001 through 0.02.
        NumberRange calibrationRange = NumberRange.ofDouble (0.0001, 0.02, 1, 4);

        calibrationSpinner = new NumberField (calibrationRange);
        // Default tolerance; it reaches the model only after updateState sees valid text on the
        // spectrum branch.
        calibrationSpinner.setValue (0.005);
        calibrationSpinner.setPrefColumnCount (3);

        TextFlow descriptionPane = new StyledTextFlow (descriptionText);
        descriptionPane.setMinHeight (UiScale.scale (6.0));
        descriptionPane.setPrefWidth (UiScale.scale (36.0));

        GridPane gridPane;

        // If the layout is built a second time, the first child is reused as a cleared grid
        // instead of stacking a second grid.
        if (! this.getChildren().isEmpty()) {

            // Use a cleared pre-existing grid-pane as-is.

            gridPane = (GridPane) this.getChildren().get (0);
            gridPane.getChildren().clear();
        }
        else {

            gridPane = new GridPane();
            gridPane.setHgap (UiScale.scale (1.0));
            gridPane.setVgap (UiScale.scale (2.5));
            gridPane.setMaxSize (GridPane.USE_PREF_SIZE, GridPane.USE_PREF_SIZE);

            // Add the grid-pane.

            this.getChildren().add (gridPane);
        }

        // Build the grid-pane content

        Label calibrationLabel1 = new Label (ProfilerMessages.batchEditWiz6MaxTransformWindowLabel1$);
        Label calibrationLabel2 = new Label (ProfilerMessages.batchEditWiz6MaxTransformWindowLabel2$);

        HBox calibrationBox =
            new HBox (UiScale.scale (0.5), calibrationLabel1, calibrationSpinner, calibrationLabel2);

        calibrationBox.setAlignment (Pos.CENTER_LEFT);

        // Rows in order: 0 no-config, 1 spectrum radio, 2 spectrum field, 3 tolerance box, 4
        // config radio, 5 config field, 6 left blank, 7 description.
        int row = 0;

        gridPane.add (noConfigRadio, 0, row++, 2, 1);
        gridPane.add (spectrumRadio, 0, row++, 2, 1);
        // The negative top margin pulls each field up under its radio, and the left inset indents
        // it as a sub-option; the same insets are used for rows 3 and 5.
        GridPane.setMargin (spectrumChooser, new Insets (-UiScale.scale (1.5), 0.0, 0.0, UiScale.scale (2.0)));
        gridPane.add (spectrumChooser, 0, row++, 2, 1);
        GridPane.setMargin (calibrationBox, new Insets (-UiScale.scale (1.5), 0.0, 0.0, UiScale.scale (2.0)));
        gridPane.add (calibrationBox, 0, row++, 2, 1);
        gridPane.add (configFileRadio, 0, row++, 2, 1);
        GridPane.setMargin (configFileChooser, new Insets (-UiScale.scale (1.5), 0.0, 0.0, UiScale.scale (2.0)));
        gridPane.add (configFileChooser, 0, row++, 2, 1);

        // Blank row
        row++;

        TitledBorderPane descriptionPanel =
            new TitledBorderPane (ProfilerMessages.batchEditWiz6DDescriptionLabel$, descriptionPane);

        // The description panel spans three columns while the other rows span two.
        gridPane.add (descriptionPanel, 0, row++, 3, 1);
        gridPane.setPadding (new Insets (0.0, UiScale.scale (2.0), 0.0, UiScale.scale (2.0)));
    }

    private
    void
    bindListeners()
    {
        // Captured once; the lambdas below read and write this same model instance.
        final BatchSettings model = getWizard().getModel();

        // Choosing a spectrum file only queues the load. The map reaches the model later, in the
        // task's onComplete.
        spectrumChooser.setActionHandler
        (
            e ->
            {
                getWizard().getTaskRunner().invokeLater (new SpectrumLoadTask());
                this.firstRun = false;
            }
        );

        configFileChooser.setActionHandler
        (
            e ->
            {
                getWizard().getTaskRunner().invokeLater (new ConfigFileLoadTask());
                this.firstRun = false;
            }
        );

        // One handler serves all three radios and checks which one is now selected. No-config
        // clears the model's compounds; the other two push their page map, even when it is still
        // empty, and updateState then refreshes the page.
        ActionHandler actionHandler =
            e -> {
                     if (noConfigRadio.isSelected()) {
                         model.clearOverwrittenCompounds();
                     }

                     if (configFileRadio.isSelected()) {
                         // Queues a reload only when nothing is loaded yet and a file is chosen. A
                         // map loaded earlier is reused as it is.
                         if (manualOtmMap.size() == 0 && configFileChooser.getSelectedPath() != null)
                             getWizard().getTaskRunner().invokeLater (new ConfigFileLoadTask());

                         // Pushed right away, possibly empty; the queued task's onComplete later
                         // replaces manualOtmMap and pushes the new one.
                         model.setOverwrittenCompounds (manualOtmMap);
                     }

                     if (spectrumRadio.isSelected()) {
                         model.setOverwrittenCompounds (cnxOtmMap);
                     }

                     updateState();
            };

        noConfigRadio.setOnAction (actionHandler);
        configFileRadio.setOnAction (actionHandler);
        spectrumRadio.setOnAction (actionHandler);

        // Typing in the tolerance field re-runs validation and, when the text is valid, the
        // tolerance update in updateState.
        calibrationTextListener = (o, lhs, rhs) -> updateState();
        calibrationSpinner.textProperty().addListener (calibrationTextListener);

        stateListener = s -> updateState();
        // Registered only for AUTOFIT_CONFIG_FILE, so a model change to the config file path, such
        // as the one ConfigFileLoadTask makes, refreshes the page.
        model.addStateListener (stateListener, BatchSettings.Property.AUTOFIT_CONFIG_FILE);

        // Gaining or losing focus also re-evaluates the tolerance field.
        calibrationFocusListener = (o, lhs, rhs) -> updateState();
        calibrationSpinner.focusedProperty().addListener (calibrationFocusListener);

        // Re-evaluates the page each time the wizard refreshes it.
        activationListener =
        new PageRefreshListener()
        {
            @Override
            public void onRefresh() { updateState(); }
        };

        addListener (activationListener);
    }

    /**
     * Clears both chooser handlers and spectrumRadio's action, then removes the four listeners by
     * the stored instances.
     */
    private
    void
    unbindListeners()
    {
        spectrumChooser.setActionHandler (null);
        configFileChooser.setActionHandler (null);
        spectrumRadio.setOnAction (null);
        calibrationSpinner.setOnAction (null);
        calibrationSpinner.textProperty().removeListener (calibrationTextListener);
        getWizard().getModel().removeStateListener (stateListener);
        removeListener (activationListener);
        calibrationSpinner.focusedProperty().removeListener (calibrationFocusListener);
    }

    /**
     * Re-evaluates the page from the selected radio. The no-config and spectrum branches return
     * early. The config file branch either returns with an error or falls through to the log calls
     * at the end.
     */
    private
    void
    updateState()
    {
        BatchSettings model = getWizard().getModel();

        if (noConfigRadio.isSelected()) {

            // Nothing needs to be specified in this case.

            descriptionText.setText (ProfilerMessages.batchEditWiz6AutoDescription$);

            setComplete (true);
            setStatus (ProfilerMessages.batchStepComplete$, MessageLevel.OK);
            return;
        }
        else if (spectrumRadio.isSelected()) {

            descriptionText.setText (ProfilerMessages.batchEditWiz6FromProfileDescription$);

            // Make sure a spectrum is selected.

            Path samplePath = spectrumChooser.getSelectedPath();

            // Without a spectrum file the page cannot complete, whatever the tolerance field
            // holds.
            if (samplePath == null) {

                setComplete (false);
                setStatus (ProfilerMessages.batchNoSpecifiedSpectrumError$, MessageLevel.ERR);
            }
            else if (! calibrationSpinner.isTextValid()) {
                // Shows the field's own error and leaves completeness as it was.
                setStatus (calibrationSpinner.getErrorMessage (false), MessageLevel.ERR);
            }
            else {

                // The tolerance reaches the model only from this branch, after the field
                // validates. SpectrumLoadTask reads it from the model when it runs, so a new value
                // here also gives the locked compounds already loaded their window with it.
                double tolerance = calibrationSpinner.getValue().doubleValue();
                // Only a change rebuilds the windows. For example, with tolerance 0.005 a
                // transform amount of 0.5 becomes the range 0.495 to 0.505, and re-entering 0.005
                // leaves the maps alone.
                if (tolerance != model.getTolerance()) {
                    model.setTolerance (tolerance);
                    cnxOtmMap.replaceAll ((key, locked) -> new LockedCompounds (locked.getTransform(),
                        new DoubleRange (locked.getTransform().getAmount() - tolerance, locked.getTransform().getAmount() + tolerance)));
                    // The rebuilt entries replace the old values in cnxOtmMap, so they reach the
                    // model only through this push.
                    model.setOverwrittenCompounds (cnxOtmMap);
                }

                setComplete (true);
                setStatus (ProfilerMessages.batchStepComplete$, MessageLevel.OK);
            }
            return;
        }
        else if (configFileRadio.isSelected()) {
            descriptionText.setText (ProfilerMessages.batchEditWiz6CustomCalibrationDescription$);

            // Make sure a file is selected.

            Path configFilePath = configFileChooser.getSelectedPath();

            // Checks the chooser first, then the path stored in the model; both must be set before
            // the file itself is tested.
            if (configFilePath == null) {

                setComplete (false);
                setStatus (ProfilerMessages.batchEditWiz6CNoFileSel$, MessageLevel.ERR);
                return;
            }
            else {

                Path configFile = model.getAutofitConfigFile();

                if (configFile == null) {
                    setComplete (false);
                    setStatus (ProfilerMessages.batchEditWiz6CNoFileSel$, MessageLevel.ERR);
                    return;
                }
                else {
                    // A path that was valid earlier, for example one restored from preferences,
                    // can disappear before the wizard continues.
                    if (! Files.exists (configFile)) {
                        setComplete (false);
                        setStatus (ProfilerMessages.fileNoLongerExistsError$, MessageLevel.ERR);
                        return;
                    }
                    else if (Files.isReadable (configFile)) {
                        setComplete (true);
                        setStatus (ProfilerMessages.batchStepComplete$, MessageLevel.OK);
                    }
                    else {
                        // Unreadable file: clear it and re-evaluate the page
                        model.setAutofitConfigFile ((Path) null);
                        // After the model's path is cleared, the page is evaluated again so it
                        // shows the status for no file.
                        updateState();
                    }
                }
            }
        }

        // Debug output
        Log.logIfFalse (true, "----------------------------------------------0");

        // The trailing log calls print the sizes of both page maps and the model's map, or say
        // that one is null. They are reached only from the config file branch, or when no radio is
        // selected.
        if (manualOtmMap != null)
        {
            Log.logIfFalse (true, "otmFromManualFile size =" + manualOtmMap.size());
        }
        else
        {
            Log.logIfFalse (true, "otmFromManualFile is null");
        }

        if (cnxOtmMap != null)
        {
            Log.logIfFalse (true, "otmFromCnx size =" + cnxOtmMap.size());
        }
        else
        {
            Log.logIfFalse (true, "otmFromCnx_ is null");
        }

        if (model.getOverwrittenCompounds() != null)
        {
            Log.logIfFalse (true, "state otm size= " + model.getOverwrittenCompounds().size());
        }
        else
        {
            Log.logIfFalse (true, "state otm is null");
        }
    }

    /**
     * Reads the chosen spectrum file and builds locked compounds from its profile. Missing library
     * compounds produce a warning, while a file that cannot be read or yields no compounds resets
     * the page to no-config.
     */
    private
    class
    SpectrumLoadTask
        extends WizardTask <BatchSettings>
    {

        /**
         * Starts empty, so a spectrum without a profile, or a failed open, hands an empty map to
         * cnxOtmMap.
         */
        private SortedMap <ClusterKey, LockedCompounds>
            overwrites = new TreeMap<> (new Comparator()
                                      {
                                          public
                                          int
                                          compareKeys (ClusterKey lhs, ClusterKey rhs)
                                              { return (lhs.compareKey (rhs)); }

                                          @Override
                                          public
                                          int
                                          compare (Object lhs, Object rhs)
                                              { return (compareKeys ((ClusterKey) lhs, (ClusterKey) rhs)); }
                                      });


        /**
         * Runs without a cancel option.
         */
        private SpectrumLoadTask()
            { super (AutofitConfigStep.this, ProgressHandle.CancelMode.NONE, false, false); }

        @Override
        protected
        void
        doInBackground()
        {
            Path samplePath = spectrumChooser.getSelectedPath();
            CnxFile cnxFile;

            // The file is checked before reading, so failures go to OpenResult.reportError instead
            // of readCnx.
            OpenResult result = CnxFiles.checkStatus (samplePath);

            if (result == OpenResult.SUCCESS) {

                cnxFile = CnxFiles.readCnx (samplePath);

                MetaProfile metaProfile = cnxFile.getMetaprofile();
                // The spectrum is wrapped in a new Spectrum2 before LockedCompounds.fromProfile
                // uses it.
                Spectrum2 spectrum = new Spectrum2 (cnxFile.getSpectrum());

                if (metaProfile != null) {
                    // The locked compounds are built with the model tolerance as it stands when
                    // the task runs; updateState rebuilds their windows when the field holds
                    // another.
                    overwrites = LockedCompounds.fromProfile (spectrum, metaProfile, true,
                                                              AutofitConfigStep.this.getWizard().getModel().getTolerance());

                    // An empty result is treated like a failed open: the model's compounds and the
                    // chooser are cleared, no-config is selected and an error is shown.
                    if (overwrites.isEmpty()) {

                        overwrites.clear();
                        AutofitConfigStep.this.getWizard().getModel().clearOverwrittenCompounds();
                        spectrumChooser.getPathField().setText (null);
                        spectrumChooser.getSelectedPaths().clear();
                        noConfigRadio.setSelected (true);

                        MessageDialog.showError (context.getStage(),
                                                 ProfilerMessages.noProfiledCompoundsInFileError$,
                                                 ProfilerMessages.errorLabel$, true);
                    }
                    else {
                        // Counts the profile's compounds that are absent from the library list and
                        // collects their names, each followed by a tab, for the warning.
                        int missingCount = 0;
                        String missingCompounds = "";
                        Set allCompounds = Set.of (LibraryDatabase.getInstance().listCompounds());
                        for (Compound compound : metaProfile.getConcs()) {
                            if (! allCompounds.contains (compound)) {
                                missingCompounds += compound.getName() + "\t";
                                missingCount++;
                            }
                        }

                        if (missingCount > 0) {
                            // Keep only the leading names when the list is long
                            if (missingCount > 10) {
                                // With more than ten names, the string is cut at the tab position
                                // that indexesOf reports at list index 10.
                                missingCompounds =
                                    missingCompounds.substring (0, StringUtils2.indexesOf (missingCompounds, "\t").get(10));
                            }

                            // Tabs become comma separators and the trailing separator is removed.
                            // For example, Alpha and Beta give "Alpha, Beta".
                            missingCompounds = missingCompounds.replaceAll ("\t", ", ");
                            missingCompounds = Strings.CI.removeEnd (missingCompounds, ", ");

                            // The check is on character length, not name count: "Alpha, Beta" has
                            // 11 characters, so it becomes "Alpha, Beta, ...".
                            if (missingCompounds.length() > 10) missingCompounds = missingCompounds + ", ...";

                            // The message and its title are pluralized when more than one compound
                            // is missing, and the count and names are filled into the message.
                            String msg = ProfilerMessages.printf
                                (
                                    ProfilerMessages.pluralize
                                        (ProfilerMessages.transformMapCreationMissingCompounds$, missingCount > 1),
                                        missingCount,
                                        missingCompounds
                                );

                            // Only a warning: the compounds built in overwrites are kept and still
                            // reach the model in onComplete.
                            MessageDialog.showWarning
                                (
                                    AutofitConfigStep.this.getWizard().getStage(),
                                    msg,
                                    ProfilerMessages.pluralize
                                        (ProfilerMessages.batchEditMissingCompoundsTitle$, missingCount > 1),
                                    true
                                );
                        }
                    }
                }
            }
            else {

                // Clear out any captured overwritten compounds.

                overwrites.clear();
                // Resets the model, the chooser and the radio, so the page falls back to no-config
                // after a failed open.
                AutofitConfigStep.this.getWizard().getModel().clearOverwrittenCompounds();
                spectrumChooser.getPathField().setText (null);
                spectrumChooser.getSelectedPaths().clear();
                noConfigRadio.setSelected (true);

                // Reports the error using the status that checkStatus returned.
                OpenResult.reportError (result, context.getStage());
            }
        }

        /**
         * Swaps in the task's map as cnxOtmMap and pushes it to the model, even after a failure,
         * when the map is empty, then refreshes the page.
         */
        @Override
        protected
        void
        onComplete()
        {
            BatchSettings batchSettings = AutofitConfigStep.this.getWizard().getModel();
            cnxOtmMap = overwrites;
            batchSettings.setOverwrittenCompounds (cnxOtmMap);

            updateState();
        }

        /**
         * The same progress message as ConfigFileLoadTask.
         */
        @Override
        protected
        String
        getMessage()
            { return (ProfilerMessages.batchEditWiz2ReadingProfiledDelayMsg$); }
    }

    /**
     * Reads locked compounds from the chosen config file and records its path in the model.
     * Unreadable or invalid files reset the page to no-config.
     */
    private
    class
    ConfigFileLoadTask
        extends WizardTask <BatchSettings>
    {

        /**
         * Replaced by fromFile's result when the file can be read; otherwise it stays an empty
         * map.
         */
        private SortedMap <ClusterKey, LockedCompounds>
            overwrites = new TreeMap<> (new Comparator()
                                      {
                                          public
                                          int
                                          compareKeys (ClusterKey lhs, ClusterKey rhs)
                                              { return (lhs.compareKey (rhs)); }

                                          @Override
                                          public
                                          int
                                          compare (Object lhs, Object rhs)
                                              { return (compareKeys ((ClusterKey) lhs, (ClusterKey) rhs)); }
                                      });

        /**
         * Runs without a cancel option, like SpectrumLoadTask.
         */
        private ConfigFileLoadTask()
            { super (AutofitConfigStep.this, ProgressHandle.CancelMode.NONE, false, false); }

        @Override
        protected
        void
        doInBackground()
        {
            Path selectedPath = configFileChooser.getSelectedPath();

            // A file without read permission is rejected before parsing.
            if (selectedPath.toFile().canRead()) {

                // A null result means the file held no valid entries. It is replaced by an empty
                // map so onComplete still has a map to store.
                overwrites = LockedCompounds.fromFile (selectedPath, null, null);

                if (overwrites == null) {
                    // Create an empty compound-overwrite map
                    overwrites = new TreeMap<> (new Comparator() {
                                          public
                                          int
                                          compareKeys (ClusterKey lhs, ClusterKey rhs)
                                              { return (lhs.compareKey (rhs)); }

                                          @Override
                                          public
                                          int
                                          compare (Object lhs, Object rhs)
                                              { return (compareKeys ((ClusterKey) lhs, (ClusterKey) rhs)); }
                                      });
                    // Clears after the new empty map is assigned, so this clears that map, not one
                    // from an earlier load.
                    clearSelection();

                    MessageDialog.showError (context.getStage(),
                                             ProfilerMessages.novalidClusterOverwriteFoundInFileError$,
                                             ProfilerMessages.errorLabel$, true);
                }
                else {
                    // Record the new file-path in the Wizard model
                    AutofitConfigStep.this.getWizard().getModel().setAutofitConfigFile (selectedPath);
                }
            }
            else {
                overwrites.clear();
                clearSelection();

                MessageDialog.showError (context.getStage(),
                                         ProfilerMessages.noReadPermissionError$,
                                         ProfilerMessages.errorLabel$, true);
            }
        }

        /**
         * Undoes a config file selection: empties this task's map, clears the model's compounds
         * and path, empties the chooser and falls back to no-config.
         */
        private
        void
        clearSelection()
        {
            overwrites.clear();
            AutofitConfigStep.this.getWizard().getModel().clearOverwrittenCompounds();
            AutofitConfigStep.this.getWizard().getModel().setAutofitConfigFile ((Path) null);

            configFileChooser.getSelectedPaths().clear();
            configFileChooser.getPathField().setText (null);

            noConfigRadio.setSelected (true);
        }

        /**
         * Swaps in the task's map as manualOtmMap and pushes it to the model. An empty map after a
         * failure makes the next selection of configFileRadio reload the file if one is chosen.
         */
        @Override
        protected
        void
        onComplete()
        {
            BatchSettings batchSettings = AutofitConfigStep.this.getWizard().getModel();
            manualOtmMap = overwrites;
            batchSettings.setOverwrittenCompounds (manualOtmMap);

            updateState();
        }

        /**
         * The same progress message as SpectrumLoadTask.
         */
        @Override
        protected
        String
        getMessage()
            { return (ProfilerMessages.batchEditWiz2ReadingProfiledDelayMsg$); }
    }
}
