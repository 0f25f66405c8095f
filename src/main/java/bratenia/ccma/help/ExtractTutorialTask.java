package bratenia.ccma.help;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleStage;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Locates a destination directory and extracts the tutorial zip into it.
 */
public class ExtractTutorialTask extends BackgroundTask {
    private final ModuleBase context;

    public ExtractTutorialTask(ModuleBase context) {
        // The base task's own progress is disabled because a separate progress handle is shown.
        super(false, false);//a separate progress dialog is used
        this.context = context;
    }

    @Override
    public void run() {
        super.run();

        if (context != null) {
            // The lock is taken before the try block, and the finally block always releases it
            // under the same name.
            context.getState().requestLock(getClass().getSimpleName());
        }

        // Starts as the empty handle, so the close calls in finally and on each path are harmless
        // even before a real one is created.
        ProgressHandle progress = ProgressHandle.EMPTY;

        try {
            ModuleStage parentWindow = context == null ? null : context.getWindow();

            //Find the tutorial location and get the path out of the result.
            TutorialLocator locator = new TutorialLocator(parentWindow);
            // A null value means no destination was chosen and nothing is extracted.
            Path dest = locator.locate().getValue();

            if (dest != null) {
                Path tutorialPath;
                if (parentWindow == null) {//no parent window
                    progress = ProgressHandle.create(CommonMessages.extractTutorialDelayDialogMsg$);
                } else {//use the window as the parent
                    progress = ProgressHandle.create(CommonMessages.extractTutorialDelayDialogMsg$, parentWindow);
                }
                // Extraction runs on this background thread while the progress handle is shown.
                tutorialPath = extractZip(dest);//extract the zipfile, getting a folder path
                if (tutorialPath == null) {
                    progress.close();
                    //Extraction errors should pop up a message.
                    String message  = CommonMessages.printf(CommonMessages.extractTutorialErrorDialogMsg$, BuildInfo.getMarketingName(), BuildInfo.getCompanyName());
                    MessageDialog.showMessage(parentWindow, message, CommonMessages.extractTutorialErrorDialogTitle$, MessageDialog.warningIcon, false);
                } else {
                    progress.close();
                    //open the extracted directory in file explorer
                    DesktopUtils.openPath(tutorialPath);
                }
            }
        } finally {
            progress.close();

            if (context != null) {
                context.getState().releaseLock(getClass().getSimpleName());
            }
        }
    }

    /**
     * Unzip the tutorial file to a specified directory.
     *
     * @param tutorialDir
     *            specified location to unpack the zip file into
     * @return the first directory found in the archive, or null if unpacking failed (or the archive had no directory)
     */
    private Path extractZip(Path tutorialDir) {
        Preconditions.checkNotNull(tutorialDir);
        boolean success = true;
        BufferedOutputStream bufferedOutput = null;

        Path tutorialZipPath = AppPaths.getTutorialDir();

        // Only the first directory entry is taken, so the archive should list its top-level
        // directory first.
        Path tutorialPath = null;//the directory inside the zip archive (toplevel). This should be the only top level directory in the archive

        try (InputStream tutorialZipInput = Files.newInputStream(tutorialZipPath);
             ZipInputStream zip = new ZipInputStream(tutorialZipInput)) {
            Files.createDirectories(tutorialDir);
            ZipEntry ze;
            while ((ze = zip.getNextEntry()) != null) {
                // For each entry, get the path it'll be in
                Path entryPath = tutorialDir.resolve(ze.getName());

                // Refuse entries that would be written outside the target directory
                if (!entryPath.normalize().startsWith(tutorialDir.normalize())) {
                    throw new IOException("Zip entry outside of target directory: " + ze.getName());
                }

                // Directory entry: create path and ensure it exists
                if (ze.isDirectory()) {
                    //if we've already seen a top-level directory, the archive has more than one root
                    if (tutorialPath == null) {
                        tutorialPath = entryPath;//this is the top level
                    } else if (entryPath.getParent().equals(tutorialDir)) {
                        throw new RuntimeException("ERROR: tutorial zipfile has more than one root directory!");
                    }

                    if (!Files.exists(entryPath)) {
                        Files.createDirectory(entryPath);
                    }
                } else {
                    // A file; create a buffered output stream for this entry
                    bufferedOutput = new BufferedOutputStream(Files.newOutputStream(entryPath));

                    // extract contents from the zipfile
                    FileUtils.copy(zip, bufferedOutput, 2048);

                    // Close our output stream
                    bufferedOutput.close();
                    // Cleared so finally closes only a stream left open by a failed copy.
                    bufferedOutput = null;
                }
            }
        } catch (IOException e) {
            Log.logObjectWithThrowable("Error encountered unzipping tutorial files!", e);
            success = false;
        } finally {
            // Close an output stream left open by a failed entry
            try {
                if (bufferedOutput != null) {
                    bufferedOutput.close();
                }
            } catch (IOException e) {
                Log.logObjectWithThrowable("Error closing zip resources.", e);
                success = false;
            }
        }

        //null-ify the return if unpacking failed
        if (!success) {
            // Failure discards the path even if some files were already written.
            tutorialPath = null;
        }

        return tutorialPath;
    }
}
