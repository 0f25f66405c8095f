/*
 * Holds every choice made in the batch processing wizard: the chosen files, the CNX file set, the
 * ordered list of steps to run and one settings value per step. Per-step settings share a single
 * map keyed by Step, so each getter casts the stored value back to that step's type. Values for a
 * step stay in the map after the step is deselected; getDetails prints only the steps currently in
 * the list. Setters are package-private, so the wizard's own pages write the model while other
 * code reads it through the public getters.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.experiment.PhMeasurement;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorEffectType;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;

/**
 * Model for the Batch process wizard.
 * <p>
 * Every setter applies its change through {@link FxThread#runNowOrWait}, so state changes and the
 * {@link WizardModelBase#firePropertyChanged firePropertyChanged} calls happen on the JavaFX application thread.
 * A change notification is only sent when the new value differs from the current one.
 */
public final class BatchSettings extends WizardModelBase {

    //// TYPES

    /**
     * An enumeration specifying all values in the model which can be observed.
     */
    public static enum Property {
        /**
         * Each constant is fired by one setter below, for example CHOSEN_FILES by setChosenFiles
         * and ZERO_PHASE_ONLY_ by setAutoPhasing.
         */
        CHOSEN_FILES,
        CNX_FILES,
        PROCESSING_STEPS,
        CLEAR_EFFECT,
        CSI_SETTINGS,
        PH_SETTINGS,
        LB_CONSTANT,
        AUTO_SPLINE_BC,
        SC_LINEWIDTH,
        ZERO_PHASE_ONLY_,
        RD_RANGE,
        SOURCE_PROFILE
    }

    /**
     * The model tracks which pre-processing steps the end-user wants to perform on all files.
     * This enumeration provides a list of all processing options. Each is explicitly
     * {@link Labeled labeled}.
     */
    public static enum Step implements Labeled {

        /**
         * The first three icons are loaded from the classpath when the enum is initialised; the
         * rest reuse the icons of the matching ProcessorEffectType. The order steps run in comes
         * from the model's step list, not from this declaration order.
         */
        CLEAR(Messages.batchProcessWizClearStep$,
                ImageUtils.loadImage("/graphics/icons/processor/24x24/clear.effect.png")),

        CHANGE_CSI(Messages.batchProcessWizCSIStep$,
                ImageUtils.loadImage("/graphics/icons/processor/24x24/calibrate.csi.png")),

        CHANGE_PH(Messages.batchProcessWizPHStep$,
                ImageUtils.loadImage("/graphics/icons/processor/24x24/calibrate.ph.png")),

        LINE_BROADENING(Messages.batchProcessWizLBStep$,
                ProcessorEffectType.LINE_BROADENING.getIcon()),
        AUTO_PHASING(Messages.batchProcessWizPhasingStep$,
                ProcessorEffectType.PHASING.getIcon()),
        AUTO_BASELINE(Messages.batchProcessWizBaselineStep$,
                ProcessorEffectType.BASELINE_CORRECTION.getIcon()),
        AUTO_SHIM_CORRECTION(Messages.batchProcessWizSCStep$,
                ProcessorEffectType.SHIM_CORRECTION.getIcon()),
        REGION_DELETION(Messages.batchProcessWizRDStep$,
                ProcessorEffectType.REGION_DELETION.getIcon()),
        REVERSE_SPECTRUM(Messages.batchProcessWizReverseStep$,
                ProcessorEffectType.REVERSE.getIcon()),
        ;

        /**
         * Localised text from Messages, returned through Labeled.getLabel.
         */
        private final String label;
        private final Image icon;

        private Step(String label, Image icon){
            this.label = label;
            this.icon = icon;
        }

        @Override
        public String getLabel() {
            return label;
        }

        Image getIcon(){
            return icon;
        }
    }

    /**
     * Settings for CSI.
     * <p>
     * The constructor requires that limits and width are only given when auto calibration is
     * explicitly off, that a given width and concentration are positive, and that a given high
     * limit is not negative.
     */
    public static final class CsiSettings {

        public final RefCsi calibration;
        public final Double concentration;
        public final Boolean autoCalibrate;
        public final Double lowLimit;
        public final Double highLimit;
        public final Double width;
        public final boolean phaseFlag;

