/*
 * Runs a wizard-configured set of processing steps over a list of .cnx files and writes each
 * result back to the same path. runTask gathers the non-null paths in sorted order. processFiles
 * reads each file, copies its spectrum and applies the chosen steps in order through EffectApplier
 * until a fatal BatchError occurs. It then rebuilds the meta-profiles when the pH or reference
 * offset moved, and writes the file only when no fatal error was recorded. Per-file errors collect
 * in a path-sorted map, where files left after cancellation share the SKIPPED sentinel set. Once
 * the progress handle closes, a results dialog summarizes that map and can open a saveable text
 * log built from it.
 */
package bratenia.ccma.batch;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.AutoPhaser;
import bratenia.ccma.analysis.peaks.AutoPhaser2;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.analysis.peaks.PhFinder;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.analysis.peaks.WaterRegionFinder;
import bratenia.ccma.model.spectrum.config.peaks.shim.ShimCorrectionFactory;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardBackgroundTask;
import bratenia.ccma.model.math.ConverterBase;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.PhChangeUtils;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhMeasurement;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorEffectType;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.csi2.CsiHelper;
import bratenia.ccma.batchwizard.BatchSettings;
import bratenia.ccma.batchwizard.BatchSettings.CsiSettings;
import bratenia.ccma.batchwizard.BatchSettings.PhSettings;
import bratenia.ccma.batchwizard.BatchSettings.Step;
import bratenia.ccma.batchwizard.BatchWizard;
import bratenia.utils.ObjectUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Applies core processing to a batch of .cnx files.
 *
 */
public final class BatchProcessCommand extends WizardBackgroundTask<BatchSettings>
{

    /**
     * Shared empty set that marks a file left unprocessed after cancellation. isSkipped tests for
     * it by reference, so a separately built empty set never counts as skipped. Being empty, it
     * also passes hasNoFatalErrors, so the result counts subtract skipped files separately.
     */
    private static final Set<BatchError> SKIPPED = new TreeSet<>();

    /**
     * The module passed here is what getDocument later casts back to ProcessorModule, so it must
     * be of that type.
     */
    public BatchProcessCommand (final ProcessorModule document)
    {
        super(document);
    }

    /**
     * Casts the superclass's module. The getModule override below returns this value, and the call
     * here goes to the superclass version, so the two methods do not recurse into each other.
     */
    protected ProcessorModule getDocument ()
    {
        return (ProcessorModule) super.getModule();
    }

    /**
     * Enabled only when the activation singleton reports the batch-process feature.
     */
    @Override
    protected boolean isLicensed ()
    {
        return (Activation.getInstance().isProcessorBatchProcess());
    }

    /**
     * Builds a new BatchWizard over the processor module on each call.
     */
    @Override
    protected Wizard<BatchSettings> getWizard ()
    {
        return (new BatchWizard(getDocument()));
    }

    /**
     * The progress dialog is parented to the module window and can be stopped by the user;
     * processFiles polls its cancel handler between files.
     */
    @Override
    protected ProgressHandle createProgress ()
    {
        return (ProgressHandle.create(ConverterBase.singular(Messages.batchProcessProcessingDelayDialogText$), getDocument().getWindow(), ProgressHandle.CancelMode.STOP, true));
    }

    /**
     * Runs with the settings the wizard produced. It validates them, processes the files, and
     * closes the progress handle before any dialog appears. The log is shown only when the results
     * dialog reports that the user asked for it. An empty path list or an empty step list raises
     * IllegalStateException instead of showing an empty result.
     */
    @Override
    protected void runTask (final BatchSettings settings, final ProgressHandle handle)
    {
        // Validate.
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(handle);

        // Build the list of paths to process.
        final List<Path> paths = new LinkedList<>();
        // Null entries are dropped and the rest sorted by Path natural order, which fixes the
        // processing order and the order of progress messages; duplicate paths are not removed, so
        // such a file would be processed twice.
        Iterators.addAll(paths, settings.getCnxFiles().stream().filter(Objects::nonNull).sorted().iterator());

        // Bail out if nothing to do (i.e., empty file list or empty processing steps list).
        if (paths.isEmpty() || settings.getProcessingSteps().isEmpty())
            throw new IllegalStateException();

        // Process files.
        final SortedMap<Path, Set<BatchError>> errorsMap = processFiles(paths, settings, handle);

        // Close the progress handle.
        handle.close();

        // Handle results.
        if (showResultsDialog(paths.size(), errorsMap))
            showLog(paths.size(), errorsMap);
    }

