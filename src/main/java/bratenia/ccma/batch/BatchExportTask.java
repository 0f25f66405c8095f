/*
 * Runs a wizard-driven batch export of spectrum files as a background task. The wizard is picked
 * by the task's format, and its model supplies the source paths and output settings. runTask
 * passes those paths to exportPaths, which reads each file, checks its frequency, normalizes it
 * and writes JCAMP or trace output. Each path that is skipped or fails gets one marker set in a
 * path-sorted map. After the progress window closes, showResults turns the map into a summary
 * dialog, and writeLog builds and saves a text log only when that dialog returns true.
 */
package bratenia.ccma.batch;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardBackgroundTask;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.a.b.export.ExportTraceCommand;
import bratenia.ccma.f.batchexport.BatchExportModel;
import bratenia.ccma.f.batchexport.JcampExportWizard;
import bratenia.ccma.f.batchexport.TraceExportWizard;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;

import com.google.common.base.Preconditions;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Command to export multiple spectrum files
 */
public final class BatchExportTask extends WizardBackgroundTask<BatchExportModel>
{
    // Constants
    private final static Set<ConversionError> SKIPPED_FILES = new TreeSet<>();

    // Constants
    private final static Set<ConversionError> FAILED_WRITE_FILES = new TreeSet<>();

    // Constants
    private final static Set<ConversionError> FAILED_READ_FILES = new TreeSet<>();

    /**
     * The five marker sets are all empty, so equals() would treat them as equal. The counting and
     * log code therefore tells the categories apart only by reference (==), and a new set with the
     * same contents would match none of them.
     */
    private final static Set<ConversionError> NOT_FOUND_FILES = new TreeSet<>();

    /**
     * Marks a path whose spectrum failed the hasValidFrequency check.
     */
    private final static Set<ConversionError> WRONG_FREQUENCY_FILES = new TreeSet<>();

    // Instance
    private final ExportFormat format;

    /**
     * @param document the processor module the export runs in
     * @param format the format to export to
     */
    public BatchExportTask(final ProcessorModule document, final ExportFormat format)
    {
        // The module given here is what getDocument later casts back to ProcessorModule.
        super(document);
        // The format only chooses the wizard; exportPaths switches on the model's export type, not
        // on this field.
        this.format = format;
    }

    /**
     * Reads the module through super.getModule(). The override at the end of this class calls this
     * method, so calling plain getModule() here would recurse without end.
     */
    protected ProcessorModule getDocument()
    { return (ProcessorModule) super.getModule(); }

    /**
     * The task is licensed only when the activation reports processor batch import.
     */
    @Override
    protected boolean isLicensed()
    { return Activation.getInstance().isProcessorBatchImport(); }

    @Override
    protected Wizard<BatchExportModel> getWizard()
    {
        // The enum has two members, so any format other than JCAMP, that is TRACE, gets the trace
        // wizard.
        if (format == ExportFormat.JCAMP) {
            return new JcampExportWizard(getDocument());
        } else {
            return new TraceExportWizard(getDocument());
        }
    }

    @Override
    protected ProgressHandle createProgress()
    {
        // Starts with the singular progress text; exportPaths replaces it with a counted message
        // as each file starts.
        ProgressHandle progress = ProgressHandle.create(Messages.singular(Messages.batchExportDelayDialogText$),
                                                        getDocument().getWindow(),
                                                        ProgressHandle.CancelMode.STOP,
                                                        true);
        return progress;
    }

    @Override
    protected void runTask(final BatchExportModel model,
                             final ProgressHandle handle)
    {
        // Both arguments must be non-null; a null fails with NullPointerException before any file
        // is touched.
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(handle);

        // The array order fixes the numbering in the progress message, and its length is the
        // submitted count used by the dialog and the log.
        Path[] sourcePaths = model.getCnxFiles().toArray(new Path[0]);
        Map<Path, Set<ConversionError>> errors = exportPaths(model, sourcePaths, handle);

        // We can close the progress window now
        handle.close();
        // The log is offered only when the results dialog returns true. That needs the second
        // option, which the dialog shows only when some failure other than a skip exists.
        if (showResults(sourcePaths.length, errors)) {
            writeLog(sourcePaths.length, errors);
        }
    }


