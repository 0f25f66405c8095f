package bratenia.ccma.f.batchexport;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.processor.Messages;

import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

/**
 * Displays a summary of the number of source spectra found, followed by a warning message.
 *
 */
final class SummaryStep extends WizardPage<BatchExportModel>
{

   /** Shows the summary text */
   private final TextFlow summaryView = new StyledTextFlow();
   
   /** listener to model */
   private StateListener filesChangedListener;
   

   
   /**
    * @param wizard the wizard
    */
   public SummaryStep(final Wizard<BatchExportModel> wizard)
   {
      super("summaryStep", wizard, Messages.batchExportWiz2Summary$);

      initLayout();
      // The listener is registered before the first update, so changes made after construction are
      // shown.
      registerListener();
      updateSummary();
      setNextEnabled(true);
  }

   /**
    * Cleans up listeners
    */
   @Override
   protected void onDispose()
   {
      unregisterListener();
   }

   /**
    * Puts the widgets in the right places.
    */
   private void initLayout()
   {
      summaryView.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
      summaryView.setStyle("-fx-line-spacing: 1.5em;");
      getChildren().add(summaryView);
   }

   

   /**
    * Registers the listener on the model so we'll be notified when things change
    */
   private void registerListener()
   {     
      filesChangedListener = (s) ->
      {
         updateSummary();
      };

      // An empty property list is passed here. Unlike the other steps, this page does not name the
      // properties it listens to.
      getWizard().getWizardModel().addListener(filesChangedListener, new Object[0]);
   }

   /**
    * Unregisters the listener on the model so we don't wind up getting notifications
    */
   private void unregisterListener()
   {
      // Called from onDispose so the model stops holding on to this page's listener.
      getWizard().getWizardModel().removeListener(filesChangedListener);
   }

   
  

   /**
    * updates the summary area
    */
   private void updateSummary()
   {  
      final int cnxCount = getWizard().getWizardModel().getCnxFiles().size(); 
      // Zero counts as singular here, so "0 files" uses the singular message text.
      final boolean plural = cnxCount > 1;

      String idText = Messages.pluralize(Messages.batchExportWiz2FilesDescTxt$, plural);
      
      idText = Messages.printf(idText,  cnxCount) + "\n";
      
      idText += Messages.batchExportWiz2FilesWarning$;
      
       
      // Every child is replaced, so repeated updates never stack old text.
      summaryView.getChildren().setAll(MarkupText.toTexts(idText));
   }

    
   
   
}
