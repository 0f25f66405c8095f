/*
 * Runs a wizard-driven batch conversion of spectrum files to CNX files in the background. runTask
 * takes the file type, settings and source list from the wizard model and picks an
 * OutputPathMapper that writes either beside each source or into one output directory.
 * convertFiles then converts and writes each file in order, collecting per-file error sets into a
 * path-sorted map. Once the progress dialog is closed, showSummaryDialog reports counts from that
 * map, and writeLogFile turns the same map into a text log if the user picks the summary's second
 * option. The SKIPPED and FAILED sets are shared markers recognised by reference, not by content.
 */
package bratenia.ccma.batch;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionPaths;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardBackgroundTask;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.batchconv.wizard.BatchConversionModel;
import bratenia.ccma.f.batchconv.wizard.BatchConversionWizard;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public final class BatchConvertTask extends WizardBackgroundTask<BatchConversionModel>
{
    // sets used to track the SKIPPED and FAILED states on a per-file basis
    private final static Set<ConversionError> SKIPPED;
    /**
     * Replaces a file's error set when the conversion had no fatal errors but the spectrum was
     * missing or could not be written.
     */
    private final static Set<ConversionError> FAILED;
    static
    {
        SKIPPED = new TreeSet<>();
        FAILED = new TreeSet<>();
    }

    public BatchConvertTask(final ProcessorModule host)
    {
        super(host);
    }

    /**
     * The module passed to the constructor, cast back to its concrete type for window, directory
     * and wizard access.
     */
    protected ProcessorModule getHost()
    {
        return (ProcessorModule)super.getModule();
    }

    @Override
    protected boolean isLicensed()
    {
        return Activation.getInstance().isProcessorBatchImport();
    }

    @Override
    protected Wizard<BatchConversionModel> getWizard()
    {
        return new BatchConversionWizard(getHost());
    }

    @Override
    protected ProgressHandle createProgress()
    {
        final String lbl = Messages.singular(Messages.batchConvertConvertingDelayDialogText$);
        // The progress dialog offers a stop button; convertFiles polls its cancel handler before
        // each file.
        return ProgressHandle.create(lbl, getHost().getWindow(), ProgressHandle.CancelMode.STOP, true);
    }

    @Override
    protected void runTask(final BatchConversionModel model, final ProgressHandle progressHandle)
    {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(progressHandle);

        final FileType fileType = model.getFileType();
        ConversionSettings conversion = model.getConversion();
        // Only the sources listed under the chosen file type are converted, in this array's order.
        Path[] files = model.getSourceSpectraMap().get(fileType).toArray(new Path[0]);

        if (fileType == null || conversion == null || files == null ||
                files.length == 0)
        {
            throw new IllegalStateException();
        }

        // create the output mapper
        OutputPathMapper outputMapper = null;
        if (model.isOutputNextToSource())
        {
            // Each output goes beside its source, named by ConversionPaths.getPrimaryPath.
            outputMapper = new InPlaceOutputPathMapper();
        }
        else
        {
            // Every destination is built up front, so name clashes are resolved or rejected before
            // any file is written; the set copy drops duplicate sources.
            outputMapper = new DistinctOutputPathMapper(ImmutableSet.copyOf(files), model.getOutputDir());
        }

        // Start conversion steps
        SortedMap<Path,Set<ConversionError>> errors = convertFiles(files, conversion, outputMapper, progressHandle);

        // Closed before the summary and log dialogs run, so neither is shown while the progress
        // dialog is open.
        progressHandle.close();

        // The log viewer runs only when the user picks the summary's second option, which is
        // offered only when there are issues.
        if (showSummaryDialog(files.length, errors))
        {
            writeLogFile(files.length, errors);
        }
    }

    // Conversion Work Methods
    // =======================================================================

    private SortedMap<Path,Set<ConversionError>> convertFiles(final Path[] sources,
                                                              ConversionSettings maybeConversion,
                                                              final OutputPathMapper outputPathMapper,
                                                              final ProgressHandle progress)
    {
        Preconditions.checkNotNull(sources);
        Preconditions.checkArgument(sources.length > 0);
        Preconditions.checkNotNull(maybeConversion);
        Preconditions.checkNotNull(outputPathMapper);

        // Two ticks per source, one after conversion and one after saving; for 4 sources the
        // counter's total is 8. Skipped sources add no ticks, so a cancelled run stops short of
        // the total.
        ProgressCounter progressCounter = new ProgressCounter(progress.getProgressSource(), sources.length * 2);
        CancelCheck cancelCheck = progress.getCancelHandler();

        // Counts only the files actually attempted, for the progress message.
        int fileNum = 0;
        SortedMap<Path,Set<ConversionError>> errors = new TreeMap<>();
        Set<ConversionError> fileErrors;
        for (Path source : sources)
        {
            if (source == null)
            {
                throw new IllegalArgumentException("null source file recieved!");
            }

            // Cancellation is checked before each file, so a file already being converted
            // finishes; each later source reached while cancelled is mapped to SKIPPED and not
            // converted.
            if (cancelCheck.isCancelled())
            {
                setCancelled(true);
                errors.put(source, SKIPPED);
            }
            else
            {
                fileNum++;

                // inform user of progress
                progress.setMessage(Messages.printf(
                        Messages.plural(Messages.batchConvertConvertingDelayDialogText$), fileNum, sources.length));

                // perform conversion
                ConversionResult result = NmrConverter.convert(source, maybeConversion);
                progressCounter.increment();

                CnxFile cnxFile = result.getSpectrum();
                fileErrors = result.getErrors();
                // Non-fatal errors are kept as well, so they appear in the summary and log even
                // when the file is saved.
                if (!fileErrors.isEmpty())
                {
                    errors.put(source, fileErrors);
                }

                // Save Spectrum
                boolean saved = ConversionError.noFatalErrors(fileErrors);
                Path dest = outputPathMapper.mapOutput(source);
                if (saved)
                {
                    // A missing spectrum or a false return from writeCnx turns saved false.
                    saved &= cnxFile != null && CnxFiles.writeCnx(dest, cnxFile);

                    if (!saved)
                    {
                        // Overwrites any non-fatal error set recorded above, so the log shows only
                        // the generic failure line for this file.
                        errors.put(source, FAILED);
                    }
                }

                // carry the settings (with CSI height) forward to the next file
                maybeConversion = withCsiHeight(result);
                progressCounter.increment();

                if (saved)
                {
                    Log.logObject("Converted and saved: " + dest);
                }
                else
                {
                    Log.logObject("Failed to convert: " + source);
                }
            }
        }

        return errors;
    }


    // Shows the results; returns true if the user chose to save the log
    // =======================================================================

    private boolean showSummaryDialog(final int completionCount, final Map<Path,Set<ConversionError>> errors)
    {
        Preconditions.checkArgument(completionCount >= 0);

        // simplify remaining code
        final Map<Path,Set<ConversionError>> errsFixed = (errors == null ? Collections.emptyMap() : errors);

        // completed + failed + skipped = total spectra
        final long failed = errsFixed.values().stream()
                .filter(set -> set == FAILED || !ConversionError.noFatalErrors(set))
                .count();
        final long skipped = errsFixed.values().stream()
                .filter(set -> (set == SKIPPED))
                .count();
        // Example: 5 files, one with a fatal error, one marked FAILED, one SKIPPED, one with only
        // warnings and one clean give failed 2, skipped 1, completed 2; the warnings-only file
        // counts as completed.
        final long completed = (completionCount - failed - skipped);

        String details = "";
        // A single-file batch gets the singular text with no counts.
        if (completionCount == 1)
        {
            details = Messages.singular(Messages.batchConvertResultsDialogCompletedText$);
        }
        else if (completionCount != 1)
        {
            details = Messages.printf(Messages.plural(Messages.batchConvertResultsDialogCompletedText$),
                    completed, completionCount);
        }

        // Every entry other than SKIPPED is an issue, warnings-only files included; in the example
        // above issues is 3.
        final long issues = errsFixed.values().stream().filter(s -> (s != SKIPPED)).count();
        final boolean warn = (issues > 0);
        if (warn)
        {
            details += (!details.isEmpty() ? "\n\n" : "");
            // The plural form is chosen from the map size, which includes skipped entries, not
            // from the issue count.
            details += Messages.printf(
                    Messages.pluralize(Messages.batchConvertResultsDialogIssuesText$, (errsFixed.size() > 1)),
                    issues);
            details += ' ' + Messages.batchConvertResultsDialogSaveLogText$;
        }

        String[] options = new String[2];
        options[0] = Messages.batchConvertResultsDialogOKOption$;
        options[1] = Messages.batchConvertResultsDialogCancelOption$;
        // With issues the dialog shows both options and a warning icon; otherwise it shows only OK
        // and an info icon, so no log can be requested.
        String btnPressed = MessageDialog.showDialog(getHost().getWindow(), details,
                Messages.batchConvertResultsDialogTitle$, (warn ? MessageDialog.warningIcon : MessageDialog.infoIcon),
                true, (warn ? options : new String[]{ Messages.batchConvertResultsDialogOKOption$ }));

        // Compared by reference with the cancel-option string, the second option; any other
        // returned value yields false.
        return (btnPressed == Messages.batchConvertResultsDialogCancelOption$);
    }

    // Save the error map to an output text file through a text viewer dialog
    // =======================================================================

    private void writeLogFile(final int spectrumNbr, final Map<Path,Set<ConversionError>> errors)
    {
        Preconditions.checkNotNull(errors);

        // simplify the rest of the code
        final Map<Path, Set<ConversionError>> errsFixed = (errors == null ? Collections.emptyMap() : errors);

        // completed + failed + skipped = total spectra
        final long failed = errsFixed.values().stream()
                .filter(set -> set == FAILED || !ConversionError.noFatalErrors(set))
                .count();
        final long skipped = errsFixed.values().stream()
                .filter(set -> (set == SKIPPED))
                .count();
        // Same arithmetic as the summary dialog, so both report the same completed count.
        final long completed = (spectrumNbr - failed - skipped);
        final String indent = "    ";

        // build the log file text
        final DateFormat df = new SimpleDateFormat(Messages.batchConvertLogFileDateFormat$);
        StringBuffer log = new StringBuffer();
        log.append(Messages.printf(Messages.batchConvertLogFileTitle$, df.format(new Date())));
        log.append('\n');
        log.append('\n');
        // The third number is the count of files with issues: map entries minus SKIPPED markers.
        log.append(Messages.printf(Messages.batchConvertLogFileHeader$,
                completed,
                spectrumNbr,
                errsFixed.size() - skipped));
        log.append('\n');
        log.append('\n');
        // Walks the map's key order, which is path-sorted for the map convertFiles builds.
        for (Path source : errsFixed.keySet())
        {
            final Set<ConversionError> issues = errsFixed.get(source);

            // skip writing SKIPPED files because they are irrelevant
            if (issues == SKIPPED) continue;

            // add source file header
            log.append(source.toAbsolutePath().toString());
            log.append('\n');

            // add errors
            if (issues == FAILED)
            {
                log.append(indent);
                log.append(Messages.batchConvertLogFileFailedCNXDesc$);
                log.append('\n');
            }
            else
            {
                // Each error's message goes on its own indented line, all built with \n so the
                // later replacement turns every break into the platform line separator.
                for (ConversionError error : issues )
                {
                    log.append(indent);
                    log.append(error.getMessage());
                    log.append('\n');
                }

                // note that no CNX file was written
                if (!ConversionError.noFatalErrors(issues))
                {
                    log.append(indent);
                    log.append(Messages.batchConvertLogFileNoCNXWrittenDesc$);
                    log.append('\n');
                }
            }

            // append a blank line
            log.append('\n');
        }

        // replace newlines
        String output = log.toString().replaceAll("\n", FileUtils.LINE_SEPARATOR);

        // open file viewer for user to choose location
        TextViewerDialog.saveText(getHost().getWindow(), output,
                Messages.batchConvertLogFileFilename$,
                Messages.batchConvertLogFileViewerTitle$, getHost().getDefaultDirectory(), true, false);
    }


    /**
     * Returns the settings for the next file: this conversion's settings, plus the CSI height in
     * points from its spectrum when there were no fatal errors, a spectrum exists, the instrument
     * supports CSI height and no height parameter is set yet. Because the parameter then stays in
     * the settings, only the first qualifying file's height is recorded.
     */
    private ConversionSettings withCsiHeight(final ConversionResult conversionResult)
    {
        Preconditions.checkNotNull(conversionResult);

        ConversionSettings result = conversionResult.getSettings();
        // Same object as result; used for the checks while result may be replaced.
        ConversionSettings current = conversionResult.getSettings();

        boolean fixHeight = ConversionError.noFatalErrors(conversionResult.getErrors()) &&
                conversionResult.getSpectrum() != null &&
                current.getInstrument().supportsCsiHeight();
        if (fixHeight)
        {
            // An existing value, whether set beforehand or by an earlier file, is kept.
            if (!current.getExtraParams().containsKey("bratenia.imaginary.csi.height.pts"))
            {
                double csiHeight = conversionResult.getSpectrum().getSpectrum().getCsi().getHeightPoints();
                result = result.withParameter("bratenia.imaginary.csi.height.pts", Double.toString(csiHeight));
            }
        }

        return result;
    }

    /**
     * Returns the same host as getHost, typed as the base module.
     */
    @Override
    protected ModuleBase getModule()
    {
        return getHost();
    }


    /**
     * Gives the destination CNX path for a source; convertFiles calls it once per converted
     * source.
     */
    public interface OutputPathMapper
    {
        Path mapOutput(final Path source);
    }


    /**
     * Precomputes a destination in one output directory for each source, and the constructor
     * throws unless all destinations are distinct.
     */
    public static class DistinctOutputPathMapper implements OutputPathMapper
    {
        /**
         * Source to destination; the keys are exactly the sources given to the constructor.
         */
        private Map<Path,Path> outputPaths;

        public DistinctOutputPathMapper(final Collection<Path> sourceFiles, final Path outputDir)
        {
            outputPaths = new HashMap<>();
            Preconditions.checkNotNull(sourceFiles);
            Preconditions.checkNotNull(outputDir);

            for (Path file : sourceFiles)
            {
                // First attempt: each source's primary name placed directly in the output
                // directory.
                Path dest = outputDir.resolve(ConversionPaths.getPrimaryPath(file));
                outputPaths.put(file, dest);
            }

            final Set<Path> distinctFiles = new HashSet<>(outputPaths.values());
            // Any clash among the plain names switches every source, not just the clashing ones,
            // to a name built from its path below the common parent.
            if (distinctFiles.size() != sourceFiles.size())
            {
                // find the common parent dir of all sources
                Path relParent = FileUtils.findCommonParent(sourceFiles);
                Path[] components;
                if (relParent == null)
                {
                    throw new RuntimeException("error is finding a common parent");
                }

                // finally, the new output filename is produced
                for (Path file : sourceFiles)
                {
                    components = ConversionPaths.getSearchPaths(file);

                    // Relativizes components[1] against the common parent of all sources; each
                    // name element becomes a prefix followed by an underscore, so a relative path
                    // x/y gives "x_y_" followed by components[0].
                    final Path relFile = relParent.relativize(components[1]);

                    StringBuffer filename = new StringBuffer();
                    for (Path p : relFile)
                    {
                        filename.append(p.toString());
                        filename.append('_');
                    }

                    // The finished name must stay within 255 characters, or that source gets a
                    // null destination.
                    filename.append(components[0]);

                    // if the path is really nuts, abort writing this CNX file (which is unlikely)
                    Path dest = (filename.length() > 255 ? null : outputDir.resolve(filename.toString()));

                    // add to output map
                    outputPaths.put(file, dest);
                }
            }

            // verify filename uniqueness
            final Set<Path> distinctFiles2 = new HashSet<>(outputPaths.values());
            // Any remaining clash throws, so a constructed mapper holds one distinct destination
            // per source; two null destinations also count as a clash.
            if (sourceFiles.size() != distinctFiles2.size())
            {
                throw new RuntimeException("error making files distinct!");
            }
        }

        @Override
        public Path mapOutput(final Path source)
        {
            Preconditions.checkNotNull(source);
            // Rejects sources not given to the constructor, and sources that are no longer regular
            // files.
            Preconditions.checkArgument(outputPaths.containsKey(source));
            Preconditions.checkArgument(Files.isRegularFile(source));

            return outputPaths.get(source);
        }
    }


    /**
     * Places each output beside its source by resolving the primary path against the source's
     * absolute, normalized parent directory; it keeps no state.
     */
    public static class InPlaceOutputPathMapper implements OutputPathMapper
    {
        @Override
        public Path mapOutput(final Path source)
        {
            Preconditions.checkNotNull(source);
            Preconditions.checkArgument(Files.isRegularFile(source));

            Path clean = source.toAbsolutePath().normalize();
            String ext = null;

            Path dest = ConversionPaths.getPrimaryPath(clean);
            return clean.getParent().resolve(dest);
        }
    }
}
