/*
 * Builds the compound-line chart by stacking a fixed set of widgets, each with a z-order, and ties
 * the zoom model to three initial-zoom preferences. The constructor applies the initial zoom range
 * and installs a zoom context menu and key nudging. createChildren then registers the preference
 * listener and creates every widget. dispose releases the listener, the menu, the nudging and each
 * widget before the superclass; because it dereferences every widget field, it assumes
 * createChildren has already run.
 */
package bratenia.ccma.b.compoundline;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.canvas.ZoomMenu;
import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.chart.gridlines.GridLines;
import bratenia.ccma.chart.labels.LabelBox;
import bratenia.ccma.a.c.c.path.DataPathWidget;
import bratenia.ccma.a.c.c.selection.RegionSelectionWidget;
import bratenia.ccma.a.c.c.selection.SelectRegionTool;
import bratenia.ccma.graph.animation.ZoomBox;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.adjust.SliderAction;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.scene.control.ContextMenu;

public final class CompoundLinePanel extends SubtractionController {

   //
   // APPLICATION METHODS
   //

   public CompoundLinePanel(CustomizerController owner) {
      super(owner);
      window = owner;

      // The check comes after super(owner), so it guards only this class's later use of window.
      Preconditions.checkArgument(null != window);

      // Applied once here from the current preferences; later changes arrive through the listener
      // registered in createChildren.
      updateZoomRange();

      setContextMenu(new ZoomMenu(owner));

      // Each key combination handed over by KeyNudge produces a new SliderAction for this window;
      // the context argument is not used.
      KeyNudge.install(window, this, (context, combination) ->
            new SliderAction(window, combination)
      );
   }


   @Override
   public void createChildren() {
      super.createChildren();
      // Because registerListeners asserts that no listener exists yet, createChildren is meant to
      // run only once.
      registerListeners();
      /////////////////////////////////////////////////////////////////////////////////////////////
      ///////////////////////////////// BEGIN DECLARE SUB-PANES //////////////////////////////////
      ///////////////////////////////////////////////////////////////////////////////////////////
      gridLines = new GridLines(window);
      WidgetPane.setZOrder(gridLines, 15);
      getWidgets().add(gridLines);

      regionSelection = new RegionSelectionWidget(window);
      regionSelection.setContextMenu(new RegionSelectionWidget.RegionSelectionMenu(window));
      WidgetPane.setZOrder(regionSelection, 20);
      getWidgets().add(regionSelection);

      // The ProfileSetup is held through the LabelBox type of its field, as the PeakRangeBox below
      // is held as a PointerMarker.
      regionInfoLines = new ProfileSetup(window);
      WidgetPane.setZOrder(regionInfoLines, 21);
      getWidgets().add(regionInfoLines);

      rangeSelectionOverlay = new RangeSelectionOverlay(window);
      WidgetPane.setZOrder(rangeSelectionOverlay, 29);
      getWidgets().add(rangeSelectionOverlay);

      compoundLineOverlay = new CompoundLineOverlay(window);
      WidgetPane.setZOrder(compoundLineOverlay, 30);
      getWidgets().add(compoundLineOverlay);

      // Both overlays look up peak-selection-line in the view to begin drags, so they depend on
      // this widget being present.
      peakSelectionPane = new PeakSelectionLine(window);
      WidgetPane.setZOrder(peakSelectionPane, 41);
      getWidgets().add(peakSelectionPane);

      peakRangeBox = new PeakRangeBox(window);
      WidgetPane.setZOrder(peakRangeBox, 42);
      getWidgets().add(peakRangeBox);

      clusterNavigator = new ClusterNavigator(window);
      WidgetPane.setZOrder(clusterNavigator, 45);
      getWidgets().add(clusterNavigator);

      dataPath = new DataPathWidget(window);
      WidgetPane.setZOrder(dataPath, 50);
      getWidgets().add(dataPath);

      zoomBox = new ZoomBox(window);
      WidgetPane.setZOrder(zoomBox, 80);
      getWidgets().add(zoomBox);

      clusterRangeLine = new ClusterRangeLine(window);
      WidgetPane.setZOrder(clusterRangeLine, 92);
      getWidgets().add(clusterRangeLine);

      zoomPane = new ZoomPane(window);
      WidgetPane.setZOrder(zoomPane, 93);
      getWidgets().add(zoomPane);

      overlayPane = new OverlayPane(window);
      // Shares z-order 100 with selectRegionTool; their relative order follows insertion order.
      WidgetPane.setZOrder(overlayPane, 100);
      getWidgets().add(overlayPane);

      selectRegionTool = new SelectRegionTool(window);
      WidgetPane.setZOrder(selectRegionTool, 100);
      getWidgets().add(selectRegionTool);
      /////////////////////////////////////////////////////////////////////////////////////////////
      ////////////////////////////////// END DECLARE SUB-PANES ///////////////////////////////////
      ///////////////////////////////////////////////////////////////////////////////////////////

   }


