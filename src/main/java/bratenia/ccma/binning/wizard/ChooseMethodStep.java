/*
 * Lets the user choose how spectra are binned and writes the choice into the wizard's shared
 * BinningConfig. There are three methods: standard (a ppm range split either by bin size or by bin
 * count), targeted (a compound set), or custom (bins read from a file). Control actions and text
 * listeners write into the config. The config's listener then calls refreshFromModel, which copies
 * the config back into the controls and ends in validateInputs, which sets the status line and
 * whether the page is valid. Choosing a custom file queues LoadBinsTask on the wizard's task
 * runner, which reads the bins in the background and stores them in the config when it completes.
 * The constructor builds the controls before attaching listeners, and onDispose removes every
 * listener again.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.binning.BinDefFileIO;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.compoundset.CompoundSetComboBox;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.core.ui.controls.fields.validation.RangeStatus;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle.CancelMode;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.binning2.Bin;
import bratenia.ccma.binning2.BinUtils;
import bratenia.ccma.binning.wizard.BinningConfig.BinningMethod;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The step of the {@code BinningWizard} for specifying parameters related to the binning methodology.
 *
 */
final class ChooseMethodStep extends WizardPage<BinningConfig>
{
    /**
     * The allowed bounds of the binning range field, taken from {@code BinningConfig.DEFAULT_EXCLUDED_RANGE}.
     */
    public static final NumberRange BIN_SIZE_RANGE = NumberRange.ofDouble(
            BinningConfig.DEFAULT_EXCLUDED_RANGE.lowerValue().doubleValue(),
            BinningConfig.DEFAULT_EXCLUDED_RANGE.upperValue().doubleValue(),
            1, 2);

    // Radio buttons for selecting binning method
    private final RadioButton numBinsRadio = new RadioButton(ProfilerMessages.binningWiz3NumBinsRadioButtonText$);
    private final RadioButton sizeBinsRadio = new RadioButton(ProfilerMessages.binningWiz3SizeBinsRadioButtonText$);
    private final RadioButton standardRadio = new RadioButton(ProfilerMessages.binningWiz3StandardRadioButtonText$);
    private final RadioButton targetedRadio = new RadioButton(ProfilerMessages.binningWiz3TargetedRadioButtonText$);
    private final RadioButton customRadio = new RadioButton(ProfilerMessages.binningWiz3CustomRadioButtonText$);
    /**
     * The 100000 upper bound is the same bin-count cap that refreshFromModel and validateInputs
     * apply.
     */
    private final NumberField numBinsField = new NumberField(NumberRange.ofInt(1, 100000));
    private final NumberRangeField binSizeRangeField;
    /**
     * The 0.0001 lower bound is the same minimum bin size that validateInputs and the handlers
     * check against a computed size. The upper bound is the length of the default excluded range.
     */
    private final NumberField binSizeField = new NumberField(
            NumberRange.ofDouble(0.0001, BinningConfig.DEFAULT_EXCLUDED_RANGE.length(), 1, 5));
    private final CompoundSetComboBox compoundSetChooser;
    private final FileField customFileChooser;
    /**
     * Set by the model listener when CUSTOM_BIN_FILE changes, read by onEnter to queue a load, and
     * reset in LoadBinsTask.onComplete.
     */
    private boolean loadPending = false;

    // Cached listeners
    private ChangeListener<String> inputListener;
    /**
     * These are kept in fields so that detachListeners can remove exactly the instances that
     * attachListeners registered.
     */
    private StateListener modelListener;
    private ListenerHandle stepListener;
    private ChangeListener<Boolean> focusListener;