    /**
     * Returns entries only for files that had trouble: files processed without any error get no
     * entry, cancelled ones map to SKIPPED, and the rest map to their own error set. The map is a
     * TreeMap, so the log later lists files in path order.
     */
    private SortedMap<Path, Set<BatchError>> processFiles (final List<Path> paths, final BatchSettings settings, final ProgressHandle handle)
    {
        // Validate.
        Preconditions.checkArgument((paths != null) && !paths.isEmpty());
        Preconditions.checkArgument(settings != null);
        Preconditions.checkArgument(handle != null);
        Preconditions.checkArgument(!settings.getProcessingSteps().isEmpty());

        // Initialize progress.
        final ProgressCounter pCounter = new ProgressCounter(handle.getProgressSource(), paths.size() * 2);

        // Process the files.
        int pathCount = 0;
        // The counter above is sized for two increments per path: one before a file's steps run
        // and one after the file is finished. A file that fails to read or exceeds the MHz limit
        // gets only the second, and a skipped file gets neither, so the bar need not reach its
        // end.
        final CancelCheck cancelCheck = handle.getCancelHandler();
        final SortedMap<Path, Set<BatchError>> errorsMap = new TreeMap<>();
        for (final Path path : paths)
        {
            // Validate.
            Preconditions.checkArgument(path != null);

            // Skip the current file if cancelled.
            if (cancelCheck.isCancelled())
            {
                // Cancellation is checked only between files, so a file already being processed
                // runs to completion and may be written. Every later path is then recorded as
                // skipped without being read, and pathCount is not advanced for it.
                setCancelled(true);
                errorsMap.put(path, SKIPPED);
                continue;
            }

            // Log.
            Log.logBlankLine();
            // The progress message that follows shows pathCount, a one-based count of files
            // actually started, together with the total path count.
            Log.logObject("======> Batch Processing " + path);

            // Update the display.
            handle.setMessage(Messages.printf(Messages.plural(Messages.batchProcessProcessingDelayDialogText$), ++pathCount, paths.size()));

            // Read the CNX file.
            final Set<BatchError> errorSet = new HashSet<>();
            // readCnx signals failure with null, which becomes the fatal CANT_READ_CNXFILE and
            // leaves workingSpectrum null; the fatal check below then keeps the null spectrum away
            // from the steps.
            final CnxFile cnxFile = CnxFiles.readCnx(path);
            Spectrum2 workingSpectrum = null;
            if (cnxFile == null)
            {
                // Couldn't read the file.
                errorSet.add(BatchError.CANT_READ_CNXFILE);
            }
            else
            {
                // Clone the spectrum.
                workingSpectrum = new Spectrum2(cnxFile.getSpectrum());

                // Ensure the frequency is within limits and refresh the spectrum.
                if (workingSpectrum.isWithinMhzLimit())
                {
                    // Only a spectrum within the frequency limit is refreshed, and only in that
                    // case are the file's meta-profiles refreshed as well.
                    workingSpectrum.update(true, true);

                    // Refresh the meta-profiles.
                    cnxFile.getMetaprofiles().forEach(metaProfile -> metaProfile.updateAll());
                }
                else
                {
                    // Invalidate spectrum because it's frequency is too high.
                    workingSpectrum = null;
                    // A spectrum beyond the limit is discarded, and the fatal MHZ_EXCEEDED keeps
                    // the file from being processed or written.
                    errorSet.add(BatchError.MHZ_EXCEEDED);
                }
            }

            // Apply processing steps only if there were no fatal errors.
            if (BatchError.hasNoFatalErrors(errorSet))
            {
                // Clone the working spectrum (used to compute pH change).
                final Spectrum2 originalSpectrum = new Spectrum2(workingSpectrum);

                // Update progress.
                pCounter.increment();

                // Process each step.
                final Iterator<Step> it = settings.getProcessingSteps().stream().iterator();
                // Steps run in the order the settings list them and stop after the first fatal
                // error. Non-fatal errors accumulate and later steps still run, so one file can
                // collect several warnings. Each step changes workingSpectrum in place, so later
                // steps see the effects added by earlier ones.
                while (BatchError.hasNoFatalErrors(errorSet) && it.hasNext())
                {
                    // Apply the effect.
                    final Step step = it.next();
                    // applyEffect returns null on success, and an exception inside a step handler
                    // arrives here as UNEXPECTED_FAILURE, which is fatal.
                    final BatchError error = EffectApplier.applyEffect(path, step, settings, workingSpectrum);
                    if (error != null)
                        errorSet.add(error);
                }

                // Get current & original pH values and varify if necessary to update MetaProfile
                final double origPh = originalSpectrum.getPhValue().getValue();
                // This point is reached even after a fatal step error, because the loop only stops
                // early. The comparisons below then run on whatever the steps left, while the
                // write is skipped. originalSpectrum was copied before any step ran, so each pair
                // holds the before and after value.
                final double currentPh = workingSpectrum.getPhValue().getValue();
                final double origRef = originalSpectrum.getReferenceOffset();
                final double currentRef = workingSpectrum.getReferenceOffset();

                originalSpectrum.getCsi().getCalibration().computePpm(new PhValue(origPh));
                workingSpectrum.getCsi().getCalibration().computePpm(new PhValue(currentPh));
                // Exact double comparison: any change to the pH value, for example by the pH step,
                // or to the reference offset triggers the meta-profile update, and identical
                // values skip it entirely.
                final boolean needsRebinning = (origPh != currentPh || origRef != currentRef);
                // binSize is the reference-offset shift as a fraction of the sweep width: an
                // offset moving from 0.0 to 10.0 with a sweep width of 5000.0 gives 0.002, and a
                // pH-only change gives 0.0. Each meta-profile is then rebuilt from the pre-step
                // spectrum at the new pH with that shift.
                if (needsRebinning)
                {
                    // Get the meta-profile list.
                    final ArrayList<MetaProfile> metaProfileList = cnxFile.getMetaprofiles();

                    // Change the pH of all meta-profiles.
                    final double binSize = (currentRef - origRef) / workingSpectrum.getSweepWidth();
                    for (int start = 0, end = 0; start < metaProfileList.size(); start++)
                    {
                        final MetaProfile metaProfile = metaProfileList.get(start);
                        // start and end advance together, so each list slot is replaced in place
                        // by the PhChangeUtils result. The write below passes
                        // cnxFile.getMetaprofiles() again, with the file details and a new
                        // Spectrum2 built from workingSpectrum. A failed write adds the fatal
                        // CANT_WRITE_CNXFILE.
                        metaProfileList.set(end++, PhChangeUtils.applyPhChange(originalSpectrum, metaProfile, currentPh, binSize));
                    }
                }

                // Write the CNX file.
                if (BatchError.hasNoFatalErrors(errorSet) && !CnxFiles.writeCnx(path, new CnxFile(cnxFile.getDetails(), new Spectrum2(workingSpectrum), cnxFile.getMetaprofiles())))
                    errorSet.add(BatchError.CANT_WRITE_CNXFILE);
            }

            // Update progress.
            pCounter.increment();

            // Log any errors.
            if (!errorSet.isEmpty())
            {
                // Only files with at least one error get an entry, and non-fatal warnings land
                // here too, so a non-empty map does not by itself mean any file failed.
                errorsMap.put(path, errorSet);

                // Log the errors.
                Log.logObject("Errors occurred:");
                // Each error is logged by its description, in the set's iteration order.
                errorSet.forEach((error) -> Log.logObject("   '" + error.getDescription() + "'"));
            }
        }

        // Log.
        Log.logBlankLine();

        // Done.
        return (errorsMap);
    }

