/*
 * Loads one or more CNX spectrum files as overlays on a component's plot, working off the FX
 * thread. run takes the given OverlayPlan or asks for one: a multi-file dialog when stacked,
 * otherwise a single file. Unless stacking, it first clears existing overlays, then calls
 * overlayFile for each planned path while holding the overlay command's lock and showing progress.
 * overlayFile reads and prepares the spectrum, derives a scaling ratio and transforms the values
 * by overlay type. It then adds the result to the OverlayStore on the FX thread, whose listeners
 * update the legend. OverlayPlan carries the sorted paths with per-path colors, types and regions.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.utils.ColorUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.scene.paint.Color;

/**
 * Adds a file overlay (chosen in a dialog or given) to a plot and adds it to an OverlayStore
 *
 */
public class SpectrumOverlayTask extends OverlayCommandBase {

    /**
     * Creates new OverlayTask
     * @param initContext
     */
    public SpectrumOverlayTask(final Component initContext) {
        // Leaves the plan null, so run asks the user through a dialog.
        this(initContext, (Path)null);
    }

    /**
     * Creates a new OverlayTask
     * @param initContext
     * @param file    baseFile
     */
    public SpectrumOverlayTask(final Component initContext, final Path file) {
        // A given file becomes a single-path plan colored by the preference named by the overlay
        // command's label; a null file keeps the plan null so run falls back to a dialog. The plan
        // constructor throws IllegalArgumentException if the file is a directory or lacks the CNX
        // extension.
        this(initContext, file == null ? null : new OverlayPlan(Prefs.getColor(initContext.getOverlayCommand().getLabel()), file));
    }

    /**
     * Creates a new OverlayTask
     * @param initContext
     * @param initOverlayPlan
     */
    protected SpectrumOverlayTask(final Component initContext, final OverlayPlan initOverlayPlan) {
        super(initContext);

        // A null plan means run must choose one through chooseOverlayPlan; files keeps its empty
        // default here, so that choice goes through dialogs.
        overlayPlan = initOverlayPlan;
    }

    /**
     * Creates a new OverlayTask
     * @param initContext
     * @param initOverlayPlan
     * @param initFiles
     */
    public SpectrumOverlayTask(final Component initContext,
                               final OverlayPlan initOverlayPlan,
                               final List<Path> initFiles) {
        super(initContext);

        overlayPlan = initOverlayPlan;
        // The files matter only when the plan is null: they seed the multi-overlay dialog when
        // stacked, and otherwise the first entry is used directly without a dialog.
        files = initFiles;
    }

