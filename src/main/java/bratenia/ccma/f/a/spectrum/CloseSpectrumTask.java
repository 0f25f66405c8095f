/*
 * Closes the processor's spectrum document: a save prompt appears only when processor saving is
 * activated, that save runs as a non-interactive SaveCnxTask, and closing empties the
 * overlay-lines tab.
 */
package bratenia.ccma.f.a.spectrum;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.CloseDocumentCommand;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.command.Command;

import java.util.ArrayList;

public final class CloseSpectrumTask extends CloseDocumentCommand
{
    public CloseSpectrumTask(final ProcessorModule spectrumView, final boolean isImplicit)
    {
        super(spectrumView, isImplicit);
    }

    @Override
    protected boolean shouldPrompt()
    {
        return Activation.getInstance().isProcessorSave();
    }

    @Override
    protected Command createSaveCommand()
    {
        // The cast relies on the module being the ProcessorModule passed to the constructor.
        ProcessorModule curr = (ProcessorModule)getModule();
        return new SaveCnxTask(curr, false);
    }

    @Override
    protected void closeDocument()
    {
        // Closing clears the metaprofiles, spectrum and details so nothing from the closed file
        // stays on the tab.
        OverlayLinesTab overlayLines = ((ProcessorModule)getModule()).getOverlayLinesTab();
        overlayLines.setMetaProfiles((ArrayList)null);
        overlayLines.setSpectrum((Spectrum2)null);
        overlayLines.setCnxDetails((CnxDetails)null);
    }
}