    /**
     * Show the initial results dialog.
     *
     * @param fileCount The number of files attempted to process.
     * @param errorsMap The map of files to errors (if any).
     * @return <Code>true</Code> if the user opted to see the log file or else <Code>false</Code>.
     */
    private boolean showResultsDialog (final int fileCount, final Map<Path, Set<BatchError>> errorsMap)
    {
        // Validate.
        Preconditions.checkArgument(fileCount >= 0);

        // Check for default parameters.
        final Map<Path, Set<BatchError>> errorMap = errorsMap == null ? Collections.emptyMap() : errorsMap;

        // Keep track of errors.
        final long failedCount = fileCount - errorMap.values().stream().filter((errorSet) -> !BatchError.hasNoFatalErrors(errorSet)).count() - errorMap.values()
                .stream().filter((errorSet) -> BatchError.isSkipped(errorSet)).count();

        // Build the results message.
        String message = "";
        // The count computed above is fileCount minus files with a fatal error minus skipped
        // files, which are the files finished without a fatal error, warnings included: 10 files
        // with 2 fatal and 3 skipped give 5. Only the plural message receives it and fileCount; a
        // single file uses the singular text with no numbers, and zero files take the plural
        // branch.
        if (fileCount == 1)
        {
            // File count equals one.
            message = Messages.singular(Messages.batchProcessResultsDialogCompletedText$);
        }
        else if (fileCount != 1)
        {
            // File count greater than one.
            message = Messages.printf(Messages.plural(Messages.batchProcessResultsDialogCompletedText$), failedCount, fileCount);
        }

        // Is there any part of the log that we should show?
        long issueCount = errorMap.values().stream().filter((errorSet) -> errorSet != SKIPPED).count();
        // issueCount counts every map entry except the SKIPPED sentinel, fatal or not, so a run
        // with only warnings still offers the log.
        final boolean displayLog = (issueCount > 0);
        if (issueCount > 0)
        {
            // The issues sentence is appended after a blank line, and pluralize picks its form
            // from whether more than one file had issues.
            message += (message.isEmpty() ? "" : "\n\n") + Messages
                    .printf(Messages.pluralize(Messages.batchProcessResultsDialogIssuesText$, issueCount > 1), issueCount);
            message += " " + Messages.batchProcessResultsDialogViewLogText$;
        }

        // Show the message.
        final String[] options = new String[]
        {
            Messages.batchProcessResultsDialogOKOption$,
            Messages.batchProcessResultsDialogCancelOption$
        };
        // With issues, the dialog offers OK plus a second option and uses the warning icon;
        // otherwise it shows only OK with the info icon. The method returns true only when the
        // returned value is the second option's string itself, compared by reference. The caller
        // treats that as a request to view the log.
        return (MessageDialog.showDialog(getDocument().getWindow(), message, Messages.batchProcessResultsDialogTitle$,
                        (displayLog ? MessageDialog.warningIcon : MessageDialog.infoIcon), true, (displayLog ? options : new String[]
                {
                    Messages.batchProcessResultsDialogOKOption$
                })) == Messages.batchProcessResultsDialogCancelOption$);
    }