    /**
     * Adds an overlay to the plot
     */
    @Override
    public void run() {
        super.run();
        // Must run off the FX thread, since the body waits on dialogs and file reads and hops to
        // the FX thread with runNowOrWait for every store change.
        FxThread.assertThread(false);

        final Component context = getComponent();
        final OverlayCommand data = context.getOverlayCommand();
        assert data.getSpectrum() != null : "this shouldn't happen";

        // Outcome flags gathered in the try, so that the error dialogs below are shown only after
        // the lock is released and the progress closed.
        boolean outOfMemory = false;
        boolean checkResult = true;
        ProgressHandle progress = ProgressHandle.EMPTY;
        // Taken under this class's name and released under the same name in the finally block, so
        // the lock is freed on every exit, including an OutOfMemoryError.
        data.requestLock(getClass().getName());
        // Paired with restoreSelection in the finally block.
        saveSelection();

        try {
            //choose plan
            OverlayPlan plan = overlayPlan == null ? chooseOverlayPlan() : overlayPlan;
            // A null plan, as from a closed dialog, marks the task cancelled, and each later step
            // checks isCancelled before acting.
            setCancelled((plan == null));

            if (!isCancelled()) {
                FxThread.runNowOrWait(() -> setBusy(true));
            }

            //clear existing overlays unless appending
            if (!isCancelled() && !isStacked() && data.getOverlayStore().size() > 0) {
                // Without stacking the new overlay replaces the old ones, so the store is emptied
                // on the FX thread, where its listeners also drop the legend entries.
                FxThread.runNowOrWait(() -> data.getOverlayStore().removeAll());
            }

            if (!isCancelled()) {
                // Only stacked mode may carry more than one path.
                assert isStacked() || plan.size() == 1;

                // Stop-cancellation is offered only when more than one file is overlaid.
                if (progress == ProgressHandle.EMPTY) {
                    progress = ProgressHandle.create(CommonMessages.singular(CommonMessages.addOverlayDelayDialogOverlayingText$),
                                                     context.getWindow(),
                                                     plan.size() > 1 ? ProgressHandle.CancelMode.STOP : ProgressHandle.CancelMode.NONE,
                                                     plan.size() > 1);
                } else {
                    progress.setMessage(CommonMessages.singular(CommonMessages.addOverlayDelayDialogOverlayingText$));
                    progress.setIndeterminate(plan.size() > 1);
                }
                // Position shown in the plural progress message, e.g. file 2 of 5; it starts at 1.
                int index = 1;
                final ProgressCounter counter = new ProgressCounter(progress.getProgressSource(), plan.size());

                try {
                    // A plan without colors switches on auto color, so the legend presenter takes
                    // each new entry's color from its cycler; the finally block switches it off
                    // again even on failure.
                    if (plan.hasNoColors()) {
                        data.setAutoColor(true);
                    }

                    for (final Path file : plan.getPaths()) {
                        // Checked before each file, so files already overlaid stay in the store
                        // when the user stops the run.
                        if (progress.getCancelHandler().isCancelled()) {
                            setCancelled(true);
                            break;
                        }

                        if (plan.size() > 1) {
                            progress.setMessage(StringUtils2.format(CommonMessages.plural(CommonMessages.addOverlayDelayDialogOverlayingText$),
                                                                    index++,
                                                                    plan.size()));
                        }

                        // With &=, one failed file leaves checkResult false while the loop still
                        // tries the rest; overlayFile reports any failure other than running out
                        // of memory as false.
                        checkResult &= overlayFile(file, plan.getColor(file),
                                                   plan.getTypesByPath().get(file),
                                                   plan.getSpectraByPath().get(file),
                                                   plan.getSecondarySpectraByPath().get(file));
                        if (plan.size() > 1) {
                            counter.increment();
                        }
                    }

                    // Only a plan rebuilt from state can carry a positive ratio; both path-based
                    // constructors set zero, so a fresh plan leaves the stack amount as it is.
                    final double scalingRatio = plan.getScalingRatio();
                    if (scalingRatio > 0.0d) {
                        FxThread.runNowOrWait(() -> data.getStackModel().setStackAmount(scalingRatio));
                    }

                } finally {
                    // Reset here so auto color never outlives this run.
                    data.setAutoColor(false);
                }
            }

        } catch (OutOfMemoryError oome) {
            // An OutOfMemoryError that overlayFile rethrows lands here; it is logged, and the
            // cleanup happens after the finally block.
            Log.logObjectWithThrowable("Out of memory while overlaying spectra:", oome);
            outOfMemory = true;
        } finally {
            // Cleanup order: close the progress, release the lock, restore the selection, then
            // clear busy.
            progress.close();
            data.releaseLock(getClass().getName());
            restoreSelection();
            setBusy(false);
        }

        // After running out of memory, every overlay, including the ones that did load, is removed
        // on the FX thread before the error dialog appears.
        if (outOfMemory) {
            //oops. clear out any overlays
            FxThread.runNowOrWait(() -> context.getOverlayCommand().getOverlayStore().removeAll());

            //notify the user an out of memory condition happened
            Dialogs.showErrorDialog(context.getWindow(), CommonMessages.outOfMemoryDialogText$, CommonMessages.outOfMemoryDialogTitleText$, true);

        } else if (!checkResult && !isCancelled()) {
            // Reached only when some file failed and the run was not cancelled, so a cancelled run
            // stays silent.
            String msg = CommonMessages.addOverlayProblemDialogText$;

            // Restricted activations get an extra sentence naming the frequency limit as a
            // possible cause.
            if (Activation.getInstance().isBenchtopRestricted()) {
                msg += "\n\nEither the file(s) could not be read, or the magnet frequencies of the files exceed what is allowed with the Benchtop version ("
                       + "150" + " MHz).";
            }
            MessageDialog.showMessage(context.getWindow(), msg,
                                      CommonMessages.addOverlayProblemDialogTitleText$,
                                      MessageDialog.errorIcon, true);
        }
    }

