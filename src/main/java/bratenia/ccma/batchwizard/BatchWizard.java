/*
 * Builds a wizard over a fresh BatchSettings model and registers its pages in a fixed order. Each
 * optional step page is recorded in a two-way map between Step and page name. getNextStep walks
 * the user's ordered step list from the current page to the next selected step that has a page,
 * falling back to the summary page.
 */
package bratenia.ccma.batchwizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.batchwizard.BatchSettings.Step;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.List;

public final class BatchWizard extends Wizard<BatchSettings> {
    
    //// FIELDS
    
    private final BiMap<Step, String> stepNames = HashBiMap.create();
    
    //// CONSTRUCTORS
    
    public BatchWizard(final ProcessorModule processor) {
        
        super(new BatchSettings(), Messages.batchProcessWizardTitle$, true, processor.getWindow());

        // Pages and names are registered in the same runnable. runNowOrWait waits for it, so
        // stepNames is complete once the constructor returns. REVERSE_SPECTRUM gets no page name,
        // so navigation skips it.
        FxThread.runNowOrWait(() -> {
            addStep(new ChooseFilesStep(processor, this));

            // Choose which steps to be performed in batch processing step settings 
            addStep(new ProcessingStepsStep(this));
            
            addStep(new ClearSettingsStep(this));
            stepNames.put(Step.CLEAR, "clearSettingsStep");
            
            addStep(new CsiSettingsStep(this));
            stepNames.put(Step.CHANGE_CSI, "csiSettingsStep");
            
            addStep(new PhSettingsStep(processor, this));
            stepNames.put(Step.CHANGE_PH, "pHSettingsStep");
            
            addStep(new LbSettingsStep(this));
            stepNames.put(Step.LINE_BROADENING, "lbSettingsStep");

            addStep(new ApSettingsStep(this));
            stepNames.put(Step.AUTO_PHASING, "apSettingsStep");
            
            addStep(new BcSettingsStep(processor, this));
            stepNames.put(Step.AUTO_BASELINE, "bcSettingsStep");
            
            addStep(new ScSettingsStep(this));
            stepNames.put(Step.AUTO_SHIM_CORRECTION, "scSettingsStep");

            addStep(new RdSettingsStep(this));
            stepNames.put(Step.REGION_DELETION, "rdSettingsStep");

            addStep(new SummaryStep(this));
        });
    }
    
    //// ACCESSORS
    
    /**
     * Returns the name of the settings step that follows the given one among the chosen
     * processing steps, "summaryStep" if none follows, or null for an unknown step.
     */
    String getNextStep(String prevStep){
        List<Step> steps = this.getModel().getProcessingSteps();
        
        // The bimap's inverse turns a page name back into its Step. "chooseProcessingSteps" maps
        // to no Step, so indexOf(null) returns -1 and the search below starts at index 0.
        Step thisStep = this.stepNames.inverse().get(prevStep);
        int thisStepIndex = steps.indexOf(thisStep);

        // An unknown page name, or a step page whose step is not selected, yields null.
        if (thisStepIndex < 0 && !"chooseProcessingSteps".equals(prevStep)) return null;
        
        // Determine next valid step
        String nextValidStep = null;
        // For example, with steps [CHANGE_PH, REVERSE_SPECTRUM, REGION_DELETION] and prevStep
        // "pHSettingsStep", index 1 has no page, so "rdSettingsStep" is returned. From
        // "rdSettingsStep" the loop finds nothing, so "summaryStep" is returned.
        for (int i = thisStepIndex + 1; i < steps.size(); ++i){
            Step step = steps.get(i);
            nextValidStep = this.stepNames.get(step);
            if (nextValidStep != null) break;
        }
        return nextValidStep == null ? "summaryStep" : nextValidStep;
    }

}
