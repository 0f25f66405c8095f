/*
 * Draws the selected compound's peaks as a lightly filled line, and turns primary-button presses
 * and clicks inside the plotted area into drags of the shared peak-selection line. The drawn model
 * is a PeakListBuilder over the selected compound; getModel builds it lazily and every refresh
 * request drops it. As a result, spectrum, compound, height, width, position and peak
 * add-or-remove notifications all cause a rebuild on next use. The context menu finds the
 * unselected peak nearest the pointer and offers to select that peak alone or its whole cluster.
 */
package bratenia.ccma.b.compoundline;

import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.widget.DragDelegator;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.sensitivity.select.ClearSelectionTask;
import bratenia.ccma.sensitivity.select.SelectCellsTask;
import bratenia.ccma.sensitivity.select.SelectIndicesTask;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.range.DoubleRange;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;

final class CompoundLineOverlay extends AbstractPathWidget {

   //
   // APPLICATION METHODS
   //

   CompoundLineOverlay(CustomizerController controller) {
      super(controller, true);

      owner = controller;

      setFillLevel(FillLevel.LIGHT_ALPHA);
      // The same line id is used by RangeSelectionOverlay, so both paths share the compound-line
      // style.
      setLineId(OverlayLinesCustomizer.LineId.COMP_LINE_ID);
      setContextMenu(new ClusterPeakMenu());

      // Registers the model listeners and mouse handlers; removeListeners undoes exactly these, so
      // both must change together.
      addListeners();
   }


   @Override
   public void dispose() {
      // Unbind the context menu before it is disposed.
      setContextMenu(null);
      removeListeners();
      super.dispose();
   }


   private void addListeners() {
      // Refresh when the spectrum or the selected compound change.
      spectrumListener = ntfr -> requestRefresh();

      OverlayLinesCustomizer doc = owner.getDocumentStore();
      // Both topics go through one listener so removeListeners can detach them with a single call.
      doc.addListener(spectrumListener, ChangeKind.SPECTRUM, OverlayLinesCustomizer.Change.COMPOUND);

      // Refresh (as much as possible) when the peak and cluster selections change.
      peakListener = new SelectionListenerAdapter() {
         // Every callback ignores its arguments; requestRefresh also clears selectionCache.
         @Override
         public void peaksChanged(int clusterIndex, boolean rebuilt) {
            requestRefresh();
         }


         @Override
         public void heightChanged(int scopeIndex, int rebuildCount) {
            requestRefresh();
         }


         @Override
         public void positionChanged(int compound, int selCount) {
            requestRefresh();
         }


         @Override
         public void peakAddedOrRemoved(int scopeIndex, int selCount, boolean don) {
            requestRefresh();
         }


         @Override
         public void widthChanged(int compound, int selCount) {
            requestRefresh();
         }
      };

      doc.getOverlayListener().addListener(false, peakListener);

      setOnMousePressed(evt -> {
         // A drag starts only for the primary button, inside the content area, with no Shift,
         // shortcut or Alt held; a press with a modifier does nothing here.
         if (evt.getButton() == MouseButton.PRIMARY && !isInMargin(evt.getX())) {
            if (!evt.isShiftDown() && !evt.isShortcutDown() && !evt.isAltDown()) {
               PeakSelectionLine pane = peakSelectionLine();
               pane.beginDrag(evt);
               // After beginDrag has prepared the selection line, the press is forwarded to it.
               DragDelegator.delegatePress(evt, this, pane);
            }
         }
      });
      setOnMouseClicked(evt -> {
         // Clicks check the button and the margin but not the modifiers, so a modified click still
         // begins a drag.
         if (evt.getButton() == MouseButton.PRIMARY && !isInMargin(evt.getX())) {
            PeakSelectionLine pane = peakSelectionLine();
            pane.beginDrag(evt);
         }
      });
   }


   private void removeListeners() {
      OverlayLinesCustomizer doc = owner.getDocumentStore();
      doc.removeListener(spectrumListener);

      doc.getOverlayListener().removeListener(peakListener);

      setOnMousePressed(null);
      setOnMouseClicked(null);
   }


   @Override
   protected void registerListeners() {
      super.registerListeners();

      OverlayLinesCustomizer doc = owner.getDocumentStore();
      // Each missing input suppresses the overlay under its own reason key.
      setSuppressed(null == doc.getDataset(), "no-compound-loaded");
      setSuppressed(null == doc.getSpectrum(), "no-spectrum-available");
   }


   /**
    * Whether the x position lies outside the plotted content, in the margin of the graph.
    */
   private boolean isInMargin(double x) {
      Rectangle2D content = getView().getContentBounds();
      // Null content bounds count as margin, so the handlers do nothing then; x equal to the min
      // or max edge still counts as content.
      return (content == null) || (x < content.getMinX()) || (x > content.getMaxX());
   }


   private PeakSelectionLine peakSelectionLine() {
      // The cast fails if a node other than a PeakSelectionLine holds this id in the view.
      PeakSelectionLine line = (PeakSelectionLine) getView().lookup("#peak-selection-line");
      assert null != line;

      return line;
   }