    /**
     * Choses an overlay plan
     * @return chosen plan or null if none was chosen
     */
    private OverlayPlan chooseOverlayPlan() {
        final OverlayPlan result;

        // Stacked mode uses the multi-overlay dialog seeded with files; otherwise a single-path
        // plan is built inside an FxSupplier.
        if (getComponent().getOverlayCommand().isStacked()) { //multi overlays allowed
            final MultiOverlayDialog dlg = new MultiOverlayDialog(getComponent(), files);
            result = dlg.show().getResult();

        } else { //normal select file dialog
            // The anonymous supplier's compute delegates to choose, and evaluate returns that
            // plan, or null, cast back to OverlayPlan.
            result = (OverlayPlan) new FxSupplier() {
                protected OverlayPlan choose() {
                    final OverlayPlan plan;

                    final Color color = Prefs.getColor(getComponent().getOverlayCommand().getLabel());
                    // With no preset files the user picks one CNX file, and closing the chooser
                    // yields null, which run treats as a cancel; with preset files only the first
                    // is used.
                    if (files.isEmpty()) {
                        final FileDialog chooser = new FileDialog(getComponent().getChooserSettings());
                        chooser.setTitle(CommonMessages.addOverlayFileChooserTitleText$);
                        chooser.getFilters().add(FileDialog.cnxFilter);
                        final Path file = chooser.chooseOpenFile(getComponent().getWindow());
                        plan = file == null ? null : new OverlayPlan(color, file);
                    } else {
                        plan = new OverlayPlan(color, files.get(0));
                    }

                    return plan;
                }
                @Override
                protected Object compute() {
                    return choose();
                }
            }.evaluate();
        }
        return result;
    }