        /**
         * The first check parses as (auto is TRUE or null, and all three limits are null) or auto
         * is FALSE. So with FALSE any limits pass, while with TRUE or null a given limit fails the
         * call. The second check rejects phaseFlag only when highLimit, width and autoCalibrate
         * are all set. For example, flag true with FALSE, H 2.0 and W 0.5 is rejected.
         */
        CsiSettings(RefCsi calibration, Double concentration, Boolean autoCalibrate, Double lowLimit, Double highLimit, Double width, boolean phaseFlag) {

            // NOTE: Unless auto calibrate is false, no limits or width may be given
            Preconditions.checkArgument((autoCalibrate == null || autoCalibrate) && lowLimit == null && highLimit == null && width == null || !autoCalibrate);

            // NOTE: The phase flag is only allowed if high limit, width or auto calibrate is left unset
            Preconditions.checkArgument(!phaseFlag || highLimit == null || width == null || autoCalibrate == null);

            // NOTE: Non-positive widths are not allowed
            Preconditions.checkArgument(width == null || width > 0.0);

            // NOTE: Negative high limits are not allowed
            Preconditions.checkArgument(highLimit == null || highLimit >= 0.0);

            // NOTE: Zero or negative concentrations not allowed
            Preconditions.checkArgument(concentration == null || concentration > 0.0);

            this.calibration = calibration;
            this.concentration = concentration;
            this.autoCalibrate = autoCalibrate;
            this.lowLimit = lowLimit;
            this.highLimit = highLimit;
            this.width = width;
            this.phaseFlag = phaseFlag;
        }

        /**
         * True either when calibration, concentration and autoCalibrate are all unset, or when
         * manual mode (FALSE) is chosen without any limit or width. For example, FALSE with
         * lowLimit 1.0 is not default.
         */
        boolean isDefault(){
            return (this.calibration == null && this.concentration == null && this.autoCalibrate == null || autoCalibrate != null && !autoCalibrate && lowLimit == null && highLimit == null && width == null);
        }

        /**
         * All seven fields take part; phaseFlag is boxed to compare it through ObjectUtils.equal.
         */
        @Override
        public boolean equals(Object obj){
            if (obj instanceof CsiSettings){
                return ObjectUtils.equal(calibration, ((CsiSettings)obj).calibration) && ObjectUtils.equal(concentration, ((CsiSettings)obj).concentration) &&
                        ObjectUtils.equal(autoCalibrate, ((CsiSettings)obj).autoCalibrate) && ObjectUtils.equal(lowLimit, ((CsiSettings)obj).lowLimit) &&
                        ObjectUtils.equal(highLimit, ((CsiSettings)obj).highLimit) && ObjectUtils.equal(width, ((CsiSettings)obj).width) &&
                        ObjectUtils.equal(phaseFlag, ((CsiSettings)obj).phaseFlag);
            }
            return false;
        }

        /**
         * Sums the field hashes, using a distinct constant for each null field. Objects that are
         * equal field by field therefore get equal sums, as equals requires.
         */
        @Override
        public int hashCode(){
            return (calibration == null ? 1 : calibration.hashCode()) + (concentration == null ? 3 : concentration.hashCode()) + (autoCalibrate == null ? 7 : autoCalibrate.hashCode()) +
                   (lowLimit == null ? 11 : lowLimit.hashCode()) + (highLimit == null ? 13 : highLimit.hashCode()) + (width == null ? 17 : width.hashCode()) + (phaseFlag ? 19 : 23);
        }

        /**
         * Limits appear only in manual mode. P is printed only when exactly one of high limit and
         * width is set. For example, FALSE, L 1.0 and H 2.0 with no width gives "[MANUAL: L:1.0,
         * H:2.0, P:false]".
         */
        @Override
        public String toString() {
            String cal = calibration == null ? null : calibration.toString();
            String conc = concentration == null ? null : "[conc: " + concentration + "]";
            String rest = autoCalibrate!=null && !autoCalibrate ? Joiner.on(", ").skipNulls().join(lowLimit == null ? null : "L:" + lowLimit,
                    highLimit == null ? null : "H:" + highLimit, width == null ? null : "W:" + width,
                    highLimit == null && width == null || highLimit != null && width != null ? null : "P:" + phaseFlag) : "";
            String auto = autoCalibrate == null ? "" : autoCalibrate ? "[CALIB AUTO]" : "[MANUAL: " + rest + "]";
            return "[ " + Joiner.on(", ").skipNulls().join(cal, conc, auto).toString() + " ]";
        }

    }

