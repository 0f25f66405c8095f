/*
 * Saves the current processor document as a CNX file by customizing a save-document task. Its file
 * dialog offers only the CNX filter and chosen paths are checked for the CNX extension. A question
 * before saving can cancel the save, and the write itself is delegated to DocumentPathFilter. A
 * successful write clears the overlay flag on the overlay-lines tab, so the question is not asked
 * again until the flag is set.
 */
package bratenia.ccma.f.a.spectrum;

import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.SaveDocumentTask;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.action.DocumentPathFilter;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.extension.FileUtils;

import java.nio.file.Path;

public final class SaveCnxTask extends SaveDocumentTask
{
    public SaveCnxTask(final ProcessorModule host, final boolean interactive)
    {
        super(host, interactive);
    }

    @Override
    protected String getFormatName()
    {
        return Messages.saveCNXFileDelayDialogText$;
    }

    @Override
    protected FileDialog createSaver(final Path initialPath)
    {
        FileDialog savePicker = new FileDialog(getHost().getDefaultDirectory());
        savePicker.setInitialPath(initialPath);
        savePicker.setTitle(Messages.saveCNXFileFileChooserTitle$);
        savePicker.getFilters().add(FileDialog.cnxFilter);
        savePicker.setSelectedFilter(FileDialog.cnxFilter);

        return savePicker;
    }

    @Override
    protected Path validatePath(final Path outputPath)
    {
        return FileUtils.ensureExtension(outputPath, FileType.CNX.getExtension(), (String[])null);
    }

    @Override
    protected void onBeforeSave()
    {
        ProcessorModule host = getHost();
        OverlayLinesTab docDir = host.getOverlayLinesTab();
        Spectrum2 spectrum = docDir.getSpectrum();
        // Asks only when the overlay flag is set and the CSI has a real reference peak (the peak of
        // an imaginary CSI is set up automatically); otherwise saving goes ahead without a question.
        if (docDir.isOverlayEnabled() && spectrum != null && !spectrum.getCsi().getPhase().isImaginary())
        {
            //CSI Fiddled with: ask if want to save
            String noButton = MessageDialog.noButtonName;
            String answer = MessageDialog.askQuestionWithIcon(host.getWindow(), Messages.saveCNXFileDirtyCSIText$,
                    Messages.saveCNXFileDirtyCSITitle$, MessageDialog.questionIcon, true);
            // Only the no answer, compared by reference, cancels; any other answer lets the save
            // continue.
            if (answer == noButton)
            {
                setCancelled(true);
            }
        }
    }

    @Override
    protected boolean doSave(final Path targetPath)
    {
        FxThread.assertThread(false);
        // Starts true, so declining the overwrite prompt returns true without writing anything.
        boolean result = true;
        Path resultPath = targetPath;
        ProcessorModule host = getHost();

        if (FileUtils.confirmOverwrite(resultPath, host.getWindow()))
        {
            DocumentPathFilter delegate = new DocumentPathFilter(getHost());
            result = delegate.write(resultPath);

            if (result)
            {
                // Clearing the flag keeps onBeforeSave from asking again on the next save.
                getHost().getOverlayLinesTab().setOverlayEnabled(false);
            }
        }
        return result;
    }

    protected ProcessorModule getHost()
    {
        return (ProcessorModule)super.getContext();
    }

    @Override
    protected LicenseFeature getLicenseFeature()
    {
        // Saving requires the processor-save license feature.
        return LicenseFeature.PROCESSOR_SAVE;
    }

    @Override
    protected AutosaveModule getContext()
    {
        return getHost();
    }
}