    /**
     * Creates a new {@code ChooseMethodStep} wizard page with the specified parent window and wizard.
     *
     * @param parent  the parent window owning this wizard page
     * @param wizard  the wizard containing this page
     */
    public ChooseMethodStep(final ProfilerWindow parent, final BinningWizard wizard)
    {
        super("chooseMethodStep", wizard, ProfilerMessages.binningWiz3Summary$);
        // Only the default directory of parent is used, but a null parent fails here before any
        // control is built.
        Preconditions.checkNotNull(parent);

        // File chooser for the custom bin definition file
        final FileDialog chooser = new FileDialog(parent.getDefaultDirectory());
        chooser.setTitle(ProfilerMessages.binningWiz3CustomChooserTitle$);
        chooser.getFilters().add(FileDialog.tsvFilter);
        this.customFileChooser = new FileField(null, chooser, FileField.ChooserMode.FILE_OPEN);
        this.compoundSetChooser = new CompoundSetComboBox();
        this.binSizeRangeField = new NumberRangeField(BIN_SIZE_RANGE, 1.0);
        // This is only a starting value; refreshFromModel, called from buildControls, replaces it
        // with the config's range.
        this.binSizeRangeField.setValue(BinningConfig.DEFAULT_BINNING_RANGE);

        // Put the radio buttons into groups
        this.standardRadio.setToggleGroup(new ToggleGroup());
        this.targetedRadio.setToggleGroup(this.standardRadio.getToggleGroup());
        this.customRadio.setToggleGroup(this.standardRadio.getToggleGroup());

        // Size and count get a group of their own, so switching between them leaves the method
        // selection alone.
        this.sizeBinsRadio.setToggleGroup(new ToggleGroup());
        this.numBinsRadio.setToggleGroup(this.sizeBinsRadio.getToggleGroup());
        // Controls are filled from the config before the text listeners exist, so these initial
        // setValue calls do not echo back into the config.
        buildControls();
        attachListeners();
    }

    @Override
    protected void onDispose()
    {
        // Listeners come off before the combo box is disposed, so no handler runs against a
        // disposed control.
        detachListeners();
        compoundSetChooser.dispose();
    }

    @Override
    protected void onEnter()
    {
        super.onEnter();
        final BinningConfig config = getWizard().getModel();
        final Path path = config.getCustomBinFile();
        // A load is queued only when a file is set and it has changed since the last load
        // finished; re-entering the page otherwise leaves the loaded bins as they are.
        if (path != null && loadPending)
        {
            final LoadBinsTask task = new LoadBinsTask(path);
            getWizard().getTaskRunner().invokeLater(task);
        }
    }

    /* Create the UI */
    private void buildControls()
    {
        // Each standard sub-control is enabled only while standard is chosen. The two value fields
        // also need their own sub-radio selected.
        this.binSizeRangeField.disableProperty().bind(Bindings.not(standardRadio.selectedProperty()));
        this.sizeBinsRadio.disableProperty().bind(Bindings.not(standardRadio.selectedProperty()));
        this.numBinsRadio.disableProperty().bind(Bindings.not(standardRadio.selectedProperty()));
        this.binSizeField.disableProperty().bind(Bindings.or(Bindings.not(sizeBinsRadio.selectedProperty()),
                Bindings.not(this.standardRadio.selectedProperty())));
        this.numBinsField.disableProperty().bind(Bindings.or(Bindings.not(numBinsRadio.selectedProperty()),
                Bindings.not(this.standardRadio.selectedProperty())));
        // The compound chooser stays disabled when targeted is unselected, and also when
        // refreshFromModel disables the targeted radio because no sets exist.
        this.compoundSetChooser.disableProperty().bind(Bindings.or(Bindings.not(this.targetedRadio.selectedProperty()),
                this.targetedRadio.disabledProperty()));
        this.customFileChooser.disableProperty().bind(Bindings.not(this.customRadio.selectedProperty()));

        // Left inset that indents the sub-options under their parent radio button.
        final Insets insets = new Insets(0, 0, 0, UiScale.scale(1.75));
        GridPane.setMargin(this.sizeBinsRadio, insets);
        GridPane.setMargin(this.numBinsRadio, insets);
        final GridPane standardGrid = new GridPane();
        standardGrid.setHgap(UiScale.scale(0.5));
        standardGrid.setVgap(UiScale.scale(1.0));
        standardGrid.add(this.standardRadio, 0, 0);
        standardGrid.add(this.binSizeRangeField, 1, 0);
        standardGrid.add(new Label(Unit.PPM.getSymbol()), 2, 0);
        standardGrid.add(this.sizeBinsRadio, 0, 1);
        standardGrid.add(this.binSizeField, 1, 1);
        standardGrid.add(new Label(Unit.PPM.getSymbol()), 2, 1);
        standardGrid.add(this.numBinsRadio, 0, 2);
        standardGrid.add(this.numBinsField, 1, 2);
        final HBox targetedBox = new HBox(UiScale.scale(0.5), targetedRadio, compoundSetChooser);
        compoundSetChooser.setMaxWidth(UiScale.scale(25.5));
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, which clamps the box to its
        // preferred size instead of letting it stretch.
        targetedBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        targetedBox.setAlignment(Pos.BASELINE_LEFT);
        VBox.setMargin(this.customFileChooser, insets);

        // Trim the min width of the file chooser a bit
        this.customFileChooser.setMinWidth(this.customFileChooser.getMinWidth() - UiScale.scale(2));
        final VBox customVBox = new VBox(UiScale.scale(0.5), customRadio, customFileChooser);
        customVBox.setMaxWidth(Double.NEGATIVE_INFINITY);

        final VBox vbox = new VBox(UiScale.scale(2.5), standardGrid, targetedBox, customVBox);
        vbox.setMaxWidth(Double.NEGATIVE_INFINITY);
        vbox.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(vbox);
        refreshFromModel();
    }

