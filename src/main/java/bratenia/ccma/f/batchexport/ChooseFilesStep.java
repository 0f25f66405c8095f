package bratenia.ccma.f.batchexport;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.FileField.ChooserMode;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.batchexport.BatchExportModel.ExportProperty;
import bratenia.ccma.f.batchexport.BatchExportModel.ExportType;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.extension.ExtensionPathMatcher;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * First step in the Batch Export process.
 * Lets the user choose the files and folders whose spectra are exported.
 * 
 */
final class ChooseFilesStep extends WizardPage<BatchExportModel>
{

   /** Location used by the file dialog */
   private final FileLocation fileSource;
   /** The control holding the chosen files and folders */
   private final FileField fileChooserControl;
   /** The folder the exported files are written into; none: next to their sources */
   private FileField outputDirControl;
   /** if pristine, no summary when first brought up */
   private boolean pristine = true;
   
   /** listens to model */
   private StateListener chosenFilesListener;
   /** Refresh listener */
   private ListenerHandle refreshListener;

   /**
    * Constructs
    * @param processorModule the module context
    * @param wizard context
    */
   ChooseFilesStep(final ProcessorModule processorModule, final JcampExportWizard wizard)
   {

      super("chooseFilesStep", wizard, Messages.batchExportWiz1Summary$);

      Preconditions.checkNotNull(processorModule);

      fileSource = processorModule.getDefaultDirectory();
      FileDialog dialog = new FileDialog(fileSource);
      dialog.setTitle("Batch Export in JCAMP format");

      dialog.getFilters().add(FileDialog.cnxFilter);

      fileChooserControl = new FileField("Export Spectra in JCAMP-DX format from these files and folders:", 
            dialog, ChooserMode.MULTI_OPEN);
      
      buildLayout();
      bindListeners();
      refresh();
   }
   
   
   /**
    * Constructs
    * @param processorModule the module context
    * @param wizard context
    */
   ChooseFilesStep(final ProcessorModule processorModule, final TraceExportWizard wizard)
   {

      super("chooseFilesStep", wizard, Messages.batchExportWiz1Summary$);

      Preconditions.checkNotNull(processorModule);

      fileSource = processorModule.getDefaultDirectory();
      FileDialog dialog = new FileDialog(fileSource);
      dialog.setTitle("Batch Export Spectral Traces");
      dialog.getFilters().add(FileDialog.cnxFilter);

      // This wizard always sets the type to TRACE before the step is built, so the second label is
      // the one normally shown.
      String label = getWizard().getWizardModel().getExportType() == ExportType.JCAMP ? 
            "Export Spectra in JCAMP-DX format from these files and folders:" : "Export spectrum from these files and folders";
      
      fileChooserControl = new FileField(label, 
           dialog, ChooserMode.MULTI_OPEN);
      
      buildLayout();
      bindListeners();
      refresh();
   }

   /**
    * Cleans up listeners
    */
   @Override
   protected void onDispose()
   {
      unbindListeners();
   }
   

   /**
    * Scans the chosen files and folders for cnx files
    * and stores the result in the model when done.
    */
   private class ScanCnxTask extends FileScanTask<BatchExportModel>
   {

      /**
       * @param files the chosen files and folders
       */
      protected ScanCnxTask(final Path[] files)
      {
         // Only files with the CNX extension count as scan results.
         super(ChooseFilesStep.this, files, new ExtensionPathMatcher(FileType.CNX.getExtension()));
      }

      @Override
      protected String getMessage()
      {
         return Messages.batchExportWiz1ScanningDelayMsg$;
      }

      @Override
      protected void onComplete()
      {
         final BatchExportModel model = getPage().getWizard().getWizardModel();
         // The new cnx set goes to the model only when the scan was not cancelled. When it was,
         // both the chosen files and the cnx set are cleared.
         if (!this.isCancelled())
         {
            model.setCnxFiles(getFoundFiles());
         }
         else
         {            
            // The casts pick the right overload. Passing null stores an empty array and an empty
            // set.
            model.setChosenFiles((Path[]) null); // clears chosenFiles
            model.setCnxFiles((Set<Path>) null);
         }
      }

   }


   /**
    * Lays out the widgets
    */
   private void buildLayout()
   {
      outputDirControl = new FileField("Write the exported files into this folder (none: next to the sources):",
            new FileDialog(fileSource), ChooserMode.DIRECTORY, true);
      final VBox vbox =  new VBox(UiScale.scale(2.25),
            fileChooserControl, outputDirControl);
      vbox.setAlignment(Pos.CENTER);
      vbox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

      getChildren().addAll(vbox);
   }

   

