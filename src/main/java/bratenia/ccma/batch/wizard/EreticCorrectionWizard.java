/*
 * Builds the ERETIC correction factor wizard: a file choice page whose summary names the selected
 * compound and cluster, the ERETIC peak setup page and a summary, over a BatchSettings model set
 * to ERETIC_CORRECTION_FACTOR both before and after the pages are added.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

public class EreticCorrectionWizard  extends Wizard{
    
    public EreticCorrectionWizard(ProfilerWindow window) {
        super(new BatchSettings(), "Eretic quantification", true, window.getStage());
       
        final EreticCorrectionWizard wizard = this;
        ((BatchSettings)getModel()).setOperation(BatchSettings.Operation.ERETIC_CORRECTION_FACTOR);
        FxThread.runNowOrWait(() -> {
            // The selected compound and cluster are read when the wizard is built, so both must be
            // selected first; the ppm is printed with two decimals, 3.14159 becoming 3.14.
            Compound cmp = window.getModel().getSelectedCompound();
            int clusterPk = window.getModel().getSelectedCluster().getIndex();
            addStep(new ChooseFilesStep(window, wizard, "Eretic Concentration Correction Factor from the " + cmp.getName() + " cluster at " + String.format("%.2f",cmp.getSiteCenterPpm(clusterPk))+ " PPM"));
            addStep(new EreticPeakSetupDialog(window, wizard));
            addStep(new SummaryStep(wizard));
            ((BatchSettings)getModel()).setOperation(BatchSettings.Operation.ERETIC_CORRECTION_FACTOR);
        });
    }
    
    /**
     * Null passes through; any other operation throws IllegalStateException.
     */
    public BatchSettings getTypedSettings() {
        BatchSettings settings = (BatchSettings) super.show();
        if (settings != null && settings.getOperation() != BatchSettings.Operation.ERETIC_CORRECTION_FACTOR)
            throw new IllegalStateException();
        return settings;
    }
    
    @Override
    public WizardModelBase show() {
        return getTypedSettings();
    }
}
