/*
 * Holds every choice made across the batch wizards' pages and is handed back as the result of each
 * wizard's show. Callers in this package write through the setters; most of them compare the new
 * value with the stored one inside FxThread.runNowOrWait and fire a Property change only when it
 * differs, so listeners react once per real edit. Fields start from defaults, and the linear fit
 * configuration is read from Prefs once, in the constructor. Which fields matter depends on the
 * chosen Operation, on which getDetails and needsFit branch.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.LockedCompounds;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.fit.ops.ConcLinearFitSettings;
import bratenia.ccma.fit.ops.AutoFitSettings;
import bratenia.ccma.fit.ops.WeightedRegion;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javafx.scene.paint.Color;

public final class BatchSettings extends WizardModelBase {
    
    /** Special CompoundSet indicating all profiled compounds. */
    public final static CompoundSet allProfiled = new CompoundSet(UUID.fromString("f8562d5e-d61f-4e1f-accb-4ff8f9a79ec6"), "**ALL-PROFILED***", false) {
        // Matches no compound on its own; this set is recognised by identity, as isAllProfiled and
        // getDetails do, so this exact instance must be used.
        @Override
        public boolean matches(Compound cpd) {
            return false;
        }
    };
    
    /** Empty compound set; its UUID also identifies the sets made by {@link #createMpSet}. */
    final static ListCompoundSet emptyMpSet = new ListCompoundSet(UUID.fromString("ac8fa7d3-81d0-44f3-aebc-b57e90f93910"), "**EMPTY-MP-SET**", new HashSet<>());

    /**
     * Set of Batch Edit defined properties.
     */
    public enum Property {
        /**
         * Keys passed to firePropertyChanged; some are shared by several setters, such as
         * SOURCE_PROFILE for both the source profile path and the batch profiles.
         */
        CHOSEN_FILES,
        CNX_FILES,
        EDIT_OPERATION,
        CUSTOM_COLOR,
        SCALE_AMOUNT,
        CLEAR_OPERATIONS,
        COMPOUND_SRC,
        COMPOUNDS,
        IDEAL_TRANSFORMS_MP,
        IDEAL_TRANSFORMS_SPECTRUM,
        AUTO_FIT_IGNORE_FIT,
        WIPE_PROFILE_BEFORE_IMPORTING,
        REMOVE_CONC_LOCKS_WHEN_IMPORTING,
        REMOVE_TRANSFORMS_LOCKS_WHEN_IMPORTING,
        REMOVE_PEAK_ANNOTATIONS_WHEN_IMPORTING,
        SOURCE_PROFILE,
        IMPORTING_PROFILE,
        LINEAR_FITTING,
        SNAPPING_COMPOUNDS,
        SNAP_COMPOUNDS_SELECTED,
        AUTOFIT_OPTIONS,
        OUTPUT_MULTIPLEPROFILES,
        OUTPUT_NEXT_TO_SRC,
        TARGET_FILE,
        SPECTRAL_ALIGNMENT,
        SOURCE_CMP_PACK,
        TARGET_CMP_PACK,
        AUTOFIT_CONFIG_FILE,
        OVERWRITTENCOMPOUNDS,

    }
   
    /**
     * Selects the batch action; each wizard sets it in its constructor and checks it in
     * getTypedSettings, and getDetails and needsFit branch on it.
     */
    public enum Operation {
        AUTO_FIT,
        LEGACYAUTO_FIT,
        STAR,
        PIN,
        COLOR,
        CONC_LOCKS,
        TRANSF_LOCKS,
        PEAK_ANNOTATIONS,
        SCALE_CONC,
        CLEAR,
        IMPORT_PROFILE,
        LINEAR_FIT,
        LINEAR_FIT_SELECTED,
        SNAP_COMPOUNDS,
        SNAP_SELECTED_CLUSTERS,
        SNAP_SELECTED_COMPOUNDS,
        UNLOCK_SELECTED_COMPOUNDS,
        LOCK_SELECTED_COMPOUNDS,
        UNLOCK_SELECTED_CLUSTERS,
        LOCK_SELECTED_CLUSTERS,
        ALIGN_SPECTRA,
        CSILW_FROM_CLUSTER,
        ERETIC_CORRECTION_FACTOR,
        UPDATE_CNX_TO_NEWLIB,
        AUTOMATIC_PH,
        AUTOMATIC_PH_SELECTED_COMPOUNDS,
        AUTOMATIC_PH_SELECTED_CLUSTERS

    }

    /**
     * Kinds of data a CLEAR operation removes; the chosen ones are kept in clearOperations and
     * listed by getDetails only when the operation is CLEAR.
     */
    public enum ClearOperation {
        FIT,
        STAR,
        PIN,
        COLOR,
        CONC_LOCKS,
        TRANSF_LOCKS,
        PEAK_ANNOTATIONS
    }
    
    /**
     * Which profiles an operation affects; stored by setScope, which fires no property change.
     */
    public enum ProfileScope {
        MAIN,
        ALL,
        NEW
    }

    /**
     * Never null: the setter turns null into an empty array, and both setter and getter copy the
     * array so no outside code shares it.
     */
    private Path[] sourceFiles = new Path[0];
    /**
     * Replaced by an immutable copy on each change, so the set returned by the getter cannot be
     * modified.
     */
    private Set<Path> cnxFiles = Collections.emptySet();
    /**
     * An empty path stands for no source profile; the setter maps null to it.
     */
    private Path sourceProfile = Paths.get("");

    /**
     * AUTO_FIT only until a wizard constructor chooses its own operation.
     */
    private Operation operation = Operation.AUTO_FIT;
    private Color customColor = Color.BLUE;
    /**
     * Default factor for SCALE_CONC; the setter rejects negative values.
     */
    private double scaleAmount = 1.1;
    private EnumSet<ClearOperation> clearOperations = EnumSet.noneOf(ClearOperation.class);

    /** CompoundSet selecting the compounds to operate on. */
    private CompoundSet compoundSrc = emptyMpSet;

    /**
     * Replaced, never mutated, by setCompounds; getCompounds hands out a copy.
     */
    private Set<Compound> compounds = Collections.emptySet();
    
    /**
     * Unlike getCompounds, getCompoundSet returns this set itself, and setCompoundSet fires no
     * property change.
     */
    private Set<ClusterKey> compoundSet = Collections.emptySet();
    
    /**
     * Null means none chosen; getDetails mentions transforms only when this is set and the
     * operation is AUTO_FIT.
     */
    private MetaProfile idealMpTransforms = null;
    private Spectrum2 idealSpectrumTransforms = null;

    private boolean ignoreFit = false;
    
    private boolean wipeProfile = false;
    
    /**
     * Removing concentration locks, transform locks and peak annotations during an import all
     * default to on.
     */
    private boolean removeConcLocks = true;
    private boolean removeTransfLocks = true;
    private boolean removePeakAnnotations = true;
    /**
     * getDetails reports this flag for every operation.
     */
    private boolean outputNextToSrc = false;
    private boolean outputMultipleProfiles = true;
    private Path targetFile = null;
    /**
     * Null until setThreshold is called; unlike most fields it is set without the FX thread and
     * without a property change.
     */
    private Double threshold=null;
    
    private Path cmpPackSource = null;
    private Path cmpPackTarget = null;
    
    /**
     * The getter returns this list itself and setBatchProfiles stores the caller's list, so both
     * sides share one list.
     */
    private ArrayList<MetaProfile> batchProfiles = new ArrayList();
    private ProfileScope scope = ProfileScope.MAIN;

    /** Profile and spectrum read from the source file of a profile import. */
    private MetaProfile profile = null;
    private Spectrum2 spectrum = null;

    /* LINEAR FIT DATA */
    private DoubleRange[] regions = new DoubleRange[]{new DoubleRange(-0.5,11.5)};
    
    /**
     * Built in the constructor: the pH range first, then the ranges from preferences.
     */
    private DoubleRange[] excludedRegions;
    private WeightedRegion[] regionWeights;
    
    /**
     * Built once in the constructor from regions, excludedRegions, regionWeights and values read
     * from preferences at that moment.
     */
    private ConcLinearFitSettings linearFitConfig;

    /* ADVANCED AUTOFIT DATA */
    private AutoFitSettings extraSettings;

    /** The settings of an ERETIC correction, filled by the ERETIC peak page. */
    private final EreticSettings ereticSettings = new EreticSettings();
    /**
     * Ordered by ClusterKey.compareKey, so two keys that compare as equal share one entry; this
     * map instance is never replaced, only cleared and refilled.
     */
    private SortedMap<ClusterKey, LockedCompounds> overwrittenCompounds =new TreeMap<ClusterKey, LockedCompounds>(new Comparator<ClusterKey>() {

        @Override
        public int compare(ClusterKey key1, ClusterKey key2) {
            return key1.compareKey(key2);
        }

    });
    
    private Path autofitConfigFile = null;
    
    /**
     * Default 0.005; setTolerance assigns directly, without the FX thread or a property change.
     */
    private double tolerance = 0.005d;
    
    /**
     * Starts as an immutable empty set and becomes a HashSet owned by this object after
     * setSelectedProfiles.
     */
    private Set<Compound> selectedProfiles = Collections.emptySet();

    /**
     * Default constructor
     */
    @SuppressWarnings("unchecked")
    BatchSettings() {

        /* LINEAR FIT Initialization */
        ArrayList<DoubleRange> regs = new ArrayList<>();
        // The pH range is always the first excluded region, with preference ranges after it; two
        // ranges read from preferences, for example, give three excluded regions with the pH range
        // at index 0.
        regs.add(Ranges.RANGE_PH);
        DoubleRange[] tokens = StringUtils2.tokenize(Prefs.getString("profiler.conclinearfit.excludedregions"));
        for (DoubleRange dr: tokens)
            regs.add(dr);
        excludedRegions = regs.toArray(s -> new DoubleRange[s]);
        
        regionWeights = StringUtils2.tokenizeAll(Prefs.getString("profiler.conclinearfit.regionweights"));
        // The sixth argument is the negation of the unconstrained preference, so a stored false
        // passes true.
        linearFitConfig = new ConcLinearFitSettings(regions, 
                excludedRegions, 
                regionWeights,
                Prefs.getInt("profiler.conclinearfit.resolution"),
                Prefs.getDouble("profiler.conclinearfit.penalty"),
                !Prefs.getBoolean("profiler.conclinearfit.unconstrained"),
                Prefs.getDouble("profiler.conclinearfit.potconcmultiplier"));
        
        extraSettings = new AutoFitSettings();
        
    }
    
    /**
     * Builds an indented text with one line per field, adding only the fields relevant to the
     * current operation; the file count shown is that of the CNX files, not the source files.
     */
    @Override
    public String getDetails() {
        StringBuilder result = new StringBuilder();
        result.append("   CNXFiles:            ").append(getCnxFiles().size()).append("\n");
        result.append("   Operation:           ").append(getOperation()).append("\n");
        if (getOperation() == Operation.CLEAR)
            result.append("   Data to Clear:       ").append(getClearOperations()).append("\n");
        if (getOperation() == Operation.COLOR)
            result.append("   Color Chosen:        ").append(getCustomColor()).append("\n");
        if (getOperation() == Operation.SCALE_CONC)
            result.append("   Scale Amount:        ").append(getScaleAmount()).append("\n");
        result.append("   Src Compound Set:    ").append(getCompoundSrc().getName());
        // The compound count is left out for the all-profiled set, tested by identity.
        if (getCompoundSrc() != allProfiled)
            result.append("\n   Compounds:           ").append(getCompounds().size());
        if ((getOperation() == Operation.AUTO_FIT) && (getIdealMpTransforms() != null)) {
            result.append("\n   Transforms:          ");
            result.append("Chosen from Previously Profiled");
        }
        // Only AUTO_FIT reports the ignore-fit flag and the target file, which prints as null when
        // none is set.
        if (getOperation() == Operation.AUTO_FIT)
            result.append("\n   Ignore Fit:          ").append(ignoreFit).append(" \nTargetFile:                    ").append(targetFile);
        result.append("\nOutput Next to Src:   ").append(outputNextToSrc);

        return result.toString();
    }
    
    // ****************
    // * Source Files *
    // ****************
    
    public Path[] getSourceFiles() { return sourceFiles.clone(); }
    
    /**
     * Copies the array before queueing so later changes by the caller cannot alter the stored
     * value; CHOSEN_FILES fires only when the contents differ.
     */
    void setSourceFiles(Path[] value) {
        final Path[] paths = value == null ? new Path[0] : value.clone();
        FxThread.runNowOrWait(() ->  {
            if (!Arrays.equals(paths, sourceFiles)) { 
                sourceFiles = paths;
                firePropertyChanged(Property.CHOSEN_FILES);
            }
        });
    }
    
    public Set<Path> getCnxFiles() { return cnxFiles; }
    
    public Path getSourceProfile() {
        return sourceProfile;
    }
    
    void setSourceProfile(Path value) {
        final Path profile = value == null ? Paths.get("") : value;
        FxThread.runNowOrWait(()-> {
            // Compares by reference, so an equal but distinct Path still replaces the field and
            // fires SOURCE_PROFILE again.
            if (profile!=this.sourceProfile) {
                this.sourceProfile=profile;
                firePropertyChanged(Property.SOURCE_PROFILE);
            }
        });

    }

    void setCnxFiles(Set<Path> value) {
        final Set<Path> paths;
        if (value == null) paths = new HashSet<>();
        else paths = value;

        // ImmutableSet.copyOf takes a snapshot and throws on null elements, so the stored set
        // cannot change afterwards.
        final Set<Path> fFiles = ImmutableSet.copyOf(paths);
        FxThread.runNowOrWait(() ->  {
            if (! fFiles.equals(cnxFiles)) { 
                cnxFiles = fFiles;
                firePropertyChanged(Property.CNX_FILES);
            }
        });
       
    }
    
    /**
     * Null is accepted; TARGET_FILE fires only when the new path differs from the stored one by
     * ObjectUtils.equal.
     */
    void setTargetFile(Path value) {
        FxThread.runNowOrWait(() ->  {
            if (! ObjectUtils.equal(value,targetFile)) { 
                targetFile = value;
                firePropertyChanged(Property.TARGET_FILE);
            }
        });
        
    }
    
    public Path getTargetFile() {
        return targetFile;
    }
    
    void setAutofitConfigFile(Path value) {
        FxThread.runNowOrWait(() ->  {
            if (! ObjectUtils.equal(value,autofitConfigFile)) { 
                autofitConfigFile = value;
                firePropertyChanged(Property.AUTOFIT_CONFIG_FILE);
            }
        });
    }

    public Path getAutofitConfigFile() {
        return autofitConfigFile;
    }
    
    /**
     * Same compare-then-fire pattern as setTargetFile, firing SOURCE_CMP_PACK.
     */
    void setCmpPackSource(Path value) {
        FxThread.runNowOrWait(() ->  {
            if (! ObjectUtils.equal(value,cmpPackSource)) { 
                cmpPackSource = value;
                firePropertyChanged(Property.SOURCE_CMP_PACK);
            }
        });
        
    }
    
    public Path getCmpPackSource() {
        return cmpPackSource;
    }
    
    void setCmpPackTarget(Path value) {
        FxThread.runNowOrWait(() ->  {
            if (! ObjectUtils.equal(value,cmpPackTarget)) { 
                cmpPackTarget = value;
                firePropertyChanged(Property.TARGET_CMP_PACK);
            }
        });
        
    }
    
    public Path getCmpPackTarget() {
        return cmpPackTarget;
    }
    

    // ****************
    // * Operations   *
    // ****************

    
    
    public Operation getOperation() { return operation; }
    
    void setOperation(final Operation op) {
        // Null is rejected on the caller's thread, before anything is queued for the FX thread.
        Preconditions.checkNotNull(op);

        FxThread.runNowOrWait(() ->  {
            if (operation != op) { 
                operation = op;
                firePropertyChanged(Property.EDIT_OPERATION);
            }
        });
        
    }
    
    public Color getCustomColor() { return customColor; }
    
    void setCustomColor(final Color color) {
        Preconditions.checkNotNull(color);

        FxThread.runNowOrWait(() ->  {
            // Colors are compared with equals, so the same color in a new object fires nothing.
            if (! customColor.equals(color)) { 
                customColor = color;
                firePropertyChanged(Property.CUSTOM_COLOR);
            }
        });
        
    }
    
    public double getScaleAmount() { return scaleAmount; }
    
    void setScaleAmount(final double value) {
        // Zero is allowed and negative values throw IllegalArgumentException; NaN fails the test
        // too, since any comparison with NaN is false.
        Preconditions.checkArgument(value >= 0.0);
        FxThread.runNowOrWait(() ->  {
            if (scaleAmount != value) { 
                scaleAmount = value;
                firePropertyChanged(Property.SCALE_AMOUNT);
            }
        });
        
    }
    
    public EnumSet<ClearOperation> getClearOperations() { return clearOperations.clone(); }
    
    void setClearOperations(EnumSet<ClearOperation> value) {
        // Clones the given set so the caller's later edits do not reach the stored one; null
        // becomes an empty set.
        final EnumSet<ClearOperation> operations =
            (value == null ? EnumSet.noneOf(ClearOperation.class) : value.clone());
        FxThread.runNowOrWait(() ->  {
            if (!clearOperations.equals(operations)) { 
                clearOperations = operations;
                firePropertyChanged(Property.CLEAR_OPERATIONS);
            }
        });
        
    }
    
    CompoundSet getCompoundSrc() { return compoundSrc; }
    
    /**
     * Null is rejected before queueing; a set equal by ObjectUtils.equal fires no COMPOUND_SRC
     * event.
     */
    void setCompoundSrc(final CompoundSet value) {
        Preconditions.checkNotNull(value);
        FxThread.runNowOrWait(()-> {
            if (!ObjectUtils.equal(compoundSrc, value)) {
                compoundSrc = value;
                firePropertyChanged(Property.COMPOUND_SRC);
            }
        });
    }
    
    public boolean isAllProfiled() { return compoundSrc == allProfiled; }
    
    /**
     * True for emptyMpSet and for every set from createMpSet, since only the UUID is compared.
     */
    boolean isEmptyMpSet() { return emptyMpSet.getUuid().equals(compoundSrc.getUuid()); }

    /**
     * Wraps the given compounds under their own name but with emptyMpSet's UUID.
     */
    static CompoundSet createMpSet(Set<Compound> compounds) {
        return new ListCompoundSet(emptyMpSet.getUuid(), "**MP-SET**", compounds);
    }
    
    public Set<Compound> getSelectedProfiles() {
        return new HashSet<>(selectedProfiles);
    }
    /**
     * Copies the collection, null giving an empty set, and stores it without firing a property
     * change.
     */
    void setSelectedProfiles(final Collection<Compound> value) {
        final Set<Compound> cs = new HashSet<>();
        if (value != null) {
            cs.addAll(value);
        }
        
        FxThread.runNowOrWait(() ->  {
            if (! selectedProfiles.equals(cs)) { 
                selectedProfiles = cs;
             }
        });
    }
    
    /**
     * Clears the stored set in place, outside the FX thread wrapper; sets already handed out by
     * getSelectedProfiles are copies and stay unchanged.
     */
    public void clearSelectedProfiles() {
        selectedProfiles.clear();
    }
    
    public Set<Compound> getCompounds() { return new HashSet<>(compounds); }
    
    /**
     * Copies into a new HashSet, null giving an empty set, and fires COMPOUNDS only when the
     * contents differ.
     */
    void setCompounds(final Collection<Compound> value) {
        final Set<Compound> cs = new HashSet<>();
        if (value != null) {
            cs.addAll(value);
        }

        FxThread.runNowOrWait(() ->  {
            if (! compounds.equals(cs)) { 
                compounds = cs;
                firePropertyChanged(Property.COMPOUNDS);
            }
        });

    }
    
    public Set<ClusterKey> getCompoundSet() { return compoundSet; }
    
    /**
     * Copies the input but fires no property change, so listeners are not told of the new keys.
     */
    public void setCompoundSet(final Set<ClusterKey> value) {
        final Set<ClusterKey> cs = new HashSet<>();
        if (value != null) {
            cs.addAll(value);
        }

        FxThread.runNowOrWait(() ->  {
            if (! compoundSet.equals(cs)) { 
                compoundSet = cs;
            }
        });

    }
    
    
    public MetaProfile getIdealMpTransforms() { return idealMpTransforms; }
    
    /**
     * Null is a valid value; IDEAL_TRANSFORMS_MP fires only on a change.
     */
    void setIdealMpTransforms(final MetaProfile value) {
        FxThread.runNowOrWait(()->  {
            if (!ObjectUtils.equal(value, idealMpTransforms)) {
                idealMpTransforms = value;
                firePropertyChanged(Property.IDEAL_TRANSFORMS_MP);
            }
        });
    }
    
    public Spectrum2 getIdealSpectrumTransforms() { return idealSpectrumTransforms; }

    void setIdealSpectrumTransforms(final Spectrum2 value) {
        FxThread.runNowOrWait(() ->  {
            if (!ObjectUtils.equal(value, idealSpectrumTransforms)) {
                idealSpectrumTransforms = value;
                firePropertyChanged(Property.IDEAL_TRANSFORMS_SPECTRUM);
            }
        });
    }
    
    public boolean isIgnoreFit() { return ignoreFit; }
    
    void setIgnoreFit(final boolean fit) {
        FxThread.runNowOrWait(()-> {
            if (ignoreFit != fit) { 
                ignoreFit = fit;
                firePropertyChanged(Property.AUTO_FIT_IGNORE_FIT);
            }
        });
    }

    public boolean isWipeProfile() { return wipeProfile; }
    
    public void setWipeProfile(final boolean wp) {
        FxThread.runNowOrWait(()-> {
            if (wipeProfile != wp) { 
                wipeProfile = wp;
                firePropertyChanged(Property.WIPE_PROFILE_BEFORE_IMPORTING);
            }
        });
    }
    
    public boolean isRemoveConcLocks() { return removeConcLocks; }
    
    public void setRemoveConcLocks(final boolean remove) {
        FxThread.runNowOrWait(()-> {
            if (removeConcLocks != remove) { 
                removeConcLocks = remove;
                firePropertyChanged(Property.REMOVE_CONC_LOCKS_WHEN_IMPORTING);
            }
        });
    }
    
    public boolean isRemoveTransfLocks() { return removeTransfLocks; }
    
    public void setRemoveTransfLocks(final boolean remove) {
        FxThread.runNowOrWait(()-> {
            if (removeTransfLocks != remove) { 
                removeTransfLocks = remove;
                firePropertyChanged(Property.REMOVE_TRANSFORMS_LOCKS_WHEN_IMPORTING);
            }
        });
    }
    
    public boolean isRemovePeakAnnotations() { return removePeakAnnotations; }
    
    public void setRemovePeakAnnotations(final boolean remove) {
        FxThread.runNowOrWait(()-> {
            if (removePeakAnnotations != remove) { 
                removePeakAnnotations = remove;
                firePropertyChanged(Property.REMOVE_PEAK_ANNOTATIONS_WHEN_IMPORTING);
            }
        });
    }

    /**
     * Returns the configuration object built in the constructor, not a copy.
     */
    public ConcLinearFitSettings getLinearFitConfig() {
        return linearFitConfig;
    }

    /**
     * The same final instance is returned on every call.
     */
    public EreticSettings getEreticSettings() {
        return ereticSettings;
    }

    public AutoFitSettings getExtraSettings() {
        return extraSettings;
    }
    
    
    public Double getThreshold(){
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns the live map, so earlier references see the contents written by
     * setOverwrittenCompounds or clearOverwrittenCompounds.
     */
    public SortedMap<ClusterKey, LockedCompounds> getOverwrittenCompounds() {
        return overwrittenCompounds;
    }
    
    /**
     * Always fires OVERWRITTENCOMPOUNDS, even for equal contents; value must not be null, and
     * passing this object's own map empties it, since the map is cleared before the copy.
     */
    public void setOverwrittenCompounds(final SortedMap<ClusterKey, LockedCompounds> value) {
        FxThread.runNowOrWait(() ->  {
            overwrittenCompounds.clear();
            overwrittenCompounds.putAll(value);
            firePropertyChanged(Property.OVERWRITTENCOMPOUNDS);
        });
    }
    
    /**
     * Also empties selectedProfiles, so both are reset together.
     */
    public void clearOverwrittenCompounds() {
        FxThread.runNowOrWait(() ->  {
            overwrittenCompounds.clear();
            clearSelectedProfiles();
            firePropertyChanged(Property.OVERWRITTENCOMPOUNDS);
        });
    }

    public double getTolerance() {
        return tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public boolean isOutputMultipleProfiles() {
        return outputMultipleProfiles;
    }

    /**
     * Fires OUTPUT_MULTIPLEPROFILES on every call, changed or not, and runs on the caller's
     * thread.
     */
    public void setOutputMultipleProfiles(boolean  outputMultipleProfiles) {
        this.outputMultipleProfiles = outputMultipleProfiles;
        firePropertyChanged(Property.OUTPUT_MULTIPLEPROFILES);
    }

    /** @return the profile read from the source file of a profile import, or null */
    public MetaProfile getProfile() {
        return profile;
    }

    /**
     * Profile and spectrum both fire IMPORTING_PROFILE, so a listener on that key hears either
     * change.
     */
    void setProfile(final MetaProfile value) {
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(value, profile)) {
                profile = value;
                firePropertyChanged(Property.IMPORTING_PROFILE);
            }
        });
    }

    /** @return the spectrum of the source file of a profile import, or null */
    public Spectrum2 getSpectrum() {
        return spectrum;
    }

    void setSpectrum(final Spectrum2 value) {
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(value, spectrum)) {
                spectrum = value;
                firePropertyChanged(Property.IMPORTING_PROFILE);
            }
        });
    }

    /** The compounds whose profiles are imported: those profiled in the source file. */
    void setQuantCompounds(final CompoundSet value) {
        // Goes through setCompoundSrc, so null is rejected and COMPOUND_SRC fires on a change.
        setCompoundSrc(value);
    }

    public ArrayList<MetaProfile> getBatchProfiles() {
        return batchProfiles;
    }

    public void setBatchProfiles(final ArrayList<MetaProfile> profiles) {
        FxThread.runNowOrWait(()-> {
            if (!ObjectUtils.equal(batchProfiles, profiles)) {
                this.batchProfiles=profiles;
                firePropertyChanged(Property.SOURCE_PROFILE);
            }
        });
    }

    public ProfileScope getScope() {
        return scope;
    }
    
    public void setScope(final ProfileScope value) {
        FxThread.runNowOrWait(()-> {
            if (!ObjectUtils.equal(scope, value)) {
                this.scope=value;
            }
        });
    }

    
    /** @return true for the linear concentration fit of all or of the selected compounds */
    public boolean isLinearFit() {
        return getOperation() == Operation.LINEAR_FIT || getOperation() == Operation.LINEAR_FIT_SELECTED;
    }

    /**
     * Tests whether the current operation is one of a fixed set of fitting operations, where
     * repeated entries in EnumSet.of are harmless; IMPORT_PROFILE, for example, gives true, while
     * STAR, CLEAR and SCALE_CONC give false.
     */
    public boolean needsFit() {
        boolean needs = false;
        EnumSet<Operation> fitOperations=EnumSet.of(Operation.AUTO_FIT,Operation.LEGACYAUTO_FIT,Operation.LINEAR_FIT,
                Operation.LINEAR_FIT_SELECTED,Operation.SNAP_COMPOUNDS,Operation.SNAP_SELECTED_CLUSTERS,
                Operation.SNAP_SELECTED_COMPOUNDS,Operation.AUTOMATIC_PH,
                Operation.AUTOMATIC_PH_SELECTED_CLUSTERS,Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS,Operation.ALIGN_SPECTRA,
                Operation.CSILW_FROM_CLUSTER,Operation.ERETIC_CORRECTION_FACTOR,Operation.IMPORT_PROFILE,Operation.ALIGN_SPECTRA, 
                Operation.CSILW_FROM_CLUSTER,Operation.ERETIC_CORRECTION_FACTOR);

        if (fitOperations.contains(getOperation()))
            needs=true;
                
        return needs;
    }
    
    
    /**
     * A set that matches no compound; all instances share one UUID and differ only by the index in
     * their name, so index 3 gives the name **-MISSING-3-REF-SET**.
     */
    static final class MissingCompoundSet extends CompoundSet {
        
        final Integer index;
                    
        MissingCompoundSet(Integer index) {
            super(UUID.fromString("3e3dd1d5-d995-4258-b23e-31ba74a3e139"),
                    "**-MISSING-" + index + "-REF-SET**", false);
            this.index = index;
        }
        
        @Override
        public boolean matches(Compound c) { return false; }
        
    }
}
