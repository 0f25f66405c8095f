/*
 * Builds the legacy auto-fit wizard over a BatchSettings model fixed to LEGACYAUTO_FIT, with pages
 * for files, compound source, compounds, affected profile, auto-fit configuration, overwritten
 * compounds and a summary. show is routed through getTypedSettings, which takes the model returned
 * by the base wizard and checks that its operation was not changed along the way.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

import java.util.SortedSet;

public class BatchLegacyAutoFitWizard extends Wizard {

    /** Batch auto fit wizard */
    public BatchLegacyAutoFitWizard(ProfilerWindow window, SortedSet<Integer> idsToLight) {
        super(new BatchSettings(), ProfilerMessages.batchAutoFitWizardTitle$, false, window.getStage());
        final BatchLegacyAutoFitWizard wizard = this;
        ((BatchSettings)getModel()).setOperation(BatchSettings.Operation.LEGACYAUTO_FIT);
        FxThread.runNowOrWait(() -> {
            addStep(new ChooseFilesStep(window, wizard,ProfilerMessages.batchAutoFitWiz1Summary$));
             addStep(new BatchEditCompSourcePage(window, wizard, idsToLight));
             addStep(new CompoundsStep(wizard));

             addStep(new ChooseAffectedProfileStep(wizard));
             addStep(new AutofitConfigStep(window, wizard));
             addStep(new OverwrittenCompoundsStep(wizard));
             addStep(new SummaryStep(wizard));
        });
    }
    
    /**
     * Calls super.show rather than show, which would recurse into the override below; a null
     * result passes through, while any operation other than LEGACYAUTO_FIT raises
     * IllegalStateException.
     */
    public BatchSettings getTypedSettings() {
        BatchSettings settings = (BatchSettings) super.show();
        if (settings != null && settings.getOperation() != BatchSettings.Operation.LEGACYAUTO_FIT)
            throw new IllegalStateException();
        return settings;
    }
    
    @Override
    public WizardModelBase show() {
        return getTypedSettings();
    }
}
