/*
 * Builds the concentration optimizer wizard on a BatchSettings model, choosing LINEAR_FIT_SELECTED
 * when the current selection is used and LINEAR_FIT otherwise. With a selection the
 * compound-source and compounds pages are left out, so the wizard has four pages instead of six.
 * show goes through getTypedSettings, which accepts either linear fit operation.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

import java.util.SortedSet;

public class BatchLinearFitWizard extends Wizard {
    
    
    /** Default Constructor - Batch Linear Fit wizard */
    public BatchLinearFitWizard(ProfilerWindow window, boolean useSelection, SortedSet<Integer> idsToLight) {
        super(new BatchSettings(), "Batch Concentration Optimizer", false, window.getStage());
        final BatchLinearFitWizard wizard = this;
        wizard.getStage().sizeToScene();
        if (useSelection)
            ((BatchSettings)getModel()).setOperation(BatchSettings.Operation.LINEAR_FIT_SELECTED);
        else
            ((BatchSettings)getModel()).setOperation(BatchSettings.Operation.LINEAR_FIT);
        
        FxThread.runNowOrWait(() -> {
            
            addStep(new ChooseFilesStep(window, wizard, ProfilerMessages.batchAutoFitWiz1Summary$));
            // Only without a selection does the user get to pick a compound source and compounds.
            if (!useSelection){
                addStep(new BatchEditCompSourcePage(window, wizard, idsToLight));
                addStep(new CompoundsStep(wizard));
            }
            
            addStep(new ChooseAffectedProfileStep(wizard));
            addStep(new OptimizerSettingStep(window, wizard));
            addStep(new SummaryStep(wizard));
        });
    }
    
    /**
     * Uses super.show to avoid re-entering the override; null passes through, and any operation
     * outside the two linear fit ones throws IllegalStateException.
     */
    public BatchSettings getTypedSettings() {
        BatchSettings settings = (BatchSettings) super.show();
        if (settings != null && settings.getOperation() != BatchSettings.Operation.LINEAR_FIT
                && settings.getOperation() != BatchSettings.Operation.LINEAR_FIT_SELECTED)
            throw new IllegalStateException();
        return settings;
    }
    
    @Override
    public WizardModelBase show() {
        return getTypedSettings();
    }
}
