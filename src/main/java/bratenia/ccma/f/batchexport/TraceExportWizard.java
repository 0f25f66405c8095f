package bratenia.ccma.f.batchexport;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.fxthread.FxThread;

/**
 * This Wizard writes the traces of spectra from the chosen files to an export format.
 * The user picks the format and the axis units before the export.
 *
 */
public final class TraceExportWizard extends Wizard
{
   /**
    * 
    * @param processorModule the module providing the owner window and file location
    */
   public TraceExportWizard(final ProcessorModule processorModule)
   {
      // The model is built fresh here, so trace settings do not carry over from a JCAMP export.
      super(new BatchExportModel(), "Export Spectra Traces", true, processorModule.getWindow());

      final TraceExportWizard wizard = this;
      ((BatchExportModel) getWizardModel()).setExportType(BatchExportModel.ExportType.TRACE);

      FxThread.runNowOrWait(() ->
      {

            // The step order is: choose files, then trace options, then summary.
            addStep(new ChooseFilesStep(processorModule, wizard));
            addStep(new TraceOptionsStep(processorModule, wizard));
            addStep(new SummaryStep(wizard));
            ((BatchExportModel) getWizardModel()).setExportType(BatchExportModel.ExportType.TRACE);
      });
   }

   
   /**
    * Returns the model as the correct type
    * @return a BatchExportModel
    */
   public BatchExportModel getExportModel()
   {
      // get the model as the correct type
      final BatchExportModel model = (BatchExportModel)super.getModel();
      // A model whose export type is not TRACE fails here with IllegalStateException.
      if (model != null && model.getExportType() != BatchExportModel.ExportType.TRACE) 
      {
         throw new IllegalStateException();
      }
      return model;
   }
   
   
   /** 
    * {@inheritDoc}
    * @return the model 
    */
   @Override
   public WizardModelBase getModel() 
   {
      return getExportModel();
   }
   
   
}