    /**
     * Overlays file
     * @param initFile file
     * @param initColor color
     * @param initOverlayType overlay type
     * @param initPrimarySpectra primarySpectra
     * @param initSecondarySpectra secondarySpectra
     * @return true if the overlay was added
     */
    private boolean overlayFile(final Path initFile,
                                final Color initColor,
                                final OverlayType initOverlayType,
                                final DoubleRange[] initPrimarySpectra,
                                final DoubleRange[] initSecondarySpectra) {
        Preconditions.checkNotNull(initFile);
        assert getComponent().getOverlayCommand().getSpectrum() != null;
        Log.logIfFalse(verbose, "adding overlayCNXFile with file=" + initFile.toString()
                                    + " overlayType= " + initOverlayType);

        boolean result = false;

        try {
            //load file
            final Spectrum file = CnxFiles.readSpectrum(initFile);
            final Spectrum2 overlay;

            if (file != null && file.getReadOnlyFid() != null) {
                overlay = new Spectrum2(file);
                overlay.prepare(false, true);
            } else {
                overlay = null;
            }

            if (overlay != null) {
                int index;
                double max;

                //find scalingRatio for overlay
                final Component prof = getComponent();
                final ModuleId stage = prof.getType();
                final double[] vector = overlay.getValues();
                final double scalingRatio;

                // Without stacking the overlay keeps its own scale.
                if (!prof.getOverlayCommand().isStacked()) {
                    scalingRatio = 1.0d;

                } else if (stage == ModuleId.PROFILER && initPrimarySpectra != null) { //peak processing
                    // The profiler with primary regions computes the ratio from those peak
                    // regions; otherwise it is the ratio of the standardized intensities (points
                    // per SI unit), e.g. 200 / 50 = 4.
                    scalingRatio = PeakMath.computeRatio(getComponent().getOverlayCommand().getSpectrum(), overlay,
                                                         initPrimarySpectra, initSecondarySpectra);

                } else { //spectral processing

                    scalingRatio = getComponent().getOverlayCommand().getSpectrum().getPtsPerSi() / overlay.getPtsPerSi();
                }

                Log.logIfFalse(verbose, "scaling ratio= " + scalingRatio);

                //reference point used for rescaling
                index = (int)overlay.getReferencePeak().getPosition();
                // The overlay's value at its reference peak position, truncated to an index, is
                // the height that DRESY and POWER results are scaled back to.
                max = overlay.getValues()[index];

                double[] newVector;
                double ratio;

                //apply scaling factor
                switch (initOverlayType) {
                    case SUMLINE:
                    case SUBTRACTIONLINE:
                        // Sum and subtraction lines both read the file's first metaprofile and use
                        // the tracker's values against the overlay values.
                        final MetaProfile profile = CnxFiles.readFirstMetaprofile(initFile);

                        final PeakOverlapTracker tracker =
                                        new PeakOverlapTracker(overlay, profile, true);
                        final double[] otherVector = tracker.getValues();

                        switch (initOverlayType) {
                            case SUMLINE:
                                for (int i = 0; i < vector.length; i++) {
                                    // Sum line replaces the overlay values with the tracker
                                    // values, element by element.
                                    vector[i] = otherVector[i];
                                }
                                break;

                            case SUBTRACTIONLINE:
                                for (int i = 0; i < vector.length; i++) {
                                    // Subtraction line leaves the residual, e.g. an overlay value
                                    // of 5 minus a tracker value of 3 gives 2.
                                    vector[i] -= otherVector[i];
                                }
                                break;

                            default:
                                break;
                        }
                        // The changed array is written back through setValues.
                        overlay.setValues(vector);
                        break;

                    case DRESY:
                        //compute dresy
                        newVector = PeakMath.computeMagnitude(overlay.getValues());
                        // A null magnitude leaves the overlay values as loaded, and the switch
                        // exits without scaling.
                        if (newVector == null) {
                            Log.logIfFalse(verbose,
                                                "Error calculating DRESY. got null back");
                            break;
                        }

                        //compute scale factor
                        ratio = max / newVector[index];

                        //apply scale factor
                        if (ratio < 0) {
                            // Only the size of the ratio is used, so a negative reference value
                            // does not flip the curve: max -8 over 2 gives -4, applied as 4.
                            ratio = Math.abs(ratio);
                        }

                        //set new vector
                        ArrayMath.scale(newVector, ratio);
                        // The rescaled curve replaces the overlay values, so its value at the
                        // reference index now equals the absolute value of max.
                        overlay.setValues(newVector);
                        break;

                    case POWER:
                        //compute power
                        newVector = PeakMath.computeMeanSquare(overlay.getValues());
                        // A null mean square likewise leaves the values unchanged.
                        if (newVector == null) {
                            Log.logIfFalse(verbose,
                                                "Error calculating DRESY. got null back");
                            break;
                        }
                        //compute scale factor
                        ratio = max / newVector[index];

                        //apply scale factor
                        if (ratio < 0) {
                            // Same sign rule as DRESY.
                            ratio = Math.abs(ratio);
                        }

                        //set new vector
                        ArrayMath.scale(newVector, ratio);
                        overlay.setValues(newVector);
                        break;

                    // Experimental lines keep the prepared values as loaded.
                    default:
                        break;
                }

                //reset point data
                overlay.setPointData(PointData.ofSize(2));

                if (overlay != null) {
                    // The legend name is the file name with its CNX extension replaced by an empty
                    // string.
                    final String name = FileUtils.changeExtension(FileUtils.getFileName(initFile), "", FileType.CNX.getExtension()).toString();
                    final OverlayCommand data = getComponent().getOverlayCommand();
                    final OverlayStore store = data.getOverlayStore();
                    final LegendModel model = data.getLegend();

                    // Must run on the FX thread because store.add asserts it; its listeners create
                    // the legend entry, so setColor right after can target the new id.
                    FxThread.runNowOrWait(() -> {
                        Log.logIfFalse(verbose, "name= " + name.toString() + " scalingRatio= " + scalingRatio);
                        final FileLine id = store.add(name, overlay, initFile, initOverlayType,
                                                      initPrimarySpectra, initSecondarySpectra, scalingRatio);
                        // A null color keeps whichever color the presenter picked.
                        if (initColor != null) {
                            model.setColor(id, initColor);
                        }
                    });

                    Log.logIfFalse(verbose, "-- Added overlay: " + initFile);
                    result = true;
                }
            }

        } catch (OutOfMemoryError oome) {
            // Rethrown so run can discard every overlay; any other failure is logged and only
            // makes this file return false.
            throw oome;
        } catch (Throwable tw) {
            Log.logObjectWithThrowable("Unexpected error while overlaying " + initFile, tw);
        }

        return result;
    }

