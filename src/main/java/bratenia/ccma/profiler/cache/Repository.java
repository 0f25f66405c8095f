package bratenia.ccma.profiler.cache;

import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.PeakKey;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerDocumentWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.annotation2.ProfilerView;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Provides a cache (repository) of {@link Peak} instances for each fitted peak from different
 * {@link Compound compounds} in a {@link Spectrum2 spectrum}.
 * <p>
 * This repository maintains a model of the peak and fitting information of the compounds in the current 
 * {@link MetaProfile meta-profile}. The instances of {@link Peak} play the role of simple
 * "value objects" that contain the needed information to draw the relevant shapes representing the peaks
 * and fitting objects, rather than relying directly on the raw compound data. Region-based compounds are
 * represented by {@link PeakOverlapTracker.Bin} instances.
 * <p>
 * This cache addresses these change events affecting the generation of the "value objects":
 * <ol>
 * <li>Changing of the zooming filter.  While a filter is set, only cached entries overlapping the filter
 * are published.
 * <li>Changing of the meta-profile or spectrum.  This change flushes the cache and performs an initial
 * generation of all peak nodes.
 * <li>Changing of the compound library of the current meta-profile.  In this case, the individual 
 * compounds that have changed are queued for an update or a removal.
 * <li>Changing of the concentration or transformation on a compound.  In this case, the individual 
 * peak nodes will be updated for the affected compound.
 * </ol>
 */
public final class Repository {
	private final ProfilerWindow host;
	private final PeakOverlapTracker overlapTracker;
	  
  private final Map<PeakKey, Peak> peakCache = Maps.newLinkedHashMap();
  private final Map<ClusterKey, PeakOverlapTracker.Bin> regionCache = Maps.newLinkedHashMap();
  private final Map<Compound, bratenia.ccma.compound.Compound> pendingUpdates = Maps.newLinkedHashMap();
	private DoubleRange filter = null;
	private final Set<Compound> changedSpectra = new HashSet<>();
	
	private final Set<Listener> listeners = new HashSet<>();
	private int suspendDepth = 0;
	
	private ProfileListener peakListener = null;
	private StateListener refreshListener = null;
	private CompoundCacheListener dataListener = null;
	private ConnectionListener settingsListener = null;
	
	/**
	 * Constructs a new Repository hosted by the given {@link ProfilerWindow}.
	 * 
	 * @param host the host window.
	 */
	public Repository(ProfilerWindow host) {
	  Preconditions.checkNotNull(host);
	  this.host = host;
	  // Listeners are registered on the FX thread, and the constructor blocks until that
	  // registration is done.
	  FxThread.runNowOrWait(this::attach);
	  this.overlapTracker = new PeakOverlapTracker(this.host.getModel().getSpectrum(), true);
	}
	
	/**
   * Detaches this Repository from the underlying data objects and clears its state.
   */
  public void reset() {
    detach();
    listeners.clear();
    peakCache.clear();
    regionCache.clear();
    changedSpectra.clear();
    // Resetting detaches all listeners first, so no further events refill the caches that are
    // being cleared here.
    overlapTracker.resetProfile((Spectrum2) null);
  }
	
	/**
	 * Adds the given Repository.Listener to the list.
	 * 
	 * @param listener the listener.
	 */
	public void addListener(Listener listener) { 
		if (null != listener) listeners.add(listener); }
	
	/**
	 * Removes the given Repository.Listener from the list.
	 * 
   * @param listener the listener.
	 */
	public void removeListener(Listener listener) { 
		if (null != listener) listeners.remove(listener); }
	
