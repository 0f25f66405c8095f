/*
 * Sets up a batch wizard for automatic pH over the profiler's selected clusters, its selected
 * compounds or all compounds, and returns the collected settings when the user finishes. The
 * constructor writes the operation into a new BatchSettings model, and for the selection cases
 * also the profiler's current selections. It then adds the pages on the FX thread; only the
 * all-compounds case adds the compound source and compound pages. show goes through
 * getCheckedModel, which rejects a finished model whose operation is not one of the three pH
 * operations.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.utils.fxthread.FxThread;

import java.util.EnumSet;
import java.util.SortedSet;

public class AutoPhWizard extends Wizard
{

    /** 
     * Creates the automatic pH wizard for one of three operations:
     *  the selected clusters, the selected compounds or all compounds
     */
    public AutoPhWizard ( ProfilerWindow parent, Operation oper, SortedSet <Integer> compounds )
    {
        super (new BatchSettings(), ProfilerMessages.batchAutoPhWizardTitle$, false, parent.getStage ());
        AutoPhWizard wizard = this;

        // Based on the input options configure the model for the requested operation

        switch (oper)
        {

        // For selected clusters the model holds both the cluster set and the selected compounds.
        case AUTOMATIC_PH_SELECTED_CLUSTERS:
            ((BatchSettings) getModel ()).setOperation ( Operation.AUTOMATIC_PH_SELECTED_CLUSTERS );
            ((BatchSettings) getModel()).setCompoundSet ( parent.getModel().getSelectedClusters() );
            ((BatchSettings) getModel()).setCompounds ( parent.getModel().getSelectedCompounds() );
            break;

        case AUTOMATIC_PH_SELECTED_COMPOUNDS:
            ((BatchSettings) getModel ()).setOperation ( Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS);
            ((BatchSettings) getModel()).setCompounds ( parent.getModel().getSelectedCompounds() );
            break;
            
        case AUTOMATIC_PH:
            ((BatchSettings) getModel ()).setOperation ( Operation.AUTOMATIC_PH );
            break;
            
        default: // NOTHING
            break;
        }
        
        FxThread.runNowOrWait ( () ->
        {
            addStep ( new ChooseFilesStep (parent, wizard, ProfilerMessages.batchAutoPhWiz1Summary$  ) );
           
            // The compounds argument is used only here, for the all-compounds case.
            if ( oper == Operation.AUTOMATIC_PH )
            {
                addStep ( new BatchEditCompSourcePage ( parent, wizard, compounds ) );
                addStep ( new CompoundsStep ( wizard ) );
            }
            
            addStep ( new OverwrittenCompoundsStep ( wizard ) );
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
    	// Calls Wizard.show directly; calling this class's show would recurse back here without
    	// end.
    	BatchSettings model = (BatchSettings) super.show ();
    	
    	// Verify operations
    	EnumSet <Operation> opers = EnumSet.of (Operation.AUTOMATIC_PH_SELECTED_CLUSTERS,
                Operation.AUTOMATIC_PH_SELECTED_COMPOUNDS, Operation.AUTOMATIC_PH);
    	
    	// A null model skips the check and is returned as is.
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
