/*
 * Builds the JavaFX panel of spectrum conversion options, which covers chemical shift reference,
 * pH, line broadening, baseline correction, shim correction, zero filling and automatic phasing,
 * and turns the controls into a ConversionSettings object and back. The constructor fills viewPane
 * with the reference and pH rows and wires the handlers. A subclass then calls initialize, whose
 * buildControls hook adds rows to gridPane through addRow, and which then loads stored settings
 * through populate. Every user action or value change reaches refresh, which calls getOptions and
 * publishes a status message and the settings through two properties. BaselineImportTask reads a
 * baseline correction from a CNX file or from preferences into lastBaseline, and getOptions uses
 * it when the FROM_FILE type is chosen.
 */
package bratenia.ccma.converter.base;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.conversion.BaselinePrefs;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.agilent.fid.convert.AgilentFidReader;
import bratenia.ccma.core.converter.settings.views.agilent.AgilentPhasefileReader;
import bratenia.ccma.core.converter.conversion.base.bruker.Bruker1rReader;
import bratenia.ccma.importer.brukerfid.BrukerFidImporter;
import bratenia.ccma.core.converter.settings.views.jcamp.JcampImporter;
import bratenia.ccma.core.converter.settings.views.jeol.JeolImporter;
import bratenia.ccma.mnova.MnovaReader;
import bratenia.ccma.core.converter.conversion.base.nmrpipe.NmrPipeFidReader;
import bratenia.ccma.core.converter.conversion.base.nmrpipe.NmrPipeFt2Reader;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.ui.baseline.menu.BaselineSettingsMenu;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.PointArrayField;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;

import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The base class for the views that hold the conversion options
 */
public abstract class BaselineOptionsView
{

    /**
     * Zero fill choices for the combo box, each pairing a display label with a point count. AUTO
     * carries -1 as its marker. The others double from 16 * 1024 = 16384 up to 256 * 1024 =
     * 262144, so SIXTYFOURK, for example, is 65536.
     */
    public static enum ZeroFillSize
    {
        AUTO(ConverterMessages.convViewZeroFillAuto$, -1),
        SIXTEENK(ConverterMessages.convViewZeroFill16K$, 16 * 1024),
        THIRTYTWOK(ConverterMessages.convViewZeroFill32K$, 32 * 1024),
        SIXTYFOURK(ConverterMessages.convViewZeroFill64K$, 64 * 1024),
        ONETWENTYEIGHTK(ConverterMessages.convViewZeroFill128K$, 128 * 1024),
        TWOFIFTYSIXK(ConverterMessages.convViewZeroFill256K$, 256 * 1024);

        private final String label;
        private final int size;

        private ZeroFillSize(String label, int size)
        {
            this.label = label;
            this.size = size;

            // Accepts the AUTO marker or a power of two. It is checked only when the JVM runs with
            // assertions enabled.
            assert (size == -1 || ArrayMath.isPowerOfTwo(this.size));
        }

        /**
         * Returns the label, so the combo box shows the localized text and not the constant name.
         */
        @Override
        public String toString()
        {
            return this.label;
        }

        public int getSize()
        {
            return this.size;
        }

        /**
         * Searches all constants for an exact size match, so 65536 gives SIXTYFOURK. A size
         * outside the table, such as 20000, gives null, and populate passes that null straight to
         * the combo box.
         */
        public static ZeroFillSize fromSize(int i)
        {
            for (ZeroFillSize z : EnumSet.allOf(ZeroFillSize.class))
            {
                if (z.size == i) return z;
            }

            return null;
        }
    }

    /**
     * The base gap, scaled for the display. The grid gaps, box spacings and margins in this class
     * are multiples of it.
     */
    protected final static double SPACING = UiScale.scale(0.5);
    /**
     * The left margin, four spacings wide, that sets dependent controls under the check box that
     * enables them.
     */
    protected final static double INDENT = SPACING * 4D;

    /**
     * Read by BaselineImportTask before it reads a chosen CNX file. When it is false, the task
     * cancels and switches the type to the Whittaker spline.
     */
    boolean importAllowed = true;

    /**
     * Supplies the stored settings in initialize and receives the current settings in apply.
     */
    private final AbstractImportSettings listener;

    // CSI
    private final CheckBox csiPresentBox = new CheckBox(ConverterMessages.convViewCsiPresentText$);
    /**
     * Holds every RefCsiFactory entry except the none entry, in factory order. Duplicates are
     * dropped by the LinkedHashSet. csiItemsListener rebuilds the list whenever the factory
     * changes.
     */
    private final ComboBox<RefCsi> csiCombo = new ComboBox<>(FXCollections.observableArrayList(
            Sets.filter(Sets.newLinkedHashSet(RefCsiFactory.all()), // 'none' is left out of the list
                    (final RefCsi csi) -> !csi.isNone())));
    private final NumberField csiConcField = new NumberField(Ranges.CSI_CONCENTRATION_RANGE);

    // pH
    private final CheckBox phIndPresentBox = new CheckBox(ConverterMessages.convViewPhIndPresentText$);
    private final NumberField phChoiceField = new NumberField(Ranges.PH_VALUE_RANGE);
    /**
     * A disabled field that only displays text. It takes the place of phChoiceField while the pH
     * indicator box is checked.
     */
    private final StringField samplePhAutoField = new StringField(ConverterMessages.convViewSamplePhAutoText$);
    /**
     * Holds the pH uncertainty. It is forced to 0.5 and disabled while the indicator box is
     * checked.
     */
    private final NumberField samplePhUncertField = new NumberField(Ranges.RANGE_0_14);

    // Line Broadening
    private final CheckBox lineBroadeningBox = new CheckBox(ConverterMessages.convViewLineBroadeningText$);
    /**
     * Its value becomes the threshold argument of ConversionSettings, and 0 there means no line
     * broadening.
     */
    private final NumberField lineBroadeningField = new NumberField(Ranges.RANGE_1E6);

    // Baseline Correction
    private final CheckBox autoBcBox = new CheckBox(ConverterMessages.convViewAutoBCText$);
    /**
     * Holds every BaselineType except NONE. No correction is expressed by clearing autoBcBox
     * rather than by a combo value.
     */
    private final ComboBox<BaselineType> baselineTypeCombo = new ComboBox<>(FXCollections.observableArrayList(
            EnumSet.complementOf(EnumSet.of(BaselineType.NONE))));
    /**
     * The menu is bound to the selected type. Its settings map holds the break point counts, the
     * break point string and other per-type keys, and any change to that map triggers refresh.
     */
    private final BaselineSettingsMenu settingsPopup = new BaselineSettingsMenu(baselineTypeCombo.valueProperty());
    private final CheckBox waterDeleteBox = new CheckBox(ConverterMessages.convViewWaterDeleteText$);