   /**
    * Registers needed listeners
    */
   private void bindListeners()
   {
      final BatchExportModel model = getWizard().getWizardModel();
      
      fileChooserControl.setActionHandler((x) ->
      {
         // The current control selection is stored first, and the scan then runs on the wizard's
         // task runner, so the model's cnx set updates only when the scan finishes.
         final Path[] paths = fileChooserControl.getSelectedPaths().toArray(new Path[0]);
         model.setChosenFiles(paths);
         // Once the user has picked files, status messages are shown from then on.
         pristine = false;
         getWizard().getTaskRunner().invokeLater(new ScanCnxTask(paths));
      });

      outputDirControl.setActionHandler((x) ->
      {
         model.setOutputDir(outputDirControl.getSelectedPath());
         model.setOutputNextToSrc(outputDirControl.getSelectedPath() == null);
         refresh();
      });

      chosenFilesListener = (s) -> {refresh(); };
      model.addListener(chosenFilesListener, 
   
            ExportProperty.CHOSEN_FILES, 
            ExportProperty.CNX_FILES
            );

      refreshListener = new PageRefreshListener()
      {
         @Override
         public void onRefresh()
         {
            refresh();
         }
      };
      addListener(refreshListener);
   }
   
   /**
    * Unregisters listeners
    */
   private void unbindListeners()
   {
      fileChooserControl.setActionHandler(null);
      outputDirControl.setActionHandler(null);
      getWizard().getWizardModel().removeListener(chosenFilesListener);
      removeListener(refreshListener);
   }
   
   /**
    * Updates spectrum list in file summary and selections in file chooser. Notified by model only
    */
   private void refresh()
   {

      BatchExportModel model = getWizard().getWizardModel();
     
      // The Next button depends only on the scan having found at least one cnx file.
      final boolean foundCnx = model.getCnxFiles().size() > 0;

      final boolean canStart = foundCnx;

      // only do this work if selection change
      final List<Path> modelSelection = Arrays.asList(model.getChosenFiles());

      // The control is rewritten only when its contents differ from the model's. This check
      // ignores order and counts only size and membership.
      if ((fileChooserControl.getSelectedPaths().size() != modelSelection.size()) ||
            !fileChooserControl.getSelectedPaths().containsAll(modelSelection))
      {
         fileChooserControl.getSelectedPaths().clear();
         fileChooserControl.getSelectedPaths().addAll(modelSelection);
      }

      fileChooserControl.setDisable (isLocked());

      setNextEnabled(canStart);

      // set status here if we're not locked
      if (!isLocked() && !pristine)
      {
         if (canStart)
         {
            // check write perms
            boolean anyBlocked = false;
            int blockedCount = 0;
            final Path outputDir = outputDirControl.getSelectedPath();
            for (final Path path : model.getCnxFiles())
            {
               // With an output folder chosen, that folder must be writable; otherwise each cnx
               // file needs both itself and its parent directory to be writable. One
               // failing file is enough to block the Next button.
               if (outputDir != null ? !Files.isWritable(outputDir)
                     : (!Files.isWritable(path) || !Files.isWritable(path.getParent())))
               {
                  anyBlocked = true;
                  ++blockedCount;
               }
            }
            if (anyBlocked)
            {
               final String message = blockedCount == 1 ?
                     ProfilerMessages.printf(ProfilerMessages.singular(ProfilerMessages.batchWritePermissionIssuesTest$), blockedCount) :
                        ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.batchWritePermissionIssuesTest$), blockedCount);
                  setStatus(message, MessageLevel.ERR);
                  // This overrides the earlier setNextEnabled(canStart) call.
                  setNextEnabled(false);
            } 
            else
            {
               final int cnxCount = model.getCnxFiles().size();
               final String message = cnxCount == 1 ?
                     ProfilerMessages.singular(Messages.batchExportWiz1SomeCNXChosenMsg$) : 
                        ProfilerMessages.printf(ProfilerMessages.plural(Messages.batchExportWiz1SomeCNXChosenMsg$), cnxCount);
               setStatus(message, MessageLevel.OK);
            }
         }
         else
         {
            String s = "Select a cnx file to export";
            // canStart is the same as foundCnx, so this branch always replaces the first message.
            if(!foundCnx) {
               s = "The selected source does not contain valid cnx files";
            }
            setStatus(s, MessageLevel.ERR);
         }
      }
      else
      {
         // While the page is pristine or locked, the status is cleared.
         setStatus((StatusMessage)null);
      }
   }
}
