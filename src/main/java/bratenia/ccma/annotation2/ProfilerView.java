package bratenia.ccma.annotation2;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.graph.canvas.ZoomMenu;
import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.chart.gridlines.GridLines;
import bratenia.ccma.chart.labels.LabelBox;
import bratenia.ccma.a.c.c.path.DataPathWidget;
import bratenia.ccma.core.view.graph.path.ScrollView;
import bratenia.ccma.a.c.c.selection.RegionSelectionWidget;
import bratenia.ccma.a.c.c.selection.SelectRegionTool;
import bratenia.ccma.graph.animation.ZoomBox;
import bratenia.ccma.overlay.stack.StackSliderView;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.KeyNavigationAction;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * Main profiler graph; builds its child widgets in createChildren and disposes each one in
 * dispose.
 */
public final class ProfilerView extends PeakLineLayer {
  private GridLines chromatogramView;
  private RegionSelectionWidget peakListView;
  private LabelBox compoundListView;
  private DataPathWidget spectrumView;
  private LegendView legendView;
  private CompoundOverlay tooltipView;
  private CompoundSelectionRects axisView;
  private ClusterSelectionLine baselineView;
  private ClusterNavigatorTrack zoomBarView;
  private ScrollView scrollView;
  private ZoomBox statusView;
  private ToolbarView toolbarView;
  private StackSliderView overlayView;
  private ClusterAxisTriangles clusterTriangles;
  private SelectRegionTool settingsView;
  private final ProfilerWindow x;
  private PreferenceListener zoomSettingsListener;
    
  public ProfilerView(ProfilerWindow x) {
    super(x);
    this.x = x;
    Preconditions.checkArgument(this.x != null);

    // Applies the initial zoom preferences before any listener is registered.
    updateInsets();
    setContextMenu(new LocationFilterMenu(x));
    KeyNudge.install(this.x, this, (widget, combination) -> new KeyNavigationAction(this.x, combination));
  }
    
  @Override
  public void createChildren() {
    super.createChildren();
    // Z order decides stacking: higher values are drawn above lower ones; the toolbar and stack
    // slider share 92.
    registerListeners();
    
    chromatogramView = new GridLines(x);
    WidgetPane.setZOrder(chromatogramView, 15);
    getWidgets().add(chromatogramView);
    
    peakListView = new RegionSelectionWidget(x);
    peakListView.setContextMenu(new RegionPopupMenu(x));
    WidgetPane.setZOrder(peakListView, 20);
    getWidgets().add(peakListView);
    
    compoundListView = new GraphInfoLines(x);
    WidgetPane.setZOrder(compoundListView, 21);
    getWidgets().add(compoundListView);
    
    spectrumView = new SpecLineItem(x);
    WidgetPane.setZOrder(spectrumView, 22);
    getWidgets().add(spectrumView);
    
    legendView = new LegendView(x);
    WidgetPane.setZOrder(legendView, 30);
    getWidgets().add(legendView);
    
    tooltipView = new GhostLineLayer(x);
    WidgetPane.setZOrder(tooltipView, 40);
    getWidgets().add(tooltipView);
    
    axisView = new CompoundSelectionRects(x);
    WidgetPane.setZOrder(axisView, 41);
    getWidgets().add(axisView);
    
    baselineView = new ClusterSelectionLine(x);
    WidgetPane.setZOrder(baselineView, 42);
    getWidgets().add(baselineView);
    
    zoomBarView = new ClusterNavigatorTrack(x);
    WidgetPane.setZOrder(zoomBarView, 45);
    getWidgets().add(zoomBarView);

    scrollView = new ScrollView(x);
    WidgetPane.setZOrder(scrollView, 50);
    getWidgets().add(scrollView);

    statusView = new ZoomBox(x);
    WidgetPane.setZOrder(statusView, 80);
    getWidgets().add(statusView);
    
    toolbarView = new ToolbarView(x);
    WidgetPane.setZOrder(toolbarView, 92);
    getWidgets().add(toolbarView);
    
    overlayView = new StackSliderView(x);
    WidgetPane.setZOrder(overlayView, 92);
    getWidgets().add(overlayView);
    
    // The triangles sit at 93, above the toolbar layer, and look up "#compound-selection-line"
    // from the ghost line layer added earlier.
    clusterTriangles = new ClusterAxisTriangles(x);
    WidgetPane.setZOrder(clusterTriangles, 93);
    getWidgets().add(clusterTriangles);
    
    settingsView = new SelectRegionTool(x);
    WidgetPane.setZOrder(settingsView, 100);
    getWidgets().add(settingsView);
  }
  
  @Override
  public void dispose() {
    unregisterListeners();
    
    // The context menu set in the constructor is a LocationFilterMenu, which extends ZoomMenu.
    ZoomMenu menu = (ZoomMenu) getContextMenu(); 
    if (menu != null) {
      menu.refresh();
    }
    setContextMenu(null);
    KeyNudge.uninstall(this);
    chromatogramView.dispose();
    peakListView.dispose();
    compoundListView.dispose();
    spectrumView.dispose();
    legendView.dispose();
    tooltipView.dispose();
    baselineView.dispose();
    axisView.dispose();
    zoomBarView.dispose();
    scrollView.dispose();
    statusView.dispose();
    toolbarView.dispose();
    overlayView.dispose();
    clusterTriangles.dispose();
    settingsView.dispose();
    
    super.dispose();
  }

    /**
     * One listener is registered for all three zoom keys; the key test in the lambda filters the
     * notifications.
     */
    private void registerListeners() {
        zoomSettingsListener = (s) -> {
            if ("profiler.initial.zoom.left".equals(s) ||
                    "profiler.initial.zoom.right".equals(s) ||
                    "profiler.initial.zoom.enabled".equals(s)) {

                updateInsets();
            }
        };        
        Prefs.addListenerFor(zoomSettingsListener, "profiler.initial.zoom.enabled");
        Prefs.addListenerFor(zoomSettingsListener, "profiler.initial.zoom.left");
        Prefs.addListenerFor(zoomSettingsListener, "profiler.initial.zoom.right");
    }

    /**
     * Removing the listener by instance drops it for all three keys.
     */
    private void unregisterListeners() {
        Prefs.removeListener(zoomSettingsListener);
    }
    
    private void updateInsets() {
        // When initial zoom is disabled the zoom range is unbounded.
        DoubleRange range = DoubleRange.INFINITE;
        if (Prefs.getBoolean("profiler.initial.zoom.enabled")) {
            final double left = Prefs.getDouble("profiler.initial.zoom.left");
            final double right = Prefs.getDouble("profiler.initial.zoom.right");
            // Left and right are used as given, with no check of their order.
            range = new DoubleRange(left, right);            
        }
        getZoomModel().setRange(range);
    }
    
}