    /**
     * Export each of the job's paths.
     * 
     * @return map <Path, Set<ConversionError>, containing one entry for each path skipped or failed
     *
     */
    private SortedMap<Path, Set<ConversionError>> exportPaths(final BatchExportModel model,
                                                              final Path[] paths,
                                                              final ProgressHandle handle)
    {
        Preconditions.checkNotNull(paths);
        // An empty selection is rejected here with IllegalArgumentException.
        Preconditions.checkArgument(paths.length > 0);
        // Allows two steps per path: one when a file starts and one after its export branch. Paths
        // that stop at the not-found, read or frequency checks advance it only once.
        final ProgressCounter counter = new ProgressCounter(handle.getProgressSource(), paths.length * 2);

        final CancelCheck cancelCheck = handle.getCancelHandler();
        int numFilesProcessed = 0;
        SortedMap<Path, Set<ConversionError>> errors = new TreeMap<>();
        // After a cancel, the loop still visits every remaining path so that each one gets a
        // SKIPPED_FILES entry.
        for (Path path : paths) {
            // A null entry aborts the whole export, and results gathered so far are lost.
            if (path == null)
                throw new IllegalArgumentException("null source file recieved!");
            // Cancellation is checked once per path, before the file is touched, so a file already
            // being written finishes first.
            if (cancelCheck.isCancelled()) {
                setCancelled(true);
                errors.put(path, SKIPPED_FILES);
                continue;
            }
            // Counts only started files, so with ten paths the fourth file started shows 4 of 10.
            numFilesProcessed++;
            handle.setMessage(Messages.printf(Messages.plural(Messages.batchExportDelayDialogText$),
                                              numFilesProcessed, paths.length));
            counter.increment();

            // A missing file is recorded and skips the rest of the loop body, including the second
            // counter step.
            if (!FileUtils.exists(path)) {
                errors.put(path,  NOT_FOUND_FILES);
                continue;
            }

            // Read in the spectrum from the cnx file
            CnxFile cnxFile = CnxFiles.readCnx(path);
            // A null from readCnx is treated as a read failure.
            if (cnxFile == null) {
                errors.put(path, FAILED_READ_FILES);
                continue;
            }

            // The spectrum is wrapped in a new Spectrum2 so that normalize works on that object.
            Spectrum2 spectrum = new Spectrum2(cnxFile.getSpectrum());

            // Skip spectra without a valid frequency
            if (!spectrum.hasValidFrequency()) {
                // Files without a valid frequency are recorded and never written.
                errors.put(path, WRONG_FREQUENCY_FILES);
                continue;
             }

            spectrum.normalize(false, true);

            // Written next to the source, or into the chosen folder under the source's name.
            final Path target = model.isOutputNextToSrc() ? path : model.getOutputDir().resolve(path.getFileName());
            // Switching on a null export type throws NullPointerException. There is no default
            // branch, so a path reaching the switch with any other type writes nothing and gets no
            // entry, which counts it as succeeded.
            switch(model.getExportType()) {
                case JCAMP:
                    // The output takes the target's name with its extension swapped to .jdx, and
                    // Files.newBufferedWriter overwrites any existing file of that name.
                    Path jcampPath = Paths.get(FileUtils.removeExtension(target) + ".jdx");
                    // Try-with-resources closes the writer even when writeJcamp throws. Any
                    // Throwable, including one raised while opening the file, records a write
                    // failure, and a partly written file may be left behind.
                    try (Writer jcampWriter = Files.newBufferedWriter(jcampPath, StandardCharsets.UTF_8)) {
                        JcampExporter.writeJcamp(jcampWriter, spectrum, path);
                    } catch (Throwable t) {
                        Log.logObject("Cant' export " + jcampPath.toString());
                        errors.put(path, FAILED_WRITE_FILES);
                    }
                    break;

                case TRACE:
                    // Trace type and axis types come straight from the wizard model.
                    ExportOptions options = new ExportOptions(model.getTraceType(),
                                                              model.getXAxisType(),
                                                              model.getYAxisType());
                    // The base name is removeExtension's result with no extension added, and only
                    // CSV and TSV then get .txt. For example, if it yields out/a, CSV gives
                    // out/a.txt while another trace type keeps out/a.
                    Path tracePath = Paths.get("" + FileUtils.removeExtension(target));
                    
                    switch(model.getTraceType()) {
                        case CSV:
                            tracePath = Paths.get(FileUtils.removeExtension(target) + ".txt");
                            break;
                        case TSV:
                            tracePath = Paths.get(FileUtils.removeExtension(target) + ".txt");
                            break;
                        default:
                            break;
                    }
                    try {
                        // Any Throwable from the trace command is logged and recorded as a write
                        // failure for this path, and the loop goes on to the next file.
                        new ExportTraceCommand(getDocument(), spectrum, tracePath, false, options).run();
                    } catch (Throwable t) {
                        Log.logObject("Cant' export " + tracePath.toString());
                        errors.put(path, FAILED_WRITE_FILES);
                    }
                    break;
            }
            // The second step for a file whose export branch ran.
            counter.increment();
        }
        // The map is a TreeMap, so writeLog later lists paths in sorted order.
        return errors;
    }