	/*
	 * Attaches the required listeners to the underlying data objects for maintaining the objects in
	 * the repository cache.
	 */
	private void attach() {
    final OverlaySettings model = host.getModel();
    // Rebuilding queues every compound in the profile, and the flush then publishes them unless a
    // batch is in progress.
    refreshListener = event -> { rebuild(); flush(); };
    model.addStateListener(refreshListener, ChangeEvent.METAPROFILE, ChangeKind.SPECTRUM);
    
    peakListener = new NoOpProfileListener() {
      @Override
      public void onBatch(boolean isStart) {
        adjustSuspend(isStart);
      }

      @Override
      public void onStateChanged(Compound compound, Concentration original, Concentration updated, boolean adjusting) {
        // A compound missing from the compound cache has no fit style and is ignored.
        bratenia.ccma.compound.Compound data = model.getCompoundCache().getCompound(compound);
        FitStyle st = data == null ? null : data.getFitStyle();
        if (st == FitStyle.PEAK_BASED) {
          Spectrum2 spectrum = host.getModel().getSpectrum();
          ProfilerView handler = Repository.this.host.getProfilerView();
          final double conf = spectrum.getHeightScale();
          data.getClusterIndices().forEach(row -> {
            data.getPeakIndices(row).forEach(col -> {
              PeakKey key = new PeakKey(compound, row, col);
              // A zero concentration clears every peak of the compound by storing null entries, so
              // the removal is still published.
              if (updated.isZero()) {
                Repository.this.putPeak(key,  null);
              } else {
                double amp = conf * data.getPeakHeight(row, col);
                double width = spectrum.convert(Unit.PPM, Unit.PTS, data.getPeakPositionPpm(row, col));
                double f_0 = spectrum.getWidthScale() * data.getPeakWidth(row, col);
                final Peak out;
                // With no zooming filter the full peak is built. Otherwise a view-limited peak is
                // built and the compound is recorded in changedSpectra, so setFilter(null) can
                // queue it again for a full update.
                boolean zoomed = Repository.this.filter == null;
                if (zoomed) {
                  out = Peak.create(amp, width, f_0);
                } else {
                  out = Peak.createForView(amp, width, f_0, handler);
                  changedSpectra.add(compound);
                }
                Repository.this.putPeak(key, out);
              }
            });
          });
          Repository.this.flush(); 
        } else if (st == FitStyle.REGION_BASED) {
          Spectrum2 spectrum = host.getModel().getSpectrum();
          data.getClusterIndices().forEach(row -> {
            ClusterKey key = new ClusterKey(compound, row);
            if (updated.isZero()) {
              Repository.this.putRegion(key,  null);
            } else {
              // The REGION_BASED fit style is taken to mean the data is a RegionCompound. The ppm
              // range is converted to points before it is stored as a Bin.
              DoubleRange range= spectrum.convertRange(Unit.PPM, Unit.PTS, data.getRange(row, true));
              Repository.this.putRegion(key, PeakOverlapTracker.Bin.forRange(range));
            }
          });
          Repository.this.flush();
        }
      }

      @Override
      public void onXformChanged(ClusterKey cluster, Factor original, Factor revised, boolean adjusting) {
        Spectrum2 spectrum = model.getSpectrum();
        Compound compound = cluster.getCluster();
        Concentration conc = model.getMetaProfile().getConcentration(compound);
        final bratenia.ccma.compound.Compound data = model.getCompoundCache().getCompound(compound);
        FitStyle st = data == null ? null : data.getFitStyle();
        
        // A zero concentration leaves the cache untouched here. Only peaks with positive amplitude
        // are stored, so a non-positive one keeps its previous entry instead of being cleared.
        if (st == FitStyle.PEAK_BASED && !conc.isZero()) {
          final int row = cluster.getIndex();
          final ProfilerView handler = Repository.this.host.getProfilerView();
          data.getPeakIndices(row).forEach(col -> {
            double amp = spectrum.getHeightScale() * data.getPeakHeight(row, col);
            final double width = spectrum.convert(Unit.PPM, Unit.PTS, data.getPeakPositionPpm(row, col));
            final double f_0 = spectrum.getWidthScale() * data.getPeakWidth(row, col);
            
            // Unlike onStateChanged, a non-positive amplitude here does not overwrite the cached
            // entry.
            if (amp > 0) {
              final Peak out;
              boolean zoomed = Repository.this.filter == null;
              if (zoomed) {
                out = Peak.create(amp, width, f_0);
              } else {
                out = Peak.createForView(amp, width, f_0, handler);
                changedSpectra.add(compound);
              }
              final PeakKey key = new PeakKey(cluster, col);
              Repository.this.putPeak(key, out);
            }
          });
        } else if (st == FitStyle.REGION_BASED && !conc.isZero()) {
          int row = cluster.getIndex();
          DoubleRange range= spectrum.convertRange(Unit.PPM, Unit.PTS, data.getRange(row, true));
          Repository.this.putRegion(cluster, PeakOverlapTracker.Bin.forRange(range));
        }
        Repository.this.flush();
      }
    };
    model.getOverlayFilter().addProfileListener(false, peakListener);
    
    dataListener = new CompoundCacheListenerAdapter() {
      @Override
      public void onCompoundChanged(Compound compound, boolean added) {
        if (added) {
          Repository.this.updateSpectrum(compound);
          Repository.this.flush();
        } else {
          Repository.this.dropSpectrum(compound);
          Repository.this.flush();
        }
      }
    };
    model.getCompoundCache().addListener(dataListener);
    settingsListener = new ConnectionListener() {
      @Override
      public void onBatch(boolean adjusting) {
        adjustSuspend(adjusting);
      }
    };
    LibraryDatabase.getInstance().addListener(settingsListener);
	}
	
