/*
 * Draws the shape of the selected peaks, built by PeakListBuilder and cached until the next
 * refresh, and turns clicks and drags on it into selection changes and position adjustments. The
 * last clicked peak is kept in selectedPeak as the anchor for shift-click ranges, and the model
 * listener moves or drops that anchor when the compound, selection or selection mode changes. A
 * second click handler on the whole view clears the selection when a still primary click hits no
 * widget. The widget's id is how PeakRangeBox finds it. All listeners and handlers are attached in
 * the constructor and removed in dispose.
 */
package bratenia.ccma.b.compoundline;

import bratenia.ccma.graph.animation.ZoomBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.graph.node.StyledGraphNode;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.PeakActionMenu;
import bratenia.ccma.adjust.Adjustment;
import bratenia.ccma.sensitivity.select.ClearSelectionTask;
import bratenia.ccma.sensitivity.select.SelectAllTask;
import bratenia.ccma.sensitivity.select.SelectCellRangeTask;
import bratenia.ccma.sensitivity.select.SelectCellsTask;
import bratenia.ccma.sensitivity.select.SelectIndicesTask;
import bratenia.ccma.sensitivity.select.SelectRangeTask;
import bratenia.ccma.b.b.a.action.TogglePeakSelectionAction;
import bratenia.ccma.b.b.a.action.ToggleClusterSelectionAction;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Set;
import java.util.SortedSet;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * @see PeakRangeBox
 */
final class PeakSelectionLine extends AbstractPathWidget {
    
    /**
     * Shared controller, used for the document store, the compound line panel and command
     * execution.
     */
    private final CustomizerController app;
    
    /** Cached shape, cleared whenever a refresh is requested */
    private LineView cachedShape = null;
    
    /** The last peak selected by a click */
    private CellIndex selectedPeak = null;
    
    /** Listens for changes to the model */
    private StateListener modelListener;
    /** Listens for changes to the selected line's points */
    private CompoundListener dataListener;
    /**  Listens for click events to the peak selection line */
    private MouseHandler     mouseClickedHandler;
    /** Catches click across entire graph if no widget on top is clicked */
    private MouseHandler     selectionClickHandler;
    
    PeakSelectionLine(CustomizerController app)
    {
        super(app, true);
        this.app = app;
        this.setFillLevel(StyledGraphNode.FillLevel.HEAVY_ALPHA);
        this.setStyleFlags(StyledGraphNode.StyleFlag.THICK);
        // PeakRangeBox looks the line up by this id, so renaming it breaks that lookup.
        this.setId("peak-selection-line");
        this.setLineId(OverlayLinesCustomizer.LineId.SEL_LINE_ID);
        this.setHighlighted(true);
        this.setContextMenu(new PeakActionMenu(app, false));
        
        addListeners();
    }
    
    @Override
    public void dispose()
    {
        removeListeners();
        // The context menu set in the constructor is released here along with the listeners.
        this.setContextMenu((ContextMenu) null);
        super.dispose();
    }
    
    void setSelectedPeak(CellIndex selectedPeak)
    {
        if(!ObjectUtils.equal(this.selectedPeak, selectedPeak)) {
            this.selectedPeak = selectedPeak;
        }
    }
    
