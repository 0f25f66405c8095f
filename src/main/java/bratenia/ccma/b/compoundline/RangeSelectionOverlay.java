package bratenia.ccma.b.compoundline;

import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.graph.node.StyledGraphNode.StyleFlag;
import bratenia.ccma.spectrum.range.RangeOverlay;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.adjust.Adjustment;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.range.DoubleRange;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;

/**
 * Draws the cluster ranges of the selected region-based compound and lets the
 * selected peaks be adjusted by dragging.
 */
class RangeSelectionOverlay extends RangeOverlay {

   /**
    * Dashed style and light alpha distinguish the cluster ranges from the solid compound line.
    */
   public RangeSelectionOverlay(ChartContext context) {
      super(context, true);

      // Sets the fill level to light alpha
      setFillLevel(FillLevel.LIGHT_ALPHA);
      // Draws the line dashed
      setStyleFlags(StyleFlag.DASHED);
      // Adds the compound line style class
      setLineId(OverlayLinesCustomizer.LineId.COMP_LINE_ID);

      // Adds all consumers and listeners needed for the widget
      attachListeners();
   }


   @Override
   public void dispose() {
      // Remove all listeners because we are removing the entire line
      detachListeners();
      super.dispose();
   }


   // Registers all consumers for the markers
   private void attachListeners() {

      OverlayLinesCustomizer doc = ((CustomizerController) getContext()).getDocumentStore();

      // Regenerates the ranges when the spectrum or the compounds change.
      spectrumListener = (ntfr -> {
         updateRanges();
      });
      // Cluster-selection changes also redraw the ranges, besides spectrum and compound changes.
      doc.addListener(spectrumListener, ChangeKind.SPECTRUM, OverlayLinesCustomizer.Change.COMPOUND,
            OverlayLinesCustomizer.Change.SELECTED_CLUSTERS_CS);

      // Refresh (as much as possible) when the peak and cluster selections change.
      peakListener = new SelectionListenerAdapter() {
         @Override
         public void widthChanged(int compound, int selCount) {
            updateRanges();
         }


         @Override
         public void peakAddedOrRemoved(int scopeIndex, int selCount, boolean don) {
            updateRanges();
         }


         @Override
         public void heightChanged(int scopeIdx, int rebuildCount) {
            updateRanges();
         }


         @Override
         public void peakDataChanged() {
            updateRanges();
         }


         @Override
         public void peaksChanged(int scopeIdx, boolean rebuilt) {
            updateRanges();
         }


         @Override
         public void peakWidthChanged() {
            updateRanges();
         }


         @Override
         public void positionChanged(int compound, int selCount) {
            updateRanges();
         }
      };

      doc.getOverlayListener().addListener(false, peakListener);

      invalidationListener = (invl) -> {
         registerListeners();
      };

      // Any change to the range list re-evaluates hiding, including the empty-list case.
      getRanges().addListener(invalidationListener);

      setOnMousePressed(evt -> {
         // Shortcut presses are left to other handlers.
         if (evt.getButton() == MouseButton.PRIMARY && !evt.isShortcutDown()) {

            // Mouse coordinates are mapped into chart space before conversion to ppm.
            Point2D pt = getView().toBasePoint(new Point2D(evt.getX(), evt.getY()));

            Spectrum2 spec = doc.getSpectrum();
            Compound comp = doc.getDataset();

            if (null != spec && null != comp) {

               // Figure out the key in the cluster aligned with the press location.
               double where = spec.convert(Unit.PTS, Unit.PPM, pt.getX());
               // A null peak set searches every peak, selected or not, with no distance limit.
               CellIndex key = SpectrumUtils.nearestPoint(comp, where, Double.MAX_VALUE, null);
               if (null != key) {
                  boolean isSel = doc.getSelectedClusters().stream().anyMatch(currKey -> currKey.equals(key));

                  // Pressing on an already selected peak does not start a selection drag, so the
                  // press can drive handleDrag for adjustment instead.
                  if (false == isSel) {
                     PeakSelectionLine pane = peakSelectionLine();
                     pane.beginDrag(evt);
                  }
               }
            }
         }
      });

      // A click with the primary button always starts a selection, even with shortcut held.
      setOnMouseClicked(evt -> {
         if (evt.getButton() == MouseButton.PRIMARY) {
            PeakSelectionLine pane = peakSelectionLine();
            pane.beginDrag(evt);
         }
      });
   }