	/*
   * Detaches the required listeners from the underlying data objects for maintaining the objects in
   * the repository cache.
   */
  private void detach() {
    final OverlaySettings model = host.getModel();
    model.removeStateListener(refreshListener);
    model.getOverlayFilter().removeProfileListener(peakListener);
    model.getCompoundCache().removeListener(dataListener);
    LibraryDatabase.getInstance().removeListener(settingsListener);
  }
  
  /*
   * Rebuilds this cache of value objects by refreshing the underlying data objects.
   */
  private void rebuild() {
    FxThread.assertThread(true);
    Spectrum2 spectrum = host.getModel().getSpectrum();
    MetaProfile profile = host.getModel().getMetaProfile();
    peakCache.clear();
    regionCache.clear();
    changedSpectra.clear();
    overlapTracker.resetProfile(spectrum);
    if (profile != null && spectrum != null) {
      profile.forEach((compound, factor)  -> updateSpectrum(compound));
    }
  }
  
  /*
   * Queues an update of the nodes representing the peaks of the given compound.
   */
  private void updateSpectrum(Compound compound) {
    final OverlaySettings overlay = host.getModel();
    MetaProfile profile = overlay.getMetaProfile();
    Spectrum2 spectrum = overlay.getSpectrum();
    if (profile != null && spectrum != null) {
      final bratenia.ccma.compound.Compound data = host.getModel().getCompoundCache().getCompound(compound);
      Concentration conc = profile.getConcentration(compound);
      
      // Compounds with no data or a zero concentration are not queued.
      if (data != null && !conc.isZero()) { 
        pendingUpdates.put(compound, data);
      }
    }
  }
  
  /*
   * Queues a removal of the nodes representing the peaks of the given compound.
   */
  private void dropSpectrum(Compound compound) {
    // A null value queues the compound for removal. A null compound is ignored.
    if (compound != null) { pendingUpdates.put(compound, null); }
  }
  
  /*
   * Puts the given Peak instance into the cache with the given key.  Note that null and peaks with
   * a non-positive amplitude map to <empty> and are treated equivalently.  
   */
  private void putPeak(PeakKey key, Peak peak) {
    FxThread.assertThread(true);
    // A peak with zero or negative amplitude is stored as null, so both cases read the same later:
    // a key with an empty entry, not a missing key.
    if (peak != null && peak.amplitude <= 0) peak = null;
    peakCache.put(key, peak);
  }
  
  /*
   * Puts the given Bin instance into the cache with the given key.  Note that null maps to <empty>.
   */
  private void putRegion(ClusterKey key, PeakOverlapTracker.Bin region) {
    FxThread.assertThread(true);
    regionCache.put(key, region);
  }
  
  /*
   * Publishes the peak map to the listeners unless publication is suspended.
   */
  private void flush() {
    if (!isSuspended()) publish();
  }
  
