/*
 * Builds the batch profile import wizard on a BatchSettings model set to IMPORT_PROFILE, with
 * pages to choose the import files, compounds, affected profile and a summary. The operation is
 * set again after the pages are added inside the FX thread task, so it is IMPORT_PROFILE once
 * construction ends, and getTypedSettings checks it once more when the wizard returns.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

/**
 * Import uses ChooseProfileImportFilesStep and has no compound-source page, so compoundSrc keeps its
 * emptyMpSet default.
 */
public class BatchProfileImportWizard extends Wizard {
    
    /** Batch profile import wizard */
    public BatchProfileImportWizard(ProfilerWindow window) {
        super(new BatchSettings(), "Batch Profile Import", false, window.getStage());
        final BatchProfileImportWizard wizard = this;
        ((BatchSettings)getModel()).setOperation(BatchSettings.Operation.IMPORT_PROFILE);
        FxThread.runNowOrWait(() -> {
            addStep(new ChooseProfileImportFilesStep(window, wizard));
            addStep(new CompoundsStep(wizard));
            addStep(new ChooseAffectedProfileStep(wizard));
            addStep(new SummaryStep(wizard));
            
            ((BatchSettings)getModel()).setOperation(BatchSettings.Operation.IMPORT_PROFILE);
        });
    }
    
    /**
     * Null passes through; any other operation throws IllegalStateException.
     */
    public BatchSettings getTypedSettings() {
        BatchSettings settings = (BatchSettings) super.show();
        if (settings != null && settings.getOperation() != BatchSettings.Operation.IMPORT_PROFILE)
            throw new IllegalStateException();
        return settings;
    }
    
    @Override
    public WizardModelBase show() {
        return getTypedSettings();
    }
    
    
}