    /**
     * Settings chosen for pH.
     */
    public static final class PhSettings {

        /**
         * The first four fields are final. file and parameters are public and mutable, and the
         * constructor replaces the default empty map with whatever it is given.
         */
        public final boolean auto;
        public final Double ph;
        public final Double phTolerance;
        public final boolean flag;
        public Path file;
        public Map<String, PhMeasurement> parameters = new HashMap<>();

        /**
         * Returns the file of these pH settings
         * @return the file
         */
        public Path getFile() {
            return file;
        }

        public Map<String, PhMeasurement> getParameters() {
            return parameters;
        }

        public void setParameters(Map<String, PhMeasurement> parameters1) {
            this.parameters = parameters1;
        }

        /**
         * Only ph is validated, against PhValue.RANGE. phTolerance, file and parameters are stored
         * as passed.
         */
        PhSettings(boolean auto1, Double ph1, Double phTolerance1, boolean flag1, Path file, Map<String, PhMeasurement> parameters1) {
            // NOTE: Must be in range, or null
            Preconditions.checkArgument(ph1 == null || PhValue.RANGE.contains(ph1));

            this.auto = auto1;
            this.ph = ph1;
            this.phTolerance = phTolerance1;
            this.flag = flag1;
            this.file = file;
            this.parameters = parameters1;
        }

        /**
         * file and parameters are ignored, so settings that only carry a file still count as
         * default.
         */
        boolean isDefault(){
            return !auto && !flag && ph == null && phTolerance == null;
        }

        @Override
        public boolean equals(Object obj){
            if (obj instanceof PhSettings){
                return auto == ((PhSettings) obj).auto && ObjectUtils.equal(ph, ((PhSettings) obj).ph) && ObjectUtils.equal(phTolerance, ((PhSettings) obj).phTolerance) &&
                        ObjectUtils.equal(flag, ((PhSettings) obj).flag) && ObjectUtils.equal(file, ((PhSettings) obj).file) &&
                        ObjectUtils.equal(parameters, ((PhSettings) obj).parameters);
            }
            return false;
        }

        @Override
        public int hashCode(){
            // Values are truncated to int, so ph 7.4 and 7.9 hash alike. Objects that are equal
            // still hash alike, because flag, file and parameters are left out of the sum.
            return (auto ? 1 : 0) + (ph == null ? 3 : ph.intValue()) + (phTolerance == null ? 7 : phTolerance.intValue());
        }

        @Override
        public String toString() {
            // Prints only auto, ph and tolerance. For example, auto with pH 7.0 gives "[ AUTO_PH,
            // [pH: 7.0] ]".
            return "[ " + Joiner.on(", ").skipNulls().join(auto ? "AUTO_PH" : null, ph == null ? null : "[pH: " + ph + "]",
                    phTolerance == null ? null : "[pH+-: " + phTolerance + "]") + " ]";
        }

    }

    //// FIELDS

    private Path[] chosenFiles = new Path[0];
    private Path emptyPath = Paths.get("");
    /**
     * Replaced as a whole by an ImmutableSet in setCnxFiles and handed out directly by the getter.
     */
    private Set<Path> cnxFiles = Collections.emptySet();
    /**
     * Changed in place by setProcessingSteps. Its order decides which settings page
     * BatchWizard.getNextStep shows next.
     */
    private List<Step> processingSteps = new ArrayList<>();
    /**
     * One value per step, typed by the step: ProcessorEffectType, CsiSettings, PhSettings, Double,
     * BaselineConfig, Boolean, Double and DoubleRange for CLEAR through REGION_DELETION.
     * REVERSE_SPECTRUM has no entry.
     */
    private Map<Step, Object> settingsByStep = new HashMap<>();

    //// CONSTRUCTORS

    BatchSettings(){}

