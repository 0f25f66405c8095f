/*
 * Draws the cluster axis triangles on the profiler graph. There is one horizontal marker per
 * cluster of the selected compound, spanning its outermost peaks plus a margin, and one vertical
 * marker as tall as the tallest relevant cluster. Listeners attached in the constructor request a
 * refresh when the selection, hover state, spectrum, meta-profile, transform or state changes.
 * updateContent then rebuilds the marker rectangles, and onMarkerLayout positions, highlights and
 * colors each marker. Dragging a horizontal marker runs a TransformAdjustCommand on the selected
 * and hovered clusters, and dragging the vertical one runs a scaled ConcentrationCommand unless
 * the concentration is locked.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.a.b.filter.Refreshable;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.profiler.CompoundsMenu;
import bratenia.ccma.profiler.ProfilerColors;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.adjust.command.TransformAdjustCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseEvent;

final class ClusterAxisTriangles extends AbstractRuler {
  private final ProfilerWindow context;
  /**
   * Filled on first use by getSelectionLine and cleared in dispose.
   */
  private GhostLineLayer selectionLine = null;
  /**
   * The listener fields hold the exact instances addListeners attached, so removeListeners can
   * detach the same objects.
   */
  private StateListener selectionListener = null;
  private ProfileListener compoundListener = null;
  private CompoundCacheListener peakListener = null;
  private Refreshable refreshRunnable;
  private MouseHandler mouseFilter;
  
  ClusterAxisTriangles(ProfilerWindow context) {
    super(context);
    
    this.context = context;
        
    setLineId(OverlaySettings.LineId.SEL_LINE_ID);
    setId("cluster-axis-triangles");
    setContextMenu(new CompoundsMenu(context));
    
    // Listeners are attached here and stay attached until dispose calls removeListeners.
    addListeners();
  }

  @Override
  public void dispose() {
    // Detaches every listener and event filter added in addListeners before the context menu and
    // selection line are released.
    removeListeners();

    ((CompoundsMenu) getContextMenu()).dispose();
    setContextMenu(null);
    
    selectionLine = null;

    // Runs last, after this class has released its own resources.
    super.dispose();
  }

  private void addListeners() { 
    final OverlaySettings settings = context.getModel();
    
    // Listen for changes relevant to which peaks/clusters are displayed
    selectionListener = (o) -> requestRefresh();
    // The spectrum change kind, the selected compounds and clusters, the hovered cluster and the
    // meta-profile each affect which markers exist or how they look, so a change to any of them
    // triggers a refresh.
    settings.addListener(selectionListener,
                          GraphSettings.ChangeKind.SPECTRUM,
                          OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR,
                          OverlaySettings.SettingKey.HOVERED_CLUSTER,
                          OverlaySettings.SettingKey.SELECTED_CLUSTERS_PR,
                          ChangeEvent.METAPROFILE);

    // Refresh when the selected compound changes in the compound model
    peakListener = new CompoundCacheListenerAdapter() {
      @Override
      public void onCompoundChanged(final Compound cmpd, final boolean batched) {
        // Only changes to the currently selected compound matter; the null check skips events that
        // carry no compound.
        if ((cmpd != null) && ObjectUtils.equal(cmpd, settings.getSelectedCompound())) {
          requestRefresh();
        }
      }
    };
    settings.getCompoundModel().addListener(peakListener);
    
    // Refresh on transform and state changes of the selected compound
    compoundListener = new NoOpProfileListener() {
      @Override
      public void onXformChanged(final ClusterKey clust, final Factor xform, final Factor scaleFactor, final boolean batched) {
        // The compound comes from the cluster key, so a transform change on any cluster of the
        // selected compound triggers a refresh.
        final Compound cmpd = clust.getCluster();
        if ((cmpd != null) && ObjectUtils.equal(cmpd, settings.getSelectedCompound())) {
          requestRefresh();
        }
      }

      @Override
      public void onStateChanged(final Compound cmpd, final Concentration oldState, final Concentration newState,
                                  final boolean batched)
      {
        if ((cmpd != null) && ObjectUtils.equal(cmpd, settings.getSelectedCompound())) {
          requestRefresh();
        }
      }
    };
    settings.getOverlayFilter().addListener(false, compoundListener);

    refreshRunnable = () -> requestRefresh();
    // Also refreshes whenever the profile chooser's item source refreshes.
    context.getProfileChooser().getItemSource().addRefreshable(refreshRunnable);
    
    mouseFilter = (event) -> {
      final LoadedCompound cmpd = context.getModel().getCompoundData();
      // Only peak-based fits are affected; for other fit styles, presses and releases leave the
      // repository filter untouched.
      final boolean peakBased = (cmpd != null) && (cmpd.getMethod() == FitStyle.PEAK_BASED);

      if (peakBased) {
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
          // Establish visible bounds as hard coded lower/upper bounds for DoubleRange
          final Rectangle2D bounds = getView().getVisibleBounds();
          // Pins the filter to the x range visible at the press; for example, visible bounds from
          // 120 to 480 give the range 120 to 480 until release.
          final DoubleRange range = new DoubleRange(bounds.getMinX(), bounds.getMaxX());
          context.getRepository().setFilter(range);
        } else {
          // Holds because the filter is registered only for MOUSE_PRESSED and MOUSE_RELEASED
          // below.
          assert (event.getEventType() == MouseEvent.MOUSE_RELEASED);
          // When the mouse is released, clear the hard coded bounds from DoubleRange so that
          // if/when the mouse is pressed again, limits are set according to currently visibly bounds
          context.getRepository().setFilter(null);
        }
      }
    };
    // Event filters run in the capturing phase, before the ruler's own handlers, so the range is
    // set before this press is handled as a drag.
    this.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
    this.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
  }
  
  private void removeListeners() {
    final OverlaySettings settings = context.getModel();
    settings.removeListener(selectionListener);
    settings.getCompoundModel().removeListener(peakListener);
    settings.getOverlayFilter().removeListener(compoundListener);
    context.getProfileChooser().getItemSource().removeRefreshable(refreshRunnable);
    this.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
    this.removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
  }

  @Override
  protected void registerListeners() {
    super.registerListeners();
    // Suppresses the ruler under the reason key shown whenever no compound is selected, and clears
    // that suppression otherwise; this is re-evaluated each time listeners are registered.
    setSuppressed(context.getModel().getSelectedCompound() == null, "no-single-compound-selected");
  }
  
  @Override
  protected Object computeDragValue(final Marker marker, final double begin, final double end, final Object start) {
    final OverlaySettings settings = context.getModel();
    final Set<Compound> cmpds = settings.getSelectedCompounds();
    final LoadedCompound compound = settings.getCompoundData();
    
    // Update only if a single compound is selected
    if ((compound != null) && (cmpds.size() == 1)) {
      // The first drag event is marked so the command can start a new adjustment; isDragging
      // on the selection line is called only when start is null.
      final boolean firstEvent = (start == null) && !getSelectionLine().isDragging();
      
      if (marker.getOrientation() == Orientation.HORIZONTAL) {
        // Horizontal markers are indexed by cluster, one per extent built in updateContent.
        assert (marker.getIndex() < compound.getClusterCount());
        
        // Create copy so as not to "disturb" existing selected clusters.  If cluster hovered
        // over is not the only one selected, it should be added to the selections being set
        // by the following TransformAdjustCommand.forDragRange()
        final Set<ClusterKey> clusters = new HashSet<>(settings.getSelectedClusters());
        final ClusterKey hoveredCluster = settings.getHoveredCluster();
        if (!(hoveredCluster == null)) {
          clusters.add(hoveredCluster);
        }
        
        // With no selected and no hovered cluster there is nothing to move, so no command runs.
        if (!clusters.isEmpty()) {
          // Both points lie at y = 0, so only the x shift between begin and end reaches the
          // command.
          context.execute(TransformAdjustCommand.forDragRange(context, clusters, new Point2D(begin, 0),
                                                                new Point2D(end, 0), firstEvent));
        }
      } else { // VERTICAL orientation
        // Be sure not to overwrite user-specified concentration values
        if (!settings.getMetaProfile().getConcentrationValue(Iterables.getOnlyElement(cmpds)).isLocked()) {
          // getOnlyElement cannot throw here because the size check above admits exactly one
          // compound.
          context.execute(ConcentrationCommand.createScaled(context, Iterables.getOnlyElement(cmpds),
                                                              end - begin, firstEvent));
        }
      }
    }
    
    // Every call returns Boolean.TRUE, whether or not a command ran.
    return Boolean.TRUE;
  }
  
  @Override
  protected void updateContent() {
    final OverlaySettings settings = context.getModel();
    final Spectrum2 spectrum = settings.getSpectrum();
    final LoadedCompound compound = getSelectionLine().getModel(settings.getCompoundData());

    // A missing spectrum, a missing model or a compound with no peaks sends control to the else
    // branch, which clears both marker sets.
    if ((spectrum != null) && (compound != null) && (compound.getTotalPeakCount() > 0)) {
      final Rectangle2D bounds = context.getProfilerView().getVisibleBounds();
      // The right end is minX plus width, the same value as maxX.
      final DoubleRange xRange = new DoubleRange(bounds.getMinX(), bounds.getMinX() + bounds.getWidth());    
      final LineView view = getSelectionLine().getModel(xRange);

      final int nClusters = compound.getClusterCount();
      assert (nClusters > 0);
      final List<Rectangle2D> extents = new ArrayList<>(nClusters);
      Rectangle2D full = null;
      final Set<ClusterKey> selected = settings.getSelectedClusters();
      // getOnlyElement throws unless exactly one compound is selected.
      final Compound cmpd = Iterables.getOnlyElement(settings.getSelectedCompounds());
      // Two-element buffers filled by getExtremes with the line values at the range ends; reused for
      // every cluster.
      final double[] lower = new double[2];
      final double[] upper = new double[2];
      
      for (int n = 0; n < nClusters; ++n) {
        // The cast requires the loaded compound to be a PeakClusterSet.
        final int nPeaks = ((PeakClusterSet) compound).getPeakCount(n);
        assert (nPeaks > 0);

        double minWx = Double.POSITIVE_INFINITY;
        double maxWx = Double.NEGATIVE_INFINITY;
        CellIndex minPos = null;
        CellIndex maxPos = null;

        // Find the outermost peak positions of this cluster, in points.
        for (int p = 0; p < nPeaks; ++p) {
          final double ppm = compound.getPeakWx(n, p);
          final double wx = spectrum.convert(Unit.PPM, Unit.PTS, ppm);
          // The strict comparisons keep the first of equal positions; peaks at 10, 5 and 5 points
          // give minPos at peak 1 and maxPos at peak 0.
          if (wx < minWx) {
            minWx = wx;
            minPos = new CellIndex(n, p);
          }
          if (wx > maxWx) {
            maxWx = wx;
            maxPos = new CellIndex(n, p);
          }
        }
        assert (!Double.isInfinite(minWx) && !Double.isInfinite(maxWx));
        assert ((minPos != null) && (maxPos != null));

        // Take larger dWx as width for all entities
        final double dWx = Math.max(compound.getWidthAt(minPos), compound.getWidthAt(maxPos));
        
        // Extend the extents beyond the outermost peaks by 1.5 times the larger peak width
        // to account for widths of peaks.
        final double offset = 3.0 * (spectrum.getResolution() * dWx) / 2.0;
        // Example: a resolution of 2 and a dWx of 4 give an offset of 3 * 8 / 2 = 12, so peaks
        // from 100 to 140 points yield an extent from 88 to 152.
        final double lowerWx = minWx - offset;
        final double upperWx = maxWx + offset;

        view.getExtremes(lowerWx, upperWx, lower, upper);

        // The extent starts at y = 0 and is as tall as the larger of the two upper values filled
        // by getExtremes.
        final double yMax = Math.max(upper[0], upper[1]);
        final Rectangle2D extent = new Rectangle2D(lowerWx, 0, upperWx - lowerWx, yMax);
        extents.add(extent);
        
        // With an empty selection, every cluster competes for full.
        final boolean selection = selected.size() > 0;
        final ClusterKey clust = new ClusterKey(cmpd, n);
        final boolean have = selected.contains(clust);

        // Keep the tallest extent among the selected clusters (or among all clusters
        // if none is selected).
        if ((!selection || have) && ((full == null) || (extent.getMaxY() > full.getMaxY()))) {
          full = extent;
        }
      }
      // Set horizontal cluster markers
      getMarkers(Orientation.HORIZONTAL).setAll(extents);
      
      // The vertical marker spans the height of the tallest extent
      final Rectangle2D top = new Rectangle2D(0, full.getMinY(), spectrum.getWidth(), full.getHeight());
      getMarkers(Orientation.VERTICAL).setAll(top);
    } else {
      getMarkers(Orientation.HORIZONTAL).clear();
      getMarkers(Orientation.VERTICAL).clear();
    }
    final MetaProfile metaProfile = settings.getMetaProfile();
    final Compound cmpd = settings.getSelectedCompound();
    // The ruler is drawn at 35% opacity while the selected compound's concentration in the
    // meta-profile is undefined. It is fully opaque otherwise, or when either the meta-profile or
    // the compound is missing.
    setOpacity((metaProfile != null) && (cmpd != null) && metaProfile.getConcentration(cmpd).isUndefined() ? .35 : 1);
    
    // Runs after the marker sets and opacity are updated, so the base class sees the new state.
    super.updateContent();
  }
  
  @Override
  protected void onMarkerLayout(Marker marker, int index) {
    // The base layout runs first; the overrides below then adjust its result.
    super.onMarkerLayout(marker, index);

    final GraphCanvas canvas = getView();
    // The event bus is used as the overlay settings, so it must be an OverlaySettings instance.
    final OverlaySettings settings = (OverlaySettings) getEventBus();
    final Compound cmpd = settings.getSelectedCompound();
    final MetaProfile metaProfile = settings.getMetaProfile();
    final Spectrum2 spectrum = settings.getSpectrum();
    final boolean isHorizontal = marker.getOrientation() == Orientation.HORIZONTAL;
    final boolean isVertical = marker.getOrientation() == Orientation.VERTICAL;

    // Without a meta-profile, a spectrum or a selected compound, the marker keeps whatever
    // overrides it already had.
    if ((metaProfile != null) && (spectrum != null) && (cmpd != null)) {
      final LoadedCompound compound = settings.getCompoundData();
      final LoadedCompound selectionCluster = getSelectionLine().getModel(compound);
      // A reference comparison, true when the selection line supplies a different model object
      // than the compound data.
      final boolean clusterChanged = selectionCluster != compound; 
      final ClusterKey key = new ClusterKey(cmpd, index);
      final Set<ClusterKey> selClusts = settings.getSelectedClusters();
      
      
      // Only horizontal markers of a selected, hovered or changed cluster get a fixed position;
      // every other marker is handed a null override and falls back to the ruler's layout.
      if (isHorizontal && (selClusts.contains(key) || clusterChanged || key.equals(settings.getHoveredCluster()))) {
        
        final double cmpdCenter = compound.getClusterCenter(index);
        // Takes the cluster's shift (in ppm) off its center, to its position before the shift,
        // before converting to points.
        final double adjCluster = cmpdCenter - metaProfile.getClusterConcentration(key).getValue();
        
        // Example: a center of 3.20 ppm with a cluster value of 0.05 gives 3.15 ppm. That value is
        // converted to points, mapped to a base coordinate and rounded to a whole unit.
        final double xPts = spectrum.convert(Unit.PPM, Unit.PTS, adjCluster);
        final double baseX = Math.round(canvas.toBaseCoordinate(xPts, true));
        marker.setOverridePosition(Double.valueOf(baseX));
      } else {
        marker.setOverridePosition(null);
      }
      final boolean active;
      if (isHorizontal) {
        // selectionLine is read directly because getSelectionLine already ran above and filled it.
        final boolean linked = selectionLine.getAnchorIndex() == index;
        final boolean dragged = getActiveMarker() == marker;
        active = linked || dragged || settings.isSelectedCluster(key);
      } else {
        // The vertical marker is highlighted only when every cluster is selected, judged by equal
        // counts.
        active = compound.getClusterCount() == selClusts.size();
      }
      marker.setHighlighted(active);
      
      // Fixed clusters take precedence over the locked-concentration and out-of-interval colors.
      if (compound.isFixed(index) && isHorizontal) {
        marker.setOverrideColor(ProfilerColors.BLACK);
      } else if (compound.getConcentration().isLocked() && isVertical) {
        marker.setOverrideColor(ProfilerColors.DEFAULT_BLACK);
      } else {
        // Red marks a horizontal marker whose status is nonzero in either the compound data or the
        // selection line model; vertical markers that reach this branch get no override color.
        final boolean modified = isHorizontal && ((compound.statusAt(index) != 0) || (selectionCluster.statusAt(index) != 0));
        marker.setOverrideColor(modified ? ProfilerColors.RED : null);
      }
      // A horizontal marker shows its level line when the cluster concentration is undefined, and
      // the vertical marker shows it when the compound concentration is estimated.
      final boolean shouldShowLevel = isHorizontal
              ? metaProfile.getClusterConcentration(key).isUndefined()
              : metaProfile.getConcentration(cmpd).isEstimated();
      marker.setLineVisible(shouldShowLevel);
    }
  }
  
  private GhostLineLayer getSelectionLine() {
    if (selectionLine == null) {
      // Looks up the node by id once and caches it; the cast requires that node to be a
      // GhostLineLayer.
      selectionLine = (GhostLineLayer) getView().lookup("#compound-selection-line");
      assert (selectionLine != null);
    }
    
    return selectionLine;
  }
        
}