    /**
     * Refreshes all the controls using the current configuration.
     */
    private void refreshFromModel()
    {
        final BinningConfig config = getWizard().getModel();

        // Values are compared before being set, so that an unchanged config does not rewrite field
        // text and fire inputListener.
        double binSize = config.getSizeBins();
        if (binSize != this.binSizeField.getValue().doubleValue())
        {
            this.binSizeField.setValue(Double.valueOf(binSize));
        }

        int numBins = config.computeNumberOfBins();
        // Counts above the field's 100000 maximum are not pushed, and the field keeps its last
        // value.
        if (numBins <= 100000)
        { // Only show bin counts within the field's range
            if (numBins != this.numBinsField.getValue().intValue())
            {
                // While the user is typing in the count field it is not overwritten. The focus
                // listener refreshes again once focus changes.
                if (!this.numBinsField.isFocused())
                {
                    this.numBinsField.setValue(Integer.valueOf(numBins));
                }
            }
        }

        DoubleRange range = config.getBinningRange();
        if (!range.equals(this.binSizeRangeField.getValue()))
        {
            this.binSizeRangeField.setValue(range);
        }

        this.numBinsRadio.setSelected(config.isNumberOfBins());

        // Compound set chooser
        UUID setId = config.getCompoundSetId();

        // Sync the chooser with the configured compound set
        if (setId != null && !setId.equals(this.compoundSetChooser.getValue().getUuid()))
        {
            if (LibraryDatabase.getCompoundSets().contains(setId))
            {
                this.compoundSetChooser.setValue(LibraryDatabase.getCompoundSets().get(setId));
            }
            else
            { // id doesn't exist, so set UNKNOWN
                // The configured id is not among the library's compound sets, so the chooser shows
                // its UNKNOWN placeholder.
                this.compoundSetChooser.setValue(CompoundSetComboBox.UNKNOWN);
            }
        }

        // Select the radio buttons matching the method
        final BinningMethod method = config.getMethod();
        final boolean useNumBins = this.numBinsRadio.isSelected();
        this.sizeBinsRadio.setSelected(method == BinningMethod.STANDARD && !useNumBins);
        this.targetedRadio.setSelected(method == BinningMethod.TARGETED);
        this.standardRadio.setSelected(method == BinningMethod.STANDARD);
        this.customRadio.setSelected(method == BinningMethod.CUSTOM);

        // Leaving the custom method drops both the file and the loaded bins from the config, so
        // returning to custom needs a fresh file choice.
        if (method != BinningMethod.CUSTOM)
        {
            // Make sure the custom bin models are cleared if not on custom step
            config.setCustomBinFile(null);
            config.setCustomBins(null);
        }

        // File chooser
        if (config.getCustomBinFile() == null)
        {
            this.customFileChooser.getSelectedPaths().clear();
        }
        else
        {
            if (!this.customFileChooser.getSelectedPaths().contains(config.getCustomBinFile()))
            {
                this.customFileChooser.getSelectedPaths().clear();
                this.customFileChooser.getSelectedPaths().add(config.getCustomBinFile());
            }
        }

        // Disable the targetted radio button if there are no compound sets to choose from
        boolean allowTargeted = !this.compoundSetChooser.getItems().isEmpty();
        // The compound chooser's disable binding follows this radio's disabled state, so the
        // chooser is disabled too.
        this.targetedRadio.setDisable(!allowTargeted);

        // Every refresh ends with validation, so the status line and page validity always follow
        // the latest config.
        validateInputs();
    }