    /**
     * canAddOverlay method
     * @param context
     * @return true if another overlay may be added
     */
    public static final boolean canAddOverlay(final Component context) {
        // Refuses only in stacked mode once the store holds the preference maximum, e.g. a maximum
        // of 8 with 8 overlays gives false; without stacking it is always true.
        final OverlayCommand data = context.getOverlayCommand();
        final OverlayStore store = data.getOverlayStore();
        final int maxOverlays = Prefs.getInt("platform.graphs.maxoverlays");
        return !(store.size() >= maxOverlays && data.isStacked());
    }

    // Member Variables --------------------------------------------------

    private final OverlayPlan overlayPlan;
    /**
     * Empty by default, so chooseOverlayPlan falls back to dialogs.
     */
    private List<Path> files = new ArrayList<Path>();
    /**
     * Passed as the condition to each Log.logIfFalse call in this class.
     */
    private boolean verbose = true;

    // Nested Types ------------------------------------------------------

    public enum OverlayType implements Labeled {
        /**
         * Chooses how overlayFile transforms the values: experimental lines stay as loaded, sum
         * and subtraction lines use tracker values, and DRESY and POWER replace them with
         * magnitude or mean square rescaled to the reference peak height.
         */
        EXPERIMENTALLINE("Experimental line", "experimentalLine"),
        SUMLINE("Sum line", "sumLine"),
        SUBTRACTIONLINE("Subtraction line", "subtractionLine"),
        DRESY("DRESY", "dresy"),
        POWER("POWER", "powerLine");

        private final String label;
        private final String key;

        /**
         * Construct instance of OverlayType
         * @param initLabel
         * @param initKey
         */
        OverlayType(final String initLabel, final String initKey) {
            // Checked as the constants are built, so a null label or blank key fails when the enum
            // first loads; a quote in the key trips the assertion only when assertions are
            // enabled.
            Preconditions.checkNotNull(initLabel);
            Preconditions.checkArgument(!StringUtils2.isBlank(initKey));
            this.label = initLabel;
            this.key = initKey;
            assert !this.key.contains("'");
        }

        /**
         * returns label of OverlayType
         * @return label
         */
        @Override
        public String getLabel() {
            return label;
        }
    }

    /**
     * A transient data structure containing relevant info for performing an overlay
     */
    protected static final class OverlayPlan {