  /*
   * Publishes the peak map to the listeners.  Changes of a single compound are delivered immediately,
   * others are computed in the background.
   */
  private void publish() {
    FxThread.assertThread(true);

    // When the cache holds more compounds than the meta-profile, the whole cache is discarded.
    // Listeners first receive the set returned by resetProfile, and then every compound in the
    // profile is queued again.
    if (hasPendingChanges()) {
      final OverlaySettings overlay = host.getModel();
      final MetaProfile profile = overlay.getMetaProfile();
      final Spectrum2 spectrum = overlay.getSpectrum();
      peakCache.clear();
      regionCache.clear();
      changedSpectra.clear();
      notifyListeners(overlapTracker.resetProfile(spectrum));
      
      if (profile != null && spectrum != null) {
        profile.forEach((compound, factor)  -> updateSpectrum(compound));
      }
    }
    
    // The flag stays true only while every key in peakCache has the same compound. An empty cache
    // also counts as a single compound. Region entries are not part of this check.
    boolean flag = true;
    Compound active = null;
    for (PeakKey key : peakCache.keySet()) {
      if (active == null) active = key.getCluster();
      else if (!active.equals(key.getCluster())) {
        flag = false; break;
      }
    }
    final boolean mixed = !flag;
    
    // A single-compound change is applied on the FX thread right away. A change spanning several
    // compounds runs in a background task behind a progress dialog, and listeners are notified
    // from the completion callback.
    final Supplier<Set<Compound>> supplier = prepareUpdate();
    if (supplier != null) {
      if (!mixed) {
        Set<Compound> set = supplier.get();
        notifyListeners(set);
      } else {
        // The supplier works on maps copied in prepareUpdate, so the caches can keep changing on
        // the FX thread while this task runs.
        BackgroundTask.runAsync(() -> {
          OverlaySettings model = host.getModel();
          ProfilerDocumentWindow appWindow = host.getStage();
          final String tag = Repository.class.getName();
          ProgressHandle handle = ProgressHandle.EMPTY;
          try {
            // beginTask and endTask share the same tag and always come in pairs, because the
            // finally block closes the handle and ends the task even if the supplier throws.
            model.beginTask(tag);
            handle = ProgressHandle.create(ProfilerMessages.regenerateSumLineDelayDialogText$, appWindow);
            return supplier.get();
          } finally {
            handle.close();
            model.endTask(tag);
          }
        }, set -> notifyListeners(set));
      }
    }
  }
  
  /*
   * Takes the cached changes that are to be published and returns a supplier that applies them to the
   * overlapTracker and yields the affected compounds.  It will return null if nothing has changed.  This method
   * must be invoked only from the FX Thread.
   */
  private Supplier<Set<Compound>> prepareUpdate() {
    FxThread.assertThread(true);
    // Returns null only when there are no peaks, no regions and no queued compound changes. In
    // that case publish notifies no one.
    if (peakCache.isEmpty() && regionCache.isEmpty() && pendingUpdates.isEmpty()) {
      return null;
    }
    Map<PeakKey, Peak> subset;
    if (filter == null) { 
      subset = new HashMap<>(peakCache); 
      peakCache.clear();
    } else {
      subset = new HashMap<>();
      peakCache.forEach((key, peak) -> {
        // An entry is published under a filter only if it has a range that overlaps the filter.
        if (peak != null && peak.range != null && peak.range.overlaps((Range) filter)) { subset.put(key, peak); }
      });
      // Only the entries that were published are removed. Entries outside the filter, and null
      // entries, stay cached for a later publication. A null entry is never published while a
      // filter is set.
      peakCache.keySet().removeAll(subset.keySet());
    }
    
    Map<ClusterKey, PeakOverlapTracker.Bin> areasToApply;
    if (filter == null) { 
      areasToApply = new HashMap<>(regionCache); 
      regionCache.clear();
    } else {
      areasToApply = new HashMap<>();
      regionCache.forEach((key, area) -> {
        if (area != null && area.overlaps(filter)) { areasToApply.put(key, area); }
      });
      regionCache.keySet().removeAll(areasToApply.keySet());
    }
    
    List<bratenia.ccma.compound.Compound> toAdd = new LinkedList<>();
    Set<Compound> toRemove = new HashSet<>();
    // A null value means the compound is to be removed. Because the map is keyed by compound, the
    // last update or drop request for a compound replaces any earlier one.
    pendingUpdates.forEach((k, v) -> { 
      if (v == null) toRemove.add(k);
      else toAdd.add(v);
    });
    pendingUpdates.clear();
    
    // The overlapTracker work is deferred until get() is called. The result combines the compounds
    // affected by peaks, regions, additions and removals into one immutable set without
    // duplicates.
    return () -> {
      return ImmutableSet.copyOf(Iterables.concat(
        overlapTracker.applyPeaks(subset),
        overlapTracker.applyRegions(areasToApply),
        overlapTracker.getChangedProfiles(toAdd),
        overlapTracker.getChangedProfilesFor(toRemove)));
    };
  }
  
