package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

/**
 * Task that runs the parts of a wizard to collect input from the user on how
 * they would like to have the cnx profiles updated.
 * 
 */
public class CnxProfilesUpdateTask extends Wizard {
    
    /**
     * Create the wizard
     * 
     * @param profilerWindow profiler that is currently open
     */
    public CnxProfilesUpdateTask(final ProfilerWindow profilerWindow) {
        // The model is created here and the operation is set before any step exists, so steps
        // built below can read it.
        super(new BatchSettings(), "Batch cnx profiles update", true, profilerWindow.getStage());
        final CnxProfilesUpdateTask wizard = this;

        ((BatchSettings) getModel()).setOperation(BatchSettings.Operation.UPDATE_CNX_TO_NEWLIB);
        
        // Steps are JavaFX nodes, so they are added on the FX thread; this call blocks until they
        // are added.
        FxThread.runNowOrWait(() -> {
            addStep(new ChooseFilesStep(profilerWindow, wizard, "Updates cnx profiles to a new compound libary"));
            addStep(new PackFilesStep(profilerWindow, wizard, "Updates cnx profiles to a new compound libary"));
            addStep(new SummaryStep(wizard));
            ((BatchSettings) wizard.getModel()).setOperation(BatchSettings.Operation.UPDATE_CNX_TO_NEWLIB);
        });
    }
    
    
    /**
     * Show the wizard.
     * 
     * @return Information describing actions to take during the edit.
     */
    public BatchSettings getUpdateState() {
        // A null state is passed through unchanged; any operation other than UPDATE_CNX_TO_NEWLIB
        // is rejected.
        BatchSettings state = (BatchSettings) super.show();
        if (state != null && state.getOperation() != BatchSettings.Operation.UPDATE_CNX_TO_NEWLIB)
            throw new IllegalStateException();
        
        return state;
    }


    /**
     * Overridden so callers of the base show() also get the operation check.
     */
    @Override
    public WizardModelBase show() {
        return getUpdateState();
    }
}