   @Override
   protected void requestRefresh() {
      // Dropping the cache is what makes getModel rebuild the peak list from the current compound
      // after each change notification.
      selectionCache = null;
      super.requestRefresh();
   }


   @Override
   public LineView getModel(DoubleRange scope) {
      // Use the selected compound.
      if (selectionCache == null) {
         OverlayLinesCustomizer doc = owner.getDocumentStore();
         Compound selCpd = doc.getDataset();

         selectionCache = new PeakListBuilder(selCpd, null, getContext());
      }

      return selectionCache;
   }


   //
   // INTERNAL CLASSES
   //

   private final class ClusterPeakMenu extends ColorPalettePopup {

      /**
       * Both items carry the peak key that populateItems stores in their user data, and each
       * action reads it back with a cast.
       */
      ClusterPeakMenu() {
         super();

         selectClusterItem = new ActionMenuItem();
         selectPeakItem = new ActionMenuItem();
         getItems().setAll(selectClusterItem, selectPeakItem);

         // Handle a request to select the cluster.
         selectClusterItem.setOnAction(evt -> {
            CellIndex key = (CellIndex) selectClusterItem.getUserData();
            // Selects by cluster index, then marks the chosen peak on the selection line.
            SelectIndicesTask sel = new SelectIndicesTask(owner, key.getCluster());
            owner.execute(sel);

            peakSelectionLine().setSelectedPeak(key);
         });

         // Handle a request to select the peak.
         selectPeakItem.setOnAction(evt -> {
            CellIndex key = (CellIndex) selectPeakItem.getUserData();

            ClearSelectionTask clear = new ClearSelectionTask(owner);
            SelectCellsTask select = new SelectCellsTask(owner, key);

            // Clear runs before select, so only this one peak ends up selected; in the reverse
            // order the clear would wipe the new selection.
            owner.execute(clear);
            owner.execute(select);

            peakSelectionLine().setSelectedPeak(key);
         });
      }


      @Override
      protected boolean populateItems(Node renderer) {
         // Get information about the cluster being hovered over.
         OverlayLinesCustomizer doc = owner.getDocumentStore();
         Compound compound = doc.getDataset();
         Spectrum2 spec = doc.getSpectrum();

         assert null != compound && null != spec;

         // The menu anchor, mapped to data points and then converted to ppm, is the position
         // matched against the peak centers.
         double fullAnchorPos = spec.convert(Unit.PTS, Unit.PPM, anchorPoint().getX());

         Set<CellIndex> keys = new HashSet<>();
         int nCluster = compound.getClusterCount();

         // Collects every (cluster, peak) pair; clusters holding 2 and 1 peaks give (0,0), (0,1)
         // and (1,0).
         for (int i = 0; i < nCluster; ++i) {
            int nPeak = ((PeakClusterSet) compound).getPeakCount(i);

            for (int j = 0; j < nPeak; ++j) {
               keys.add(new CellIndex(i, j));
            }
         }

         // Ignore any keys already selected.
         keys.removeAll(doc.getSelectedClusters());
         // Double.MAX_VALUE leaves the search distance unbounded, so any remaining key can match
         // however far it is from the pointer.
         CellIndex key = SpectrumUtils.nearestPoint(compound, fullAnchorPos, Double.MAX_VALUE, 
               keys);
         DecimalFormat uf = new PrecisionFormat(Unit.PPM);
         // With a key, the items show the cluster center and the peak center in ppm and store the
         // key; without one, their text and data are cleared.
         if (null != key) {
            // Get the position, in ppm, for the peak under the pointer.
            String text = uf.format(compound.getClusterCenter(key.getCluster()));
            String menuText = CustomizerMessages.printf(
                  CustomizerMessages.compoundLinePopupSelectClusterMenuName$, text);
            selectClusterItem.setText(menuText);

            text = uf.format(compound.getPeakCenter(key.getCluster(), key.getPeak()));

            menuText = CustomizerMessages.printf(CustomizerMessages.compoundLinePopupSelectPeakMenuName$, text);
            selectPeakItem.setText(menuText);

            selectPeakItem.setUserData(key);
            selectClusterItem.setUserData(key);
         } else {
            selectClusterItem.setText("");
            selectPeakItem.setText("");

            selectPeakItem.setUserData(null);
            selectClusterItem.setUserData(null);
         }

         // Visibility follows the user data, and the returned flag tells the popup whether there
         // is anything to show.
         selectClusterItem.setVisible(null != selectClusterItem.getUserData());
         selectPeakItem.setVisible(null != selectPeakItem.getUserData());

         return selectClusterItem.isVisible() || selectPeakItem.isVisible();
      }


      private Point2D anchorPoint() {
         GraphCanvas vect = CompoundLineOverlay.this.getView();

         Point2D pt = vect.getMenuAnchor();
         return vect.toDataPoint(pt);
      }


      private final ActionMenuItem selectClusterItem, selectPeakItem;
   }


   //
   // INSTANCE VARIABLES
   //

   private final CustomizerController owner;

   /**
    * Null means stale: only getModel fills it and only requestRefresh clears it.
    */
   private LineView selectionCache = null;
   private StateListener spectrumListener;
   private CompoundListener peakListener;
}
