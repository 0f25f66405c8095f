/*
 * Runs a profile-data export as a background task: it checks the license, shows the export wizard,
 * writes the chosen files through TableExporter under a progress dialog, and reports the outcome
 * in the status bar and a message dialog. In batch mode it also writes a CSV metadata file that
 * lists every exported sample in the target's parent folder. The model lock is held from the start
 * of run until the finally block, and the progress handle is closed on every path.
 */
package bratenia.ccma.batch.fitting;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings;
import bratenia.ccma.export.pdata.wizard.ExportWizard;
import bratenia.ccma.export.table.TableExporter;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.persist.TableWriter;
import bratenia.utils.persist.TableWriter.TabularFormat;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.scene.text.Font;

public final class ExportProfileDataTask extends BackgroundTask {

    // ===== CONSTRUCTORS ======================================================
    public ExportProfileDataTask(final ProfilerWindow app, final boolean batch) {

        // do not acquire lock or create undo
        super(false, false);

        // A null window fails fast here, since run, writeCsv and showResultDialog all dereference
        // it.
        if (app == null) {
            throw new IllegalArgumentException("received null parameter");
        }

        this.app = app;
        this.batch = batch;
    }

    @Override
    public void run() {
        // run must be called off the JavaFX thread, because the wizard, the export and the result
        // dialog are all driven synchronously from here.
        FxThread.assertThread(false);
        super.run();

        BatchExportSettings settings = null;
        // Starting from ProgressHandle.EMPTY lets the finally block call close unconditionally,
        // even when no progress dialog was ever created.
        ProgressHandle progress = ProgressHandle.EMPTY;
        try {
            // hold the model lock for the whole export
            app.getModel().requestLock(getClass().getName());

            // failsafe for unlicensed users

            if (!Activation.getInstance().isProfilerSave()
                    || (batch && !Activation.getInstance().isProfilerDmExport())) {

                // Saving is required for any export, and batch mode also needs the DM export
                // feature. Cancelling here leaves settings null, so the cancelled status message
                // is shown after the dialog.
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(app.getStage());
                setCancelled(true);
            }

            // launch export wizard

            if (!isCancelled()) {

                settings = new ExportWizard(app, batch).getExportSettings();
            }

            // settings is null both when the wizard is dismissed and when the license check
            // cancelled the task, and both cases end in the else branch.
            if (settings != null) { // wizard returned non-null result

                // create delay dialog handle
                progress = ProgressHandle.create(ProfilerMessages.singular(ProfilerMessages.exportPDataDelayDialogText$),
                        app.getStage(), ProgressHandle.CancelMode.CANCEL, true);

                // export data
                ImmutableSet<Path> failures = TableExporter.export(settings, progress);

                // export metadata (only for batch mode)
                if (batch && !progress.getCancelHandler().isCancelled()) {
                    writeCsv(settings);
                }
                // Closing the progress dialog before the result dialog keeps it from staying open
                // behind it. Once the user cancels the progress dialog, neither the metadata CSV
                // nor any result dialog is produced.
                if (!progress.getCancelHandler().isCancelled()) {
                    progress.close();

                    // A null failure set from TableExporter means the export as a whole failed.
                    // Otherwise totalFailures holds the count of files written, so 5 export files
                    // with 2 failures gives 3.
                    final boolean success = (failures != null);
                    final int totalFailures = (!success) ? 0
                            : settings.getExportFiles().length - failures.size();

                    // show wrap-up dialog
                    showResultDialog(app, success, totalFailures, failures,
                            settings.getTargetFile());
                }

            } else {

                // export wizard was cancelled
                app.getStatusBar().showMessage(ProfilerMessages.exportPDataCancelledStatusBarText$);
            }

        } finally {
            // The progress dialog is closed again here so that exceptions and cancellations don't
            // leave it open, and the lock is released under the same class-name key used to
            // request it.
            progress.close();
            app.getModel().releaseLock(getClass().getName());
        }
    }