        /**
         * Orders paths by file name in version order, so numbers compare by value, then by full
         * path; getColor's binary search relies on paths being sorted by this same comparator.
         */
        private static final Comparator<Path> pathComparator = (file1, file2) -> {
            final int byName = StringUtils2.compareVersions(FileUtils.getFileName(file1).toString(),
                                                            FileUtils.getFileName(file2).toString());
            // The full path breaks ties, so same-named files in different folders stay separate
            // entries.
            return byName != 0 ? byName : file1.compareTo(file2);
        };
        /**
         * Immutable and sorted by pathComparator; colors, when present, holds one entry per path
         * in the same order.
         */
        private final List<Path> paths;
        private final List<Color> colors = new ArrayList<>();
        private final double scalingRatio;
        private final Map<Path, DoubleRange[]> spectraByPath = Maps.newHashMap();
        private final Map<Path, DoubleRange[]> secondarySpectraByPath = Maps.newHashMap();
        private final Map<Path, OverlayType> typesByPath = Maps.newHashMap();
        private final boolean locked = false;

        /**
         * Constructs new OverlayPlan
         * @param overlayType
         * @param initPrimarySpectra
         * @param initOtherSpectra
         * @param color
         * @param files
         */
        public OverlayPlan(final OverlayType overlayType,
                           final DoubleRange[] initPrimarySpectra,
                           final DoubleRange[] initOtherSpectra,
                           final Color color,
                           final Path... files) {
            Preconditions.checkNotNull(files);
            Preconditions.checkArgument(files.length > 0); //at least 1

            // Nulls, directories and non-CNX files are dropped before sorting.
            LinkedList<Path> temp = Lists.newLinkedList(Iterables.filter(Lists.newArrayList(files),
                                                                         file -> file != null
                                                                                        && !Files.isDirectory(file)
                                                                                        && FileUtils.hasExtension(file, FileType.CNX.getExtension())));

            //sort in filename order
            Collections.sort(temp, pathComparator);
            this.paths = ImmutableList.copyOf(temp);
            // If no file survives the filter, the plan is rejected with IllegalArgumentException.
            Preconditions.checkArgument(!this.paths.isEmpty()); //still 1 or more

            if (color != null) {
                // Every path gets the same color; a null color leaves colors empty, which run
                // treats as auto color.
                this.paths.stream().forEach(file -> colors.add(color));
            }

            // Zero tells run to leave the stack amount as it is.
            this.scalingRatio = 0.0d;

            // Every path shares the same type and the same region array references.
            this.paths.stream().forEach(file -> {
                this.typesByPath.put(file, overlayType);

                this.spectraByPath.put(file, initPrimarySpectra);
                this.secondarySpectraByPath.put(file, initOtherSpectra);
            });
        }

        /**
         * Constructs new OverlayPlan
         * @param initColor
         * @param files
         */
        public OverlayPlan(final Color initColor, final Path... files) {
            Preconditions.checkNotNull(files);

            Preconditions.checkArgument(files.length > 0); //at least 1

            LinkedList<Path> temp = Lists.newLinkedList(Iterables.filter(Lists.newArrayList(files),
                                                                         file -> file != null
                                                                                 && !Files.isDirectory(file)
                                                                                 && FileUtils.hasExtension(file,
                                                                                                             FileType.CNX.getExtension())));

            //sort in filename order
            Collections.sort(temp, pathComparator);
            this.paths = ImmutableList.copyOf(temp);
            Preconditions.checkArgument(!this.paths.isEmpty()); //still 1 or more

            if (initColor != null) {
                this.paths.stream().forEach(file -> colors.add(initColor));
            }

            this.scalingRatio = 0.0d;

            this.paths.stream().forEach(file -> {
                // Plain experimental lines with no regions, so when stacked, overlayFile takes the
                // points-per-SI ratio branch.
                this.typesByPath.put(file, OverlayType.EXPERIMENTALLINE);

                this.spectraByPath.put(file, null);
                this.secondarySpectraByPath.put(file, null);
            });
            Log.logIfFalse(false, "using default EXPERIMENTALLINE as overlayType");
        }