    private void addListeners()
    {
        OverlayLinesCustomizer lines = app.getDocumentStore();
        
        // Listen for model changes requiring an update
        modelListener = (Object changeFlags) -> {
            //  Compound added or removed; spectrum added or removed; Peak cluster set changed
            if(changeFlags == GraphSettings.ChangeKind.SPECTRUM || changeFlags == OverlayLinesCustomizer.Change.COMPOUND || changeFlags == OverlayLinesCustomizer.Change.SELECTED_PEAKS_CS) {
                // Spectrum, compound and peak-selection changes rebuild the shape, while a
                // selection-mode change only resets the anchor below.
                requestRefresh();
            }
            
            // If selections have changed, update the view to match
            Set<CellIndex> selected = lines.getSelectedClusters();
            // A new compound drops the anchor, since its peak indices no longer apply.
            if(changeFlags == OverlayLinesCustomizer.Change.COMPOUND) {
                setSelectedPeak((CellIndex) null);
            } else if(changeFlags == OverlayLinesCustomizer.Change.SELECTED_PEAKS_CS) {
                OverlayLinesCustomizer.SelectionMode2 mode = lines.getSelectionMode();
                // In peak mode the anchor follows the selection only when exactly one peak is
                // selected.
                if(mode == OverlayLinesCustomizer.SelectionMode2.PEAK && selected.size() == 1) {
                    setSelectedPeak(Iterables.getFirst(selected, null));
                } else if (mode == OverlayLinesCustomizer.SelectionMode2.CLUSTER) {
                    // In cluster mode the first selected peak is set as the anchor in the
                    // iteration where it is seen, and the loop stops at the first peak from
                    // another cluster.
                    boolean flag = true;
                    CellIndex peak = null;
                    for(CellIndex p: selected) {
                        int index = p.getIndex();
                        if(peak == null) {
                            peak = p;
                        } else if(peak.getIndex() != index) {
                            flag = false;
                            break;
                        }
                        if( flag && peak != null) {
                            setSelectedPeak(peak);
                        }
                    }
                }
                
                // Forget the remembered peak once it is no longer part of the selection
                if(selectedPeak != null && !selected.contains(selectedPeak)) {
                    setSelectedPeak((CellIndex) null);
                }
            } else if(OverlayLinesCustomizer.Change.SELECTION_MODE.equals(changeFlags)) {
                // Switching the selection mode drops the anchor, because shift ranges are measured
                // in different units in each mode.
                setSelectedPeak((CellIndex) null);
            }
        };
        lines.addListener(modelListener,
                          GraphSettings.ChangeKind.SPECTRUM,
                          OverlayLinesCustomizer.Change.COMPOUND,
                          OverlayLinesCustomizer.Change.SELECTED_PEAKS_CS,
                          OverlayLinesCustomizer.Change.SELECTION_MODE
        );
        
        // Listen for changes to peak range, midpoint
        dataListener = new SelectionListenerAdapter() {
            @Override
            public void peaksChanged(int clusterId, boolean empty) {
                // The shape is rebuilt only when the changed cluster is among the selected line
                // ids.
                if(app.getDocumentStore().getSelectedLineIds().contains(clusterId)) {
                    requestRefresh();
                }
                // The anchor is dropped when a change reported for its own cluster has the empty
                // flag false.
                if(!empty && selectedPeak != null && clusterId == selectedPeak.getIndex()) {
                    setSelectedPeak((CellIndex) null);
                }
            }
            
            @Override
            public void positionChanged(int cluster, int peak) {
                refreshIfSelected(cluster, peak);
            }
            
            @Override
            public void widthChanged(int cluster, int peak) {
                refreshIfSelected(cluster, peak);
            }
            
            @Override
            public void peakAddedOrRemoved(int cluster, int peak, boolean movedPeriod) {
                refreshIfSelected(cluster, peak);
            }
            
            @Override
            public void heightChanged(int cluster, int peak) {
                refreshIfSelected(cluster, peak);
            }
            
            private void refreshIfSelected(int cluster, int peak) {
                // The membership test builds a new CellIndex, so it depends on CellIndex comparing
                // by cluster and peak values.
                if(app.getDocumentStore().getSelectedClusters().contains(new CellIndex(cluster, peak))) {
                    requestRefresh();
                }
            }
        };
        
        lines.getOverlayListener().addListener(false, dataListener);
        mouseClickedHandler = (MouseEvent e) -> {
            // Clicks for which isNear is false go to beginDrag, which turns them into selection
            // changes.
            if(!this.isNear(e.getX())) {
                this.beginDrag(e);
            }
        };
        // Listen for clicks and pass them on to allow peaks to be selected
        this.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseClickedHandler);
        
