package bratenia.ccma.batch.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

import java.util.SortedSet;

/**
 * Batch auto operation wizard.
 */
public class BatchAutoFitWizard extends Wizard {

  /**
   * Constructor.
   *
   * @param profilerFrame   Guiding window that receives operation results
   * @param profileIdSet Set of profile ids passed to the compound source page
   */
  public BatchAutoFitWizard(final ProfilerWindow profilerFrame, final SortedSet<Integer> profileIdSet) {

    // Model, title, a false flag and the profiler stage owner go to the base wizard; the stage
    // must exist before construction.
    super( new BatchSettings(), ProfilerMessages.batchAutoFitWizardTitle$, false, profilerFrame.getStage() );

    ( (BatchSettings) getModel() ).setOperation( BatchSettings.Operation.AUTO_FIT );

    final Wizard wizard = this;

    // Pages build JavaFX nodes, so they are created on the FX thread; this call blocks until they
    // exist.
    FxThread.runNowOrWait( () -> {

      // add wizard pages
      addStep( new ChooseFilesStep( profilerFrame, wizard, bratenia.ccma.profiler.ProfilerMessages.batchAutoFitWiz1Summary$ ) );

      addStep( new BatchEditCompSourcePage( profilerFrame, wizard, profileIdSet ) );
      addStep( new CompoundsStep( wizard ) );

      addStep( new OptimizerSettingStep( profilerFrame, wizard ) );

      addStep( new AutofitOptionsStep( profilerFrame, wizard ) );
      addStep( new AutofitConfigStep( profilerFrame, wizard ) );

      addStep( new OverwrittenCompoundsStep( wizard ) );

      addStep( new OutputFormatStep( wizard ) );

      addStep( new SummaryStep( wizard ) );

      ( (BatchSettings) getModel() ).setOperation( BatchSettings.Operation.AUTO_FIT );
    } );
  }

  /**
   * Displays this wizard and returns the resulting model.
   *
   * @return Resulting model, may be null.
   */
  public BatchSettings getAutoFitModel() {

    @SuppressWarnings( "unchecked" )
    final BatchSettings model = (BatchSettings) super.show();

    if ( ( model != null ) && ( model.getOperation() != BatchSettings.Operation.AUTO_FIT ) ) {
      throw new IllegalStateException();
    }
    return model;
  }

  @Override
  public WizardModelBase show() {

    // Showing this wizard always goes through the operation check in getAutoFitModel.
    return getAutoFitModel();
  }

}
