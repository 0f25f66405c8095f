/*
 * Draws a box spanning the positions of the selected peaks, padded by the widths of the two
 * outermost peaks, and lets a drag on it change the widths of those peaks. At construction it
 * finds the PeakSelectionLine by its id in the view, registers itself as a dependent, and
 * refreshes on compound, peak-selection and adding-mode changes. updateContent refills the peaks
 * list from the selection and computes the box. computeAt builds its width command from that list,
 * so a drag acts on the selection as of the last update.
 */
package bratenia.ccma.b.compoundline;

import bratenia.ccma.core.view.graph.selection.PeakSelectionRectangle;
import bratenia.ccma.graph.animation.ZoomBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.adjust.AdjustPeakWidthsCommand;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Displays the range covered by the currently selected peaks
 */
final class PeakRangeBox extends PointerMarker implements PeakSelectionRectangle {
    
    private final CustomizerController app;
    /**
     * Snapshot of the selection taken by updateContent and read by computeAt. While it is empty,
     * drags do nothing.
     */
    private final List<CellIndex> peaks = new ArrayList<>();
    
    /** Listens for changes to the compounds and selections */
    private StateListener listener;
    
    PeakRangeBox(CustomizerController app)
    {
        super(app);
        this.app = app;
        this.setLineId(OverlayLinesCustomizer.LineId.SEL_LINE_ID);
        addListeners();
    }
    
    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }
    
    private void addListeners()
    {
        PeakSelectionLine peakLine = getSelectionLine();
        // Construction throws IllegalArgumentException when the view holds no widget with the
        // selection line's id.
        Preconditions.checkArgument(peakLine != null);
        peakLine.addDependent(this);
        
        // Listen for model changes requiring an update
        listener = (changeFlags) -> {
            requestRefresh();
        };
        this.getEventBus().addListener(listener,
                                       OverlayLinesCustomizer.Change.COMPOUND,
                                       OverlayLinesCustomizer.Change.SELECTED_PEAKS_CS,
                                       OverlayLinesCustomizer.Change.ADDING_MODE_CS
        );
    }
    
    private void removeListeners()
    {
        // The selection line is looked up again here, so it must still be in the view when this
        // widget is disposed.
        this.getSelectionLine().removeDependent(this);
        this.getEventBus().removeListener(listener);
    }
    
    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        // The event bus is used as the document store, so the cast fails if the bus is anything
        // else.
        OverlayLinesCustomizer lines = (OverlayLinesCustomizer) this.getEventBus();
        setSuppressed(lines.getDataset() == null, "no-peakcomp-loaded");
        setSuppressed(lines.getSelectedClusters().isEmpty(), "no-peaks-selected");
        setSuppressed(lines.isAddingMode(), "adding-mode-active");
    }
    
    @Override
    protected Object computeAt(double visibleX1,
                               double visibleX2,
                               boolean firstEvent,
                               Object currentState)
    {
        OverlayLinesCustomizer lines = app.getDocumentStore();
        ZoomBase zoom = app.getCompoundLinePanel();
        Compound ds = lines.getDataset();
        // Returning null issues no command and leaves the drag state null for the next event.
        if(ds == null || peaks.isEmpty()) {
            return null;
        }
        
        // Only the x values are converted, because the drag runs along the axis.
        double baseX1 = zoom.toVisibleCoordinate(visibleX1, true);
        double baseX2 = zoom.toVisibleCoordinate(visibleX2, true);
        
        // Drag is horizontally parallel to axis; y doesn't matter
        Point2D basePoint1 = new Point2D(baseX1, Double.NaN),
            basePoint2 = new Point2D(baseX2, Double.NaN);
        
        // Extract widths from selected peaks
        Map<CellIndex, Double> peakMap = Maps.newHashMap();
        // Each selected peak's current width is recorded as the starting point for the width
        // adjustment.
        for(CellIndex p: peaks) {
            peakMap.put(p, ds.getWidth(p));
        }
        
        // Adjust widths to fit dragged points
        AdjustPeakWidthsCommand cmd = AdjustPeakWidthsCommand.createFromWidthRange(app, peakMap, basePoint1, basePoint2, firstEvent, (currentState == null));
        app.execute(cmd);
        return Boolean.TRUE;
    }
    
    @Override
    protected void updateContent()
    {
        // Get visible range of selected peaks
        OverlayLinesCustomizer lines = app.getDocumentStore();
        Set<CellIndex> peakSel = lines.getSelectedClusters();
        Compound ds = lines.getDataset();
        
        // The list is cleared on every update so that peaks dropped from the selection are not
        // adjusted by a later drag.
        peaks.clear();
        if(ds == null || peakSel.isEmpty()) {
            this.setBounds((Rectangle2D) null);
        } else {
            assert ds != null;
            Spectrum2 spec = lines.getSpectrum();
            assert spec != null;
            
            double baseX1 = Double.POSITIVE_INFINITY,
                baseX2 = Double.NEGATIVE_INFINITY;
            double pad1 = 0, pad2 = 0;
            
            // Tracks the smallest and largest PTS position and takes each pad from the peak that
            // set that extreme; on a tie the earlier peak is kept. For peaks at 100 (width 2) and
            // 140 (width 3) with scale 1.5, pad1 is 3 and pad2 is 4.5, giving padded ends of 97
            // and 144.5.
            for(CellIndex peak: peakSel) {
                peaks.add(peak);
                double visX = ds.getPosition(peak);
                double baseX = spec.convert(Unit.PPM, Unit.PTS, visX);
                if(baseX < baseX1) {
                    baseX1 = baseX;
                    pad1 = ds.getWidth(peak) * spec.getScaleFactor();
                }
                if(baseX > baseX2) {
                    baseX2 = baseX;
                    pad2 = ds.getWidth(peak) * spec.getScaleFactor();
                }
            }
            ZoomBase zoom = app.getCompoundLinePanel();
            double paddedX1 = baseX1 - 1.0 * pad1;
            double paddedX2 = baseX2 + 1.0 * pad2;
            
            // The box height is the lower value of the selection line's data range for the
            // unpadded extremes.
            DoubleRange bounds = getSelectionLine().toDataRange(baseX1, baseX2);
            double height = bounds.lowerValue();
            
            // The padded ends go to base coordinates, are widened by two line widths on each side
            // there, and then go back to visible coordinates.
            double visX1 = zoom.toBaseCoordinate(paddedX1, true);
            double visX2 = zoom.toBaseCoordinate(paddedX2, true);
            
            double left = zoom.toVisibleCoordinate(visX1 - 2 * LINE_WIDTH, true);
            double right = zoom.toVisibleCoordinate(visX2 + 2 * LINE_WIDTH, true);
            // The box starts at y = 0 and its width is right minus left.
            this.setBounds(new Rectangle2D(left, 0, right - left, height));
        }
        super.updateContent();
    }
    
    private PeakSelectionLine getSelectionLine()
    {
        // Finds the line by the id set in PeakSelectionLine's constructor. The cast fails if
        // another widget type carries that id.
        return (PeakSelectionLine) this.getView().lookup("#peak-selection-line");
    }
}