    /**
     * Check that the user inputs for {@code ChooseMethodStep} are valid, enables the next page after configuration.
     */
    private void validateInputs()
    {
        final BinningConfig config = getWizard().getModel();
        boolean valid = true;
        final BinningMethod method = config.getMethod();

        // The status is cleared first. Each failing check then sets its own message, and later
        // standard checks run only while valid is still true, so the first error found is the one
        // shown.
        setStatus((StatusMessage) null);
        int numberBins = 0;

        // While a task such as LoadBinsTask is running, no check runs, the status stays empty and
        // valid stays true.
        if (!isBusy())
        { // Don't check for validity if we were loading
            if (method == BinningMethod.STANDARD)
            {
                final ValidationResult result = this.binSizeRangeField.getStatus();
                // Disable next page if invalid
                if (!result.isValid())
                {
                    valid = false;

                    // A range that is too short gets its own message. Any other range failure
                    // shows the field's own status text.
                    if (result == RangeStatus.TOO_SHORT)
                    {
                        setStatus(ProfilerMessages.binningWiz3RangeTooShortMsg$,
                                MessageLevel.ERR);
                    }
                    else
                    {
                        setStatus(this.binSizeRangeField.getStatusText(false), MessageLevel.ERR);
                    }
                }

                // Check the number fields for validity
                for (final NumberField field : new NumberField[]
                { this.binSizeField, this.numBinsField })
                {
                    if (valid && !field.hasValidInput())
                    {
                        valid = false;
                        setStatus(field.getErrorMessage(false), MessageLevel.ERR);
                        break;
                    }
                }

                // Bin size may not exceed spectrum range even if valid
                if (valid && this.sizeBinsRadio.isSelected())
                {
                    final double binSize = this.binSizeField.getValue().doubleValue();
                    final double spectrumRange = this.binSizeRangeField.getValue().toDoubleRange().length();

                    numberBins = config.computeNumberOfBins();
                    if (binSize > spectrumRange)
                    {
                        valid = false;
                        setStatus(ProfilerMessages.binningWiz3SizeExceedsRangeWarningText$, MessageLevel.ERR);
                    }
                    else if (numberBins > 100000)
                    { // Too many bins
                        valid = false;
                        setStatus(ProfilerMessages.binningWiz3MaxBinsWarningText$, MessageLevel.ERR);
                    }
                }

                // Example: for a range length of 5 ppm and 100000 bins, computeBinSize gives
                // 0.00005, which is below the 0.0001 minimum, so the page is invalid.
                if (valid && this.numBinsRadio.isSelected())
                {
                    numberBins = this.numBinsField.getValue().intValue();
                    double binSize = this.computeBinSize(numberBins);

                    if (binSize < 0.0001)
                    {
                        valid = false;
                        setStatus(ProfilerMessages.binningWiz3MinBinSizeWarningText$, MessageLevel.ERR);
                    }
                }
            }
            else if (method == BinningMethod.TARGETED)
            {
                // Compound set must exist in database and not be empty, and all its members must be in the library
                final UUID setId = this.compoundSetChooser.getValue().getUuid();

                // The set must be in the library database. The library's compounds for it must not
                // be empty, and each member's UUID must appear among them.
                if (LibraryDatabase.getCompoundSets().contains(setId))
                {
                    final CompoundSet set = LibraryDatabase.getCompoundSets().get(setId);
                    final Set<Compound> compounds = LibraryDatabase.getCompounds().findKeys(set, false);
                    final Set<UUID> uuids = Sets.newHashSet();

                    for (final Compound compound : compounds)
                    {
                        uuids.add(compound.getUuid());
                    }

                    boolean found = false;

                    // Here found means some member's UUID is absent from the library's result for
                    // the set.
                    for (final Compound compound : set.getMembers())
                    {
                        // Note, we are comparing UUIDs instead of complete compound objects!
                        if (!uuids.contains(compound.getUuid()))
                        {
                            found = true;
                            break;
                        }
                    }

                    // The empty check comes first, so an empty result reports an empty set rather
                    // than missing members.
                    if (compounds.isEmpty())
                    {
                        valid = false;
                        setStatus(ProfilerMessages.binningWiz3EmptyCompSetMsg$, MessageLevel.ERR);
                    }
                    else if (found)
                    {
                        valid = false;
                        setStatus(ProfilerMessages.binningWiz3MissingCompCompSetMsg$, MessageLevel.ERR);
                    }
                }
                else
                {
                    valid = false;
                    setStatus(ProfilerMessages.binningWiz3MissingCompSetMsg$, MessageLevel.ERR);
                }
            }
            else
            {
                // Must have a valid bins file; list may be empty if a valid file has not been loaded
                final List<Bin> customBins = config.getCustomBins();

                // The checks run in order: no file, then an empty bin list, then bins that
                // BinUtils rejects. The OK message with the bin count is shown only when all three
                // pass.
                if (config.getCustomBinFile() == null)
                {
                    valid = false;
                    setStatus(ProfilerMessages.binningWiz3CustomNoFileWarningText$, MessageLevel.ERR);
                }
                else if (customBins.isEmpty())
                {
                    valid = false;
                    setStatus(ProfilerMessages.binningWiz3CustomInvalidFileWarningText$,
                            MessageLevel.ERR);
                }
                else if (!BinUtils.validateBins(customBins))
                {
                    valid = false;
                    setStatus(ProfilerMessages.binningWiz3CustomInvalidBinsWarningText$,
                            MessageLevel.ERR);
                }
                else
                {
                    String message = ProfilerMessages.binningWiz3CustomNumberBinsInfoText$;
                    // The message is pluralized only for more than one bin, then the count is
                    // substituted in.
                    message = ProfilerMessages.pluralize(message, customBins.size() > 1);
                    message = ProfilerMessages.printf(message, Integer.valueOf(customBins.size()));

                    setStatus(message, MessageLevel.OK);
                }

                numberBins = customBins.size();
            }

            // Set limitation warning if binning config is valid
            if (valid && numberBins > 16382)
            {
                setStatus(ProfilerMessages.binningWiz3ExcelTooManColsMsg$, MessageLevel.WARN);
            }
        }

        setValid(valid);
    }

