/*
 * Draws a pair of range lines over the extent of one peak cluster, and only when the selection
 * covers every peak of exactly one cluster. The constructor attaches a store listener and a
 * selection listener, and both only call requestRefresh. updateContent then rebuilds the range
 * from the store's dataset, selection and spectrum, converting the cluster's PPM bounds to PTS.
 * Dragging a handle turns the pixel delta into a visible-space distance and executes a
 * TransformAction through the controller. dispose detaches both listeners before the base class is
 * disposed.
 */
package bratenia.ccma.b.compoundline;

import bratenia.ccma.graph.animation.ZoomBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.c.c.axis.BandSelector;
import bratenia.ccma.a.c.c.axis.RangeHandle;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.adjust.TransformAction;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Displays lines at each end of the active peak cluster
 */
final class ClusterRangeLine extends BandSelector {
    /**
     * Shared controller, used for the document store, the compound line panel and command
     * execution.
     */
    private final CustomizerController app;
    
    /** Listens for model changes requiring a refresh */
    private StateListener listener;

    /** Listens for peak additions and removals */
    private CompoundListener dataListener;
    
    ClusterRangeLine(CustomizerController app)
    {
        super(app, true);
        this.app = app;
        this.setLineId(OverlayLinesCustomizer.LineId.SEL_LINE_ID);
    
        addListeners();
    }

    @Override
    public void dispose()
    {
        // Listeners are detached first so that no store notification reaches this widget after the
        // base class has released it.
        removeListeners();
        super.dispose();
    }
    
    private void addListeners()
    {
        // Refresh whenever the model changes
        this.listener = (changeFlags) -> {
            requestRefresh();
        };
        
        final OverlayLinesCustomizer lines = app.getDocumentStore();
        lines.addListener(this.listener,
                          OverlayLinesCustomizer.Change.COMPOUND,
                          GraphSettings.ChangeKind.SPECTRUM,
                          OverlayLinesCustomizer.Change.ADDING_MODE_CS,
                          OverlayLinesCustomizer.Change.SELECTED_CLUSTERS_CS,
                          OverlayLinesCustomizer.Change.SELECTED_PEAKS_CS
        );
    
        // Listen for changes to the selected line positions
        dataListener = new SelectionListenerAdapter() {
            @Override
            public void centerExpnChanged(int lineId) {
                // Only lines in the current selection affect the drawn cluster range, so changes
                // to other lines are ignored.
                if(lines.getSelectedLineIds().contains(lineId)) {
                    requestRefresh();
                }
            }

            @Override
            public void widthExpnChanged(int lineId) {
                if(lines.getSelectedLineIds().contains(lineId)) {
                    requestRefresh();
                }
            }
        };
        
        lines.getOverlayListener().addListener(false, dataListener);
    }
    
    private void removeListeners()
    {
        final OverlayLinesCustomizer lines = app.getDocumentStore();
        // Removal relies on the same listener instances kept in the fields by addListeners.
        lines.removeListener(this.listener);
        lines.getOverlayListener().removeListener(dataListener);
    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        OverlayLinesCustomizer lines = app.getDocumentStore();
        // The widget is hidden when no cluster is selected, when no dataset is loaded, or when
        // adding mode is on, and each check uses its own reason key.
        this.setSuppressed(lines.getSelectedClusters().isEmpty(), "no-clusters-selected");
        this.setSuppressed(lines.getDataset() == null, "no-compound-loaded");
        this.setSuppressed(lines.isAddingMode(), "in-adding-mode");
    }

    @Override
    protected void applyDelta(RangeHandle which,
                              double delta,
                              boolean indicateEverything,
                              boolean removeIndicators)
    {
        final ZoomBase grfxFn = app.getCompoundLinePanel();
        // The delta is measured as the difference of two converted points, so any fixed offset in
        // the conversion cancels. If the conversion were v = 10 + 2p, a delta of 5 gives 20 - 10 =
        // 10.
        final double delta1 = grfxFn.toVisibleCoordinate(0, true);
        final double delta2 = grfxFn.toVisibleCoordinate(delta, true);
        final double deltaX = delta2 - delta1;
        
        final TransformAction cmd = TransformAction.ofRange(app, deltaX, indicateEverything, removeIndicators);
        app.execute(cmd);
    }
    
    @Override
    protected void updateContent()
    {
        OverlayLinesCustomizer lines = app.getDocumentStore();
        final Set<CellIndex> sels = lines.getSelectedClusters();
        final Compound ds = lines.getDataset();
        final Spectrum2 spec = lines.getSpectrum();
        final List<DoubleRange> ranges = Lists.newLinkedList();
        
        // With no dataset or no spectrum, the list stays empty and setAll below removes every
        // range.
        if(ds != null && spec != null) {
            int index = -1;
            int nCls = 0, nPks = 0;
            // Counts distinct cluster indices as they change from one selected peak to the next,
            // so peaks of one cluster must come out next to each other. The loop stops once a
            // second cluster is seen. For a selection of (3,0) and (3,1), nCls is 1 and nPks is 2.
            for(CellIndex sel: sels) {
                if(nCls > 1) {
                    break;
                } else if(index != sel.getIndex()) {
                    index = sel.getIndex();
                    ++nCls;
                }
                ++nPks;
            }
            
            if(nCls == 1) {
                assert index != -1;
                // The range is drawn only if every peak of the cluster is selected. With cluster 3
                // holding 3 peaks and 2 of them selected, a null entry is added instead.
                if(((PeakClusterSet) ds).getPeakCount(index) == nPks) {
                    final DoubleRange r = ds.getClusterRange(index);
                    // An infinite cluster range has no finite PTS bounds, so it is replaced by a
                    // null entry.
                    if(!r.isInfinite()) {
                        final double x1 = spec.convert(Unit.PPM, Unit.PTS, r.lowerValue());
                        final double x2 = spec.convert(Unit.PPM, Unit.PTS, r.upperValue());
                        ranges.add(new DoubleRange(x1, x2));
                    } else {
                        ranges.add(null);
                    }
                } else {
                    ranges.add(null);
                }
            } else {
                ranges.add(null);
            }
        }
        
        // The ranges must be stored before the base update so that the base class draws the new
        // values.
        getRanges().setAll(ranges);
        super.updateContent();
    }
}
