package bratenia.ccma.f.batchexport;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.fxthread.FxThread;

/**
 * This class is the "Jcamp Wizard" for creating one or more files of spectra 
 * in NMR-specific JCAMP-DX format 
 *
 */
public final class JcampExportWizard extends Wizard
{
   /**
    * 
    * @param processorModule the module providing the owner window and file location
    */
   public JcampExportWizard(final ProcessorModule processorModule)
   {
      // The model is built before the superclass runs, so this wizard always owns a fresh
      // BatchExportModel, not one shared with another wizard.
      super(new BatchExportModel(), "Export to JCAMP", true, processorModule.getWindow());

      // Captured so the lambda below can pass this wizard to the step constructors.
      final JcampExportWizard wizard = this;
      ((BatchExportModel) getWizardModel()).setExportType(BatchExportModel.ExportType.JCAMP);

      // Steps are added on the FX thread, and this call waits until that is done, so the wizard
      // has its steps when the constructor returns.
      FxThread.runNowOrWait(() ->
      {

            addStep(new ChooseFilesStep(processorModule, wizard));
            addStep(new SummaryStep(wizard));
            ((BatchExportModel) getWizardModel()).setExportType(BatchExportModel.ExportType.JCAMP);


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
      // A model whose export type is not JCAMP fails here with IllegalStateException, and a null
      // model is passed through.
      if (model != null && model.getExportType() != BatchExportModel.ExportType.JCAMP) 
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
      // Every caller of getModel therefore gets the same JCAMP check.
      return getExportModel();
   }
   
}
