/*
 * Builds the batch edit wizard: a fresh BatchSettings model whose operation is preset to STAR,
 * followed by seven pages added in order on the FX thread, from choosing files through the
 * operation, clear options, compound source, compounds and affected profile to a summary.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

import java.util.SortedSet;

public final class BatchEditWizard extends Wizard<BatchSettings> {

    public BatchEditWizard(ProfilerWindow window, SortedSet<Integer> idsToLight) {
        super(new BatchSettings(), ProfilerMessages.batchEditWizardTitle$, false, window.getStage());
       
        final BatchEditWizard wizard = this;
        // The operation is set before any page exists, so every page sees STAR as the current
        // choice when it is built.
        getModel().setOperation(BatchSettings.Operation.STAR);
        
        FxThread.runNowOrWait(() -> {
            addStep(new ChooseFilesStep(window, wizard,ProfilerMessages.batchEditWiz1Summary$));
            addStep(new OperationChoiceStep(wizard));
            addStep(new ClearOperationPage(wizard));
            addStep(new BatchEditCompSourcePage(window, wizard, idsToLight));
            addStep(new CompoundsStep(wizard));
            addStep(new ChooseAffectedProfileStep(wizard));
            addStep(new SummaryStep(wizard));
        });
    }
    
    
}
