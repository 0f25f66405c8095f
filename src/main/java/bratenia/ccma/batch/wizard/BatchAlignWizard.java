/*
 * Sets up a three-step wizard for batch spectral alignment over a shared BatchSettings model, with
 * the operation fixed to ALIGN_SPECTRA. The file-choice, alignment and summary steps are added
 * inside FxThread.runNowOrWait. Both show() and getAlignSpectraModel return the model and reject
 * one whose operation has changed.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.utils.fxthread.FxThread;

public class BatchAlignWizard extends Wizard
{
    public BatchAlignWizard(final ProfilerWindow window)
    {
        super(new BatchSettings(), "Batch Spectral Alignment", true, window.getStage());
        
        // Store a reference to this object so we can access it on the Jfx thread
        final BatchAlignWizard wizard = this;
        
        ((BatchSettings) getModel()).setOperation(Operation.ALIGN_SPECTRA);
        
        // The steps are built inside this Runnable, and the operation is written both before and
        // after they are added.
        FxThread.runNowOrWait(new Runnable() 
        {
            @Override
            public void run() 
            {
                addStep(new ChooseFilesStep(window, wizard, ProfilerMessages.batchAlignTitle$));
                addStep(new SpectralAlignmentStep(window, wizard));
                addStep(new SummaryStep(wizard));

                // Set the operation again once the steps are added
                ((BatchSettings) getModel()).setOperation(Operation.ALIGN_SPECTRA);                
            }
        });
    }
    
    public BatchSettings getAlignSpectraModel() 
    {
        final BatchSettings settings = (BatchSettings) super.show();
        // A null result passes through unchecked. A non-null model whose operation is no longer
        // ALIGN_SPECTRA fails with IllegalStateException.
        if (settings != null && settings.getOperation() != Operation.ALIGN_SPECTRA) {
            throw new IllegalStateException();
        }
        return settings;
    }

    @Override
    public WizardModelBase show()  {
        // Overriding show puts callers that hold the base Wizard type on the same checked path.
        return getAlignSpectraModel();
    }


}