        // If a click happens and no widget is overlapped, deselect all peaks
        selectionClickHandler = (MouseEvent e) -> {
            // isStillSincePress keeps drags from clearing the selection, and the widget test
            // leaves clicks on any widget to that widget.
            if(e.isStillSincePress() && e.getButton() == MouseButton.PRIMARY && getView().widgetAt(e, false) == null) {
                app.execute(new ClearSelectionTask(app));
            }
        };
        getView().addEventHandler(MouseEvent.MOUSE_CLICKED, selectionClickHandler);
    }
    
    private void removeListeners()
    {
        OverlayLinesCustomizer lines = app.getDocumentStore();
        lines.removeListener(modelListener);
        lines.getOverlayListener().removeListener(dataListener);
        this.removeEventHandler(MouseEvent.MOUSE_CLICKED, mouseClickedHandler);
        getView().removeEventHandler(MouseEvent.MOUSE_CLICKED, selectionClickHandler);
    }
    
    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        OverlayLinesCustomizer lines = app.getDocumentStore();
        // The line is hidden without a dataset or a selection, and separately without a spectrum.
        setSuppressed(lines.getDataset() == null || lines.getSelectedClusters().isEmpty(), "peaks-not-selected");
        setSuppressed(lines.getSpectrum() == null, "no-spectrum-available");
    }
    
    @Override
    protected void requestRefresh()
    {
        // The cache is dropped before the base refresh so that the next getModel call rebuilds the
        // shape.
        cachedShape = null;
        super.requestRefresh();
    }
    
    @Override
    public LineView getModel(DoubleRange widgetRange)
    {
        // widgetRange is not used: the shape is built from the whole selection once per refresh.
        if(cachedShape == null) {
            OverlayLinesCustomizer lines = app.getDocumentStore();
            Compound ds = lines.getDataset();
            SortedSet<CellIndex> peaks = lines.getSelectedClusters();
            this.cachedShape = new PeakListBuilder(ds, peaks, getContext());
        }
        return this.cachedShape;
    }
    @Override
    public Object onWidgetDragged(Node clickedNode,
                                  Point2D firstPoint,
                                  Point2D currentPoint,
                                  Object peaksState)
    {
        // Convert input mouse coordinates to visible space, since all calculations use visible
        ZoomBase zoomFn = app.getCompoundLinePanel();
        Point2D v1 = zoomFn.toVisiblePoint(firstPoint);
        Point2D v2 = zoomFn.toVisiblePoint(currentPoint);
        
        SpectrumUtils.WeightMap map = null;
        OverlayLinesCustomizer lines = app.getDocumentStore();
        Spectrum2 spec = lines.getSpectrum();
        Compound ds = lines.getDataset();
        Set<CellIndex> sels = lines.getSelectedClusters();
        
        if(spec != null && ds != null && !sels.isEmpty()) {
            // The weights are computed only on the first drag event and then passed back through
            // peaksState. Every later event reuses the same map, even as the peaks move.
            boolean firstEvent = (peaksState == null);
            if(firstEvent) {
                map = SpectrumUtils.normalizedWeights(ds, sels);
            } else {
                map = (SpectrumUtils.WeightMap) peaksState;
            }
            
            Adjustment shiftCmd = Adjustment.ofPoints(app, map, v1, v2, firstEvent);
            app.execute(shiftCmd);
        }
        // Returns null when the spectrum, dataset or selection is missing, so the next event is
        // again treated as the first one.
        return map;
    }
    
    protected void beginDrag(MouseEvent me)
    {
        assert me.getEventType() == MouseEvent.MOUSE_CLICKED || me.getEventType() == MouseEvent.MOUSE_PRESSED;
        // Only the primary button counts, and either a press or a click without movement since the
        // press.
        boolean singleClick = me.getButton() == MouseButton.PRIMARY && (me.getEventType() == MouseEvent.MOUSE_PRESSED || me.isStillSincePress());
        if(!singleClick) {
            return;
        }
        
        OverlayLinesCustomizer lines = app.getDocumentStore();
        ZoomBase zoomFn = app.getCompoundLinePanel();
        Point2D click = zoomFn.toVisiblePoint(new Point2D(me.getX(), me.getY()));
        Spectrum2 spec = lines.getSpectrum();
        Compound ds = lines.getDataset();
        
        if(spec == null || ds == null) {
            return;
        }
        
        // The click x is converted from PTS to PPM. With a Double.MAX_VALUE limit, the nearest
        // peak is chosen however far away it is.
        double x = spec.convert(Unit.PTS, Unit.PPM, click.getX());
        CellIndex index = SpectrumUtils.nearestPoint(ds, x, Double.MAX_VALUE, null);
        
        // If there aren't any peaks, we don't have anything to select.
        if(index == null) {
            return;
        }
        
        // Alt or meta clicks are ignored. Shift is checked before shortcut, so shift with shortcut
        // acts as a shift click.
        if(!me.isAltDown() && !me.isMetaDown()) {
            if(me.isShiftDown()) {
                handleShiftClick(me, index);
            } else if(me.isShortcutDown()) {
                handleShortcutClick(me, index);
            } else {
                handlePeakClick(me, index);
            }
        }
    }

    // Handles mouse click events when no modifier key is detected
    private void handlePeakClick(MouseEvent me, CellIndex selectedPeak)
    {
        Preconditions.checkArgument(me != null && selectedPeak != null);
        OverlayLinesCustomizer lines = app.getDocumentStore();
        OverlayLinesCustomizer.SelectionMode2 mode = lines.getSelectionMode();
        int clusterId = selectedPeak.getIndex();
        
        // Since no modifiers are operating, replace the current selection
        if(me.getClickCount() == 1) {
            // A single click replaces the selection. In cluster mode it selects the clicked
            // cluster, and in peak mode it clears both selections first and then selects the
            // single peak.
            if(mode == OverlayLinesCustomizer.SelectionMode2.CLUSTER) {
                app.execute(new SelectIndicesTask(app, clusterId));
                setSelectedPeak(selectedPeak);
            } else {
                lines.setSelectedClusters((Set<CellIndex>) null);
                lines.setSelectedLineIds((Set<Integer>) null);
                app.execute(new SelectCellsTask(app, selectedPeak));
                setSelectedPeak(selectedPeak);
            }
        } else if(me.getClickCount() == 2) {
            // A double click widens the selection by one level: to everything in cluster mode, or
            // to the clicked cluster in peak mode.
            if(mode == OverlayLinesCustomizer.SelectionMode2.CLUSTER) {
                app.execute(new SelectAllTask(app));
            } else {
                app.execute(new SelectIndicesTask(app, clusterId));
            }
        } else if(me.getClickCount() == 3) {
            SelectAllTask task = new SelectAllTask(app);
            app.execute(task);
        }
        // The event is consumed for every click count, including counts above three, which select
        // nothing.
        me.consume();
    }

    // Handles mouse click events if the shortcut key is detected
    private void handleShortcutClick(MouseEvent me, CellIndex selectedPeak)
    {
        Preconditions.checkArgument(me != null && selectedPeak != null);
        OverlayLinesCustomizer lines = app.getDocumentStore();
        OverlayLinesCustomizer.SelectionMode2 mode = lines.getSelectionMode();
        int index = selectedPeak.getIndex();

        // In cluster mode the toggle receives the cluster index, otherwise the full CellIndex; in
        // both cases the clicked peak becomes the anchor.
        if(mode == OverlayLinesCustomizer.SelectionMode2.CLUSTER) {
            app.execute(new TogglePeakSelectionAction(app, index));
            setSelectedPeak(selectedPeak);
        } else {
            app.execute(new ToggleClusterSelectionAction(app, selectedPeak));
            setSelectedPeak(selectedPeak);
        }
        me.consume();
    }

    // Handles mouse click events if the shift key is detected
    private void handleShiftClick(MouseEvent me, CellIndex selectedPeak)
    {
        Preconditions.checkArgument(me != null && selectedPeak != null);
        OverlayLinesCustomizer lines = app.getDocumentStore();
        OverlayLinesCustomizer.SelectionMode2 mode = lines.getSelectionMode();
        int index = selectedPeak.getIndex();
        // With an anchor, a range from the anchor to the clicked peak is selected and the anchor
        // is kept, so repeated shift clicks extend from the same start. For example, anchor
        // cluster 2 and a click in cluster 5 give SelectRangeTask(2, 5).
        if (mode == OverlayLinesCustomizer.SelectionMode2.CLUSTER)  {
            if(this.selectedPeak != null) {
                app.execute(new SelectRangeTask(app, this.selectedPeak.getIndex(), index));
            } else {
                app.execute(new SelectIndicesTask(app, index));
                setSelectedPeak(selectedPeak);
            }
        } else {
            if(this.selectedPeak != null) {
                app.execute(new SelectCellRangeTask(app, this.selectedPeak, selectedPeak));
            } else {
                // Without an anchor, a shift click acts like a plain selection and makes the
                // clicked peak the anchor.
                app.execute(new SelectCellsTask(app, selectedPeak));
                setSelectedPeak(selectedPeak);
            }
        }

        me.consume();
    }
}