    /**
     * Joins one line per selected step; steps not selected yield null and are skipped by the
     * Joiner. Null values are shown as ALL for clear, EXISTING for shim correction and
     * WATER_DELETION for region deletion.
     */
    @Override
    public String getDetails(){
        return Joiner.on("\n").skipNulls().join("   CNXFiles:            " + this.getCnxFiles().size(),
                "      Steps:            " + this.getProcessingSteps().toString(),
                Joiner.on("\n").skipNulls().join(this.processingSteps.contains(Step.CLEAR) ? "      Clear:            " + (this.getClearEffect() == null ? "ALL" :
                        this.getClearEffect().name()) : null,
                        this.processingSteps.contains(Step.CHANGE_CSI) ? "        CSI:            " + this.getCsiSettings().toString() : null,
                        this.processingSteps.contains(Step.CHANGE_PH) ? "         pH:            " + this.getPhSettings().toString() : null,
                        this.processingSteps.contains(Step.LINE_BROADENING) ? "         LB:            " + this.getLineBroadening() : null,
                        this.processingSteps.contains(Step.AUTO_PHASING) ? "         zeroorder:            " + this.getAutoPhasing() : null,
                        this.processingSteps.contains(Step.AUTO_BASELINE) ? "         BC:            " + this.getAutoBaseline().getType() : null,
                        this.processingSteps.contains(Step.AUTO_SHIM_CORRECTION) ? "         SC:            LW: " + (this.getAutoShimCorrection() == null ? "EXISTING" :
                                this.getAutoShimCorrection()) : null,
                        this.processingSteps.contains(Step.REGION_DELETION) ? "         RD:            " + (this.getRegionDeletion() == null ? "WATER_DELETION" : this.getRegionDeletion()) : null)
        );
    }

    /**
     * Returns the array of currently chosen files
     * @return paths to all chosen files
     */
    public Path[] getChosenFiles(){
        // Returns a copy of the array, so callers can't reorder or replace entries in the model.
        return chosenFiles.clone();
    }

    void setChosenFiles(Path[] files) {
        // Null becomes an empty array. The array is cloned before the thread switch, so later
        // edits to the caller's array don't reach the model. Arrays.equals is order-sensitive, so
        // the same files in a new order count as a change.
        final Path[] files1 = files == null ? new Path[0] : files.clone();
        FxThread.runNowOrWait(() -> {
            if (!Arrays.equals(files1, chosenFiles)) {
                chosenFiles = files1;
                firePropertyChanged(Property.CHOSEN_FILES);
            }
        });
    }

    public Set<Path> getCnxFiles(){
        return cnxFiles;
    }

    void setCnxFiles(Set<Path> files){
        files = files == null ? new HashSet<>() : files;
        // Copied before the thread switch. Set equality ignores order, and duplicate paths
        // collapse into one.
        final ImmutableSet<Path> tempFiles = ImmutableSet.copyOf(files);
        FxThread.runNowOrWait(() -> {
            if (!tempFiles.equals(cnxFiles)){
                cnxFiles = tempFiles;
                firePropertyChanged(Property.CNX_FILES);
            }
        });
    }

    void setProcessingSteps(List<Step> steps) {
        // Null becomes an empty list. The list itself is not kept; its contents are copied in
        // below.
        final List<Step> steps1 = steps == null ? new ArrayList<Step>() : steps;
        FxThread.runNowOrWait(() -> {
            if (!steps1.equals(processingSteps)) {
                // Clearing and refilling keeps the same list instance instead of storing the
                // caller's list. List equality above is order-sensitive, so a reordering fires
                // PROCESSING_STEPS.
                processingSteps.clear();
                processingSteps.addAll(steps1);
                firePropertyChanged(Property.PROCESSING_STEPS);
            }
        });
    }

    public List<Step> getProcessingSteps() {
        // A copy, so changes made by callers do not bypass the setter and its notification.
        return new ArrayList<>(processingSteps);
    }