    /**
     * Builds a dated text report from the error map and hands it to TextViewerDialog for viewing
     * and saving under the default log file name, starting in the module's default directory.
     */
    private void showLog (final int fileCount, final Map<Path, Set<BatchError>> errorsMap)
    {
        // Validate.
        Preconditions.checkNotNull(errorsMap);

        // Check for default parameters.
        final Map<Path, Set<BatchError>> errorMap = errorsMap == null ? Collections.emptyMap() : errorsMap;

        // Keep track of failed & skipped files.
        final long failedCount = errorMap.values().stream().filter((errorSet) -> !BatchError.hasNoFatalErrors(errorSet)).count();
        final long skippedCount = errorMap.values().stream().filter((errorSet) -> BatchError.isSkipped(errorSet)).count();
        // succeededCount counts files neither failed nor skipped, so 10 files with 2 failed and 3
        // skipped give 5, and files with warnings only count as succeeded.
        final long succeededCount = fileCount - failedCount - skippedCount;

        // Build the log message.
        final String indent = "    ";
        // The date pattern comes from the message bundle, so the title's date format follows the
        // localized text.
        final SimpleDateFormat formatter = new SimpleDateFormat(Messages.batchProcessLogFileDateFormat$);
        final StringBuffer result = new StringBuffer();

        // Date.
        result.append(Messages.printf(Messages.batchProcessLogFileTitle$, formatter.format(new Date())));
        result.append('\n');

        // Results.
        result.append('\n');
        // The third header figure is the number of map entries that are not skipped, which is the
        // number of files with any recorded error, fatal or not: 4 entries of which 3 are skipped
        // give 1.
        result.append(Messages.printf(Messages.batchProcessLogFileHeader$, succeededCount, fileCount, errorMap.size() - skippedCount));
        result.append('\n');
        result.append('\n');

        // List all warnings/errors file by file.
        for (Path path : errorMap.keySet())
        {
            // Do we have any errors for this path?
            final Set<BatchError> errorSet = errorMap.get(path);
            // Skipped files are left out of the per-file list. The caller passes a sorted map, so
            // the remaining files appear in path order.
            if (!BatchError.isSkipped(errorSet))
            {
                // Log the path.
                result.append(path.toAbsolutePath().toString());
                result.append('\n');

                // Errors.
                for (BatchError error : errorSet)
                {
                    // Each description is indented by four spaces, the same width as the indent
                    // used for the no-changes note.
                    result.append("    ");
                    result.append(error.getDescription());
                    result.append('\n');
                }

                // Note about no changes written to the CNX file.
                if (!BatchError.hasNoFatalErrors(errorSet))
                {
                    // A file with a fatal error was not written, either because the write was
                    // never attempted or because it failed, so its block ends with the note that
                    // no changes were saved.
                    result.append(indent);
                    result.append(Messages.batchProcessLogFileNoChangesWrittenDesc$);
                    result.append('\n');
                }

                // Seperator.
                result.append('\n');
            }
        }

        // Use the platform line separator.
        final String logText = result.toString().replaceAll("\n", FileUtils.LINE_SEPARATOR);

        // Show the log.
        TextViewerDialog.saveText(getDocument().getWindow(), logText, Messages.batchProcessLogFileFilename$, Messages.batchProcessLogFileViewerTitle$,
                getDocument().getDefaultDirectory(), true, false);
    }

    @Override
    protected ModuleBase getModule ()
    {
        return (getDocument());
    }

    /**
     * Holds one static method per processing step. Each method appends an effect to the working
     * spectrum, or edits its CSI or pH, in place. Each returns null on success or a BatchError
     * describing the failure.
     */
    private static final class EffectApplier
    {

        /**
         * Dispatches one step to its handler with the matching part of the settings. The checks at
         * the top run outside the try block, so a null path or step, or a spectrum without effect
         * history or FID, throws to processFiles instead of becoming a BatchError. A null spectrum
         * fails there with a NullPointerException.
         */
        public static BatchError applyEffect (final Path path, final Step step, final BatchSettings settings, final Spectrum2 workingSpectrum)
        {
            // Validate.
            Preconditions.checkArgument(path != null);
            Preconditions.checkArgument(step != null);
            Preconditions.checkArgument(workingSpectrum.getEffectHistory() != null);
            Preconditions.checkArgument(workingSpectrum.getReadOnlyFid() != null);

            // Initialize.
            BatchError error = null;

            // Process depending upon step.
            try
            {
                // Any Throwable from a handler, including its own precondition failures, is logged
                // and turned into the fatal UNEXPECTED_FAILURE. Step values not listed here fall
                // to the default branch and count as success with no change.
                switch (step)
                {
                    case CHANGE_CSI:
                        // The CSI settings must be non-null; null fails applyCsi's precondition
                        // and ends up as UNEXPECTED_FAILURE.
                        error = EffectApplier.applyCsi(workingSpectrum, settings.getCsiSettings());
                        break;

                    case CHANGE_PH:
                        // The pH settings likewise must be non-null, and the path is passed so the
                        // handler can look the file up by name.
                        error = EffectApplier.applyPh(path, workingSpectrum, settings.getPhSettings());
                        break;

                    case AUTO_BASELINE:
                        error = EffectApplier.applyAutoBaseline(workingSpectrum, settings.getAutoBaseline());
                        break;

                    case AUTO_PHASING:
                        error = EffectApplier.applyAutoPhase(workingSpectrum, settings.getAutoPhasing());
                        break;

                    case AUTO_SHIM_CORRECTION:
                        error = EffectApplier.applyAutoShim(workingSpectrum, settings.getAutoShimCorrection());
                        break;

                    case CLEAR:
                        // A null clear-effect type clears the whole history rather than one type.
                        error = EffectApplier.clearEffects(workingSpectrum, settings.getClearEffect());
                        break;

                    case LINE_BROADENING:
                        error = EffectApplier.applyLineBroadening(workingSpectrum, settings.getLineBroadening());
                        break;

                    // REGION_DELETION is served by applyPpmReference, which appends a
                    // RegionDeletion effect.
                    case REGION_DELETION:
                        error = EffectApplier.applyPpmReference(workingSpectrum, settings.getRegionDeletion());
                        break;

                    case REVERSE_SPECTRUM:
                        error = EffectApplier.applyReverseSpectrum(workingSpectrum);
                        break;

                    default:
                        // No-op.
                        break;
                }
            }
            catch (final Throwable e)
            {
                // Log.
                Log.logObjectWithThrowable("Unexpected batch processing error: ", e);

                // Log the error.
                error = BatchError.UNEXPECTED_FAILURE;
            }

            // Done.
            return (error);
        }

