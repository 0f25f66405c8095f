package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Task that runs the parts of a wizard to collect input from the user on how
 * they would like to have compounds or peak clusters locked or unlocked.
 * 
 */
public class LockUnlockTask extends Wizard {
    /**
     * The only operations this wizard accepts, both at construction and when the result is
     * returned.
     */
    EnumSet<BatchSettings.Operation> lockModes = EnumSet.of(BatchSettings.Operation.LOCK_SELECTED_COMPOUNDS,
            BatchSettings.Operation.UNLOCK_SELECTED_COMPOUNDS, BatchSettings.Operation.LOCK_SELECTED_CLUSTERS,
            BatchSettings.Operation.UNLOCK_SELECTED_CLUSTERS);

    /**
     * Create the wizard
     * 
     * @param profilerWindow profiler that is currently open
     * @param mode lock or unlock operation to perform
     */
    public LockUnlockTask(final ProfilerWindow profilerWindow, BatchSettings.Operation mode) {
        super(new BatchSettings(), "Lock/Unlock Compounds or Peak Clusters", false, profilerWindow.getStage());
        final LockUnlockTask wizard = this;

        // Checked only when assertions are enabled; otherwise an unsupported mode falls to the
        // default branch with no compounds set.
        assert (lockModes.contains(mode));
        
        ((BatchSettings) getModel()).setOperation(mode);
        switch (mode) {
        case LOCK_SELECTED_COMPOUNDS:
        case UNLOCK_SELECTED_COMPOUNDS:
            ((BatchSettings) getModel()).setCompounds((Collection) profilerWindow.getModel().getSelectedCompounds());
            break;
        // Cluster modes also record the compound set, in addition to the compounds the compound
        // modes record.
        case LOCK_SELECTED_CLUSTERS:
        case UNLOCK_SELECTED_CLUSTERS:
            ((BatchSettings) getModel()).setCompounds((Collection) profilerWindow.getModel().getSelectedCompounds());
            ((BatchSettings) getModel()).setCompoundSet(profilerWindow.getModel().getSelectedClusters());
            break;
        default:
            break;
        }
        
        // Steps are JavaFX nodes, so they are built on the FX thread; the constructor waits until
        // they are added.
        FxThread.runNowOrWait(() -> {
            addStep(new ChooseFilesStep(profilerWindow, wizard, ProfilerMessages.batchEditWiz1Summary$));
            addStep(new ChooseAffectedProfileStep(wizard));
            addStep(new SummaryStep(wizard));
        });
    }

    /**
     * Show the wizard.
     * 
     * @return Information describing actions to take during the edit.
     */
    public BatchSettings getLockState() {
        // A null result passes through; a result whose operation is not one of lockModes throws
        // IllegalStateException.
        BatchSettings state = (BatchSettings) super.show();
        if (state != null && !lockModes.contains(state.getOperation()))
            throw new IllegalStateException();

        return state;
    }

    /**
     * Overridden so the base show() goes through the same operation check.
     */
    @Override
    public WizardModelBase show() {
        return getLockState();
    }
}
