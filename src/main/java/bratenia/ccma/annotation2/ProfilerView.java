/*
 * Sets up the profiler graph. The constructor applies the initial zoom range from preferences,
 * installs LocationFilterMenu as the context menu and binds key nudges to KeyNavigationAction.
 * createChildren adds the layered widgets, each with an explicit z-order, and registers a
 * preference listener so later changes to the three initial-zoom keys reset the zoom range.
 * dispose undoes all of this, removing the listener first.
 */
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
  /**
   * Each child field is assigned in createChildren and disposed in dispose, so dispose expects
   * createChildren to have run.
   */
  private GridLines gridLines;
  private RegionSelectionWidget regionSelection;
  private LabelBox infoLines;
  private DataPathWidget specLine;
  private LegendView legendView;
  private CompoundOverlay ghostLine;
  private CompoundSelectionRects selectionRects;
  private ClusterSelectionLine selectionLine;
  private ClusterNavigatorTrack navigatorTrack;
  private ScrollView scrollView;
  private ZoomBox zoomBox;
  private ToolbarView toolbarView;
  private StackSliderView stackSlider;
  private ClusterAxisTriangles clusterTriangles;
  private SelectRegionTool selectRegionTool;
  private final ProfilerWindow window;
  private PreferenceListener zoomSettingsListener;
    
  public ProfilerView(ProfilerWindow window) {
    super(window);
    this.window = window;
    Preconditions.checkArgument(this.window != null);

    // Applies the zoom preferences at once; the listener that re-applies them exists only after
    // createChildren.
    updateZoomRange();
    setContextMenu(new LocationFilterMenu(window));
    // The factory builds a new KeyNavigationAction for each key combination, bound to this window.
    KeyNudge.install(this.window, this, (widget, combination) -> new KeyNavigationAction(this.window, combination));
  }
    
  @Override
  public void createChildren() {
    super.createChildren();
    // The preference listener is registered after the base children exist and before this class
    // adds its own widgets.
    registerListeners();
    
    gridLines = new GridLines(window);
    // Z-orders run from 15 for the grid lines to 100 for the region selection tool; toolbarView
    // and stackSlider share 92.
    WidgetPane.setZOrder(gridLines, 15);
    getWidgets().add(gridLines);
    
    regionSelection = new RegionSelectionWidget(window);
    regionSelection.setContextMenu(new RegionPopupMenu(window));
    WidgetPane.setZOrder(regionSelection, 20);
    getWidgets().add(regionSelection);
    
    infoLines = new GraphInfoLines(window);
    WidgetPane.setZOrder(infoLines, 21);
    getWidgets().add(infoLines);
    
    specLine = new SpecLineItem(window);
    WidgetPane.setZOrder(specLine, 22);
    getWidgets().add(specLine);
    
    legendView = new LegendView(window);
    WidgetPane.setZOrder(legendView, 30);
    getWidgets().add(legendView);
    
    ghostLine = new GhostLineLayer(window);
    WidgetPane.setZOrder(ghostLine, 40);
    getWidgets().add(ghostLine);
    
    selectionRects = new CompoundSelectionRects(window);
    WidgetPane.setZOrder(selectionRects, 41);
    getWidgets().add(selectionRects);
    
    selectionLine = new ClusterSelectionLine(window);
    WidgetPane.setZOrder(selectionLine, 42);
    getWidgets().add(selectionLine);
    
    navigatorTrack = new ClusterNavigatorTrack(window);
    WidgetPane.setZOrder(navigatorTrack, 45);
    getWidgets().add(navigatorTrack);

    scrollView = new ScrollView(window);
    WidgetPane.setZOrder(scrollView, 50);
    getWidgets().add(scrollView);

    zoomBox = new ZoomBox(window);
    WidgetPane.setZOrder(zoomBox, 80);
    getWidgets().add(zoomBox);
    
    toolbarView = new ToolbarView(window);
    WidgetPane.setZOrder(toolbarView, 92);
    getWidgets().add(toolbarView);
    
    stackSlider = new StackSliderView(window);
    WidgetPane.setZOrder(stackSlider, 92);
    getWidgets().add(stackSlider);
    
    // Its constructor attaches its listeners at once, and its dispose call below detaches them.
    clusterTriangles = new ClusterAxisTriangles(window);
    WidgetPane.setZOrder(clusterTriangles, 93);
    getWidgets().add(clusterTriangles);
    
    selectRegionTool = new SelectRegionTool(window);
    WidgetPane.setZOrder(selectRegionTool, 100);
    getWidgets().add(selectRegionTool);
  }
  
  @Override
  public void dispose() {
    // The preference listener goes first so no zoom update runs during teardown.
    unregisterListeners();
    
    // The constructor installed a LocationFilterMenu, a ZoomMenu subclass, so the cast holds; the
    // null check covers a menu that is already cleared.
    ZoomMenu menu = (ZoomMenu) getContextMenu(); 
    if (menu != null) {
      menu.dispose();
    }
    setContextMenu(null);
    KeyNudge.uninstall(this);
    gridLines.dispose();
    regionSelection.dispose();
    infoLines.dispose();
    specLine.dispose();
    legendView.dispose();
    ghostLine.dispose();
    selectionLine.dispose();
    selectionRects.dispose();
    navigatorTrack.dispose();
    scrollView.dispose();
    zoomBox.dispose();
    toolbarView.dispose();
    stackSlider.dispose();
    clusterTriangles.dispose();
    selectRegionTool.dispose();
    
    // Runs last, after every child widget has been disposed.
    super.dispose();
  }

    private void registerListeners() {
        zoomSettingsListener = (s) -> {
            // Only the three initial-zoom keys trigger updateZoomRange; any other key reaching the
            // listener is ignored.
            if ("profiler.initial.zoom.left".equals(s) ||
                    "profiler.initial.zoom.right".equals(s) ||
                    "profiler.initial.zoom.enabled".equals(s)) {

                updateZoomRange();
            }
        };        
        Prefs.addListenerFor(zoomSettingsListener, "profiler.initial.zoom.enabled");
        Prefs.addListenerFor(zoomSettingsListener, "profiler.initial.zoom.left");
        Prefs.addListenerFor(zoomSettingsListener, "profiler.initial.zoom.right");
    }

    private void unregisterListeners() {
        Prefs.removeListener(zoomSettingsListener);
    }
    
    private void updateZoomRange() {
        // With the zoom preference disabled, the range stays DoubleRange.INFINITE; otherwise it is
        // built from the left and right values exactly as stored.
        DoubleRange range = DoubleRange.INFINITE;
        if (Prefs.getBoolean("profiler.initial.zoom.enabled")) {
            final double left = Prefs.getDouble("profiler.initial.zoom.left");
            final double right = Prefs.getDouble("profiler.initial.zoom.right");
            range = new DoubleRange(left, right);            
        }
        getZoomModel().setRange(range);
    }
    
}
