package bratenia.ccma.batch;

import bratenia.ccma.adjust.command.AnnotationAction;
import bratenia.ccma.adjust.command.ColorAdjustCommand;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.adjust.command.LockCommand;
import bratenia.ccma.adjust.command.PeakAligner;
import bratenia.ccma.adjust.command.PhOptimizeTask;
import bratenia.ccma.adjust.command.PinAction;
import bratenia.ccma.adjust.command.StarAction;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.batch.wizard.BatchSettings;
import bratenia.ccma.batch.wizard.BatchSettings.ClearOperation;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.csi2.CsiHelper;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.fit.ops.AutofitTask;
import bratenia.ccma.fit.ops.LinearFitCommand;
import bratenia.ccma.fit.ops.SnapMath;
import bratenia.ccma.fit.ops.SnapTask;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PhChangeUtils;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardBackgroundTask;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs a profiler batch wizard, then applies the operation it chose to each of the chosen .cnx
 * files: every file is read, the operation is applied to its meta-profiles (the main one, all of
 * them or a new copy of the main one, as the wizard's profile scope says) and the file is written
 * back. A result dialog tells how many files were edited, failed or were skipped.
 */
public final class BatchEditTask extends WizardBackgroundTask<BatchSettings> {

    /** Creates the wizard that collects the settings of the batch operation. */
    @FunctionalInterface
    public interface WizardFactory {
        Wizard<?> create();
    }

    /** Outcome of one file. */
    private enum Outcome {
        EDITED,
        FAILED,
        SKIPPED
    }

    /** Operations applied by editing the annotations of the profiled compounds. */
    private static final EnumSet<Operation> ANNOTATION_OPERATIONS = EnumSet.of(Operation.STAR, Operation.PIN,
            Operation.COLOR, Operation.CONC_LOCKS, Operation.PEAK_ANNOTATIONS, Operation.LOCK_SELECTED_COMPOUNDS,
            Operation.UNLOCK_SELECTED_COMPOUNDS);

    private final WizardFactory wizardFactory;

    /** The settings chosen in the wizard, kept for the result dialog. */
    private BatchSettings settings = null;

    /** The profile that an import operation copies into the files, read once from its source file. */
    private MetaProfile importedProfile = null;

    /** The pH of the spectrum the imported profile was fitted on. */
    private PhValue importedPh = null;

    /** The pH found for the file being edited by a pH operation, set on its spectrum once all its profiles are shifted. */
    private Double foundPh = null;

    /** The cluster selected in the profiler when the wizard ran: the CSI line width is fitted on it. */
    private ClusterKey selectedCluster = null;

    /** The file being edited. */
    private Path currentPath = null;

    /** Whether the operation changed the spectrum (CSI) of the file being edited. */
    private boolean spectrumChanged = false;

    /** The ERETIC correction factors found, one line per file, written to the wizard's report file. */
    private final StringBuilder report = new StringBuilder();

    /**
     * @param window the profiler that starts the batch operation
     * @param wizardFactory creates the wizard of the operation
     */
    public BatchEditTask(final ProfilerWindow window, final WizardFactory wizardFactory) {
        super(window);
        Preconditions.checkNotNull(wizardFactory);
        this.wizardFactory = wizardFactory;
    }

    private ProfilerWindow getWindow() {
        return (ProfilerWindow) getModule();
    }

    @Override
    protected boolean isLicensed() {
        return Activation.getInstance().isProfilerSave();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Wizard<BatchSettings> getWizard() {
        // The cast is unchecked; the factory must create a wizard whose settings are
        // BatchSettings.
        return (Wizard<BatchSettings>) wizardFactory.create();
    }

    @Override
    protected ProgressHandle createProgress() {
        return ProgressHandle.create(ProfilerMessages.singular(delayText()), getWindow().getStage(),
                ProgressHandle.CancelMode.STOP, false);
    }

    @Override
    protected void runTask(final BatchSettings model, final ProgressHandle handle) {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(handle);
        settings = model;

        // Null entries are dropped and the paths sorted, so files run and failures are listed in
        // path order.
        final List<Path> paths = model.getCnxFiles().stream().filter(p -> p != null).sorted()
                .collect(Collectors.toList());
        // With no file the progress closes and a notice replaces the result dialog.
        if (paths.isEmpty()) {
            handle.close();
            FxThread.runNowOrWait(() -> MessageDialog.showInfo(getWindow().getStage(),
                    ProfilerMessages.batchNoFileProcessed$, finishedTitle(), true));
            return;
        }

        // The selection is read once, on the FX thread, and used for every file.
        selectedCluster = new FxSupplier<ClusterKey>() {
            @Override
            public ClusterKey compute() {
                return getWindow().getModel().getSelectedCluster();
            }
        }.evaluate();
        final ProgressCounter counter = new ProgressCounter(handle.getProgressSource(), paths.size());
        final CancelCheck cancelCheck = handle.getCancelHandler();
        final List<Path> failed = new ArrayList<>();
        int edited = 0;
        int skipped = 0;
        int count = 0;
        for (final Path path : paths) {
            // Files left after a cancel still count as skipped, so the dialog accounts for every
            // chosen file.
            if (cancelCheck.isCancelled()) {
                setCancelled(true);
                skipped++;
                continue;
            }
            // count rises only for files actually started.
            handle.setMessage(ProfilerMessages.printf(ProfilerMessages.plural(delayText()), ++count, paths.size()));
            Log.logObject("======> Batch " + model.getOperation() + " " + path);
            switch (editFile(path, model, cancelCheck)) {
                case EDITED:
                    edited++;
                    break;
                case FAILED:
                    failed.add(path);
                    break;
                default:
                    skipped++;
                    break;
            }
            counter.increment();
        }
        handle.close();
        // The report is written even after a cancel, holding the files done so far; a write
        // failure is only logged.
        if (model.getOperation() == Operation.ERETIC_CORRECTION_FACTOR && model.getTargetFile() != null) {
            try {
                Files.writeString(model.getTargetFile(), report);
            } catch (IOException e) {
                Log.logObject(e);
            }
        }
        showResults(edited, failed, skipped);
    }

    /** Reads one file, applies the operation to its profiles and writes it back. */
    private Outcome editFile(final Path path, final BatchSettings model, final CancelCheck cancelCheck) {
        currentPath = path;
        final CnxFile cnxFile = CnxFiles.readCnx(path);
        // A file that cannot be read or holds no profile counts as failed.
        if (cnxFile == null || cnxFile.getMetaprofiles().isEmpty()) {
            return Outcome.FAILED;
        }
        final ArrayList<MetaProfile> profiles = cnxFile.getMetaprofiles();
        final List<MetaProfile> targets = new ArrayList<>();
        switch (model.getScope()) {
            case ALL:
                targets.addAll(profiles);
                break;
            case NEW:
                // The copy is appended to the file's profiles and is the only one edited; the main
                // profile stays as it was.
                final MetaProfile copy = new MetaProfile(profiles.get(0));
                profiles.add(copy);
                targets.add(copy);
                break;
            default:
                targets.add(profiles.get(0));
                break;
        }
        final Spectrum2 spectrum = new Spectrum2(cnxFile.getSpectrum());

        boolean changed = false;
        // foundPh and spectrumChanged carry state between the profiles of one file through apply,
        // so they are reset for each file.
        foundPh = null;
        spectrumChanged = false;
        for (final MetaProfile profile : targets) {
            if (cancelCheck.isCancelled()) {
                // A cancel within a file leaves the file unwritten, even if earlier profiles of it
                // were already changed.
                return Outcome.SKIPPED;
            }
            final Boolean result = apply(model, profile, spectrum, cancelCheck);
            // The first profile decides: an operation that does not run on files skips the whole
            // file.
            if (result == null) {
                Log.logObject("Batch operation " + model.getOperation() + " is not run on files; " + path + " left as is");
                return Outcome.SKIPPED;
            }
            // One changed profile is enough for the file to be written.
            changed |= result;
        }
        // An unchanged file is not written, so with the NEW scope the appended copy is not kept
        // either.
        if (!changed) {
            return Outcome.SKIPPED;
        }
        // The pH operations change the pH of the spectrum as well as the profiles.
        final boolean phChanged = foundPh != null;
        if (phChanged) {
            spectrum.setPh(new PhValue(foundPh));
        }
        // The edited spectrum is written only if the pH or the CSI changed; otherwise the spectrum
        // read from the file goes back unchanged.
        final boolean ownSpectrum = phChanged || spectrumChanged;
        // A failed write counts the file as failed.
        return CnxFiles.writeCnx(path, new CnxFile(cnxFile.getDetails(), ownSpectrum ? spectrum : cnxFile.getSpectrum(),
                profiles))
                ? Outcome.EDITED : Outcome.FAILED;
    }

    /**
     * Applies the operation to one profile.
     *
     * @return whether the profile changed, or null if the operation is not one that runs on files
     */
    private Boolean apply(final BatchSettings model, final MetaProfile profile, final Spectrum2 spectrum,
            final CancelCheck cancelCheck) {
        // Worked out per profile, since with all profiled compounds chosen each profile has its
        // own set.
        final Set<Compound> compounds = compoundsOf(model, profile);
        final Operation operation = model.getOperation();
        // Annotation operations are handled first; the switch below does not list them.
        if (ANNOTATION_OPERATIONS.contains(operation)) {
            return setAnnotations(profile, annotationMap(operation, profile, compounds, model));
        }
        switch (operation) {
            case TRANSF_LOCKS:
                return lockTransforms(profile, transformKeys(profile, compounds), true);
            case LOCK_SELECTED_CLUSTERS:
                return lockTransforms(profile, model.getCompoundSet(), true);
            case UNLOCK_SELECTED_CLUSTERS:
                return lockTransforms(profile, model.getCompoundSet(), false);
            case SCALE_CONC:
                return setConcentrations(profile,
                        ConcentrationCommand.buildScaledMap(profile, compounds, model.getScaleAmount()));
            case CLEAR:
                return clear(profile, compounds, model.getClearOperations());
            case AUTO_FIT:
            case LEGACYAUTO_FIT:
                if (compounds.isEmpty()) {
                    return false;
                }
                AutofitTask.autofitAll(compounds, spectrum, new AutofitTask.Options(null, cancelCheck, null, null,
                        null, model.getIdealMpTransforms(), null, model.getIdealSpectrumTransforms()), profile);
                // A fit cut short by a cancel reports no change for this profile.
                return !cancelCheck.isCancelled();
            case LINEAR_FIT:
            case LINEAR_FIT_SELECTED:
                if (compounds.isEmpty()) {
                    return false;
                }
                LinearFitCommand.applyFit(compounds, spectrum, new AutofitTask.Options(null, cancelCheck, null, null,
                        null, null, null, null), profile, model.getLinearFitConfig());
                return !cancelCheck.isCancelled();
            case SNAP_COMPOUNDS:
            case SNAP_SELECTED_COMPOUNDS:
            case SNAP_SELECTED_CLUSTERS:
                return snap(profile, spectrum, compounds,
                        operation == Operation.SNAP_SELECTED_CLUSTERS ? model.getCompoundSet() : null, cancelCheck);
            case ALIGN_SPECTRA:
                return align(profile, spectrum, compounds, cancelCheck);
            case AUTOMATIC_PH:
            case AUTOMATIC_PH_SELECTED_COMPOUNDS:
            case AUTOMATIC_PH_SELECTED_CLUSTERS:
                return optimizePh(profile, spectrum, compounds,
                        operation == Operation.AUTOMATIC_PH_SELECTED_CLUSTERS ? model.getCompoundSet() : null);
            case IMPORT_PROFILE:
                return importProfile(model, profile, spectrum);
            case CSILW_FROM_CLUSTER:
                // spectrumChanged accumulates over the profiles of the file, so once any profile
                // has changed the CSI, each later profile also reports a change.
                spectrumChanged |= csiWidthFromCluster(profile, spectrum, selectedCluster);
                return spectrumChanged;
            case ERETIC_CORRECTION_FACTOR:
                final double factor = ereticFactor(spectrum, model.getEreticSettings().getPeakRegions(),
                        model.getEreticSettings().getConcentration());
                if (Double.isNaN(factor)) {
                    return false;
                }
                // One line per profile, path and factor separated by a tab, e.g. a.cnx, a tab,
                // then 2.0; with the ALL scope a file gives one line per profile.
                report.append(currentPath).append('\t').append(factor).append('\n');
                return setConcentrations(profile,
                        ConcentrationCommand.buildScaledMap(profile, new HashSet<>(profile.getConcs()), factor));
            default:
                // Library updates have no task that works on a profile outside an open document.
                return null;
        }
    }

    /**
     * Fits the tallest peak of the cluster, placed as the profile places it, as the CSI peak is fitted
     * (PhaseFitter), and gives the spectrum's CSI that line width (CsiHelper, as the CSI panel does).
     *
     * @return whether the CSI changed
     */
    static boolean csiWidthFromCluster(final MetaProfile profile, final Spectrum2 spectrum, final ClusterKey cluster) {
        // A null cluster, when nothing was selected in the profiler, leaves the file as it is.
        final Compound compound = cluster == null ? null : load(cluster.getCluster());
        // the fit refuses a spectrum whose CSI is locked
        if (compound == null || !compound.isValidCluster(cluster.getIndex()) || spectrum.getCsiInfo().isLocked()) {
            return false;
        }
        // Spectrum and profile are applied before peaks are read, so the tallest peak and its
        // position are those this profile gives on this spectrum.
        compound.applySpectrum(spectrum);
        compound.applyMetaProfile(profile);
        final int index = cluster.getIndex();
        // tallest is -1 when the cluster has no peaks.
        final int tallest = compound.getPeakIndices(index).boxed()
                .max((a, b) -> Double.compare(compound.getPeakHeight(index, a), compound.getPeakHeight(index, b)))
                .orElse(-1);
        if (tallest < 0) {
            return false;
        }
        // The start guess is amplitude, center in points and width; 1.5 Hz of width is 3 points at
        // 2 points per Hz.
        final double[] fit = PhaseFitter.fitPhaseRefined(spectrum, new double[] {0.0,
                spectrum.toPoint(compound.getPeakPositionPpm(index, tallest)), 1.5 * spectrum.getPtsPerHz()});
        // The negated test also rejects a NaN width.
        if (fit == null || !(fit[2] > 0)) {
            return false;
        }
        spectrum.setCsi(CsiHelper.withScale(spectrum, spectrum.getCsi(), fit[2]));
        return true;
    }

    /**
     * Fits the ERETIC peak in the first region that holds it, as the CSI peak is fitted, and gives the
     * factor that turns the concentrations measured against the CSI into ones measured against the
     * ERETIC peak: its given concentration over the concentration its area stands for.
     *
     * @return the factor, or NaN if no peak was found
     */
    static double ereticFactor(final Spectrum2 spectrum, final DoubleRange[] regions, final double concentration) {
        if (spectrum.getCsiInfo().isLocked()) {
            return Double.NaN;
        }
        final double[] data = spectrum.getData();
        for (final DoubleRange region : regions) {
            final int a = (int) Math.round(spectrum.toPoint(region.lowerValue()));
            final int b = (int) Math.round(spectrum.toPoint(region.upperValue()));
            // The region ends may map to points in either order; the span is clamped to the data.
            final int low = Math.max(0, Math.min(a, b));
            final int high = Math.min(data.length - 1, Math.max(a, b));
            int top = low;
            for (int i = low; i <= high; i++) {
                if (data[i] > data[top]) {
                    top = i;
                }
            }
            // a peak has its top inside the region, not on its border
            if (top <= low || top >= high || !(data[top] > 0)) {
                continue;
            }
            final double[] fit = PhaseFitter.fitPhaseRefined(spectrum,
                    new double[] {data[top], top, 1.5 * spectrum.getPtsPerHz()});
            if (fit == null || !(fit[0] > 0 && fit[2] > 0)) {
                continue;
            }
            // The factor is the given concentration over the measured one: a fitted area of 300
            // against a standard area of 200 measures 1.5, so a concentration of 3 gives 2.
            final double measured = Peak.create(fit[0], fit[1], fit[2]).getArea() / spectrum.getStandardArea();
            // The first region with a valid fit decides; later regions are not tried.
            return concentration / measured;
        }
        return Double.NaN;
    }

    /** Snaps the compounds (or only the given clusters) to the spectrum and stores the factors found. */
    private static boolean snap(final MetaProfile profile, final Spectrum2 spectrum, final Set<Compound> compounds,
            final Set<ClusterKey> clusters, final CancelCheck cancelCheck) {
        // clusters is null unless only the selected clusters are snapped.
        if (compounds.isEmpty() && (clusters == null || clusters.isEmpty())) {
            return false;
        }
        final Map<ClusterKey, Factor> factors = SnapMath.computeForCompounds(compounds, clusters, spectrum,
                new SnapTask.SnapContext(null, cancelCheck, new HashMap<>(), null, null, null, profile));
        // After a cancel no factor is stored, so a partial snap leaves the profile untouched.
        if (cancelCheck.isCancelled()) {
            return false;
        }
        factors.forEach(profile::setFactor);
        return !factors.isEmpty();
    }

    /** Aligns the clusters of each compound to the spectrum and stores the shifts found. */
    private static boolean align(final MetaProfile profile, final Spectrum2 spectrum, final Set<Compound> compounds,
            final CancelCheck cancelCheck) {
        boolean changed = false;
        for (final Compound key : compounds) {
            if (cancelCheck.isCancelled()) {
                break;
            }
            final Compound compound = load(key);
            if (compound == null) {
                continue;
            }
            final ClusterKey[] keys = new ClusterKey[compound.getTotalClusters()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = compound.getClusterKey(i);
            }
            if (keys.length == 0) {
                continue;
            }
            // Only the transforms of this compound's clusters are taken from the solved profile.
            final MetaProfile aligned = new PeakAligner(spectrum, profile, compound, keys).solve();
            for (final ClusterKey clusterKey : keys) {
                profile.setFactor(clusterKey, aligned.getTransform(clusterKey));
            }
            // Counted as a change once any compound is aligned, whether or not its shifts differ.
            changed = true;
        }
        return changed;
    }

    /** Loads the library data of a compound, or gives null if the library does not hold it. */
    private static Compound load(final Compound compound) {
        final LibraryDatabase library = LibraryDatabase.getInstance();
        return library.containsCompound(compound) ? library.loadCompound(compound) : null;
    }

    /** Finds the pH that best fits the pH-sensitive clusters and sets it on the profile's spectrum. */
    private boolean optimizePh(final MetaProfile profile, final Spectrum2 spectrum,
            final Set<Compound> compounds, final Set<ClusterKey> clusters) {
        final Set<ClusterKey> keys = new HashSet<>();
        final Map<CompoundKey, Compound> map = new HashMap<>();
        // Given clusters limit the search to them; otherwise every cluster of each library
        // compound is used.
        if (clusters != null && !clusters.isEmpty()) {
            for (final ClusterKey key : clusters) {
                final Compound compound = load(key.getCluster());
                if (compound != null) {
                    keys.add(key);
                    map.put(key.getCompoundKey(), compound);
                }
            }
        } else {
            for (final Compound key : compounds) {
                final Compound compound = load(key);
                if (compound == null) {
                    continue;
                }
                for (int i = 0; i < compound.getTotalClusters(); i++) {
                    keys.add(compound.getClusterKey(i));
                }
                map.put(compound.getKey(), compound);
            }
        }
        if (keys.isEmpty()) {
            return false;
        }
        final double before = spectrum.getPh().getValue();
        // The spectrum has one pH: the profiles after the first one found are shifted to that pH.
        final double ph = foundPh != null ? foundPh : PhOptimizeTask.optimizePhFromMap(keys, map, spectrum, profile);
        foundPh = ph;
        // An exact match with the current pH counts as no change.
        if (ph == before) {
            return false;
        }
        final MetaProfile shifted = PhChangeUtils.applyPhChange(spectrum, profile, ph,
                PhChangeUtils.deltaForPhShift(spectrum, ph));
        profile.copyFrom(shifted);
        return true;
    }

    /**
     * Copies the profile of the wizard's source file into the given profile, shifted from the pH
     * of the source spectrum to the pH of this file's spectrum.
     */
    private boolean importProfile(final BatchSettings model, final MetaProfile profile, final Spectrum2 spectrum) {
        // The source is read once for the whole run. If it holds no profile, reading is tried
        // again for each profile and every file is skipped.
        if (importedProfile == null) {
            final Path source = model.getSourceProfile();
            importedProfile = CnxFiles.readFirstMetaprofile(source);
            if (importedProfile == null) {
                return false;
            }
            importedPh = CnxFiles.readSpectrum(source).getPh();
        }
        // As in ImportMetaProfileCommand, the spectrum takes the source pH only for the shift.
        final double ph = spectrum.getPh().getValue();
        // The spectrum takes the source pH only while the shift is computed; the finally block
        // restores this file's pH even if the shift throws.
        spectrum.setPh(importedPh);
        final MetaProfile shifted;
        try {
            shifted = PhChangeUtils.applyPhChange(spectrum, new MetaProfile(importedProfile), ph,
                    PhChangeUtils.deltaForPhShift(spectrum, ph));
        } finally {
            spectrum.setPh(new PhValue(ph));
        }
        profile.copyFrom(shifted);
        return true;
    }

    /** The compounds the operation works on within the given profile. */
    private static Set<Compound> compoundsOf(final BatchSettings model, final MetaProfile profile) {
        if (model.isAllProfiled()) {
            return new HashSet<>(profile.getConcs());
        }
        final Set<Compound> compounds = model.getCompounds();
        return compounds.isEmpty() ? new HashSet<>(model.getSelectedProfiles()) : compounds;
    }

    private static Map<Compound, Annotations> annotationMap(final Operation operation, final MetaProfile profile,
            final Set<Compound> compounds, final BatchSettings model) {
        switch (operation) {
            case STAR:
                return StarAction.star(profile, compounds, true);
            case PIN:
                return PinAction.pin(profile, compounds, true);
            case COLOR:
                return ColorAdjustCommand.buildColorMap(profile, compounds, model.getCustomColor());
            case PEAK_ANNOTATIONS:
                return AnnotationAction.annotate(profile, compounds, true);
            case UNLOCK_SELECTED_COMPOUNDS:
                return LockCommand.buildLockMap(profile, compounds, false);
            default:
                // CONC_LOCKS and LOCK_SELECTED_COMPOUNDS
                return LockCommand.buildLockMap(profile, compounds, true);
        }
    }

    /** Removes the chosen kinds of data from the compounds. */
    private static boolean clear(final MetaProfile profile, final Set<Compound> compounds,
            final EnumSet<ClearOperation> operations) {
        boolean changed = false;
        for (ClearOperation operation : operations) {
            switch (operation) {
                case FIT:
                    for (Compound compound : compounds) {
                        if (profile.containsConc(compound)) {
                            profile.detachConc(compound);
                            changed = true;
                        }
                    }
                    break;
                case STAR:
                    changed |= setAnnotations(profile, StarAction.star(profile, compounds, false));
                    break;
                case PIN:
                    changed |= setAnnotations(profile, PinAction.pin(profile, compounds, false));
                    break;
                case COLOR:
                    changed |= setAnnotations(profile, ColorAdjustCommand.buildColorMap(profile, compounds, null));
                    break;
                case CONC_LOCKS:
                    changed |= setAnnotations(profile, LockCommand.buildLockMap(profile, compounds, false));
                    break;
                case TRANSF_LOCKS:
                    changed |= lockTransforms(profile, transformKeys(profile, compounds), false);
                    break;
                case PEAK_ANNOTATIONS:
                    changed |= setAnnotations(profile, AnnotationAction.annotate(profile, compounds, false));
                    break;
            }
        }
        return changed;
    }

    private static boolean setAnnotations(final MetaProfile profile, final Map<Compound, Annotations> annotations) {
        for (Map.Entry<Compound, Annotations> entry : annotations.entrySet()) {
            profile.setCompoundAnnotations(entry.getKey(), entry.getValue());
        }
        // A non-empty map counts as a change even if the annotations were already so.
        return !annotations.isEmpty();
    }

    private static boolean setConcentrations(final MetaProfile profile, final Map<Compound, Concentration> concs) {
        for (Map.Entry<Compound, Concentration> entry : concs.entrySet()) {
            profile.setConc(entry.getKey(), entry.getValue());
        }
        return !concs.isEmpty();
    }

    /** The clusters of the compounds that have a transform in the profile. */
    private static Set<ClusterKey> transformKeys(final MetaProfile profile, final Set<Compound> compounds) {
        final Set<ClusterKey> keys = new HashSet<>();
        for (Compound compound : compounds) {
            keys.addAll(profile.getTransforms(compound).keySet());
        }
        return keys;
    }

    private static boolean lockTransforms(final MetaProfile profile, final Set<ClusterKey> keys, final boolean lock) {
        for (ClusterKey key : keys) {
            profile.setFactor(key, Factor.withLock(profile.getTransform(key), lock));
        }
        return !keys.isEmpty();
    }

    // --- messages --------------------------------------------------------------------------------

    private String delayText() {
        // settings is null before runTask sets it; the texts then use the edit wording.
        final Operation operation = settings == null ? null : settings.getOperation();
        if (operation == Operation.AUTO_FIT || operation == Operation.LEGACYAUTO_FIT) {
            return ProfilerMessages.batchAutoFitDelayDialogText$;
        }
        return ProfilerMessages.batchEditDelayDialogText$;
    }

    private String finishedTitle() {
        final Operation operation = settings == null ? null : settings.getOperation();
        if (operation == Operation.AUTO_FIT || operation == Operation.LEGACYAUTO_FIT) {
            return ProfilerMessages.batchAutoFitFinishedDialogTitle$;
        }
        return ProfilerMessages.batchEditFinishedDialogTitle$;
    }

    private String completedText() {
        final Operation operation = settings == null ? null : settings.getOperation();
        if (operation == Operation.AUTO_FIT || operation == Operation.LEGACYAUTO_FIT) {
            return ProfilerMessages.batchAutoFitFinishedDialogCompletedText$;
        }
        return ProfilerMessages.batchEditFinishedDialogCompletedText$;
    }

    /** At most this many failed files are named in the result dialog. */
    private static final int LISTED_FAILURES = 5;

    private void showResults(final int edited, final List<Path> failed, final int skipped) {
        final StringBuilder message = new StringBuilder(
                ProfilerMessages.printf(ProfilerMessages.pluralize(completedText(), edited != 1), edited));
        if (!failed.isEmpty()) {
            message.append("\n\n").append(ProfilerMessages.printf(
                    ProfilerMessages.pluralize(ProfilerMessages.batchEditFinishedDialogFailedText$, failed.size() != 1),
                    failed.size()));
            // At most five failed files are named; e.g. 8 failures list 5 names and a line for the
            // other 3.
            for (Path path : failed.subList(0, Math.min(LISTED_FAILURES, failed.size()))) {
                message.append("\n   ").append(path.getFileName());
            }
            if (failed.size() > LISTED_FAILURES) {
                message.append("\n").append(ProfilerMessages.printf(ProfilerMessages.batchEditFinishedDialogFailedMoreText$,
                        failed.size() - LISTED_FAILURES));
            }
        }
        if (skipped > 0) {
            message.append("\n\n").append(ProfilerMessages.printf(
                    ProfilerMessages.pluralize(ProfilerMessages.batchEditFinishedDialogSkippedText$, skipped != 1), skipped));
        }
        final String text = message.toString();
        // text is built before the call so the dialog on the FX thread only reads a finished
        // string.
        FxThread.runNowOrWait(() -> MessageDialog.showInfo(getWindow().getStage(), text, finishedTitle(), true));
    }
}