    // Shim Correction
    private final CheckBox shimCorrBox = new CheckBox(ConverterMessages.convViewShimCorrText$);
    private final CheckBox shimCorrTargetBox = new CheckBox(ConverterMessages.convViewShimCorrTargetText$);
    /**
     * Starts at 1.2. getOptions reads it only when both shim boxes are checked.
     */
    private final NumberField shimCorrTargetField = new NumberField(Ranges.SHIM_TARGET_RANGE, 1.2);

    // ZeroFill Combo
    private final ComboBox<ZeroFillSize> zeroFillCombo = new ComboBox<>(FXCollections.observableArrayList(ZeroFillSize.values()));

    // Phasing
    private final CheckBox autoPhaseBox = new CheckBox(ConverterMessages.convViewAutoPhaseText$);
    private final RadioButton autoPhaseAgilentRadio = new RadioButton(ConverterMessages.agilentFIDConvViewAutoPhasingText$);
    private final RadioButton autoPhaseZeroRadio = new RadioButton(ConverterMessages.agilentFIDConvViewAutoPhasingZeroText$);

    // Regional Baseline
    private final CheckBox regionalBaselineBox = new CheckBox(Messages.baselineRegionalSettingLabel$);
    /**
     * The bounds begin as the Whittaker lambda limits widened a thousandfold each way. The action
     * handler swaps in the BXR limits when that type is chosen.
     */
    private final PointArrayField regionalSettingsField = new PointArrayField(
            new DoubleRange(BaselineCorrector.whittakerLambdaMin / 1000d, BaselineCorrector.whittakerLambdaMax * 1000d));

    // Control display and results
    private final Pane viewPane = new StackPane();
    private final GridPane gridPane = new GridPane();
    /**
     * The latest status from refresh. It is null when everything is fine with a reference present,
     * a warning when no reference is used, or an error naming the first bad field.
     */
    private final ObjectProperty<StatusMessage> result = new UniqueObjectProperty<>();
    /**
     * Becomes false only when getOptions fails for a field other than the reference concentration
     * or the two pH fields. The three exempt fields leave the view counted as valid even though it
     * carries an error status.
     */
    private boolean valid = true;
    /**
     * The settings from the latest refresh, or null when a field held invalid input.
     */
    private ObjectProperty<ConversionSettings> optionsProperty = new UniqueObjectProperty<>();

    /**
     * The baseline loaded by BaselineImportTask. NONE means nothing has been loaded yet, so
     * choosing FROM_FILE starts an import. null means the last import found no baseline.
     */
    private ConversionSettings.BaselineConfig lastBaseline = new ConversionSettings.BaselineConfig(BaselineType.NONE);

    /**
     * refresh returns at once while this is true, so controls can be set in code without
     * rebuilding the options midway.
     */
    private boolean updating = false; // suppresses refresh while values are set programmatically

    /**
     * Kept in fields so that detachListeners removes the same instances that attachListeners
     * added.
     */
    private InvalidationListener settingsListener;
    private InvalidationListener csiItemsListener;

    /**
     * Builds only the reference and pH rows and the handlers. The grid rows and the stored values
     * come later, from initialize. A null listener throws NullPointerException.
     */
    public BaselineOptionsView(final AbstractImportSettings listener)
    {
        Preconditions.checkNotNull(listener);
        this.listener = listener;
        buildCsiAndPhRows();
        attachListeners();
    }

    /**
     * Maps a file type to the view supplied by that format's reader. UNKNOWN throws
     * IllegalArgumentException, and any type without a case leaves view null, so the final check
     * throws NullPointerException.
     */
    public static BaselineOptionsView forFormat(final FileType type)
    {
        Preconditions.checkNotNull(type);
        Preconditions.checkArgument(type != FileType.UNKNOWN);

        BaselineOptionsView view = null;

        switch (type)
        {
        case AGILENT_FID:
            view = AgilentFidReader.createPhasingPanel();
            break;
        case AGILENT_PHASEFILE:
            view = AgilentPhasefileReader.createPhasingPanel();
            break;
        case BRUKER_FID:
            view = BrukerFidImporter.createPane();
            break;
        case BRUKER_1R:
            view = Bruker1rReader.createPane();
            break;
        case JCAMP:
            view = JcampImporter.createPane();
            break;
        case JCAMP_FID:
            view = JcampImporter.createFidPane();
            break;
        case JEOL_FID:
            view = JeolImporter.createPane();
            break;
        case JEOL_PROC:
            view = JeolImporter.createProcPane();
            break;
        case MNOVA:
            view = MnovaReader.createReader();
            break;
        case NMRPIPE_FID:
            view = NmrPipeFidReader.createPane();
            break;
        case NMRPIPE_FT2:
            view = NmrPipeFt2Reader.createPane();
            break;
        default:
            break;
        }

        Preconditions.checkNotNull(view);

        return view;
    }