    // ===== PRIVATE METHODS ===================================================
    private void writeCsv(final BatchExportSettings settings) {

        // Writes the batch metadata file: a type row, a date row and a header row, then one row
        // per exported file with an empty class cell and a correction factor of 1.0. I/O failures
        // are logged rather than thrown.
        Preconditions.checkNotNull(settings);

        boolean success = false;
        // fileCreated only becomes true after both streams open, so the finally block deletes the
        // output only when this call created it.
        boolean fileCreated = false;

        // get paths
        Path dir = settings.getTargetFile();

        TabularFormat fmt = TabularFormat.CSV;
        // The target path must have a parent, because the metadata file is placed in the target's
        // parent directory.
        Path outputFile = dir.getParent().resolve(ExportWizard.metadataFileName);

        try (OutputStream out = Files.newOutputStream(outputFile);
                TableWriter tw = TableWriter.create(out, fmt,
                        Prefs.getBoolean("platform.output.tabular.writebom"))) {

            // prepare csv file & prepare to write contents
            fileCreated = true;

            // add metadata header info
            tw.addCell(ProfilerMessages.exportPDataMetadataTypeOutput$);
            tw.newRow();
            tw.addCell(ProfilerMessages.exportPDataDateOutput$);
            tw.addCell(new Date().toString());
            tw.newRow();

            // add column headers
            tw.addCell(ProfilerMessages.exportPDataSampleCol$);
            tw.addCell(ProfilerMessages.exportPDataDmMetaClassCol$);
            tw.addCell(ProfilerMessages.exportPDataDmMetaCorFactorCol$);
            tw.newRow();

            // run write tasks
            SortedSet<Path> files = new TreeSet<>((Comparator<Path>) (a, b)
                                -> StringUtils2.compareVersions(a.toString(), b.toString()));
            // The TreeSet orders paths by StringUtils2.compareVersions on their string form and
            // drops any path that the comparator reports equal to one already added.
            files.addAll(Arrays.asList(settings.getExportFiles()));

            // determine if spectra have a common root for paths to use
            boolean commonRoot = !FileUtils.hasCommonRoot(files);

            for (Path f : files) {
                // Absolute paths are written when FileUtils.hasCommonRoot reports false for the
                // set; otherwise each path goes through FileUtils.toRelativePath.
                tw.addCell(commonRoot ? f.toAbsolutePath().toString()
                        : FileUtils.toRelativePath(f).toString());
                tw.addCell("");
                tw.addCell("1.0");
                tw.newRow();
            }
            success = true;

        } catch (IOException ioe) {
            // warn and clean up below
            Log.logObjectWithThrowable(
                    "ERROR: unexpected problem exporting " + outputFile, ioe);
            success = false;
        } finally {
            // Any failure, including an unchecked exception that escapes the catch, leaves success
            // false, so a partly written file is removed.
            if (!success && fileCreated) {
                // delete bad file if we can
                FileUtils.deleteQuietly(outputFile);
            }
        }
    }

    /**
     * Here failures holds the number of files written and failedFiles holds the paths that failed,
     * so 5 exports with 2 failures arrive as failures=3 and a two-element set. The status-bar
     * update is posted to the JavaFX thread.
     */
    private void showResultDialog(final ProfilerWindow app, final boolean success, final int failures,
            ImmutableSet<Path> failedFiles, final Path targetCsvFile) {

        FxThread.runLater(() -> {
            FadingMessageBar bar = this.app.getStatusBar();
            if (success) {
                bar.showMessage(ProfilerMessages.exportPDataSucceededStatusBarText$);
            } else {
                bar.showMessage(ProfilerMessages.exportPDataFailedStatusBarText$);
            }
        });

        // try to truncate the output filepath hint to fit in the message dialog
        final double widthAllotment = 350d;

        String content;

        // depends on results from batch process
        if (success) {

            // number of failed files
            int successfulFiles = failedFiles.size();

            // The message is pluralized when more than one file was exported in total, and it
            // receives the written count and the total, for example 3 and 5.
            content = StringUtils2.format(
                    ProfilerMessages.pluralize(
                            ProfilerMessages.exportPDataSuccessDialogText$, failures + successfulFiles > 1),
                    failures, (successfulFiles + failures));

            if (successfulFiles > 0) {

                // list up to 2 failed files in the dialog (all of them when there are exactly 3)
                int count = 0;

                content += "\n\n" + ProfilerMessages.exportPDataSuccessDialogSomeFailedText$;
                for (Path failed : failedFiles) {

                    count++;

                    content += "\n   " + FileUtils.truncateToWidth(failed.toString(),
                            widthAllotment, Font.font(UiScale.BASE_SIZE)) + "   ";

                    if ((count >= 2) && (failedFiles.size() != 3)) {
                        break;
                    }
                }

                // summarize any failures that were not listed
                if (failedFiles.size() > count) {
                    // With 5 failed files the loop lists two, so this adds a line for the
                    // remaining 3. With exactly 3, all of them are listed and nothing is added.
                    content += "\n   "
                            + ProfilerMessages.printf(ProfilerMessages.exportPDataSuccessDialogMoreFailedText$,
                                    (failedFiles.size() - count));
                }
            }

            // Batch output points only at the target's parent folder as a URI, while single-file
            // output also names the target by its relative path.
            if (batch) {

                // success with output file
                content += "\n\n" + ProfilerMessages.printf(
                        ProfilerMessages.plural(ProfilerMessages.exportPDataSuccessDialogOutputText$),
                        targetCsvFile.getParent().toAbsolutePath().toUri().toString());

            } else {

                // success with output file
                content += "\n\n" + ProfilerMessages.printf(
                        ProfilerMessages.singular(ProfilerMessages.exportPDataSuccessDialogOutputText$),
                        FileUtils.toRelativePath(targetCsvFile),
                        targetCsvFile.getParent().toAbsolutePath().
                        toUri().toString());
            }

            // A warning icon marks a result with at least one failed file, and a fully successful
            // export gets the info icon.
            MessageDialog.showMessage(app.getStage(), content,
                    ProfilerMessages.exportPDataSuccessDialogTitle$,
                    (successfulFiles > 0) ? MessageDialog.warningIcon : MessageDialog.infoIcon, true);

        } else { // null return value from export indicates failure

            content = ProfilerMessages.exportPDataErrorDialogText$;
            MessageDialog.showMessage(app.getStage(), content,
                    ProfilerMessages.exportPDataErrorDialogTitle$,
                    MessageDialog.warningIcon, true);
        }
    }

    // ===== INSTANCE PROPERTIES ===============================================
    private final ProfilerWindow app;
    private boolean batch;
}