   @Override
   public void dispose() {
      unregisterListeners();
      // The cast assumes the context menu is still the ZoomMenu set in the constructor; it is
      // disposed and then detached.
      ZoomMenu zm = (ZoomMenu) getContextMenu();
      if (null != zm) {
         zm.dispose();
      }

      setContextMenu((ContextMenu) null);

      KeyNudge.uninstall(this);
      // Every widget created in createChildren is disposed here, so a widget added there must also
      // be added here.
      gridLines.dispose();
      regionSelection.dispose();
      regionInfoLines.dispose();
      compoundLineOverlay.dispose();
      peakSelectionPane.dispose();
      peakRangeBox.dispose();
      rangeSelectionOverlay.dispose();
      clusterNavigator.dispose();
      zoomBox.dispose();
      dataPath.dispose();
      clusterRangeLine.dispose();
      zoomPane.dispose();
      overlayPane.dispose();
      selectRegionTool.dispose();

      super.dispose();
   }


   private void registerListeners() {
      // A second registration would overwrite the field and leave the first listener attached with
      // no way to remove it.
      assert null == zoomListener;

      zoomListener = propName -> {
         // Only the three initial-zoom keys trigger an update; any other preference name is
         // ignored.
         if ("customizer.initial.zoom.left".equals(propName) ||
               "customizer.initial.zoom.right".equals(propName) ||
               "customizer.initial.zoom.enabled".equals(propName)) {
            updateZoomRange();
         }
      };

      Prefs.addListenerFor(zoomListener,
         "customizer.initial.zoom.enabled", "customizer.initial.zoom.left",
         "customizer.initial.zoom.right");
   }

   private void unregisterListeners() {
      Prefs.removeListener(zoomListener);
   }


   private void updateZoomRange() {
      // Without the enabled flag the range stays INFINITE. With it, left and right are used as
      // read, so left 10.0 and right 0.5 give a DoubleRange from 10.0 to 0.5, with no reordering
      // here.
      DoubleRange initRange = DoubleRange.INFINITE;

      if (Prefs.getBoolean("customizer.initial.zoom.enabled")) {
         double left = Prefs.getDouble("customizer.initial.zoom.left");
         double right = Prefs.getDouble("customizer.initial.zoom.right");

         initRange = new DoubleRange(left, right);
      }

      // Apply the initial zoom range.
      getZoomModel().setRange(initRange);
   }


   //
   // INSTANCE VARIABLES
   //

   private CustomizerController window = null;

   private GridLines gridLines;

   private RegionSelectionWidget regionSelection;

   private LabelBox regionInfoLines;

   private RangeSelectionOverlay rangeSelectionOverlay;

   private CompoundLineOverlay compoundLineOverlay;

   private PeakSelectionLine peakSelectionPane;

   private PointerMarker peakRangeBox;

   private ClusterNavigator clusterNavigator;

   private DataPathWidget dataPath;

   private ZoomBox zoomBox;

   private ClusterRangeLine clusterRangeLine;

   private ZoomPane zoomPane;

   private OverlayPane overlayPane;

   private SelectRegionTool selectRegionTool;

   /**
    * Null until createChildren runs registerListeners; unregisterListeners removes it in dispose.
    */
   private PreferenceListener zoomListener;


}
