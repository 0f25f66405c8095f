package bratenia.ccma.batch.wizard;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.utils.fxthread.FxThread;

/** 
 * CsiWizard to fit the CSI line width from the selected cluster
 */
public class CsiWizard extends Wizard
{
    /** 
     * Creates the wizard for the selected compound and cluster of the profiler
     */
    public CsiWizard ( ProfilerWindow parent )
    {
        // Unlike the snap and automatic pH wizards, this one passes true for the third constructor
        // flag.
        super (new BatchSettings(), ProfilerMessages.batchCSIWizardTitle$, true, parent.getStage () );
        CsiWizard wizard = this;

        ((BatchSettings) getModel ()).setOperation ( Operation.CSILW_FROM_CLUSTER );
        
        // The current compound and selected cluster are read on the FX thread; the step title
        // shows the compound name and that cluster's shift.
        FxThread.runNowOrWait ( () ->
        {
            final Compound c = parent.getModel ().getCurrentCompound ();
            final int mcIndex = parent.getModel ().getSelectedCluster ().getIndex ();
            
            addStep ( new ChooseFilesStep ( parent, wizard, ProfilerMessages.printf (
                ProfilerMessages.batchCSIWizardStepTitle$, c.getName (), c.getClusterShift ( mcIndex ) )));
            // Summary step
            addStep ( new SummaryStep ( wizard ) );
            
            ((BatchSettings) getModel ()).setOperation ( Operation.CSILW_FROM_CLUSTER );
        } );   
    }


    /**
     * Utility to perform the following tasks:
     * 1. Invoke show
     * 2. Cast the model
     * 3. validate the model
     * @return BatchSettings
     */
    public BatchSettings getCheckedModel ()
    {
        BatchSettings model = (BatchSettings) super.show (); 
        
        // Null from a cancelled wizard is returned as is; any other operation than
        // CSILW_FROM_CLUSTER throws IllegalStateException.
        if (model != null && (model.getOperation () != Operation.CSILW_FROM_CLUSTER)) 
        {
            throw new IllegalStateException ();
        }
        return model;
    }

    
    @Override
    public WizardModelBase show ()
    {
        return getCheckedModel ();
    }
}