    /**
     * Show the results of the batch export operation.
     *
     * @param numFilesSubmitted number of files that were submitted for processing (ie size of initial list,
     *                          which may be bigger than number of actual files processed)
     * @param errors map<Path, Set<ConversionError>, containing one entry for each error
     * 
     * @return true if user selected Save Log option
     */
    private boolean showResults(final int numFilesSubmitted,
                                final Map<Path, Set<ConversionError>> errors)
    {
        Preconditions.checkArgument(numFilesSubmitted >= 0);
        Map<Path, Set<ConversionError>> empty = Collections.emptyMap();

        // A null map is treated as empty; runTask always passes the map from exportPaths.
        Map<Path, Set<ConversionError>> aggregate = errors == null ? empty : errors;
        long writeErrCount = aggregate.values().stream().filter(errorSet -> errorSet == FAILED_WRITE_FILES).count();
        long skippedErrCount = aggregate.values().stream().filter(errorSet -> errorSet == SKIPPED_FILES).count();
        // Each path has at most one map entry, so each failure is subtracted once. For example, 10
        // submitted with 2 not found, 1 write failure and 3 skipped gives 4 succeeded.
        long numSucceeded = 
            numFilesSubmitted 
                - writeErrCount
                - aggregate.values().stream().filter(errorSet -> errorSet == FAILED_READ_FILES).count()
                - aggregate.values().stream().filter(errorSet -> errorSet == NOT_FOUND_FILES).count()
                - skippedErrCount
                - aggregate.values().stream().filter(errorSet -> errorSet == WRONG_FREQUENCY_FILES).count();

        String text = "";
        // With one file the singular text carries no counts. A single failure still shows it,
        // followed by the issue text.
        if (numFilesSubmitted == 1) {
            text = Messages.singular(Messages.batchExportDialogCompletedText$);
        } else if (numFilesSubmitted != 1) {
            text = Messages.printf(Messages.plural(Messages.batchExportDialogCompletedText$),
                                   numSucceeded,
                                   numFilesSubmitted);
        }

        // Skipped paths come from cancellation, so they are left out of the problem count and do
        // not switch the dialog to a warning.
        long errorCount = aggregate.values().stream().filter(errorSet -> errorSet != SKIPPED_FILES).count();
        boolean isProblem = errorCount > 0;

        if (isProblem) {
            text += (text.isEmpty()) ? "" : "\n\n";
            text += Messages.printf(Messages.pluralize(Messages.batchExportResultsDialogIssuesText$,
                                                       aggregate.size() > 1),
                                    errorCount);
            text += " "+ Messages.batchExportResultsDialogSaveLogText$;
        }

        String[] options = {
            Messages.batchExportResultsDialogOKOption$,
            Messages.batchExportResultsDialogCancelOption$
        };

        // With no problems only the OK option is offered, so the dialog cannot return the second
        // option.
        Object result = MessageDialog.showDialog(getDocument().getWindow(), 
                                                 text, 
                                                 Messages.batchExportResultsDialogTitle$,
                                                 isProblem ? MessageDialog.warningIcon : MessageDialog.infoIcon,
                                                 true,
                                                 isProblem ? options : new String[] {options[0]});

        // Compared by reference to the option string passed in, so true means the second,
        // log-saving option was chosen.
        return (result == Messages.batchExportResultsDialogCancelOption$);
    }

