package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.utils.fxthread.FxThread;

import java.util.EnumSet;
import java.util.SortedSet;

/**
 *  Wizard for snapping compounds. The set of pages/steps
 *  depends on the operation.
 *
 */
public class SnapWizard extends Wizard
{

    /** 
     * Creates the snap wizard for one of three operations:
     *  the selected clusters, the selected compounds or all compounds
     */
    public SnapWizard ( ProfilerWindow parent, Operation oper, SortedSet <Integer> compounds )
    {
        // Configures the model for the chosen snap type before pages are built, so pages and the
        // summary read the correct operation.
        super (new BatchSettings(), ProfilerMessages.batchCompoundSnapWizardTitle$, false, parent.getStage () );
        SnapWizard wizard = this;

        // Based on the input options configure the model for the different snap
        // types

        switch (oper)
        {

        // Cluster snapping stores both the selected clusters and the selected compounds; the
        // summary counts each.
        case SNAP_SELECTED_CLUSTERS:
            ((BatchSettings) getModel ()).setOperation ( Operation.SNAP_SELECTED_CLUSTERS);
            ((BatchSettings) getModel()).setCompoundSet ( parent.getModel().getSelectedClusters() );
            ((BatchSettings) getModel()).setCompounds ( parent.getModel().getSelectedCompounds() );
            break;

        case SNAP_SELECTED_COMPOUNDS:
            ((BatchSettings) getModel ()).setOperation ( Operation.SNAP_SELECTED_COMPOUNDS);
            ((BatchSettings) getModel()).setCompounds ( parent.getModel().getSelectedCompounds() );
            break;
  
        case SNAP_COMPOUNDS: // snap all compounds
            ((BatchSettings) getModel ()).setOperation ( Operation.SNAP_COMPOUNDS );
            break;
            
        // An unrecognised operation leaves the model operation unset, so getCheckedModel throws
        // once the wizard finishes.
        default: // NOTHING
            break;
        }
        
        // Steps are created and added on the FX thread, and the constructor waits for that to
        // finish.
        FxThread.runNowOrWait ( () ->
        {
            addStep ( new ChooseFilesStep ( parent, wizard, ProfilerMessages.batchAutoFitWiz1Summary$  ) );
           
            // Only snapping all compounds asks for a compound source and list; selected variants
            // use the parent's selection.
            if ( oper == Operation.SNAP_COMPOUNDS )
            {
                addStep ( new BatchEditCompSourcePage ( parent, wizard, compounds ) );
                addStep ( new CompoundsStep ( wizard ) );
            }
            
            addStep ( new ChooseAffectedProfileStep ( wizard ) );
            addStep ( new AutofitConfigStep (parent, wizard) );
            addStep ( new OverwrittenCompoundsStep ( wizard ) );
            
            // The summary is added last, marking the wizard's final step.
            addStep ( new SummaryStep ( wizard ) );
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
    	
    	// Verify operations
    	EnumSet <Operation> opers = EnumSet.of (Operation.SNAP_SELECTED_CLUSTERS,
                Operation.SNAP_SELECTED_COMPOUNDS, Operation.SNAP_COMPOUNDS);
    	
    	// null means the wizard was cancelled and is returned unchanged; any non-snap operation
    	// throws IllegalStateException.
    	if (model != null && !opers.contains (model.getOperation())) 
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
