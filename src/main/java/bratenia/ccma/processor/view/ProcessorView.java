package bratenia.ccma.processor.view;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.canvas.ZoomMenu;
import bratenia.ccma.chart.gridlines.GridLines;
import bratenia.ccma.a.c.c.path.DataPathWidget;
import bratenia.ccma.a.c.c.selection.RegionSelectionWidget;
import bratenia.ccma.a.c.c.selection.SelectRegionTool;
import bratenia.ccma.graph.animation.ZoomBox;
import bratenia.ccma.overlay.stack.StackSliderView;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.scene.control.ContextMenu;

/**
 * The Processor's spectrum view.
 * <p>
 * <strong>NOTE:</strong> If the initial zoom preference is enabled, the zoom
 * range is set to the configured left and right values, and it follows changes
 * to those preferences.
 * </p>
 */
public final class ProcessorView extends SubtractionController
{

    /**
     * The grid lines widget.
     */
    private GridLines gridLines;

    /**
     * The region selection widget.
     */
    private RegionSelectionWidget regionSelection;
    
    /**
     * The calibration overlay.
     */
    private CalibrationMenu calibrationItem;

    /**
     * The data path widget for the spectral line.
     */
    private DataPathWidget spectralLine;

    /**
     * The path widget.
     */
    private DataPathWidget shimItem;

   /**
    * The zoom box widget.
    */
   private ZoomBox zoomBox;

   /**
    * The stack slider view.
    */
   private StackSliderView stackSlider;

   /**
    * The region selection tool.
    */
   private SelectRegionTool selectRegionTool;

    /**
     * The model supporting this overlay.
     */
    private final ProcessorModule processor;

    /**
     * The initial zoom preference listener for this view.
     */
    private PreferenceListener zoomListener;

   /**
    * Constructs a new instance for the given overlay model.
    * @param processor the model that provides the overlay specifics
    */
    public ProcessorView(final ProcessorModule processor)
    {
        super(processor);

        this.processor = processor;

        // This check runs after super(processor) has already received the argument, so it guards
        // this class's own use of processor.
        Preconditions.checkArgument(this.processor != null);

        // Apply the initial zoom from the preferences
        updateZoomRange();

        // The default context menu
        setContextMenu(new LocationContextMenu(processor));
    }
    
    @Override
    public void createChildren()
    {
      super.createChildren();
   
      // The zoom listener is registered here and removed in detach, so the two calls must stay
      // paired.
      registerZoomListener();

      gridLines = new GridLines(processor);
      // Z order decides stacking: grid lines at 15 sit lowest, and the region tool at 100 sits on
      // top and receives input first.
      WidgetPane.setZOrder(gridLines, Integer.valueOf(15));
      getWidgets().add(gridLines);

      regionSelection = new RegionSelectionWidget(processor);
      regionSelection.setContextMenu(new RegionContextMenu(processor));
      WidgetPane.setZOrder(regionSelection, Integer.valueOf(20));
      getWidgets().add(regionSelection);
      
      calibrationItem = new CalibrationMenu(processor);
      WidgetPane.setZOrder(calibrationItem, Integer.valueOf(21));
      getWidgets().add(calibrationItem);

      spectralLine = new SpectralLineMenu(processor);
      WidgetPane.setZOrder(spectralLine, Integer.valueOf(30));
      getWidgets().add(spectralLine);

      shimItem = new SpectralLineMenu(processor);
      WidgetPane.setZOrder(shimItem, Integer.valueOf(50));
      getWidgets().add(shimItem);

      zoomBox = new ZoomBox(processor);
      WidgetPane.setZOrder(zoomBox, Integer.valueOf(80));
      getWidgets().add(zoomBox);

      stackSlider = new StackSliderView(processor);
      WidgetPane.setZOrder(stackSlider, Integer.valueOf(92));
      getWidgets().add(stackSlider);

      selectRegionTool = new SelectRegionTool(processor);
      WidgetPane.setZOrder(selectRegionTool, Integer.valueOf(100));
      getWidgets().add(selectRegionTool);
    }

    /**
     * Detaches any external state that is presently held by this instance. The
     * interface is merely some "hygiene" to minimize the possibility of live state
     * that is no longer valid but has not been decoupled from this instance.
     */
    @Override
    public void dispose()
    {
        // Always remove any and all listeners. 
        unregisterZoomListener();

        // The menu installed in the constructor is a LocationContextMenu, which is a ZoomMenu; any
        // other menu type here would fail this cast.
        final ZoomMenu menu = (ZoomMenu) getContextMenu();
        if (menu != null)
        {
            menu.dispose();
        }
        setContextMenu((ContextMenu) null);
        
        // Every widget created in createChildren is disposed, so detach assumes
        // createChildren has run; otherwise these fields are null.
        gridLines.dispose();
        regionSelection.dispose();
        calibrationItem.dispose();
        spectralLine.dispose();
        shimItem.dispose();
        zoomBox.dispose();
        stackSlider.dispose();
        selectRegionTool.dispose();

        super.dispose();
    }
    
   /**
    * Registers the initial zoom preference listener.
    */
   private void registerZoomListener()
   {
      // One listener covers all three keys; a change to any of them reapplies the whole range.
      zoomListener = key ->
      {
         if ("processor.initial.zoom.left".equals(key)
            || "processor.initial.zoom.right".equals(key)
            || "processor.initial.zoom.enabled".equals(key))
         {
            updateZoomRange();
         }
      };
      Prefs.addListenerFor(zoomListener, "processor.initial.zoom.enabled");
      Prefs.addListenerFor(zoomListener, "processor.initial.zoom.left");
      Prefs.addListenerFor(zoomListener, "processor.initial.zoom.right");
   }

   /**
    * Clears the listener that was registered by <code>registerZoomListener</code>.
    */
   private void unregisterZoomListener()
   {
      Prefs.removeListener(zoomListener);
   }

   /**
    * Sets the zoom range to the initial zoom configured in preferences, or to
    * the infinite range if the initial zoom is disabled.
    */
   private void updateZoomRange()
   {
      // When the initial zoom is disabled the range is reset to INFINITE rather than left as it
      // was.
      DoubleRange range = DoubleRange.INFINITE;
      if (Prefs.getBoolean("processor.initial.zoom.enabled"))
      {
         final double left = Prefs.getDouble("processor.initial.zoom.left");
         final double right = Prefs.getDouble("processor.initial.zoom.right");
         range = new DoubleRange(left, right);
      }

      getZoomModel().setRange(range);
   }
}