    /* Create and register the listeners */
    private void attachListeners()
    {
        final BinningConfig config = getWizard().getModel();
        // A change of file marks a pending load for onEnter. Every listened change refreshes the
        // controls.
        this.modelListener = property ->
        {
            if (ConfigProperty.CUSTOM_BIN_FILE.equals(property))
            {
                this.loadPending = true;
            }
            refreshFromModel();
        };
        // Only these six properties trigger a refresh. Changes to other config properties leave
        // this page alone.
        config.addListener(this.modelListener, ConfigProperty.METHOD,
                ConfigProperty.SIZE_BINS,
                ConfigProperty.IS_NUMBER_OF_BINS,
                ConfigProperty.BINNING_RANGE,
                ConfigProperty.COMPOUND_SET,
                ConfigProperty.CUSTOM_BIN_FILE);

        // Shared by the standard radio and its two sub-radios. It does nothing unless standard is
        // selected.
        final ActionHandler standardHandler = (final ActionEvent event) ->
        {
            if (this.standardRadio.isSelected())
            {
                // These asserts run only when the JVM has assertions enabled.
                assert this.numBinsField.getStatus().isValid();
                assert this.binSizeField.getStatus().isValid();

                final boolean isNumberBins = this.numBinsRadio.isSelected();

                // The method and the size or count flag are written before the size, so listeners
                // refreshed by the size see the new mode.
                config.setMethod(BinningMethod.STANDARD);
                config.setIsNumberOfBins(isNumberBins);

                if (isNumberBins)
                {
                    int numberBins = this.numBinsField.getValue().intValue();
                    double sizeBin = this.computeBinSize(numberBins);

                    // Only store bin sizes at or above the minimum; otherwise validation reports the error
                    if (sizeBin >= 0.0001)
                    {
                        config.setSizeBins(sizeBin);
                    }
                }
                else if (this.sizeBinsRadio.isSelected())
                {
                    config.setSizeBins(this.binSizeField.getValue().doubleValue());
                }
            }
        };
        this.standardRadio.setOnAction(standardHandler);
        this.sizeBinsRadio.setOnAction(standardHandler);
        this.numBinsRadio.setOnAction(standardHandler);

        // Shared by the targeted radio and the combo box. Choosing UNKNOWN switches the method but
        // stores no set id.
        final ActionHandler targetedHandler = (final ActionEvent event) ->
        {
            if (this.targetedRadio.isSelected())
            {
                config.setMethod(BinningMethod.TARGETED);
                if (!this.compoundSetChooser.getItems().isEmpty())
                {
                    if (this.compoundSetChooser.getValue() != CompoundSetComboBox.UNKNOWN)
                    {
                        config.setCompoundSetId(this.compoundSetChooser.getValue().getUuid());
                    }
                }
                else
                { // should never get here since the targeted button is disabled
                    // This branch only matters when assertions are disabled: it falls back to the
                    // standard method without a set.
                    assert false;
                    config.setCompoundSetId((UUID) null);
                    config.setMethod(BinningMethod.STANDARD);
                }
                // The page refreshes even when no config property changed, such as when UNKNOWN is
                // picked, so validation still reruns.
                refreshFromModel();
            }
        };
        this.targetedRadio.setOnAction(targetedHandler);
        this.compoundSetChooser.setOnAction(targetedHandler);

        // This only switches the method; the bins come from the file chooser's handler below.
        this.customRadio.setOnAction((final ActionEvent event) ->
        {
            if (this.customRadio.isSelected())
            {
                config.setMethod(BinningMethod.CUSTOM);
            }
        });

        // The chosen path is stored and its load is queued right away, without waiting for
        // onEnter.
        this.customFileChooser.setActionHandler((final ActionEvent event) ->
        {
            // Run loading task
            final Path path = this.customFileChooser.getSelectedPath();
            config.setCustomBinFile(path);
            final LoadBinsTask task = new LoadBinsTask(path);
            getWizard().getTaskRunner().invokeLater(task);
        });

        // One listener serves three observables and tells them apart by identity. The size branch
        // runs on any of the three changes while size is selected. The count branch runs only for
        // edits to the count field, so a range edit in count mode does not recompute the size
        // here.
        this.inputListener = (observable, oldValue, newValue) ->
        {
            if (observable == this.binSizeRangeField.summaryProperty()
                    && this.binSizeRangeField.getStatus().isValid())
            {
                config.setBinningRange(this.binSizeRangeField.getValue().toDoubleRange());
            }

            if (this.sizeBinsRadio.isSelected() && this.binSizeField.getStatus().isValid())
            {
                config.setSizeBins(this.binSizeField.getValue().doubleValue());
            }
            else if (observable == this.numBinsField.textProperty()
                    && this.numBinsRadio.isSelected() && this.numBinsField.getStatus().isValid())
            {
                // Example: for a range length of 10 ppm and 1000 bins, the size is 0.01, which is
                // stored. With 200000 bins the field itself would already be invalid.
                double binSize = this.computeBinSize(this.numBinsField.getValue().intValue());

                // Only update configuration if we are being within tolerance for bin size
                if (binSize >= 0.0001)
                {
                    config.setSizeBins(binSize);
                }
            }

            validateInputs();
        };
        this.numBinsField.textProperty().addListener(this.inputListener);
        this.binSizeField.textProperty().addListener(this.inputListener);
        this.binSizeRangeField.summaryProperty().addListener(this.inputListener);

        // Create a listener for page refresh requests
        this.stepListener = new PageRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshFromModel();
            }
        };
        addListener(this.stepListener);

        // The page refreshes on both focus gain and loss. On loss, the count field can again be
        // rewritten from the config.
        this.focusListener = (observable, oldValue, newValue) ->
        {
            refreshFromModel();
        };
        this.numBinsField.focusedProperty().addListener(this.focusListener);
    }

    /* Deregister and release listeners */
    private void detachListeners()
    {
        // This mirrors attachListeners item for item, using the instances cached in the fields.
        getWizard().getModel().removeListener(this.modelListener);
        this.standardRadio.setOnAction(null);
        this.sizeBinsRadio.setOnAction(null);
        this.numBinsRadio.setOnAction(null);
        this.targetedRadio.setOnAction(null);
        this.compoundSetChooser.setOnAction(null);
        this.customRadio.setOnAction(null);
        this.customFileChooser.setActionHandler(null);
        this.numBinsField.textProperty().removeListener(this.inputListener);
        this.binSizeField.textProperty().removeListener(this.inputListener);
        this.binSizeRangeField.summaryProperty().removeListener(this.inputListener);
        removeListener(this.stepListener);
        this.numBinsField.focusedProperty().removeListener(this.focusListener);
    }

    /**
     * Divides the config's range length by the count. Callers pass counts from numBinsField, whose
     * range starts at 1. Example: length 10 and 1000 bins give 0.01.
     */
    private double computeBinSize(final int numberBins)
    {
        final BinningConfig config = getWizard().getModel();
        return config.getBinningRange().length() / numberBins;
    }

    /**
     * Task that loads bin definitions from a file in the background and stores them in the configuration.
     *
     */
    private class LoadBinsTask extends WizardTask<BinningConfig>
    {
        private final Path path;
        /**
         * Stays null until the read returns, and is null again after an out-of-memory failure.
         */
        private List<Bin> bins;

        /**
         * Creates a new load bins task with the specified path to the file to be loaded.
         *
         * @param path  path to the file to load.
         */
        public LoadBinsTask(final Path path)
        {
            super(ChooseMethodStep.this, CancelMode.CANCEL, false, true);
            this.path = path;
        }

        @Override
        protected void doInBackground()
        {
            // The progress's cancel handler and progress source are passed to the reader, so the
            // read can be cancelled and can report progress.
            try
            {
                // Run task on background thread
                this.bins = BinDefFileIO.readBinDefinitions(this.path, getProgress().getCancelHandler(),
                        getProgress().getProgressSource());
            }
            catch (OutOfMemoryError e)
            {
                // Remove existing bin references to minimize the likelihood of another OOM
                if (this.bins != null)
                {
                    this.bins.clear();
                    this.bins = null;
                }
                // Mark the task cancelled and close its progress display
                setCancelled(true);
                getProgress().close();
                // Show dialog specifying out of memory exception and then cancel wizard
                Dialogs.showErrorDialog(ChooseMethodStep.this.getWizard().getStage(),
                        CommonMessages.outOfMemoryDialogText$,
                        CommonMessages.outOfMemoryDialogTitleText$, true);
                // Close the wizard since we can't continue loading bins
                ChooseMethodStep.this.getWizard().cancel();
            }
        }

        @Override
        protected void onComplete()
        {
            final BinningConfig config = getPage().getWizard().getModel();
            // The bins are stored even when they are null after a failed or cancelled load; on
            // cancel the file is cleared as well, so validation reports no file.
            config.setCustomBins(this.bins);
            // If the load was cancelled, clear the bin file
            if (isCancelled())
            {
                config.setCustomBinFile(null);
            }
            // Reset the load pending flag
            loadPending = false;
        }

        @Override
        protected String getMessage()
        {
            // The text shown while the load is in progress.
            return ProfilerMessages.binningWiz3CustomLoadingDelayDialogText$;
        }
    }
}
