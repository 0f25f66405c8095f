package bratenia.ccma.f.batchexport;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.batchexport.BatchExportModel.ExportProperty;
import bratenia.ccma.batch.ExportOptions;
import bratenia.ccma.batch.ExportOptions.AxisUnit;
import bratenia.ccma.batch.ExportOptions.ExportFormat;
import bratenia.ccma.batch.ExportOptions.IntensityMode;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * One of three steps in the trace export wizard.
 * Lets the user choose the trace format and the axis units.
 */
final class TraceOptionsStep extends WizardPage<BatchExportModel>
{
   

   /** listener to model */
   private StateListener optionsListener;
   /** Refresh listener */
   private ListenerHandle refreshListener;
   
   /** Choice of trace export format */
   final ComboBox<ExportFormat> traceTypeCombo  = new ComboBox<ExportFormat>();
   final ComboBox<AxisUnit> xAxisCombo = new ComboBox<AxisUnit>();
   final ComboBox<IntensityMode> yAxisCombo = new ComboBox<IntensityMode>();

   /**
    * Constructs a new instance.
    * @param processorModule the module context
    * @param wizard the containing wizard
    */
   TraceOptionsStep(final ProcessorModule processorModule, final TraceExportWizard wizard)
   {
      super("traceOptionSteps", wizard, Messages.exportFreqTraceWizardTitle$);

      Preconditions.checkNotNull(processorModule);
      
      //get labels for export formats etc
      traceTypeCombo.getItems().addAll(ExportFormat.values());
      // Each combo needs its own cell factory and button cell so both the dropdown and the closed
      // combo show item names.
      traceTypeCombo.setCellFactory(p -> new Labeled.NamedItemCell<>());
      traceTypeCombo.setButtonCell(new Labeled.NamedItemCell<>());
      
      xAxisCombo.getItems().addAll(ExportOptions.AxisUnit.values());
      xAxisCombo.setCellFactory(p -> new Labeled.NamedItemCell<>());
      xAxisCombo.setButtonCell(new Labeled.NamedItemCell<>());
      
      yAxisCombo.getItems().addAll(ExportOptions.IntensityMode.values());
      yAxisCombo.setCellFactory(p -> new Labeled.NamedItemCell<>());
      yAxisCombo.setButtonCell(new Labeled.NamedItemCell<>());
      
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
    * Puts widgets in the proper layout
    */
   private void buildLayout()
   {
      final Insets alignControls = new Insets(0.0, 0.0, 0.0, UiScale.scale(1.75));
      GridPane.setMargin(traceTypeCombo, alignControls);
      GridPane.setMargin(xAxisCombo, alignControls);
      GridPane.setMargin(yAxisCombo, alignControls);
      
      GridPane gridpane = new GridPane();
      gridpane.setHgap(UiScale.scale(0.5));
      gridpane.setVgap(UiScale.scale(1.0));
      
      gridpane.add(new Label(Messages.exportFileFormatLabel$), 0, 0);
      gridpane.add(traceTypeCombo, 1,0);
      gridpane.add(new Label(Messages.exportFileFormatXaxisUnitLabel$), 0, 1);
      gridpane.add(xAxisCombo, 1,1);
      gridpane.add(new Label(Messages.exportFileFormatYaxisUnitLabel$), 0, 2);
      gridpane.add(yAxisCombo, 1, 2);
      
      VBox vbox = new VBox(UiScale.scale(2.5), gridpane);
      vbox.setMaxWidth(Region.USE_PREF_SIZE);
      vbox.setAlignment(Pos.CENTER_LEFT);
      
      getChildren().add(vbox);
      
      //just restore previous or default selections
      traceTypeCombo.setValue(getWizard().getWizardModel().getTraceType());
      xAxisCombo.setValue(getWizard().getWizardModel().getXAxisType());
      yAxisCombo.setValue(getWizard().getWizardModel().getYAxisType());
      
      setNextEnabled(true);
   }
   

   /**
    * Registers listeners and their handlers
    */
   private void bindListeners()
   {
      final BatchExportModel model = getWizard().getWizardModel();
      

      // listen for changes to model
      optionsListener = (s) ->
      {
         refresh();
      };

      // Model changes of the type, format or either axis all rerun refresh.
      model.addListener(optionsListener,   ExportProperty.EXPORT_TYPE, ExportProperty.TRACE_TYPE, 
            ExportProperty.XAXIS_TYPE, ExportProperty.YAXIS_TYPE);
      
      // Setting the same value again fires nothing, because the setter compares before notifying.
      traceTypeCombo.setOnAction((event) -> model.setTraceType(traceTypeCombo.getValue()));
      
      xAxisCombo.setOnAction((event) -> model.setXAxisType(xAxisCombo.getValue()));
      
      yAxisCombo.setOnAction((event) -> model.setYAxisType(yAxisCombo.getValue()));
      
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
    * Removes listeners
    */
   private void unbindListeners()
   {
      // Handlers are cleared at wizard teardown so the combos stop writing into the model after the
      // page is disposed.
      traceTypeCombo.setOnAction(null);
      xAxisCombo.setOnAction(null);
      yAxisCombo.setOnAction(null);
      getWizard().getWizardModel().removeListener(optionsListener);
      removeListener(refreshListener);
   }

   

   /**
    * Updates the status message; a binary trace format shows a note on the byte order.
    */
   private void refresh()
   {
      BatchExportModel model = getWizard().getWizardModel();
      // The status is cleared first, so the byte-order note disappears when a non-binary format is
      // picked.
      setStatus((StatusMessage)null);
      
      if(model.getTraceType() == ExportFormat.BINARY) {
         setStatus(Messages.exportTraceByteOrder$, MessageLevel.INFO);
      }
      setNextEnabled(true);
      
      
   }

}