  /*
   * Indicates if the cached changes concern more compounds than the meta-profile holds, in which case
   * the cache is rebuilt before publishing.
   */
  private boolean hasPendingChanges() {
    FxThread.assertThread(true);
    final Set<Compound> compounds = Sets.newHashSet();
    peakCache.keySet().forEach(key -> compounds.add(key.getCluster()));
    regionCache.keySet().forEach(key -> compounds.add(key.getCluster()));
    MetaProfile profile = host.getModel().getMetaProfile();
    // With no meta-profile, any cached peak counts as pending. Otherwise the check is true only
    // when more distinct compounds are cached than the profile holds.
    return profile == null ? peakCache.size() > 0 : profile.getCompoundCount() < compounds.size();
  }
  
  /*
   * Adjusts the suspend counter.  Requests for publication are suspended when the counter is non-zero.
   * This method must run on the FX Thread, as all changes to the underlying cache data must be made
   * from the FX Thread.
   */
  private void adjustSuspend(boolean increment) {
    FxThread.assertThread(true);
    // Batch and adjusting notifications must come in start/end pairs. Each start adds one and each
    // end subtracts one, and a single flush runs when the depth returns to zero, covering
    // everything that was deferred.
    suspendDepth += increment ? 1 : -1;
    // Publication is skipped whenever the depth is non-zero, including negative values caused by
    // an unmatched end.
    if (suspendDepth == 0) flush();
  }
  
  /*
   * Indicates if publication requests are suspended.
   */
  private boolean isSuspended() { return suspendDepth != 0; }
  
  /*
   * Notifies all listeners that the given spectra have changed.  The event is delivered from the 
   * FX Thread.
   */
  private void notifyListeners(Set<Compound> set) {
    FxThread.assertThread(true);
    // A null set is rejected before any listener is called.
    Preconditions.checkArgument(set != null);
    for (Listener listener : listeners) {
      listener.onSpectraChanged(set);
    }
  }
  
  /*
   * Notifies all listeners that the zooming filter has changed.  The event is delivered from the 
   * FX Thread.
   */
  private void notifyFilterChanged(DoubleRange filter) {
    FxThread.assertThread(true);
    for (Listener listener : listeners) {
      listener.onFilterChanged(filter);
    }
  }
  
  /**
   * Returns the PeakOverlapTracker managed by this Repository.
   * 
   * @return a PeakOverlapTracker.
   */
  public PeakOverlapTracker getOverlapTracker() { return overlapTracker; }
  
  /**
   * Sets the new zooming filter.  While set, only cached entries overlapping the filter are published;
   * compounds computed for the zoomed view are updated again when the zooming filter is removed.
   * Providing null removes the zooming filter.
   * 
   * @param range the new zooming filter.
   */
  public void setFilter(DoubleRange range) {
    // Null and equal ranges are compared without error, and setting the same filter again does
    // nothing.
    if (!ObjectUtils.equal(range, filter)) {
      this.filter = range;
      // The overlapTracker is enabled only while no zooming filter is set.
      this.overlapTracker.setEnabled(filter == null);
      if (range == null) {
        // Compounds computed for the zoomed view are queued for a full update and published when
        // the filter is removed.
        changedSpectra.forEach(compound -> updateSpectrum(compound));
        changedSpectra.clear();
        flush();
      }
      notifyFilterChanged(this.filter);
    }
  }
  
  /**
   * Defines a listener that hears about events concerning the generation of new value objects from 
   * the cache.
   */
  public interface Listener {
    
    /**
     * Invoked when the nodes generated for the given compounds change.
     * 
     * @param compounds the affected compounds.
     */
    public void onSpectraChanged(Set<Compound> compounds);
    
    /**
     * Invoked when the zooming filter changes.
     * 
     * @param filter the new filter.
     */
    public void onFilterChanged(DoubleRange filter);
  }
}