        /**
         * Baseline correction always reports success. A null config fails at the settings lookup
         * below with a NullPointerException, which applyEffect turns into UNEXPECTED_FAILURE, and
         * the breakpoint checks only log.
         */
        private static BatchError applyAutoBaseline (final Spectrum2 workingSpectrum, BaselineConfig baselineConfig)
        {
            //$ TODO FIXME ERROR HANDLING if this is null.
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);
            //$ TODO FIXME ERROR HANDLING check to see if baselineConfig is resolved properly.

            Log.logObject("in BatchProcessCommand.applyAutoBaseline");

            boolean mapsContainsBPPointsKey = baselineConfig.getSettings().containsKey("breakPointsString");
            Log.logObject("maps contains breakpoints= " + mapsContainsBPPointsKey);
            if (mapsContainsBPPointsKey)
            {
                Log.logObject("# of breakpts= " + ((String) baselineConfig.getSettings().get("breakPointsString")).split(":").toString());
            }

            // Auto adjust baseline.
            final BaselineCorrection baselineCorrection = BaselineCorrector.autoBaseline(baselineConfig, workingSpectrum);

            // Apply baseline correction.
            workingSpectrum.setEffectHistory(EffectHistory.append(workingSpectrum.getEffectHistory(), baselineCorrection));
            // Each handler appends its effect and then calls update(true, true), so the next step
            // works on a spectrum that already reflects this effect.
            workingSpectrum.update(true, true);

            // Log.
            Log.logObject("Added effect: " + baselineCorrection);

            // Done.
            return (null);
        }

        /**
         * For a CSI calibration named DSS, or TSP with a temperature below 50.0, a phase fit
         * decides the method. The fit runs on a baseline-removed copy, with the CSI center as a
         * hint. A successful fit selects AutoPhaser2's inverting autophase, and a failed one falls
         * back to AutoPhaser. Every other calibration uses AutoPhaser directly, and reversePhasing
         * is passed on unchanged, null included.
         */
        private static BatchError applyAutoPhase (final Spectrum2 workingSpectrum, final Boolean reversePhasing)
        {
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);

            // Auto adjust phase.
            Phasing phaseCorrection = null;
            final String csiLabel = workingSpectrum.getCsi().getCalibration().getName();
            if (("DSS".equalsIgnoreCase(csiLabel)) || (("TSP".equalsIgnoreCase(csiLabel)) && (workingSpectrum.getTemperature() < 50.0D)))
            {
                final boolean fit = PhaseFitter.fitPhaseWithHint(PeakMath.copyWithBaselineRemoved(workingSpectrum), workingSpectrum.getCsi().getCenter()) != null;
                if (fit)
                    phaseCorrection = AutoPhaser2.autophaseInverting(workingSpectrum, reversePhasing);
                else
                    phaseCorrection = AutoPhaser.autophase(workingSpectrum, true, reversePhasing);
            }
            else
            {
                // Auto phase.
                phaseCorrection = AutoPhaser.autophase(workingSpectrum, true, reversePhasing);
            }

            // Apply phase correction if successful.
            BatchError error = null;
            // A null result is the fatal AUTO_PHASE_FAILED, so no further steps run and the file
            // is not written.
            if (phaseCorrection == null)
            {
                error = BatchError.AUTO_PHASE_FAILED;
            }
            else
            {
                workingSpectrum.setEffectHistory(EffectHistory.append(workingSpectrum.getEffectHistory(), phaseCorrection));
                workingSpectrum.update(true, true);

                // Log.
                Log.logObject("Added effect: " + phaseCorrection);
            }

