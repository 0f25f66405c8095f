package bratenia.ccma.metacompound.action.file;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.SaveDocumentTask;
import bratenia.ccma.metacompound.MetaCompoundBinder;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.metacompound3.RefEditorMessages;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Write mc to a file.
 */
public class SaveMetaCompoundAction extends SaveDocumentTask
{
    /**
     * Set only when this save created the override folder, so cleanup never removes a folder that
     * already existed.
     */
    private Path createdFolder = null;

    /** Create the command. */
    public SaveMetaCompoundAction(final RefCardModule context, final boolean forceSave)
    {
        super(context, forceSave);
    }

    //---------- Protected Methods --------

    /** Returns the application for the command. */
    protected RefCardModule getApplication()
    {
        return (RefCardModule)super.getContext();
    }

    @Override
    protected FileDialog createSaver(final Path initialFolder)
    {
        final FileDialog dialog = new FileDialog(getApplication().getLocationStore());

        dialog.setInitialPath(initialFolder);
        dialog.setTitle(RefEditorMessages.saveMetaCompoundFileChooserTitle$);
        dialog.getFilters().add(FileDialog.xmcFilter);
        dialog.setSelectedFilter(FileDialog.xmcFilter);

        return dialog;
    }

    @Override
    protected void onBeforeSave() {
        super.onBeforeSave();

        // The introduction dialog appears before the folder is created and the save path is
        // chosen.
        this.showIntroduceDialog();

        // create override folder, if necessary
        final MetaCompound mc = getApplication().getRefCard();
        if (mc.isEnsureRefcardFolderExists())
            {
                // if preference location doesn't exist on disk, go ahead and create it
                final Path overrideDir = Paths.get(Prefs.getString("platform.refcards.override.location"));
                try
                    {
                        // createDirectories also creates missing parents; the returned path is the
                        // requested folder.
                        if (!Files.exists(overrideDir))
                            {
                                createdFolder = Files.createDirectories(overrideDir);  // remembered so it can be removed again
                            }

                        getApplication().getLocationStore().setDirectory(overrideDir);

                        // The flag is cleared only after the folder exists and the editor points
                        // at it; on failure it stays set for the next save.
                        mc.setEnsureRefcardFolderExists(false);
                    }
                catch (final IOException e)
                    {
                        Log.logObject("WARNING: error encountered trying to create custom ref card location: " + overrideDir);
                    }
            }
    }

    /** Show the custom refcard save folder introduction if it is forced or still enabled in the preferences. */
    private void showIntroduceDialog()
    {
        // The preference is cleared before showing so the dialog is shown at most once unless
        // forced.
        if (Activation.getInstance().isIntroductionForced() || Prefs.getBoolean("refeditor.introduce.savefolder"))
            {
                // don't show this again
                Prefs.setBoolean("refeditor.introduce.savefolder", false);

                MessageDialog.showMessage(
                        getApplication().getWindow(),
                        RefEditorMessages.saveMetaCompoundIntroduceText$,
                        RefEditorMessages.saveMetaCompoundIntroduceTitle$,
                        MessageDialog.infoIcon,
                        true);
            }
    }

    @Override
    protected Path resolveSavePath()
    {
        final Path savePath = super.resolveSavePath();

        // delete the created ref card folder again when no file was chosen (no empty dirs!)
        if (this.isCancelled() && createdFolder != null)
        {
            try
                {
                    // Files.delete fails on a non-empty folder; that case is only logged.
                    Files.delete(createdFolder);

                    // the folder has to be created again on the next save; the choosers no longer open in it
                    getApplication().getLocationStore().setDirectory(createdFolder);
                    getApplication().getRefCard().setEnsureRefcardFolderExists(true);
                }
            catch (final IOException e)
                {
                    Log.logObject("WARNING: error encountered trying to clean up created reference card dir: " + createdFolder);
                }
        }

        return savePath;
    }

    @Override
    protected boolean doSave(final Path savePath)
    {
        // Saving runs off the FX thread, so it must not be called from it.
        FxThread.assertThread(false);

        final bratenia.ccma.metacompound2.MetaCompound compound =
                   getApplication()
                  .getRefCard()
                  .buildCompound(savePath);

        // buildCompound never returns null in the shown code; the check guards the binder against
        // a null compound.
        Preconditions.checkNotNull(compound, "ERROR: cannot save an invalid metacompound!");

        final boolean saved = new MetaCompoundBinder().save(compound, savePath);

        // The manager is reloaded after the file is written.
        MetaCompoundManager.reload();

        return saved;
    }

    //---------- SaveFileData Methods --------

    @Override
    protected String getFormatName()
    {
        return RefEditorMessages.saveMetaCompoundDelayDialogText$;
    }

    @Override
    protected LicenseFeature getLicenseFeature()
    {
        // No license feature is tied to this file type.
        return null;
    }

    @Override
    protected AutosaveModule getContext()
    {
        return this.getApplication();
    }
}
