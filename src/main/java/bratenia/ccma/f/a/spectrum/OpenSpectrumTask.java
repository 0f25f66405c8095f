/*
 * Loads a spectrum or CNX file into the processor's overlay-lines tab, customizing the loader's
 * file dialog, save and close commands, warnings and final load step. After a conversion,
 * isConvertible shows one warning per failed automatic correction and records whether CSI
 * correction failed. loadCnxFile rejects spectra whose MHz is not allowed, prepares the spectrum
 * and passes details, spectrum and metaprofiles to the tab. After an uncancelled run, the tab's
 * overlay flag is set from that CSI record, and SaveCnxTask checks this flag before saving.
 */
package bratenia.ccma.f.a.spectrum;

import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.a.a.c.profile.CnxFileLoader;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.command.Command;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.Set;

public final class OpenSpectrumTask extends CnxFileLoader
{
    /**
     * Set only when automatic CSI correction failed; nothing resets it during this task.
     */
    private boolean spectrumWarningShown = false;

    public OpenSpectrumTask(final ProcessorModule module, final CnxModelOptions options)
    {
        super(module, options);
    }

    @Override
    public void run()
    {
        super.run();

        if (!isCancelled())
        {
            // The flag is copied even when false, which clears any value left by an earlier file.
            getSpectrumHost().getOverlayLinesTab().setOverlayEnabled(spectrumWarningShown);
        }
    }


    @Override
    protected Command createSaveCommand()
    {
        // The save the loader offers runs without interaction.
        return new SaveCnxTask(getSpectrumHost(), false);
    }

    @Override
    protected FileDialog getSourceHandle()
    {
        // Opens in the host's default directory and lists the spectrum filters before the CNX
        // filter, preselecting the first spectrum filter.
        FileDialog sourceHandle = new FileDialog(getSpectrumHost().getDefaultDirectory());
        sourceHandle.setTitle(Messages.openSpectrumFileChooserTitle$);
        sourceHandle.getFilters().addAll(FileDialog.spectrumFilters);
        sourceHandle.getFilters().add(FileDialog.cnxFilter);
        sourceHandle.setSelectedFilter(FileDialog.spectrumFilters[0]);
        return sourceHandle;
    }

    @Override
    protected Command createCloseCommand()
    {
        return new CloseSpectrumTask(getSpectrumHost(), false);
    }

    @Override
    protected String getFileName()
    {
        // Returns the loading text only when the details hold no CNX model; otherwise null.
        return getDetails().hasNoCnxModel() ? Messages.openSpectrumLoadingDelayDialogText$ : null;
    }

    @Override
    protected OpenResult loadCnxFile(CnxFile cnxFile)
    {
        Preconditions.checkNotNull(cnxFile);

        // Fixed at SUCCESS; the only other outcome here is the early MHz return.
        final OpenResult result = OpenResult.SUCCESS;
        final CnxDetails details = cnxFile.getDetails();
        final Spectrum2 spec = new Spectrum2(cnxFile.getSpectrum());

        if (spec != null)
        {
            // A disallowed MHz returns before the spectrum is prepared or the tab is changed,
            // leaving the tab's previous contents in place.
            if (!spec.isMhzAllowed())
            {
                Log.logObject("Activation.MAX_MHZ_BENCHTOP= 150");
                Log.logObject("CNX File MHz= " + spec.getMhz());
                return OpenResult.MHZ_NOT_ALLOWED;
            }
        }

        spec.prepare(true, true);

        if (result == OpenResult.SUCCESS)
        {
            OverlayLinesTab overlayLines = getSpectrumHost().getOverlayLinesTab();
            overlayLines.setCnxDetails(details);
            overlayLines.setSpectrum(spec);

            // Metaprofiles are set after the details and the spectrum.
            overlayLines.setMetaProfiles(cnxFile.getMetaprofiles());
        }

        return result;
    }

    @Override
    protected boolean isConvertible(final ConversionResult conversion)
    {
        // warn about each failed automatic correction
        Set<ConversionError> errors = conversion.getErrors();
        // CSI and phase failures together produce one plural-titled dialog instead of two.
        if (errors.contains(ConversionError.AUTO_CSI_FAILED))
        {
            if (errors.contains(ConversionError.AUTO_PH_FAILED))
            {
                MessageDialog.showMessage(getSpectrumHost().getWindow(),
                        Messages.openSpectrumNoCsiOrPhDialogText$,
                        Messages.pluralize(Messages.openSpectrumWarningDialogTitle$, true),
                        MessageDialog.warningIcon, true);
            }
            else
            {
                MessageDialog.showMessage(getSpectrumHost().getWindow(),
                        Messages.openSpectrumNoCsiDialogText$,
                        Messages.pluralize(Messages.openSpectrumWarningDialogTitle$, false),
                        MessageDialog.warningIcon, true);
            }

            // Set for a CSI failure with or without a phase failure.
            spectrumWarningShown = true;
        }
        else if (errors.contains(ConversionError.AUTO_PH_FAILED))
        {
            MessageDialog.showMessage(getSpectrumHost().getWindow(),
                    Messages.openSpectrumNoPhDialogText$,
                    Messages.pluralize(Messages.openSpectrumWarningDialogTitle$, false),
                    MessageDialog.warningIcon, true);
        }

        // The shim warning is independent, so one file can show two dialogs.
        if (errors.contains(ConversionError.AUTO_SHIM_FAILED))
        {
            MessageDialog.showMessage(getSpectrumHost().getWindow(),
                    Messages.openSpectrumCantShimCorrectDialogText$,
                    Messages.pluralize(Messages.openSpectrumWarningDialogTitle$, false),
                    MessageDialog.warningIcon, true);
        }

        // The warnings don't change the outcome; the superclass decides.
        return super.isConvertible(conversion);
    }

    protected ProcessorModule getSpectrumHost()
    {
        // getContext and getModule both return this same processor host, taken from the superclass
        // context.
        return (ProcessorModule)super.getContext();
    }

    @Override
    protected Component getContext()
    {
        return getSpectrumHost();
    }

    @Override
    protected AutosaveModule getModule()
    {
        return getSpectrumHost();
    }
}