            // Done.
            return (error);
        }

        /**
         * peakWidth is an optional width in Hz. Null keeps the width the factory chose, while a
         * positive value is converted to points and the value returned by setPeakWidth replaces
         * the correction. Zero or a negative width fails the precondition, which applyEffect turns
         * into UNEXPECTED_FAILURE.
         */
        private static BatchError applyAutoShim (final Spectrum2 workingSpectrum, final Double peakWidth)
        {
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);
            Preconditions.checkArgument((peakWidth == null) || peakWidth > 0.0D);

            // Attempt shim correction.
            ShimCorrection shimCorrection = ShimCorrectionFactory.createShimCorrection(workingSpectrum, false);

            // Evaluate the success.
            BatchError error = null;
            // A null correction is the non-fatal AUTO_SHIM_FAILED, so later steps still run and
            // the file is still written.
            if (shimCorrection == null)
            {
                error = BatchError.AUTO_SHIM_FAILED;
            }
            else
            {
                // Override the width?
                if (peakWidth != null)
                    shimCorrection = shimCorrection.setPeakWidth(workingSpectrum.convertWidth(Unit.HZ, Unit.PTS, peakWidth));

                // Apply shim correction.
                workingSpectrum.setEffectHistory(EffectHistory.append(workingSpectrum.getEffectHistory(), shimCorrection));
                workingSpectrum.update(true, true);

                // Log.
                Log.logObject("Added effect: " + shimCorrection);
            }

            // Done.
            return (error);
        }

        /**
         * With a null type, the history is cut at index 0. Otherwise it is cut at the earliest
         * effect of that type, so for effects A, B, C, B and type B the cut index is 1. With no
         * match, the index stays -1 and the history is left as it is. The count logged as cleared
         * is the size difference, and the method always returns null.
         */
        private static BatchError clearEffects (final Spectrum2 workingSpectrum, final ProcessorEffectType clearEffectType)
        {
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);

            // Get a reference to the current effect history.
            final EffectHistory originalHistory = workingSpectrum.getEffectHistory();

            // Map effects to processor effect types.
            final List<ProcessorEffectType> mappedEffects = originalHistory.getEffects().stream().map((effect) -> ProcessorEffectType.fromEffect(effect))
                    .collect(Collectors.toList());

            // Are we clearing all effects or just those effects of a given type at the end?
            int firstIndex = -1;
            // Effects are compared by their mapped ProcessorEffectType with ==, so the search
            // matches on type alone.
            if (clearEffectType != null)
            {
                // Find the first location of the given effect (if any).
                for (int index = 0; index < mappedEffects.size(); index++)
                {
                    // Does the index need to be updated?
                    if (mappedEffects.get(index) == clearEffectType)
                    {
                        firstIndex = index;
                        break;
                    }
                }
            }
            else
            {
                firstIndex = 0;
            }

            // Find the first index format with the given type and then "prefix" all others.
            EffectHistory newHistory = originalHistory;
            if (firstIndex >= 0) newHistory = EffectHistory.prefix(originalHistory, firstIndex);

            // Only update the spectrum's effect history if it actually changed.
            if (!ObjectUtils.areEqual(originalHistory, newHistory))
            {
                // Update the effect history and spectrum.
                workingSpectrum.setEffectHistory(newHistory);
                // The spectrum is recalculated only when the history really changed; with no match
                // the original history object is kept, so the equality check skips the update.
                workingSpectrum.update(true, true);
            }

            // Log.
            Log.logObject("Cleared " + (originalHistory.size() - newHistory.size()) + " effects");

            // Done.
            return (null);
        }

        /**
         * A null or empty range asks WaterRegionFinder to locate the region. Otherwise the given
         * range is read in ppm and converted to points before the effect is built. The method
         * always returns null.
         */
        private static BatchError applyPpmReference (final Spectrum2 workingSpectrum, final DoubleRange range)
        {
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);

            // Are we using the region finder to find the reference region?
            final DoubleRange referenceRegion = ((range == null) || range.isEmpty()) ? WaterRegionFinder.findRegion(workingSpectrum, true)
                    : workingSpectrum.convertRange(Unit.PPM, Unit.PTS, range);

            // Add the effect, update the spectrum and log.
            final RegionDeletion regionDeletion = new RegionDeletion(referenceRegion);
            workingSpectrum.setEffectHistory(EffectHistory.append(workingSpectrum.getEffectHistory(), regionDeletion));
            workingSpectrum.update(true, true);
            Log.logObject("Added effect: " + regionDeletion);

            // Done.
            return (null);
        }

        /**
         * lineWidth must be positive; zero or a negative value fails the precondition and ends up
         * as UNEXPECTED_FAILURE through applyEffect. The effect is built with the spectrum's
         * sample rate as well.
         */
        private static BatchError applyLineBroadening (final Spectrum2 workingSpectrum, final double lineWidth)
        {
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);
            Preconditions.checkArgument(lineWidth > 0.0D);

            // Add the effect, update the spectrum and log.
            final LineBroadening lineBroadening = new LineBroadening(lineWidth, workingSpectrum.getSampleRate());
            workingSpectrum.setEffectHistory(EffectHistory.append(workingSpectrum.getEffectHistory(), lineBroadening));
            workingSpectrum.update(true, true);
            Log.logObject("Added effect: " + lineBroadening);

            // Done.
            return (null);
        }

        /**
         * Appends a ReverseSpectrum effect; no setting is involved and it never reports an error.
         */
        private static BatchError applyReverseSpectrum (final Spectrum2 workingSpectrum)
        {
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);

            // Add the effect, update the spectrum and log.
            final ReverseSpectrum reverseSpectrum = new ReverseSpectrum();
            workingSpectrum.setEffectHistory(EffectHistory.append(workingSpectrum.getEffectHistory(), reverseSpectrum));
            workingSpectrum.update(true, true);
            Log.logObject("Added effect: " + reverseSpectrum);

            // Done.
            return (null);
        }

        /**
         * Applies the CSI settings in a fixed order: calibration, then concentration, then either
         * an automatic fit or a manual shift and scaling. Each change replaces the CSI through its
         * with- methods, so every later part reads the updated CSI. Only the automatic fit can
         * fail, with the non-fatal AUTO_CSI_FAILED.
         */
        private static BatchError applyCsi (final Spectrum2 workingSpectrum, final CsiSettings csiSettings)
        {
            // Validate.
            Preconditions.checkArgument(workingSpectrum != null);
            Preconditions.checkArgument(csiSettings != null);

            BatchError error = null;

            // Do we have a concentration and/or calibration type?
            if (csiSettings.calibration != null)
            {
                Set<Object> conversionCalibrations = new HashSet<>();
                conversionCalibrations.add(RefCsiFactory.TYPE_1);
                conversionCalibrations.add(RefCsiFactory.TYPE_2);
                // Re-centering is skipped only when both the current and the new calibration are
                // among the two RefCsiFactory types; any other pair moves the CSI center. The
                // calibration is set again after this block, so the skipped case still takes the
                // new calibration.
                if (!(conversionCalibrations.contains(workingSpectrum.getCsi().getCalibration()) && conversionCalibrations.contains(csiSettings.calibration)))
                {
                    // The ppm comes from the new calibration at the spectrum's current pH, so a pH
                    // step placed before this one changes where the center lands.
                    double conversionPpm = csiSettings.calibration.computePpm(workingSpectrum.getPhValue());
                    double conversionLocation = workingSpectrum.toPoint(conversionPpm);
                    workingSpectrum.setCsi(workingSpectrum.getCsi().withCalibration(csiSettings.calibration));
                    workingSpectrum.setCsi(workingSpectrum.getCsi().withCenter(conversionLocation));
                    Log.logObject("calibrating ppm axis: " + conversionPpm + " PPM  at location " + conversionLocation);
                }
                // Update setting.
                workingSpectrum.setCsi(workingSpectrum.getCsi().withCalibration(csiSettings.calibration));

                // Log.
                Log.logObject("Set CSI type to: " + csiSettings.calibration);
            }
            // Concentration is taken in mmol and is set independently of the calibration.
            if (csiSettings.concentration != null)
            {
                // Update setting.
                final Concentration concentration = Concentration.ofMmol(csiSettings.concentration);
                workingSpectrum.setCsi(workingSpectrum.getCsi().withConcentration(concentration));

                // Log.
                Log.logObject("Set CSI concentration to: " + concentration);
            }

            // Auto adjust the CSI settings as necessary ...
            if (csiSettings.autoCalibrate != null)
            {
                // Automatically calibrate the CSI?
                if (csiSettings.autoCalibrate)
                {
                    // Let the tool figure it out ...
                    // XXX we might want to use an "auto-min" fit here ...
                    final double[] pHCsiVector = PhaseFitter.fitPhaseWithHint(workingSpectrum, Double.NaN);
                    // A null fit is the non-fatal AUTO_CSI_FAILED and leaves the CSI unchanged.
                    if (pHCsiVector == null)
                    {
                        error = BatchError.AUTO_CSI_FAILED;
                    }
                    else
                    {
                        // The fit result is read as height, position and width, in that order.
                        workingSpectrum.setCsi(workingSpectrum.getCsi().withHeight(pHCsiVector[0]).withPosition(pHCsiVector[1]).withWidth(pHCsiVector[2]));

                        // Log.
                        Log.logObject("Automatically calibrated the CSI peak");
                    }
                }
                else
                {
                    // Shift the peak?
                    if (csiSettings.lowLimit != null)
                    {
                        // Shift to the settings center ...
                        final double location = workingSpectrum.convertWidth(Unit.PPM, Unit.PTS, csiSettings.lowLimit);
                        // lowLimit is a ppm width converted to points and subtracted from the
                        // center: a center at 500 pts and a shift of 20 pts give 480.
                        final double center = workingSpectrum.getCsi().getCenter() - location;
                        workingSpectrum.setCsi(workingSpectrum.getCsi().withCenter(center));

                        // Log.
                        Log.logFormat("Shifted CSI peak center to %.1f pts\n", workingSpectrum.getCsi().getCenter());
                    }

                    // With assertions enabled, this fails only when highLimit and width are both
                    // set while phaseFlag is true.
                    assert csiSettings.highLimit == null || csiSettings.width == null ||  !csiSettings.phaseFlag;

                    // scale an adjust the current phase flag state to what was specified (if it changes something preserve after scale operations)
                    boolean preservePhase = workingSpectrum.getCsi().isPhaseFlag();
                    // The previous phase flag is saved and the requested one applied for the
                    // scaling below; the saved flag is restored at the end. The scaling therefore
                    // sees the requested flag, but the CSI keeps its earlier one.
                    workingSpectrum.setCsi(workingSpectrum.getCsi().withPhaseFlag(csiSettings.phaseFlag));

                    // Scale the height?
                    if (csiSettings.highLimit != null)
                    {
                        // Scale the peak height.
                        final double newHeight = csiSettings.highLimit * workingSpectrum.getCsi().getHeight();
                        // highLimit acts as a height factor: 2.0 on a height of 100 gives 200,
                        // which CsiHelper.withOffset applies to the CSI.
                        workingSpectrum.setCsi(CsiHelper.withOffset(workingSpectrum, workingSpectrum.getCsi(), newHeight));

                        // Log.
                        Log.logFormat("Scaled CSI peak height to %f pts\n", workingSpectrum.getCsi().getHeight());
                    }

                    // Scale the width?
                    if (csiSettings.width != null)
                    {
                        // Scale the peak width.
                        final double newWidth = workingSpectrum.convertWidth(Unit.HZ, Unit.PTS, csiSettings.width);
                        // width is a target in Hz converted to points, not a factor, and
                        // CsiHelper.withScale builds the CSI for that width.
                        workingSpectrum.setCsi(CsiHelper.withScale(workingSpectrum, workingSpectrum.getCsi(), newWidth));

                        // Log.
                        Log.logFormat("Adjust CSI peak width to %.2f pts\n", workingSpectrum.getCsi().getWidth());
                    }

                    workingSpectrum.setCsi(workingSpectrum.getCsi().withPhaseFlag(preservePhase));
                }
            }

            // Done.
            return (error);
        }

        /**
         * The three modes are exclusive and checked in order: a per-file measurement list when
         * flag is set, automatic detection when auto is set, otherwise optional manual values.
         * processFiles later compares any pH set here with the pre-step value to decide whether to
         * rebuild the meta-profiles.
         */
        private static BatchError applyPh (final Path path, final Spectrum2 workingSpectrum, final PhSettings phSettings)
        {
            // Validate.
            Preconditions.checkArgument(path != null);
            Preconditions.checkArgument(workingSpectrum != null);
            Preconditions.checkArgument(phSettings != null);

            // Are we processing pH?
            BatchError error = null;
            if (phSettings.flag)
            {
                // Is there a pH measurement for this file?
                final Map<String, PhMeasurement> phMeasureneMap = phSettings.getParameters();
                String key = null;
                final String cnxFileName = FileUtils.getFileName(path).toString();
                final String cnxFileNameSansExt = FilenameUtils.removeExtension(cnxFileName);
                // Lookup tries the full file name first and then the name without its extension,
                // so for run1.cnx a key run1.cnx wins over run1. A name missing under both keys
                // gives the non-fatal NOT_IN_PHLIST.
                if (phMeasureneMap.containsKey(cnxFileName))
                    key = cnxFileName;
                else if (phMeasureneMap.containsKey(cnxFileNameSansExt))
                    key = cnxFileNameSansExt;

                // Was a key found?
                if (key != null)
                {
                    // Update the spectrum.
                    PhMeasurement measurement = phMeasureneMap.get(key);
                    workingSpectrum.setPhValue(measurement.getPhValue());
                    Log.logObject("setting " + path + " to " + measurement.getPhValue().getValue());

                    // Do we have an uncertainty?
                    if (measurement.getUncertainty() != null)
                    {
                        // The uncertainty is optional per measurement; without it the spectrum
                        // keeps its previous uncertainty.
                        workingSpectrum.setPhUncertainty(measurement.getUncertainty());
                        Log.logObject("\tset the pH uncertainty to " + measurement.getUncertainty());
                    }
                }
                else
                {
                    error = BatchError.NOT_IN_PHLIST;
                }
            }
            else if (phSettings.auto)
            {
                // Attempt to auto detect the pH.
                final PhValue ph = PhFinder.detectPh(workingSpectrum);
                // A failed detection is the non-fatal AUTO_PH_FAILED, while a success sets the pH
                // with a fixed uncertainty of 0.5.
                if (ph == null)
                {
                    error = BatchError.AUTO_PH_FAILED;
                }
                else
                {
                    // Update the spectrum.
                    workingSpectrum.setPhValue(ph);

                    // XXX why 0.5.
                    workingSpectrum.setPhUncertainty(0.5D);

                    // Log.
                    Log.logObject("Auto determined pH: " + ph);
                }
            }
            else
            {
                // Are we overriding the pH parameter?
                final Double phValue = phSettings.ph;
                final Double phUncertainty = phSettings.phTolerance;
                // Value and tolerance override independently; when both are null the step changes
                // nothing and reports success.
                if (phValue != null)
                {
                    workingSpectrum.setPhValue(new PhValue(phValue));
                    Log.logObject("Set pH: " + phValue);
                }

                // Are we overriding the pH tolerance parameter?
                if (phUncertainty != null)
                {
                    workingSpectrum.setPhUncertainty(phUncertainty);
                    Log.logObject("Set pH uncertainty: " + phUncertainty);
                }
            }

            // Done.
            return (error);
        }

    }

    /**
     * Classifies per-file problems, and the flag marks the fatal ones, which stop further steps
     * and prevent the write. Auto-phase failure, read or write failure, unexpected failure and an
     * exceeded MHz limit are fatal. The CSI, pH, pH-list and shim failures are warnings.
     */
    private enum BatchError
    {
        AUTO_CSI_FAILED(false, Messages.batchProcessErrorAutoCSIFailedDesc$),
        AUTO_PH_FAILED(false, Messages.batchProcessErrorAutoPHFailedDesc$),
        NOT_IN_PHLIST(false, Messages.batchProcessErrorNotInpHList$),
        AUTO_SHIM_FAILED(false, Messages.batchProcessErrorAutoShimFailedDesc$),
        AUTO_PHASE_FAILED(true, Messages.batchProcessErrorAutoPhaseFailedDesc$),
        CANT_READ_CNXFILE(true, Messages.batchProcessErrorCantReadDesc$),
        CANT_WRITE_CNXFILE(true, Messages.batchProcessErrorCantWriteDesc$),
        UNEXPECTED_FAILURE(true, Messages.batchProcessErrorUnexpectedDesc$),
        MHZ_EXCEEDED(true, Messages.batchProcessErrorMHzExceededDesc$);

        private final boolean fatal;
        private final String description;

        private BatchError (boolean fatal, final String description)
        {
            this.fatal = fatal;
            this.description = description;
        }

        public String getDescription ()
        {
            return (description);
        }

        /**
         * A null set counts as having a fatal error and an empty set as having none; SKIPPED,
         * being empty, therefore counts as fatal-free.
         */
        public static boolean hasNoFatalErrors (final Set<BatchError> errorSet)
        {
            return ((errorSet == null) ? false : !errorSet.stream().anyMatch((error) -> error.fatal));
        }

        /**
         * Identity check against the shared sentinel, not an emptiness test.
         */
        public static boolean isSkipped (final Set<BatchError> errorSet)
        {
            return (errorSet == SKIPPED);
        }

    }

}