        /**
         * Rebuild from state
         * @param data
         */
        protected OverlayPlan(final OverlayCommand data) {
            // Rebuilds a plan from the current store so its overlays can be applied again: the
            // paths with their legend colors, the current stack amount, and each overlay's type
            // and regions.
            Preconditions.checkNotNull(data);
            Log.logIfFalse(false, "reconstructing an OverlayPlan from state");

            final OverlayStore store = data.getOverlayStore();
            final LegendModel model = data.getLegend();

            //allocate separate list to store paths & colors in path filename order
            SortedMap<Path, Color> temp = new TreeMap<>(pathComparator);

            //copy path & colors in filename order
            store.forEach(id -> temp.put(store.getPath(id), model.getColor(id)));
            // An empty store is rejected; overlays with equal paths collapse into one entry
            // holding the color of the last one visited.
            Preconditions.checkArgument(!temp.isEmpty());

            this.paths = ImmutableList.copyOf(temp.keySet());
            // The sorted map gives values in key order, so colors line up index by index with
            // paths.
            this.colors.addAll(temp.values());

            // The stack amount becomes the ratio that run reapplies when it is positive.
            this.scalingRatio = data.getStackModel().getStackAmount();

            this.typesByPath.clear();
            this.spectraByPath.clear();
            this.secondarySpectraByPath.clear();

            // When two ids share a path, the later id in sorted order wins in these maps.
            store.ids().forEach(id -> {
                final Path file = store.getPath(id);

                this.typesByPath.put(file, store.getType(id));

                this.spectraByPath.put(file, store.getPrimarySpectra(id));
                this.secondarySpectraByPath.put(file, store.getSecondarySpectra(id));
            });
        }

        /**
         * Returns a list of overlay file paths
         * @return paths of files to overlay
         */
        public List<Path> getPaths() {
            return this.paths;
        }

        /**
         * Returns the color for the overlay associated with a path
         * @param path Path associated with color
         * @return color color for overlay associated with the path or null if no color was specified
         */
        public Color getColor(final Path path) {
            final Color result;

            if (this.colors.isEmpty()) {
                result = null;
            } else {
                // The binary search needs paths sorted by this same comparator, and the path must
                // be one of the plan's paths for the index to be valid.
                int index = Collections.binarySearch(paths, path, pathComparator);
                result = colors.get(index);
            }

            return result;

        }

        /**
         * Returns true if this plan has no associated colors (use automatic
         * color selection)
         * @return true if no colors are associated with this plan
         */
        public boolean hasNoColors() {
            // Empty colors means that run switches auto color on.
            return this.colors.isEmpty();
        }

        /**
         * @return scaling ratio
         */
        protected double getScalingRatio() {
            return scalingRatio;
        }

        /**
         * Returns the number of overlay paths in this plan
         * @return int
         */
        public int size() {
            return this.paths.size();
        }

        /**
         * returns spectraByPath
         * @return spectraByPath
         */
        public Map<Path, DoubleRange[]> getSpectraByPath() {
            return this.spectraByPath;
        }

        /**
         * returns secondarySpectraByPath
         * @return secondarySpectraByPath
         */
        public Map<Path, DoubleRange[]> getSecondarySpectraByPath() {
            return this.secondarySpectraByPath;
        }

        /**
         * returns typesByPath
         * @return typesByPath
         */
        public Map<Path, OverlayType> getTypesByPath() {
            return this.typesByPath;
        }

        /**
         * toString
         * @return String
         */
        @Override
        public String toString() {
            // Only the first color is printed, since both path-based constructors give every path
            // the same one.
            return "[OverlayPlan: overlays=" + this.paths.size() + " color="
                       + (this.colors.isEmpty() ? "auto" : ColorUtils.toRgb(this.colors.get(0))) + "]";

        }
    }
}