    /**
     * Write results of batch export operation to log file.
     *
     * @param numFilesSubmitted number of files that were submitted for processing (ie size of initial list,
     *                          which may be bigger than number of actual files processed)
     * @param errors map<Path, Set<ConversionError>, containing one entry for each error
     */
    @SuppressWarnings("nls")
    private void writeLog(final int numFilesSubmitted,
                          final Map<Path, Set<ConversionError>> errors)
    {
        // A null map fails here, so the null fallback below is never used.
        Preconditions.checkNotNull(errors);

        Map<Path, Set<ConversionError>> empty = Collections.emptyMap();

        Map<Path, Set<ConversionError>> aggregate = errors == null ? empty : errors;
        long writeErrCount = aggregate.values().stream().filter(errorSet -> errorSet == FAILED_WRITE_FILES).count();
        long skippedErrCount = aggregate.values().stream().filter(errorSet -> errorSet == SKIPPED_FILES).count();
        long numSucceeded =
                numFilesSubmitted
                - writeErrCount
                - aggregate.values().stream().filter(errorSet -> errorSet == FAILED_READ_FILES).count()
                - aggregate.values().stream().filter(errorSet -> errorSet == NOT_FOUND_FILES).count()
                - skippedErrCount
                - aggregate.values().stream().filter(errorSet -> errorSet == WRONG_FREQUENCY_FILES).count();

        String indent = "    ";
        // The date pattern comes from the message bundle, so the title's timestamp follows the
        // localized format.
        DateFormat dateFmt = new SimpleDateFormat(Messages.batchExportLogFileDateFormat$);

        StringBuffer buffer = new StringBuffer();
        buffer.append(Messages.printf(Messages.batchExportLogFileTitle$, dateFmt.format(new Date())));
        buffer.append('\n');
        buffer.append('\n');

        // The third value is the count of non-skipped failures, the map size minus skipped
        // entries.
        buffer.append(Messages.printf(Messages.batchExportLogFileHeader$,
                                                 numSucceeded,
                                                 numFilesSubmitted,
                                                 aggregate.size() - skippedErrCount));
        buffer.append('\n');
        buffer.append('\n');

        // Writes one block per failed path: its absolute path, the reason, then a blank line.
        for (Path path : aggregate.keySet()) {
            Set<ConversionError> errSet = aggregate.get(path);

            // Skipped paths appear only in the header arithmetic, never as entries.
            if (errSet == SKIPPED_FILES)
                continue;

            // First add the filename
            buffer.append(indent).append(path.toAbsolutePath().toString()).append('\n');

            // Now report the failure reason
            if (errSet == FAILED_WRITE_FILES) {
                buffer.append(indent).append(Messages.batchExportLogFileFailedWrite$).append('\n');
            } else if (errSet == FAILED_READ_FILES) {
                buffer.append(indent).append(Messages.batchExportLogFileFailedRead$).append('\n');
            } else if (errSet == NOT_FOUND_FILES) {
                buffer.append(indent).append(Messages.batchExportLogFileFailedFound$).append('\n');
            } else if (errSet == WRONG_FREQUENCY_FILES) {
                buffer.append(indent).append(Messages.batchExportLogFileFailedMHz$).append('\n');
            }
            
            buffer.append('\n');
        }

        // Every \n is replaced with FileUtils.NEWLINE_REPLACEMENT before the text is saved.
        String noWinText = buffer.toString().replaceAll("\n", FileUtils.NEWLINE_REPLACEMENT);
        // The text is saved through TextViewerDialog with a default file name and viewer title
        // from the bundle, starting in the module's default directory.
        TextViewerDialog.saveText(getDocument().getWindow(),
                                  noWinText,
                                  Messages.batchExportLogFileFilename$,
                                  Messages.batchExportLogFileViewerTitle$,
                                  getDocument().getDefaultDirectory(),
                                  true,
                                  false);
    }


    // ------------------------------------------------------------------
    // BEGIN BackgroundTask implementation
    // ------------------------------------------------------------------
    @Override
    protected ModuleBase getModule()
    { return getDocument(); }
    // ------------------------------------------------------------------
    // BACKGROUND TASK implementation - END
    // ------------------------------------------------------------------

    /**
     * Export format enum
     */
    public enum ExportFormat {
        /**
         * Selects only the wizard shown; the file format actually written comes from the model's
         * export type.
         */
        JCAMP,
        TRACE
    }
}