    /**
     * Must run after construction, from the subclass. The rows are built before populate so that
     * the refresh at its end sees which rows are attached, because getOptions treats a control
     * with no parent as switched off.
     */
    protected final void initialize()
    {
        gridPane.setHgap(SPACING * 5D);
        gridPane.setVgap(SPACING * 3D);
        // Negative infinity is JavaFX's USE_PREF_SIZE, so the grid never grows past its preferred
        // size.
        gridPane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        buildControls();

        final ConversionSettings settings = listener.readSettings();
        populate(settings);

        // restore the default break point counts where they were reset to 0
        if (settingsPopup.getSettings().get("wh_spline.num.bp") == Integer.valueOf(0))
        {
            settingsPopup.getSettings().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp);
        }
        if (settingsPopup.getSettings().get("bxr_spline.num.bp") == Integer.valueOf(0))
        {
            settingsPopup.getSettings().put("bxr_spline.num.bp", BaselineCorrector.bxrNumBp);
        }
        // The window count falls back to the CMX window default, while the two break point counts
        // above use their own spline defaults.
        if (settingsPopup.getSettings().get("spline.num.bp.windows") == Integer.valueOf(0))
        {
            settingsPopup.getSettings().put("spline.num.bp.windows", BaselineCorrector.cmxNumWindows);
        }
    }

    /**
     * Subclass hook that chooses which build*Row methods to call, and so which options this format
     * offers. Each such method appends through addRow.
     */
    protected abstract void buildControls();

    /**
     * Undoes attachListeners, which includes removing the RefCsiFactory listener.
     */
    public void dispose()
    {
        detachListeners();
    }

    /**
     * Writes 0 to all three counts. The next initialize replaces each 0 with its BaselineCorrector
     * default. This runs when LAST_BASELINE is chosen and after a file baseline has been copied
     * into the menu.
     */
    private void resetBreakPoints()
    {
        settingsPopup.getSettings().put("wh_spline.num.bp", 0);
        settingsPopup.getSettings().put("bxr_spline.num.bp", 0);
        settingsPopup.getSettings().put("spline.num.bp.windows", 0);
    }

    public Pane getViewPane()
    {
        return viewPane;
    }

    /**
     * Throws IllegalStateException while the grid is empty, that is, before initialize or when
     * buildControls added no rows.
     */
    public Pane getOptionsPane()
    {
        Preconditions.checkState(!gridPane.getChildren().isEmpty(), "forgot to call initializeView or add any processing options");

        return gridPane;
    }

    /**
     * Returns null when any bounded field fails its check, or when the regional field is checked,
     * visible and invalid. Otherwise it builds a new ConversionSettings. It is not a pure read:
     * depending on the baseline type it can reset break point counts, run a file import, change
     * the combo value and clear lastBaseline. Because refresh calls it on every change, these
     * effects run on each refresh.
     */
    public ConversionSettings getOptions()
    {
        ConversionSettings p = null;
        if (csiConcField.getStatus().isValid() && phChoiceField.getStatus().isValid() && samplePhUncertField.getStatus().isValid()
                && lineBroadeningField.getStatus().isValid() && shimCorrTargetField.getStatus().isValid()
                && (!regionalBaselineBox.isSelected() || !regionalSettingsField.isVisible() || regionalSettingsField.isInputValid()))
        {
            RefCsi instrument = csiCombo.getValue();
            // An empty combo or an unchecked reference box both mean no reference, and then the
            // concentration is replaced by NO_CONCENTRATION.
            if (instrument == null || !csiPresentBox.isSelected())
            {
                instrument = RefCsiFactory.NONE;
            }
            final Concentration solution = instrument.isNone() ?
                    RefCsiFactory.NO_CONCENTRATION :
                    Concentration.ofMmol(
                            csiConcField.getValue().doubleValue());

            // A null pH stands for a pH indicator in the sample, and populate maps a null pH back
            // to a checked indicator box.
            final PhValue phChoice;
            if (phIndPresentBox.isSelected())
            {
                phChoice = null;
            }
            else
            {
                phChoice = new PhValue(phChoiceField.getValue().doubleValue());
            }

            double phTolerance;
            phTolerance = samplePhUncertField.getValue().doubleValue();

            // Holds because both the indicator action handler and populate write 0.5 into the
            // uncertainty field whenever the indicator is set.
            assert (!phIndPresentBox.isSelected() || phTolerance == 0.5);

            // A control with no parent belongs to a row the subclass never added, and its option
            // falls back to off whatever the control holds.
            final boolean waterDelete = waterDeleteBox.getParent() != null ? waterDeleteBox.isSelected() : false;
            final boolean lineBroadeningShown = lineBroadeningBox.getParent() != null;
            Number lineBroadening = lineBroadeningField.getValue();

            // Broadening counts only when the field has a value, the box is checked and the row is
            // shown. Otherwise it is 0, for example when the row is hidden.
            if (lineBroadening == null || !lineBroadeningBox.isSelected() || !lineBroadeningShown)
            {
                lineBroadening = 0d;
            }

            final double threshold = lineBroadening.doubleValue();

            // First round up all of things necessary to determine what BaselineConfig to go
            // with for the prefs
            final boolean baselineCorrectionShown = autoBcBox.getParent() != null;
            // Read ahead of the switches. It becomes the baseline when the combo shows
            // LAST_BASELINE.
            final ConversionSettings.BaselineConfig baselineDefault = BaselinePrefs.getCustomBaselineSettings();
            final ConversionSettings.BaselineType blType;
            final Map<String, Object> settings = new HashMap<>();

            // For the spline and linear types, the menu's default settings seed the map.
            // LAST_BASELINE clears the break point counts, and FROM_FILE imports only while
            // lastBaseline is still NONE.
            if (baselineCorrectionShown && autoBcBox.isSelected())
            {
                blType = baselineTypeCombo.getValue();
                assert (blType != BaselineType.NONE);

                switch (blType)
                {
                case WHITTAKER_SPLINE:
                case CMX_SPLINE:
                case BXR_SPLINE:
                case LINEAR:
                    settings.putAll(settingsPopup.getDefaultSettings());
                    break;
                case LAST_BASELINE:
                    resetBreakPoints();
                    break;
                case FROM_FILE:
                    // import only when no baseline has been loaded yet
                    if (lastBaseline != null && lastBaseline.getType() == BaselineType.NONE)
                    {
                        // The task gets fromFile true and no path, so it opens a file chooser. Its
                        // result lands in lastBaseline, which the second switch below reads.
                        FxThread.runNowOrWait(new BaselineImportTask(true, null));
                    }
                    break;
                default:
                    break;
                }
            }
            else
            {
                // Hidden or unchecked correction gives NONE with an empty settings map.
                blType = BaselineType.NONE;
            }

            // Baseline Config
            ConversionSettings.BaselineConfig baseline = new ConversionSettings.BaselineConfig(blType, settings);

            // The second switch can replace the baseline built above. LAST_BASELINE takes the
            // preference config, and FROM_FILE takes the imported baseline or a Whittaker
            // fallback.
            if (baselineTypeCombo.getValue() != null)
            {
                switch (baselineTypeCombo.getValue())
                {
                case LAST_BASELINE:
                    baseline = baselineDefault;
                    break;
                case FROM_FILE:
                    if (lastBaseline == null)
                    {
                        // Set so that the menu map listener does not re-enter refresh while the
                        // fallback Whittaker settings and the default break point count are
                        // written.
                        updating = true;
                        baseline = new ConversionSettings.BaselineConfig(BaselineType.WHITTAKER_SPLINE, null);
                        settingsPopup.getSettings().putAll(baseline.getSettings());
                        settingsPopup.getSettings().put("wh_spline.num.bp", BaselineCorrector.whittakerNumBp);
                        updating = false;
                    }
                    else
                    {
                        // Copies the imported config, then moves the combo to the imported type
                        // and pushes its break point string and custom flag into the menu, all
                        // with refresh suppressed.
                        baseline = new ConversionSettings.BaselineConfig(lastBaseline);
                        updating = true;
                        baselineTypeCombo.setValue(lastBaseline.getType());
                        settingsPopup.getSettings().put(
                                "breakPointsString",
                                lastBaseline.getSettings().get("breakPointsString"));
                        settingsPopup.getSettings().put(
                                "useCustomBPKey",
                                lastBaseline.getSettings().get("useCustomBPKey"));
                        // Commits the value set in code so the combo's own state matches the
                        // imported type.
                        baselineTypeCombo.commitValue();
                        updating = false;
                        resetBreakPoints();
                    }
                    // Resetting to NONE means the next FROM_FILE selection starts a new import
                    // under the first switch's condition.
                    lastBaseline = new ConversionSettings.BaselineConfig(BaselineType.NONE);
                    break;
                default:
                    break;
                }

                // The regional keys are stored only while the regional box is visible, that is,
                // with correction checked and the Whittaker or BXR type chosen.
                if (regionalBaselineBox.isVisible())
                {
                    baseline.getSettings().put("useRegionalBaseLine", regionalBaselineBox.isSelected());
                    baseline.getSettings().put("regionalSettings", regionalSettingsField.getText());
                }
            }

            final boolean autoPhaseShown = autoPhaseBox.getParent() != null;
            // The zero radio alone also turns phasing on. baselinecorrect follows that radio, and
            // both flags are false when the phase row is hidden.
            final boolean autophase = autoPhaseShown ? autoPhaseBox.isSelected() || autoPhaseZeroRadio.isSelected() : false;
            final boolean baselinecorrect = autoPhaseShown ? autoPhaseZeroRadio.isSelected() : false;

            final boolean shimCorrShown = shimCorrBox.getParent() != null;
            // Encodes shim correction in one number. -1 means off, 0 means on without a target,
            // and a positive value is the target. For example, both boxes checked with 1.2 in the
            // field gives 1.2. populate decodes the same three cases.
            double mhzLimit = -1;

            if (shimCorrShown && shimCorrBox.isSelected())
            {
                final Number targetText = shimCorrTargetField.getValue();
                if (shimCorrTargetBox.isSelected() && targetText != null)
                {
                    mhzLimit = targetText.doubleValue();
                }
                else
                {
                    mhzLimit = 0;
                }
            }

            // A hidden zero fill row gives AUTO's -1. When the row is shown, the combo's value is
            // used.
            final int zeroFill = zeroFillCombo.getParent() != null ? zeroFillCombo.getValue().getSize() : ZeroFillSize.AUTO.getSize();

            p = new ConversionSettings(instrument, solution, phChoice, phTolerance, zeroFill, autophase, baselinecorrect, baseline, mhzLimit, threshold,
                    waterDelete, null);
        }
        return p;
    }

    public ObjectProperty<StatusMessage> getResultProperty()
    {
        return result;
    }

    public ObjectProperty<ConversionSettings> getOptionsProperty()
    {
        return optionsProperty;
    }

    public final StatusMessage getResultValue()
    {
        return result.get();
    }

    public final boolean isValid()
    {
        return valid;
    }

    /**
     * Throws IllegalStateException when the current input gives no settings. getOptions is
     * evaluated once for the check and again for the value that is saved.
     */
    public void apply()
    {
        Preconditions.checkState(getOptions() != null);

        listener.saveSettings(getOptions());
    }

    protected AbstractImportSettings getListener()
    {
        return listener;
    }

    /**
     * Enforces the dependencies between boxes, then rebuilds the options and publishes the
     * validity, the status and the settings. It is reached from every handler and listener, and it
     * returns at once while updating is set.
     */
    protected void refresh()
    {
        if (updating)
        {
            // values are being set programmatically
            return;
        }

        // these refire events so that dependent boxes follow the boxes they depend on

        if (!shimCorrBox.isSelected() && shimCorrTargetBox.isSelected())
        {
            // fire toggles the box and raises an action event, so the handler calls refresh again.
            // That inner call finds the condition false and proceeds.
            shimCorrTargetBox.fire();
        }

        if (!csiPresentBox.isSelected() && phIndPresentBox.isSelected())
        {
            // Unchecks the pH indicator when no reference is present, because the indicator option
            // depends on a reference.
            phIndPresentBox.fire();
        }

        final RefCsi inst = csiCombo.getValue();
        // Shim correction needs a reference that is present and that PhaseFitter accepts for
        // phasing. Otherwise the box is disabled and cleared.
        final boolean disableCorrection = !csiPresentBox.isSelected() || inst == null || !PhaseFitter.isPhaseUsable(inst);

        // disable shim correction if the selected instrument doesn't support it
        shimCorrBox.setDisable(disableCorrection);
        if (disableCorrection)
        {
            shimCorrBox.setSelected(false);
        }

        // build the options and the matching status message
        final ConversionSettings p = getOptions();
        boolean newValid = false;
        StatusMessage status;

        if (p != null)
        {
            // The status is null when a reference is used and a warning when none is, so a run
            // without a reference is flagged without blocking it.
            newValid = true;
            if (csiPresentBox.isSelected())
            {
                status = null;
            }
            else
            {
                status = new StatusMessage(ConverterMessages.convViewNoCsiStatusText$, MessageLevel.WARN);
            }
        }
        else
        {
            // The first field with bad input, in display order, supplies the message. The
            // reference concentration and the two pH fields keep the view valid, while the later
            // fields make it invalid.
            String message = "";
            if (!csiConcField.isInputValid())
            {
                newValid = true;
                message = csiConcField.getErrorMessage(false);
            }
            else if (!phChoiceField.isInputValid())
            {
                newValid = true;
                message = phChoiceField.getErrorMessage(true);
            }
            else if (!samplePhUncertField.isInputValid())
            {
                newValid = true;
                message = samplePhUncertField.getErrorMessage(true);
            }
            else if (!lineBroadeningField.isInputValid())
            {
                message = lineBroadeningField.getErrorMessage(false);
            }
            else if (!shimCorrTargetField.isInputValid())
            {
                message = shimCorrTargetField.getErrorMessage(false);
            }
            else if (!regionalSettingsField.isInputValid())
            {
                message = regionalSettingsField.getErrorMessage(false);
            }
            else
            {
                // Thrown when getOptions returned null yet none of these fields reports bad input.
                throw new IllegalStateException("invalid status with no message!");
            }

            status = new StatusMessage(message, MessageLevel.ERR);
        }

        // clear the result first so that listeners see a change
        if (valid != newValid)
        {
            result.set(null);
        }
        valid = newValid;
        result.set(status);
        optionsProperty.set(p);

        // Auto phasing with neither radio selected selects the Agilent radio by firing it, which
        // refreshes again through the handler.
        if (autoPhaseBox.isSelected() && !autoPhaseAgilentRadio.isSelected() && !autoPhaseZeroRadio.isSelected())
        {
            autoPhaseAgilentRadio.fire();
        }
    }

    /**
     * Reverses getOptions, setting every control from a settings object, and ends with a refresh.
     * A null argument throws NullPointerException.
     */
    protected void populate(final ConversionSettings settings)
    {
        Preconditions.checkNotNull(settings);
        csiConcField.setValue(settings.getSolution().getValue());

        if (settings.getInstrument().isNone())
        {
            // 'none' is not in the list, so the first item is selected
            csiCombo.getSelectionModel().select(0);
            csiPresentBox.setSelected(false);
        }
        else
        {
            csiCombo.setValue(settings.getInstrument());
            csiPresentBox.setSelected(true);
        }

        final PhValue ph = settings.getPhValue();
        if (ph == null)
        {
            // No pH value means an indicator, so the uncertainty is fixed at 0.5 and the pH field
            // shows the default pH for when the box is cleared.
            samplePhUncertField.setValue(0.5);
            phIndPresentBox.setSelected(true);
            phChoiceField.setValue(PhValue.DEFAULT.getValue());
        }
        else
        {
            phIndPresentBox.setSelected(false);
            phChoiceField.setValue(ph.getValue());
            samplePhUncertField.setValue(settings.getPhTolerance());
        }

        zeroFillCombo.setValue(ZeroFillSize.fromSize(settings.getZeroFill()));

        // A threshold of 0 clears the broadening box and leaves 0.5 in the field as the starting
        // value when the box is checked later.
        double lb = settings.getThreshold();

        boolean noLb = lb == 0;
        lineBroadeningBox.setSelected(!noLb);
        if (noLb)
        {
            lb = 0.5;
        }

        lineBroadeningField.setValue(lb);

        // Baseline correction
        BaselineType blType = settings.getBaseline().getType();
        // NONE clears the correction box while the combo shows the Whittaker spline, because NONE
        // is not among the combo's items.
        autoBcBox.setSelected(blType != BaselineType.NONE);
        blType = blType == BaselineType.NONE ? BaselineType.WHITTAKER_SPLINE : blType;
        baselineTypeCombo.setValue(blType);

        final Map<String, Object> temp = settings.getBaseline().getSettings();
        // The stored map is copied into the menu, and the regional values are read from the same
        // map.
        settingsPopup.getSettings().putAll(temp);
        regionalBaselineBox.setSelected((Boolean) temp.get("useRegionalBaseLine"));
        regionalSettingsField.setText((String) temp.get("regionalSettings"));

        if (settings.getMhzLimit() < 0)
        {
            shimCorrBox.setSelected(false);
            shimCorrTargetBox.setSelected(false);
        }
        else if (settings.getMhzLimit() == 0)
        {
            shimCorrBox.setSelected(true);
            shimCorrTargetBox.setSelected(false);
        }
        else
        {
            shimCorrBox.setSelected(true);
            shimCorrTargetBox.setSelected(true);
            // The stored target is clamped into SHIM_TARGET_LIMIT before it is shown.
            shimCorrTargetField.setValue(Ranges.SHIM_TARGET_LIMIT.clamp(settings.getMhzLimit()));
        }

        // The smoothed flag of the settings drives the water delete box, matching the position
        // where getOptions passes waterDelete.
        waterDeleteBox.setSelected(settings.isSmoothed());

        // The Agilent radio and the auto phase box follow the phase adjusted flag, and the zero
        // radio follows the baseline corrected flag.
        autoPhaseAgilentRadio.setSelected(settings.isPhaseAdjusted());
        autoPhaseBox.setSelected(settings.isPhaseAdjusted());
        autoPhaseZeroRadio.setSelected(settings.isBaselineCorrected());
        refresh();
    }

    /**
     * Fills the grid two cells per row, left and then right, based on how many children it already
     * holds. For example, with 3 children the new row goes to column 1 of row 1. A constraint with
     * baseline alignment is added each time a new row is started, which assumes every grid child
     * comes through here.
     */
    protected void addRow(final Region row)
    {
        row.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        final int size = gridPane.getChildren().size();
        final int column = size % 2 == 0 ? 0 : 1;
        final int rowIndex = size / 2;

        if (column == 0)
        {
            RowConstraints constraints = new RowConstraints();
            constraints.setValignment(VPos.BASELINE);
            gridPane.getRowConstraints().add(constraints);
        }

        gridPane.add(row, column, rowIndex);
    }

    protected final void buildZeroFillRow()
    {
        Label zeroFillLabel = new Label(ConverterMessages.convViewZeroFillText$);
        WrappingTooltip zeroFillTooltip = new WrappingTooltip(ConverterMessages.convViewZeroFillToolTip$);
        zeroFillLabel.setTooltip(zeroFillTooltip);
        zeroFillCombo.setTooltip(zeroFillTooltip);

        final HBox row = new HBox(SPACING, zeroFillLabel, zeroFillCombo);
        row.setAlignment(Pos.BASELINE_LEFT);
        // AUTO is only the initial value, because populate in initialize then sets the stored
        // size.
        zeroFillCombo.setValue(ZeroFillSize.AUTO);
        addRow(row);
    }

    protected final void buildAutoPhaseRow()
    {
        final Region autoPhaseBox = buildAutoPhaseBox();
        addRow(autoPhaseBox);
    }

    /**
     * The radios are disabled unless auto phase is checked, and the toggle group lets only one of
     * them be selected.
     */
    private Region buildAutoPhaseBox()
    {
        autoPhaseBox.setTooltip(new WrappingTooltip(ConverterMessages.convViewAutoPhaseTooltip$));
        autoPhaseAgilentRadio.setTooltip(new WrappingTooltip(ConverterMessages.agilentFIDConvViewAutoPhasingTooltip$));

        final VBox outerbox = new VBox(SPACING * 1.5);

        final VBox radioBox = new VBox(SPACING, autoPhaseAgilentRadio, autoPhaseZeroRadio);
        autoPhaseAgilentRadio.disableProperty().bind(Bindings.not(autoPhaseBox.selectedProperty()));
        autoPhaseZeroRadio.disableProperty().bind(Bindings.not(autoPhaseBox.selectedProperty()));
        ToggleGroup radiogroup = new ToggleGroup();
        radiogroup.getToggles().addAll(autoPhaseAgilentRadio, autoPhaseZeroRadio);
        VBox.setMargin(radioBox, new Insets(0, 0, 0, INDENT));

        outerbox.getChildren().addAll(autoPhaseBox, radioBox);

        return outerbox;
    }

    protected final void buildBaselineRow()
    {
        final Button button = new MnemonicButton("", ImageUtils.loadImageView("/graphics/icons/processor/16x16/effect.settings.png"));
        // A minimum width of -1 is JavaFX's USE_COMPUTED_SIZE.
        button.setMinWidth(-1);

        // the settings button is only enabled for spline types while the menu is hidden
        button.disableProperty().bind(new ObjectBinding<Boolean>()
        {
            {
                // Recomputed whenever the menu shows or hides, the type changes or the correction
                // box toggles.
                super.bind(settingsPopup.showingProperty(), baselineTypeCombo.valueProperty(), autoBcBox.selectedProperty());
            }

            @Override
            protected Boolean computeValue()
            {
                final BaselineType type = baselineTypeCombo.getValue();
                final EnumSet<BaselineType> enabledTypes = EnumSet.of(BaselineType.CMX_SPLINE, BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE);

                return !autoBcBox.isSelected() || !enabledTypes.contains(type) || settingsPopup.isShowing();
            }
        });
        // Each click toggles the menu, which opens under the button.
        button.setOnAction(e -> {
            if (settingsPopup.isShowing())
            {
                settingsPopup.hide();
            }
            else
            {
                settingsPopup.show(button, Side.BOTTOM, 0, 0);
            }
        });

        baselineTypeCombo.setCellFactory(e -> new Labeled.NamedItemCell<>());
        baselineTypeCombo.setButtonCell(new Labeled.NamedItemCell<>());

        final WrappingTooltip toggleTooltip = new WrappingTooltip(ConverterMessages.convViewAutoBCToolTip$);
        autoBcBox.setTooltip(toggleTooltip);
        baselineTypeCombo.setTooltip(toggleTooltip);

        final WrappingTooltip baselineRegionalTooltip = new WrappingTooltip(Messages.baselineRegionalToolTipLabel$);
        regionalBaselineBox.setTooltip(baselineRegionalTooltip);

        final VBox outerBox = new VBox(SPACING * 1.5);
        final HBox bcRow = new HBox(SPACING / 2.0, baselineTypeCombo, button);
        // The type combo can be changed only while correction is checked.
        baselineTypeCombo.disableProperty().bind(Bindings.not(autoBcBox.selectedProperty()));

        VBox.setMargin(bcRow, new Insets(0, 0, 0, INDENT));
        outerBox.getChildren().addAll(autoBcBox, bcRow, regionalBaselineBox, regionalSettingsField);

        // regional settings are shown only for the whittaker and bxr splines
        final ObjectBinding<Boolean> splineVisible = new ObjectBinding<Boolean>()
        {
            {
                super.bind(settingsPopup.showingProperty(), baselineTypeCombo.valueProperty(), autoBcBox.selectedProperty());
            }

            @Override
            protected Boolean computeValue()
            {
                final BaselineType type = baselineTypeCombo.getValue();
                // CMX is left out here, unlike the settings button, so that type gets the settings
                // menu but no regional settings.
                final EnumSet<BaselineType> enabledTypes = EnumSet.of(BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE);

                return autoBcBox.isSelected() && enabledTypes.contains(type);
            }
        };
        // The regional field is editable only with its box checked. The box and the field are both
        // hidden unless the type supports regions.
        regionalSettingsField.disableProperty().bind(Bindings.not(regionalBaselineBox.selectedProperty()));
        regionalSettingsField.visibleProperty().bind(splineVisible);
        regionalBaselineBox.visibleProperty().bind(splineVisible);

        addRow(outerBox);
    }

    protected final void buildWaterDeleteRow()
    {
        waterDeleteBox.setTooltip(new WrappingTooltip(ConverterMessages.convViewWaterDeleteToolTip$));
        addRow(waterDeleteBox);
    }

    protected final void buildLineBroadeningRow()
    {
        final WrappingTooltip tooltip = new WrappingTooltip(ConverterMessages.convViewLineBroadeningToolTip$);
        lineBroadeningBox.setTooltip(tooltip);
        lineBroadeningField.setTooltip(tooltip);

        final HBox row = new HBox(SPACING);
        row.setAlignment(Pos.BASELINE_LEFT);

        lineBroadeningField.setPrefColumnCount(5);
        // The broadening value is editable only while its box is checked.
        lineBroadeningField.disableProperty().bind(Bindings.not(lineBroadeningBox.selectedProperty()));
        row.getChildren().addAll(lineBroadeningBox, lineBroadeningField);

        addRow(row);
    }

    protected final void buildShimCorrRow()
    {
        shimCorrBox.setTooltip(new WrappingTooltip(ConverterMessages.convViewShimCorrToolTip$));
        shimCorrTargetBox.setTooltip(new WrappingTooltip(ConverterMessages.convViewShimCorrTargetToolTip$));
        shimCorrTargetField.setTooltip(new WrappingTooltip(ConverterMessages.convViewShimCorrTargetToolTip$));

        // The target box also goes grey when refresh disables shim correction for an unsuitable
        // reference, not only when shim correction is unchecked.
        shimCorrTargetBox.disableProperty().bind(shimCorrBox.selectedProperty().not().or(shimCorrBox.disabledProperty()));
        shimCorrTargetField.setPrefColumnCount(5);
        // The target field needs shim correction checked and enabled, and the target box checked.
        shimCorrTargetField.disableProperty().bind(shimCorrBox.selectedProperty().not()
                .or(shimCorrTargetBox.selectedProperty().not()).or(shimCorrBox.disabledProperty()));

        final HBox shimTargetRow = new HBox(SPACING, shimCorrTargetBox, shimCorrTargetField);
        shimTargetRow.setAlignment(Pos.BASELINE_LEFT);
        VBox.setMargin(shimTargetRow, new Insets(0, 0, 0, INDENT));
        final VBox shimCorrColumn = new VBox(SPACING * 1.5);
        shimCorrColumn.getChildren().addAll(shimCorrBox, shimTargetRow);

        addRow(shimCorrColumn);
    }

    /**
     * One action handler serves all the boxes, radios and the type combo. Separate invalidation
     * listeners cover value and text changes, the reference list and the menu map. Together they
     * route every edit to refresh.
     */
    private void attachListeners()
    {
        final ActionHandler actionHandler = (e) ->
        {
            // if checked, sample ph uncertainty is fixed at 0.5
            if (e.getTarget() == phIndPresentBox)
            {
                if (phIndPresentBox.isSelected())
                {
                    samplePhUncertField.setValue(0.5);
                }
            }

            if (e.getTarget() == baselineTypeCombo)
            {
                // The regional bounds follow the chosen spline. For BXR they become its lambda
                // minimum divided by 1000 and its maximum multiplied by 1000, and the same applies
                // for Whittaker. Other types keep the current bounds.
                switch (baselineTypeCombo.getValue())
                {
                case WHITTAKER_SPLINE:
                    regionalSettingsField.setBounds(new DoubleRange(BaselineCorrector.whittakerLambdaMin / 1000d, BaselineCorrector.whittakerLambdaMax * 1000d));
                    refresh();
                    break;
                case BXR_SPLINE:
                    regionalSettingsField.setBounds(new DoubleRange(BaselineCorrector.bxrLambdaMin / 1000d, BaselineCorrector.bxrLambdaMax * 1000d));
                    refresh();
                    break;
                default:
                    break;
                }
            }
            refresh();
        };

        // on these controls, any action can result in a refresh
        csiPresentBox.setOnAction(actionHandler);
        phIndPresentBox.setOnAction(actionHandler);
        waterDeleteBox.setOnAction(actionHandler);
        autoBcBox.setOnAction(actionHandler);
        baselineTypeCombo.setOnAction(actionHandler);
        autoPhaseBox.setOnAction(actionHandler);
        autoPhaseAgilentRadio.setOnAction(actionHandler);
        autoPhaseZeroRadio.setOnAction(actionHandler);
        lineBroadeningBox.setOnAction(actionHandler);
        shimCorrBox.setOnAction(actionHandler);
        shimCorrTargetBox.setOnAction(actionHandler);

        // on these controls, any change to value can result in a refresh
        settingsListener = (observable) -> refresh();
        csiPresentBox.selectedProperty().addListener(settingsListener);
        csiCombo.valueProperty().addListener(settingsListener);
        zeroFillCombo.valueProperty().addListener(settingsListener);
        autoPhaseBox.selectedProperty().addListener(settingsListener);
        autoPhaseAgilentRadio.selectedProperty().addListener(settingsListener);
        autoPhaseZeroRadio.selectedProperty().addListener(settingsListener);

        csiConcField.textProperty().addListener(settingsListener);
        phChoiceField.textProperty().addListener(settingsListener);
        lineBroadeningField.textProperty().addListener(settingsListener);
        samplePhUncertField.textProperty().addListener(settingsListener);
        shimCorrTargetField.textProperty().addListener(settingsListener);
        regionalSettingsField.textProperty().addListener(settingsListener);

        // Rebuilds the reference list when the factory changes. The previous choice is kept when
        // an equal entry is still present, otherwise DEFAULT is selected.
        csiItemsListener = (observable) ->
        {
            final RefCsi prevChoice = csiCombo.getValue();
            RefCsi newChoice = RefCsiFactory.DEFAULT;

            csiCombo.getItems().clear();
            for (final RefCsi csi : RefCsiFactory.all())
            {
                // 'none' is left out of the list
                if (!csi.isNone())
                {
                    csiCombo.getItems().add(csi);

                    if (csi.equals(prevChoice))
                    {
                        newChoice = csi;
                    }
                }
            }

            csiCombo.setValue(newChoice);
            refresh();
        };
        RefCsiFactory.addListener(csiItemsListener);

        // Changes to the menu's settings map, such as a break point count, also trigger refresh.
        settingsPopup.getSettings().addListener(settingsListener);
    }

    private void detachListeners()
    {
        csiPresentBox.setOnAction(null);
        phIndPresentBox.setOnAction(null);
        waterDeleteBox.setOnAction(null);
        autoBcBox.setOnAction(null);
        baselineTypeCombo.setOnAction(null);
        autoPhaseBox.setOnAction(null);
        autoPhaseAgilentRadio.setOnAction(null);
        autoPhaseZeroRadio.setOnAction(null);
        lineBroadeningBox.setOnAction(null);
        shimCorrBox.setOnAction(null);
        shimCorrTargetBox.setOnAction(null);

        csiCombo.valueProperty().removeListener(settingsListener);
        zeroFillCombo.valueProperty().removeListener(settingsListener);

        csiConcField.textProperty().removeListener(settingsListener);
        phChoiceField.textProperty().removeListener(settingsListener);
        lineBroadeningField.textProperty().removeListener(settingsListener);
        samplePhUncertField.textProperty().removeListener(settingsListener);
        shimCorrTargetField.textProperty().removeListener(settingsListener);
        regionalSettingsField.textProperty().removeListener(settingsListener);
        autoPhaseBox.selectedProperty().removeListener(settingsListener);
        autoPhaseAgilentRadio.selectedProperty().removeListener(settingsListener);
        autoPhaseZeroRadio.selectedProperty().removeListener(settingsListener);

        RefCsiFactory.removeListener(csiItemsListener);
    }

    /**
     * Builds the reference box and the pH box into viewPane. Everything under the reference box,
     * including the pH indicator box, is disabled until a reference is checked.
     */
    private void buildCsiAndPhRows()
    {
        final VBox csiBox = new VBox(SPACING * 1.5);

        csiCombo.setCellFactory(e -> new Labeled.NamedItemCell<>());
        csiCombo.setButtonCell(new Labeled.NamedItemCell<>());
        csiCombo.setTooltip(new WrappingTooltip(ConverterMessages.convViewCsiComboBoxToolTip$));
        final Label csiLabel = new Label(ConverterMessages.convViewCsiConcText$);
        csiLabel.setTooltip(new WrappingTooltip(ConverterMessages.convViewCsiConcToolTip$));
        csiConcField.setTooltip(new WrappingTooltip(ConverterMessages.convViewCsiConcToolTip$));
        csiPresentBox.setTooltip(new WrappingTooltip(ConverterMessages.convViewCsiPresentToolTip$));
        csiCombo.disableProperty().bind(Bindings.not(csiPresentBox.selectedProperty()));
        csiLabel.disableProperty().bind(Bindings.not(csiPresentBox.selectedProperty()));
        csiConcField.disableProperty().bind(Bindings.not(csiPresentBox.selectedProperty()));
        phIndPresentBox.disableProperty().bind(Bindings.not(csiPresentBox.selectedProperty()));

        csiConcField.setPrefColumnCount(5);
        final HBox csiRow = new HBox(SPACING, csiCombo, csiLabel, csiConcField);

        final Insets csiComboMargin = new Insets(0, SPACING * 2.0, 0, INDENT);
        HBox.setMargin(csiCombo, csiComboMargin);
        csiRow.setAlignment(Pos.BASELINE_LEFT);
        csiBox.getChildren().addAll(csiPresentBox, csiRow);

        final VBox phBox = new VBox(SPACING * 1.5);
        phBox.setAlignment(Pos.BASELINE_LEFT);
        phChoiceField.setPrefColumnCount(5);

        // The pH value field and the auto text swap places. Binding managedProperty along with
        // visibility makes the hidden one give up its space in the row as well.
        phChoiceField.visibleProperty().bind(Bindings.not(phIndPresentBox.selectedProperty()));
        phChoiceField.managedProperty().bind(Bindings.not(phIndPresentBox.selectedProperty()));
        phChoiceField.setTooltip(new WrappingTooltip(ConverterMessages.convViewSetPhChoiceTooltip$));

        samplePhAutoField.setPrefColumnCount(phChoiceField.getPrefColumnCount());
        samplePhAutoField.setDisable(true);
        samplePhAutoField.visibleProperty().bind(phIndPresentBox.selectedProperty());
        samplePhAutoField.managedProperty().bind(phIndPresentBox.selectedProperty());
        samplePhUncertField.disableProperty().bind(phIndPresentBox.selectedProperty());

        // Applies the fixed uncertainty if the indicator box is already checked when the row is
        // built.
        if (phIndPresentBox.isSelected())
        {
            samplePhUncertField.setValue(0.5);
        }

        samplePhUncertField.setTooltip(new WrappingTooltip(ConverterMessages.convViewSamplePhUncertToolTip$));
        final Label phChoiceLabel = new Label(ConverterMessages.convViewSamplePhText$);

        HBox.setMargin(phChoiceLabel, new Insets(0, 0, 0, INDENT));

        final Label sampleUncertLabel = new Label(ConverterMessages.convViewSamplePhUncertText$);
        final HBox phRow = new HBox(SPACING, phChoiceLabel, phChoiceField, samplePhAutoField, sampleUncertLabel, samplePhUncertField);
        phRow.setAlignment(Pos.BASELINE_LEFT);

        phIndPresentBox.setTooltip(new WrappingTooltip(ConverterMessages.convViewPhIndPresentToolTip$));
        phBox.getChildren().addAll(phIndPresentBox, phRow);

        final VBox outerbox = new VBox(SPACING * 4D, csiBox, phBox);
        StackPane.setMargin(outerbox, new Insets(SPACING, 0, SPACING, 0));

        viewPane.getChildren().addAll(outerbox);
        viewPane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /**
     * Loads a baseline correction into lastBaseline. With fromFile set, it reads a CNX file,
     * either the given path or one chosen in a dialog. Otherwise it reads the type, settings and
     * last used break points from preferences. It ends by warning about several baselines,
     * reporting that none was found, or falling back to the Whittaker spline.
     */
    private final class BaselineImportTask extends BackgroundTask
    {
        private final boolean fromFile;
        private final Path file;
        /**
         * Counts the BaselineCorrection effects in the read spectrum. It stays 0 when no file is
         * read.
         */
        private int splineCount = 0;

        private BaselineImportTask(final boolean fromFile, final Path file)
        {
            super(false, false);

            this.fromFile = fromFile;
            this.file = file;
        }

        /** Whether the file read held a baseline correction. */
        private boolean foundBaseline()
        {
            return splineCount > 0;
        }

        @Override
        public void run()
        {
            super.run();

            try
            {
                String breakPoints = null;
                Map<String, Object> settings = null;
                BaselineType blType = BaselineType.NONE;

                if (fromFile)
                {
                    final Path cnxFile;
                    if (file == null)
                    {
                        // The dialog opens with the CNX filter selected. A null result means the
                        // user cancelled, and the task is then marked cancelled.
                        final FileDialog dialog = new FileDialog(FileLocation.createTemporary());
                        dialog.setTitle(Messages.baselineImportChooserTitle$);
                        dialog.getFilters().add(FileDialog.cnxFilter);
                        dialog.setSelectedFilter(FileDialog.cnxFilter);
                        cnxFile = dialog.chooseOpenFile(new ManagedStage());
                    }
                    else
                    {
                        cnxFile = file;
                    }

                    if (cnxFile != null)
                    {
                        if (importAllowed)
                        {
                            // read the baseline correction from the CNX file
                            final Spectrum2 spectrum = new Spectrum2(CnxFiles.readSpectrum(cnxFile));
                            if (spectrum != null)
                            {
                                // All BaselineCorrection effects are counted for the warning, but
                                // only the first one is imported.
                                splineCount = spectrum.getEffects().stream().filter(e -> e instanceof BaselineCorrection).toArray().length;
                                final CorrectionFilter cf = spectrum.getEffects().stream()
                                        .filter(e -> (e instanceof BaselineCorrection)).findFirst().orElse(null);

                                if (cf != null)
                                {
                                    BaselineCorrection bc = (BaselineCorrection) cf;
                                    blType = bc.getInterpolation().getType();
                                    breakPoints = BaselineCorrector.encodeBreakPoints(bc, spectrum);
                                    settings = bc.getInterpolation().getSettings();
                                    // The encoded break points and the custom flag go into the
                                    // same settings map that getOptions later copies into the
                                    // settings menu.
                                    settings.put("breakPointsString", breakPoints);
                                    settings.put("useCustomBPKey", true);

                                    // pick up the regional settings from the import
                                    updating = true;
                                    regionalBaselineBox.setSelected((Boolean) settings.get("useRegionalBaseLine"));
                                    regionalSettingsField.setText((String) settings.get("regionalSettings"));
                                    updating = false;
                                    lastBaseline = new ConversionSettings.BaselineConfig(blType, settings);
                                }
                                else
                                {
                                    breakPoints = null;
                                }
                            }
                        }
                        else
                        {
                            // With import not allowed, the task cancels and switches the combo to
                            // Whittaker on the FX thread.
                            importAllowed = false;
                            setCancelled(true);
                            breakPoints = null;
                            FxThread.runNowOrWait(() ->
                            {
                                baselineTypeCombo.setValue(BaselineType.WHITTAKER_SPLINE);
                            });
                        }
                    }
                    else
                    {
                        setCancelled(true);
                        breakPoints = null;
                    }
                }
                else
                {
                    blType = ConversionSettings.BaselineType.fromValue((Prefs.getString("processor.baseline.correction.bctype")));

                    settings = BaselineCorrector.parseSettings(blType, Prefs.getString("processor.baseline.correction.bcsettings"));
                    // The preference branch builds its settings and break points the same way as a
                    // file import, but it does not set lastBaseline.
                    settings.put("useCustomBPKey", true);
                    breakPoints = Prefs.getString("platform.baseline.correction.lastused.breakpoints");
                    new ConversionSettings.BaselineConfig(blType, settings);
                }

                if (breakPoints != null)
                {
                    final CommandInvoker messageInvoker = new CommandInvoker(getClass().getSimpleName(), null);
                    // More than one correction in the file means only the first was used, so a
                    // warning is queued. It uses the window that holds the pH box.
                    if (splineCount > 1)
                    {

                        messageInvoker.invokeLater(new BackgroundTask(false, false)
                        {
                            @Override
                            public void run()
                            {
                                MessageDialog.showWarning((ManagedStage) phIndPresentBox.getScene().getWindow(), Messages.severalBaselinesFound$,
                                        Messages.severalBaselinesTitle$, true);
                            }
                        });
                    }
                }
                else if (fromFile && !foundBaseline())
                {
                    FxThread.runNowOrWait(() ->
                    {
                        lastBaseline = null;
                        baselineTypeCombo.setValue(BaselineType.WHITTAKER_SPLINE);
                        baselineTypeCombo.commitValue();
                    });
                    final CommandInvoker messageInvoker = new CommandInvoker(getClass().getSimpleName(), null);
                    messageInvoker.invokeLater(new BackgroundTask(false, false)
                    {
                        @Override
                        public void run()
                        {
                            MessageDialog.showError((ManagedStage) phIndPresentBox.getScene().getWindow(), Messages.noBaselineFound$,
                                    Messages.noBaseLineTitle$, true);
                        }
                    });
                }
                else
                {
                    // Reached when the preference branch yields no break points, or when a counted
                    // correction yields none. The combo falls back to Whittaker without a message.
                    lastBaseline = null;
                    baselineTypeCombo.setValue(BaselineType.WHITTAKER_SPLINE);
                    baselineTypeCombo.commitValue();
                }
            }
            catch (Throwable ex)
            {
                Log.printThrowable(ex);
            }
        }
    }
}