   private void detachListeners() {
      OverlayLinesCustomizer doc = ((CustomizerController) getContext()).getDocumentStore();

      // Stop listening on the model.
      doc.removeListener(spectrumListener);

      // Each listener must be removed from the same source it was added to in registerListeners.
      doc.getOverlayListener().removeListener(peakListener);
      
      getRanges().removeListener(invalidationListener);
      
   }


   // Updates the ranges
   
   private void updateRanges() {

      OverlayLinesCustomizer doc = ((CustomizerController) getContext()).getDocumentStore();
      
      // Figure out what ranges to use.
      Compound comp = doc.getDataset();
      Spectrum2 sp = doc.getSpectrum();

      // Generate the point ranges that define the line.
      List<DoubleRange> ranges = Collections.<DoubleRange> emptyList();
      if (null != comp && null != sp) {
         ranges = comp.clusterIndices().mapToObj(val -> {

            DoubleRange ppmRange = comp.getRange(val, true);

            DoubleRange fullRange = sp.convert(Unit.PPM, Unit.PTS, ppmRange);
            // Each range is widened by one on each side; for example 100 to 200 points becomes 99
            // to 201.
            DoubleRange pixelRange = fullRange.shift(-1, 1);

            return pixelRange;
         }).collect(Collectors.toList());
      }

      // Replace the existing ranges.
      getRanges().setAll(ranges);
      // Called directly as well, since setAll with an unchanged list may not fire the invalidation
      // listener.
      registerListeners();
   }


   @Override
   protected void registerListeners() {
      super.registerListeners();

      OverlayLinesCustomizer doc = ((CustomizerController) getContext()).getDocumentStore();
      setSuppressed(null == doc.getSpectrum(), "no-spectrum");
      // Several reasons can be active at once; the overlay stays hidden until all are cleared.
      setSuppressed(getRanges().isEmpty(), "ranges-is-empty");

      Compound comp = doc.getDataset();
      setSuppressed(null == comp, "no-compound-loaded");
      setSuppressed(null != comp && comp.getType() != FitStyle.REGION_BASED, "sel-comp-isnt-regionbased");
   }


   //
   // WIDGET METHODS
   //

   /**
    * Process dragging of the range line. The drag is ignored if there is no spectrum,
    * no compound or no selected peak.
    * 
    * @param root
    *           the unused node that is hosting the selection drag.
    * @param anchor
    *           the mouse location where the drag started.
    * @param pt
    *           the current location of the drag.
    * @param data
    *           a {@link SpectrumUtils.WeightMap} object that was created on the first drag event.
    * @return the WeightMap object so that it may be reused on the next drag event.
    */
   @Override
   public Object drag(Node root, Point2D anchor, Point2D pt, Object data) {

      CustomizerController owner = (CustomizerController) getContext();

      // Both points are mapped to chart space so their differences are in chart units.
      anchor = getView().toBasePoint(anchor);
      pt = getView().toBasePoint(pt);

      SpectrumUtils.WeightMap output = null;

      OverlayLinesCustomizer doc = owner.getDocumentStore();

      // We need a spectrum and a compound to calculate the amplitudes.
      Spectrum2 sp = doc.getSpectrum();
      Compound comp = doc.getDataset();
      Set<CellIndex> keys = doc.getSelectedClusters();
      if (null != sp && null != comp && !keys.isEmpty()) {

         // A null data object marks the first drag event, when the weight map is built and the
         // commands are told it is a new drag.
         boolean first = null == data;

         if (first) {
            output = SpectrumUtils.normalizedWeights(comp, keys);
         } else {
            output = (SpectrumUtils.WeightMap) data;
         }

         // One command moves the centers by the horizontal and the amplitudes by the vertical
         // distance of the drag.
         owner.execute(Adjustment.ofPoints(owner, output, anchor, pt, first));
      }
      // Returns null when the drag is ignored, so the next event is again treated as the first.
      return output;
   }


   private PeakSelectionLine peakSelectionLine() {
      PeakSelectionLine line = (PeakSelectionLine) getView().lookup("#peak-selection-line");
      assert null != line;

      return line;
   }

   //
   // INSTANCE VARIABLES
   //

   private StateListener spectrumListener;
   private CompoundListener peakListener;
   private InvalidationListener invalidationListener;


}
