/*
 * Saves the profile as a CNX file. It offers a CNX-only chooser, applies the CNX extension to the
 * path, confirms any overwrite, and writes through FileSelector, clearing the modified flag only
 * after a successful write. PROFILER_SAVE is the license feature reported for this save.
 */
package bratenia.ccma.profiler.commands.tasks.profile;

import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.SaveDocumentTask;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.FileSelector;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.extension.FileUtils;

import java.nio.file.Path;

public final class SaveProfileCommand extends SaveDocumentTask {

    public SaveProfileCommand(final ProfilerWindow context, final boolean clean) {
        super(context, clean);
    }

    @Override
    protected String getFormatName() {
        return ProfilerMessages.saveCNXFileDelayDialogText$;
    }

    @Override
    protected FileDialog createSaver(final Path path) {
        final FileDialog chooser = new FileDialog(this.getProfilerWindow().getDirectories());
        chooser.setInitialPath(path);
        chooser.setTitle(ProfilerMessages.saveCNXFileFileChooserTitle$);
        chooser.getFilters().add(FileDialog.cnxFilter);
        chooser.setSelectedFilter(FileDialog.cnxFilter);

        return chooser;
    }

    @Override
    protected Path validatePath(final Path path) {
        // The path is given the CNX extension, with no extra extensions passed.
        return FileUtils.withExtension(path, FileType.CNX.getExtension(), (String[]) null);
    }

    @Override
    protected boolean doSave(final Path path) {
        final OverlaySettings overlay = this.getProfilerWindow().getModel();

        // Declining the overwrite returns true without writing, so the model's modified flag stays
        // as it was.
        if (FileUtils.confirmOverwrite(path, this.getProfilerWindow().getStage())) {
            boolean success = new FileSelector(this.getProfilerWindow()).write(path);
            if (success) {
                // The flag is cleared only after a successful write, so a failed save leaves the
                // document marked as modified.
                overlay.setModified(false);
            }
            return success;
        } else {
            // The operation succeeds because the file wasn't overwritten.
            return true;
        }
    }

    /**
     * The cast requires the command's context to be a ProfilerWindow.
     */
    protected ProfilerWindow getProfilerWindow() {
        return (ProfilerWindow)super.getContext();
    }

    @Override
    protected LicenseFeature getLicenseFeature() {
        return LicenseFeature.PROFILER_SAVE;
    }

    @Override
    protected AutosaveModule getContext() {
        return this.getProfilerWindow();
    }

}