    void setClearEffect(ProcessorEffectType type){
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(type, settingsByStep.get(Step.CLEAR))) {
                // A null type is stored as is, and getDetails shows it as ALL.
                settingsByStep.put(Step.CLEAR, type);
                firePropertyChanged(Property.CLEAR_EFFECT);
            }
        });
    }

    public ProcessorEffectType getClearEffect(){
        return (ProcessorEffectType)settingsByStep.get(Step.CLEAR);
    }

    void setCsiSettings(CsiSettings settings){
        // The null check runs on the calling thread, so the failure reaches the caller rather than
        // the FX thread.
        Preconditions.checkNotNull(settings);
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(settings, settingsByStep.get(Step.CHANGE_CSI))) {
                settingsByStep.put(Step.CHANGE_CSI, settings);
                firePropertyChanged(Property.CSI_SETTINGS);
            }
        });
    }

    public CsiSettings getCsiSettings(){
        return (CsiSettings)settingsByStep.get(Step.CHANGE_CSI);
    }

    void setPhSettings(PhSettings settings){
        Preconditions.checkNotNull(settings);
        FxThread.runNowOrWait(() -> {
            // Calling equals on settings directly is fine, since the check above rules out null.
            if (!settings.equals(settingsByStep.get(Step.CHANGE_PH))) {
                settingsByStep.put(Step.CHANGE_PH, settings);
                firePropertyChanged(Property.PH_SETTINGS);
            }
        });
    }

    public PhSettings getPhSettings(){
        return (PhSettings)settingsByStep.get(Step.CHANGE_PH);
    }

    void setLineBroadening(double psecs){
        FxThread.runNowOrWait(() -> {
            // psecs is boxed to Double both to compare it and to store it, which lets
            // getLineBroadening cast it back.
            if (!ObjectUtils.equal(psecs, settingsByStep.get(Step.LINE_BROADENING))) {
                settingsByStep.put(Step.LINE_BROADENING, psecs);
                firePropertyChanged(Property.LB_CONSTANT);
            }
        });
    }

    public double getLineBroadening(){
        Double val = (Double)settingsByStep.get(Step.LINE_BROADENING);
        // Throws IllegalStateException until setLineBroadening has been called once.
        Preconditions.checkState(val != null);
        return val.doubleValue();
    }

    void setAutoBaseline(BaselineConfig config) {
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(config, settingsByStep.get(Step.AUTO_BASELINE))) {
                settingsByStep.put(Step.AUTO_BASELINE, config);
                firePropertyChanged(Property.AUTO_SPLINE_BC);
            }
        });
    }

    public BaselineConfig getAutoBaseline() {
        final BaselineConfig config = (BaselineConfig)settingsByStep.get(Step.AUTO_BASELINE);
        // Throws IllegalStateException until a config has been set.
        Preconditions.checkState(config != null);
        return config;
    }

    void setAutoPhasing(Boolean flag){
        // Null is rejected, so getAutoPhasing returns null only before the first call.
        Preconditions.checkNotNull(flag);
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(flag, settingsByStep.get(Step.AUTO_PHASING))) {
                settingsByStep.put(Step.AUTO_PHASING, flag);
                firePropertyChanged(Property.ZERO_PHASE_ONLY_);
            }
        });
    }

    public Boolean getAutoPhasing(){
        return (Boolean)settingsByStep.get(Step.AUTO_PHASING);
    }

    /**
     * A null linewidth is allowed; getDetails shows it as EXISTING.
     */
    void setAutoShimCorrection(Double lw){
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(lw, settingsByStep.get(Step.AUTO_SHIM_CORRECTION))) {
                settingsByStep.put(Step.AUTO_SHIM_CORRECTION, lw);
                firePropertyChanged(Property.SC_LINEWIDTH);
            }
        });
    }

    public Double getAutoShimCorrection(){
        return (Double)settingsByStep.get(Step.AUTO_SHIM_CORRECTION);
    }

    /**
     * A null range is allowed; getDetails shows it as WATER_DELETION.
     */
    void setRegionDeletion(DoubleRange range){
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(range, settingsByStep.get(Step.REGION_DELETION))) {
                settingsByStep.put(Step.REGION_DELETION, range);
                firePropertyChanged(Property.RD_RANGE);
            }
        });
    }

    public DoubleRange getRegionDeletion(){
        return (DoubleRange)settingsByStep.get(Step.REGION_DELETION);
    }

}
