/*
 * Holds the profiler overlay's view state: the selected compounds, the selected and hovered
 * clusters of a single selected compound, the active compound sets, the concentration unit and
 * several display flags. The state setters run their change inside FxThread.runNowOrWait, act only
 * when the value differs, and then report the change under a SettingKey to the listeners
 * registered for that key. Cluster state depends on compound state, so changing the compounds or
 * the spectrum, or changing the cached data of a selected compound, clears clusters and hover
 * first. A nested listener restores display preferences at construction and writes later changes
 * back. Many alias methods forward to the base class.
 */
package bratenia.ccma.profiler.overlay;

import bratenia.ccma.application.prefs.Prefs;
import javafx.beans.property.ObjectProperty;
import java.util.List;
import java.util.ArrayList;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.ccma.a.a.c.profile.MetaProfileController;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.cache.PeakCache;
import bratenia.ccma.profiler.tasks.ConcentrationUnitsTask;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class OverlaySettings extends MetaProfileSelector
{
  // Constants
  public static enum SettingKey {
    /**
     * These are the keys that the setters below pass to fireStateChanged; listeners subscribe to
     * them per key through addListenerFor or addStateListener.
     */
    SHOW_NAVIGATOR_PR,
    ENFORCE_XFORMS,
    CONC_UNIT,
    /**
     * ACTIVE_CSET_CONTENTS fires on every change of the active sets, and ACTIVE_CSET_UUIDS fires
     * only when their UUIDs differ as well; see setActiveCsets.
     */
    ACTIVE_CSET_UUIDS,
    ACTIVE_CSET_CONTENTS,
    SELECTED_COMPOUNDS_PR,
    SELECTED_CLUSTERS_PR,
    HOVERED_CLUSTER,
  };

  public static enum LineId {
    SPEC_LINE_ID,
    SUM_LINE_ID,
    SEL_LINE_ID;
  }

  public static final Object SELECTION_LOCK = new Object();
  public static final Object CHANGE_LOCK = new Object();

  // Constants
  private static final Set<Compound> DEFAULT_COMPOUNDS = Collections.emptySet();
  /**
   * By default no cluster is hovered; setHoveredCluster accepts null without validation.
   */
  private static final ClusterKey DEFAULT_CLUSTER = null;
  private static final Set<CompoundSet> DEFAULT_CSETS  = Collections.emptySet();
  private static final Set<ClusterKey> DEFAULT_CLUSTERS = Collections.emptySet();

  // State variables
  private Set<Compound> selectedCompounds_pr = DEFAULT_COMPOUNDS;
  /**
   * The setters replace these sets with ImmutableSet copies, and the getters return the field
   * itself.
   */
  private Set<ClusterKey> selectedClusters_pr = DEFAULT_CLUSTERS;
  /**
   * Whenever this is non-null, it must belong to the loaded data of the single selected compound;
   * setHoveredCluster checks this through validateCluster.
   */
  private ClusterKey hoveredCluster_pr = DEFAULT_CLUSTER;
  private Set<CompoundSet> activeCsets  = DEFAULT_CSETS;
  private boolean showNavigator_pr = true;
  private boolean enforceTransforms = true;
  /**
   * This is only an initial value; the PreferencesSync built in the constructor overwrites it with
   * the stored default unit.
   */
  private ConcentrationUnit concUnit = ConcentrationUnit.MMOL_PER_LITRE;

  // Children
  private final CompoundCache compoundModel;
  private final PeakCache clusterModel;
  /**
   * Serves as both the meta profile controller and the graph model that the connector methods
   * return.
   */
  private final SettingsFilter overlayFilter;

  // Listeners
  private final PreferencesSync preferencesSync;

  public OverlaySettings()
  {
    super("profiler.color.overlaylines");
    overlayFilter = new SettingsFilter(this);
    compoundModel = new CompoundCache(this);
    clusterModel = new PeakCache(this);
    preferencesSync = new PreferencesSync();

    // Attached last. The PreferencesSync constructor has already restored the stored settings, so
    // those setter calls fire before it registers and are not written straight back to Prefs.
    attachListeners();
  }

  /*---------------------------------
   *
   * METHODS - Listener
   *
   *-------------------------------*/

  private CompoundCacheListener modelListener;

  private void attachListeners()
  {
    preferencesSync.register();

    // When the data of a selected compound changes in the cache, its cluster keys may no longer
    // match, so the cluster selection and hover are dropped; is_batch is ignored.
    modelListener = new CompoundCacheListenerAdapter() {
      @Override
      public void onCompoundChanged(Compound cpd, boolean is_batch)
      {
        if (OverlaySettings.this.isSelectedCompound(cpd))
        {
          OverlaySettings.this.setSelectedClusters(null);
          OverlaySettings.this.setHoveredCluster(null);
        }
      }
    };

    compoundModel.addListener(modelListener);
  }

  private void detachListeners()
  {
    // Mirrors attachListeners so that neither the preference listener nor the cache listener
    // outlives dispose.
    preferencesSync.unregister();
    compoundModel.removeListener(modelListener);
  }

  /*---------------------------------
   *
   * METHODS - dispose()
   *
   *-------------------------------*/

  @Override
  public void dispose()
  {
    // The override below already clears clusters, hover and compounds when the spectrum is
    // cleared. The explicit calls that follow then find nothing changed and fire no events.
    setSpectrum((Spectrum2)null);
    setSelectedClusters(null);
    setHoveredCluster(null);
    setSelectedCompounds(null);
    detachListeners();
    compoundModel.clear();
    clusterModel.dispose();
    overlayFilter.onDispose();
    super.dispose();
  }

  /*---------------------------------
   *
   * METHODS - reset()
   *
   *-------------------------------*/

  @Override
  public void reset()
  {
    // Hover is cleared before clusters and clusters before compounds, the same order as
    // setSpectrum; setSelectedCompounds would clear both anyway if the compounds change.
    setHoveredCluster(DEFAULT_CLUSTER);
    setSelectedClusters(DEFAULT_CLUSTERS);
    setSelectedCompounds(DEFAULT_COMPOUNDS);
    // When no sets are active this compares equal to the current state, so resetting fires no cset
    // events.
    setActiveCsets(Collections.unmodifiableSet(DEFAULT_CSETS));
    super.reset();
  }

  /*---------------------------------
   *
   * METHODS - get{model}()
   *
   *-------------------------------*/

  public CompoundCache getCompoundModel()
  {
    assert(compoundModel != null);
    return compoundModel;
  }

  public PeakCache getClusterModel()
  {
    assert(clusterModel != null);
    return clusterModel;
  }

  public SettingsFilter getOverlayFilter()
  {
    assert(overlayFilter != null);
    return overlayFilter;
  }

  /*---------------------------------
   *
   * METHODS - get/set{Setting}()
   *
   *-------------------------------*/

  public boolean isShowNavigator()
  {
    return showNavigator_pr;
  }

  public void setShowNavigator(boolean visible)
  {
    // The comparison and the write both run inside runNowOrWait, so the event fires only for a
    // real change; calling with true while the flag is already true does nothing.
    FxThread.runNowOrWait(() -> {
      if (visible != showNavigator_pr)
      {
        showNavigator_pr = visible;
        fireStateChanged(SettingKey.SHOW_NAVIGATOR_PR);
      }
    });
  }

  public Set<Compound> getSelectedCompounds()
  {
    return selectedCompounds_pr;
  }

  public void setSelectedCompounds(Set<Compound> compounds)
  {
    // null becomes an empty set. Sets.filter gives a live view that skips null elements, so {a,
    // null} is treated as {a}.
    final Set<Compound> validated = (compounds == null) ? Collections.emptySet() :
      Sets.filter(compounds, (Compound cpd) -> {
        return cpd != null;
      });

    FxThread.runNowOrWait(() -> {
      // The view is compared before it is copied, so passing a set equal to the current selection
      // fires nothing and keeps the cluster state.
      if (!ObjectUtils.areEqual(validated, selectedCompounds_pr))
      {
        // Clusters and hover are cleared while the old compound is still selected, because their
        // keys were validated against it. Clearing with null skips validation, so these calls
        // cannot throw.
        setSelectedClusters(null);
        setHoveredCluster(null);
        // Copying freezes the filtered view, so later edits to the caller's set do not reach the
        // selection.
        selectedCompounds_pr = ImmutableSet.copyOf(validated);
        fireStateChanged(SettingKey.SELECTED_COMPOUNDS_PR);
      }
    });
  }

  public boolean isSelectedCompound(Compound cpd)
  {
    return cpd == null ? false : selectedCompounds_pr.contains(cpd);
  }

  public Compound getSelectedCompound()
  {
    Set<Compound> selectedCompounds = getSelectedCompounds();
    // Only a selection of exactly one compound counts: {a} yields a, while {} or {a, b} yields
    // null. A null here also makes getCompoundData null and makes every cluster invalid.
    return selectedCompounds.size() == 1 ? Iterables.get(selectedCompounds, 0) : null;
  }

  public ClusterKey getSelectedCluster()
  {
    Set<ClusterKey> selectedClusters = getSelectedClusters();
    // Applies the same single-element rule as getSelectedCompound, this time to the cluster
    // selection.
    return selectedClusters.size() == 1 ? Iterables.get(selectedClusters, 0) : null;
  }

  public LoadedCompound getCompoundData()
  {
    Compound cpd = getSelectedCompound();
    // Looks the compound up in the compound cache; the result is null whenever getSelectedCompound
    // is null.
    return cpd == null ? null : getCompoundModel().getEntry(cpd);
  }

  public Set<ClusterKey> getSelectedClusters()
  {
    return selectedClusters_pr;
  }

  public void setSelectedClusters(Set<ClusterKey> keys)
  {
    final Set<ClusterKey> validated = (keys == null) ? Collections.emptySet() :
      Sets.filter(keys, (ClusterKey cluster) -> {
        return cluster != null;
      });

    FxThread.runNowOrWait(() -> {
      // Calls equals directly because selectedClusters_pr is never null; since validated is a live
      // view, this compares its null-free contents.
      if (!selectedClusters_pr.equals(validated))
      {
        // A fresh mutable set is filled key by key, with each key checked by validateCluster
        // first. It is then frozen to an ImmutableSet before the single event fires.
        selectedClusters_pr = Sets.newHashSet();
        LoadedCompound cpd = getCompoundData();
        // A non-empty selection requires exactly one selected compound with cached data. With
        // assertions off, validateCluster throws IllegalArgumentException in the same case.
        assert(validated.isEmpty() || cpd != null);

        for (ClusterKey key : validated)
        {
          validateCluster(key);
          selectedClusters_pr.add(key);
        }
        selectedClusters_pr = ImmutableSet.copyOf(selectedClusters_pr);
        fireStateChanged(SettingKey.SELECTED_CLUSTERS_PR);
      }
    });
  }

  public boolean isSelectedCluster(ClusterKey cluster)
  {
    return cluster == null ? false : selectedClusters_pr.contains(cluster);
  }

  public ClusterKey getHoveredCluster()
  {
    return hoveredCluster_pr;
  }

  public void setHoveredCluster(ClusterKey cluster)
  {
    FxThread.runNowOrWait(() -> {
      // Only non-null keys are validated, so the hover can be cleared even when no single compound
      // is selected.
      if (!ObjectUtils.areEqual(cluster, hoveredCluster_pr))
      {
        if (cluster != null)
          validateCluster(cluster);

        hoveredCluster_pr = cluster;
        fireStateChanged(SettingKey.HOVERED_CLUSTER);
      }
    });
  }

  private void validateCluster(ClusterKey cluster)
  {
    // Runs three checks, each throwing IllegalArgumentException: exactly one selected compound has
    // cached data, that data has a cluster at the key's index, and the key's getCluster() equals
    // that compound.
    LoadedCompound cpd = getCompoundData();
    if (cpd == null)
      throw new IllegalArgumentException();

    if (!cpd.hasCluster(cluster.getIndex()))
      throw new IllegalArgumentException();

    if (!cpd.getCompound().equals(cluster.getCluster()))
      throw new IllegalArgumentException("unexpected selected compound: " + cpd.getCompound() + " vs. " + cluster.getCluster());
  }

  @Override
  public void setSpectrum(Spectrum2 spectrum)
  {
    // The selection is cleared before the base class takes the new spectrum, so no compounds,
    // clusters or hover remain from the old one.
    setSelectedClusters(null);
    setHoveredCluster(null);
    setSelectedCompounds(null);
    super.setSpectrum(spectrum);
  }

  public boolean isEnforceTransforms()
  {
    return enforceTransforms;
  }

  /**
   * @return true when the pH of two clusters of one compound is found from the spacing between
   *         their peaks (the user's preference)
   */
  public boolean isPairwiseEnabled()
  {
    // Read from Prefs on every call rather than kept in a field, so a changed preference counts
    // from the next call onward.
    return Prefs.getBoolean("profiler.ph.pairwise");
  }

  public void setEnforceTransforms(boolean enforce)
  {
    FxThread.runNowOrWait(() -> {
      if (enforce != enforceTransforms)
      {
        enforceTransforms = enforce;
        fireStateChanged(SettingKey.ENFORCE_XFORMS);
      }
    });
  }

  public ConcentrationUnit getConcUnit()
  {
    assert(concUnit != null);
    return concUnit;
  }

  public void setConcUnit(ConcentrationUnit unit)
  {
    // Checked before runNowOrWait, so a null unit fails on the caller's side and never reaches
    // concUnit.
    if (unit == null)
      throw new IllegalArgumentException();

    FxThread.runNowOrWait(() -> {
      if (!unit.equals(concUnit))
      {
        concUnit = unit;
        fireStateChanged(SettingKey.CONC_UNIT);
      }
    });
  }

  public Set<CompoundSet> getActiveCsets()
  {
    assert(activeCsets != null);
    // Returns a copy, so callers can edit the result without changing the active sets; setProfiles
    // relies on this to keep a snapshot.
    return new HashSet<CompoundSet>(activeCsets);
  }

  public void setActiveCsets(Set<CompoundSet> csets)
  {
    final Set<CompoundSet> validated = (csets == null) ? Collections.emptySet() :
      Sets.filter(csets, (CompoundSet cset) -> {
        return cset != null;
      });

    FxThread.runNowOrWait(() -> {
      if (!activeCsets.equals(validated))
      {
        // UUIDs are taken before and after the swap so the two events can be told apart. Replacing
        // a set with a non-equal one that carries the same UUID fires only ACTIVE_CSET_CONTENTS.
        Set<UUID> old = getActiveCsetUuids();
        activeCsets = ImmutableSet.copyOf(validated);
        Set<UUID> src = getActiveCsetUuids();

        fireStateChanged(SettingKey.ACTIVE_CSET_CONTENTS);
        if (!old.equals(src))
          fireStateChanged(SettingKey.ACTIVE_CSET_UUIDS);
      }
    });
  }

  public Set<UUID> getActiveCsetUuids()
  {
    // Builds a new mutable set on each call; sets that share a UUID collapse into one entry.
    Set<UUID> summaries = Sets.newHashSet();
    for (CompoundSet cset : activeCsets)
      summaries.add(cset.getUuid());
    return summaries;
  }

  /*---------------------------------
   *
   * METHODS - Connectors
   *
   *-------------------------------*/

  @Override
  public MetaProfileController getMetaProfileController()
  {
    // Both connectors return the same SettingsFilter, so the profile controller and the graph
    // model are one object.
    return getOverlayFilter();
  }

  @Override
  public SpectrumController getGraphModel()
  {
    return getOverlayFilter();
  }

  /********************************************************************
   *
   * Names under which the profiler's tasks and views reach the settings above
   *
   *******************************************************************/

  /** Keeps the module's input locked while the named task changes the model. */
  public void beginBusy(String owner) { requestLock(owner); }
  /**
   * Every begin, start, suspend or acquire name forwards to requestLock, and every end or resume
   * name forwards to releaseLock, so the pairs are interchangeable. acquireLock has no end name of
   * its own; any of the end names releases it.
   */
  public void endBusy(String owner) { releaseLock(owner); }
  public void beginTask(String owner) { requestLock(owner); }
  public void endTask(String owner) { releaseLock(owner); }
  public void startOperation(String owner) { requestLock(owner); }
  public void endOperation(String owner) { releaseLock(owner); }
  public void beginBatch(String owner) { requestLock(owner); }
  public void endBatch(String owner) { releaseLock(owner); }
  public void startActivity(String owner) { requestLock(owner); }
  public void endActivity(String owner) { releaseLock(owner); }
  public void startActionBlock(String owner) { requestLock(owner); }
  public void endActionBlock(String owner) { releaseLock(owner); }
  public void suspendUpdates(String owner) { requestLock(owner); }
  public void resumeUpdates(String owner) { releaseLock(owner); }
  public void acquireLock(String owner) { requestLock(owner); }

  /** Marks the document as changed (or saved) since it was last written. */
  public void setModified(boolean modified) { setSaveNeeded(modified); }
  /**
   * These names, like notifyChanged and fireUpdate below, all set the same save-needed flag, and
   * none of them fires a state event.
   */
  public void setChanged(boolean changed) { setSaveNeeded(changed); }
  public void markChanged(boolean changed) { setSaveNeeded(changed); }
  public void setStale(boolean stale) { setSaveNeeded(stale); }
  public void setNeedsUpdate(boolean update) { setSaveNeeded(update); }

  /**
   * Reloads the compounds of this model: their cached data is dropped and loaded again on use.
   *
   * @param discard true to clear the persistent cache as well
   */
  public void reload(boolean discard) { getCompoundModel().evictAll(discard); }
  /**
   * These set only the save-needed flag; unlike reload, they do not touch the compound cache.
   */
  public void notifyChanged(boolean changed) { setSaveNeeded(changed); }
  public void fireUpdate(boolean changed) { setSaveNeeded(changed); }

  /** Tells the listeners of the given key that its setting changed. */
  void fireStateChanged(Object key) { notifyStateChanged(key); }

  /**
   * Registers a listener for the listed keys, such as the SettingKey values fired above.
   */
  public void addListenerFor(StateListener listener, Object... keys) { addListener(listener, keys); }

  /**
   * Both names return the same document location from getFile.
   */
  public DocumentState.DocumentLocation getDocumentFile() { return getFile(); }
  public DocumentState.DocumentLocation getDocumentLocation() { return getFile(); }

  public CompoundCache getCompoundCache() { return getCompoundModel(); }

  /**
   * These four names cover two base getters: the active and the selected profile are the same
   * getMetaProfile result, and both list names return the result of getMetaProfiles.
   */
  public MetaProfile getActiveProfile() { return getMetaProfile(); }
  public MetaProfile getSelectedProfile() { return getMetaProfile(); }
  public ArrayList<MetaProfile> getProfiles() { return getMetaProfiles(); }
  public ArrayList<MetaProfile> getMetaprofiles() { return getMetaProfiles(); }
  /**
   * Replaces the profiles of the document (a pH change, its Undo and Redo) with the compound sets kept ticked: the new
   * meta profile unticks them all (CsetListView), as they are kept around a change of the shown profile (ProfileChooser).
   */
  public void setProfiles(List<MetaProfile> profiles)
  {
    // Order matters: this copy must be taken before setMetaProfiles and restored after it.
    // Restoring fires the cset events only if the new profiles changed the active sets.
    final Set<CompoundSet> active = getActiveCsets();
    setMetaProfiles(new ArrayList<>(profiles));
    setActiveCsets(active);
  }
  /** @param index zero-based index of the profile to select */
  public void setSelectedIndex(int index) { selectMetaProfile(index); }
  /** @param index one-based index of the profile to make the main one */
  public void setMainProfile(int index) { selectMetaProfile(index - 1); }
  /**
   * Both methods return the same property. setMainProfile converts its one-based index first, so
   * setMainProfile(1) selects index 0, the same as setSelectedIndex(0).
   */
  public ObjectProperty<Integer> selectedProfileProperty() { return selectedIndexProperty(); }
  public ObjectProperty<Integer> mainProfileProperty() { return selectedIndexProperty(); }

  /** @return the compounds of the current profile, empty if none is open */
  public Set<Compound> getCompounds()
  {
    final MetaProfile profile = getMetaProfile();
    // With no open profile this returns an empty set rather than null.
    return profile == null ? Collections.emptySet() : profile.getConcs();
  }

  /** @return the compounds of the active compound sets */
  public Set<Compound> getActiveSetContents()
  {
    // Builds a new set on each call. A compound that is in several active sets appears once, and
    // with no active sets the result is empty.
    final Set<Compound> members = new HashSet<>();
    for (CompoundSet set : getActiveCsets())
      CompoundSet.mergeInto(members, set);
    return members;
  }

  /**
   * Plain aliases with the same null handling and the same single-compound rule as the methods
   * they call.
   */
  public void select(Set<Compound> compounds) { setSelectedCompounds(compounds); }
  public Compound getCurrentCompound() { return getSelectedCompound(); }

  /**
   * The x unit is the base class's x scale, which PreferencesSync restores from and saves to
   * Prefs.
   */
  public Unit getXUnit() { return getXScale(); }

  public boolean isShowStackSlider() { return isStackSliderShown(); }
  public void setShowStackSlider(boolean show) { setStackSlider(show); }
  public boolean isShowLeftSidebar() { return isLeftSidebarVisible(); }
  public boolean isShowRightSidebar() { return isRightSidebarVisible(); }
  /**
   * isEnforceXforms, isDataViewVisible and isTransformEnabled all return the enforce-transforms
   * flag.
   */
  public boolean isEnforceXforms() { return isEnforceTransforms(); }
  public boolean isDataViewVisible() { return isEnforceTransforms(); }
  public boolean isTransformEnabled() { return isEnforceTransforms(); }
  /**
   * An alias with the same null rejection as setConcUnit.
   */
  public void setConcentrationUnit(ConcentrationUnit unit) { setConcUnit(unit); }

  /********************************************************************
   *
   * Save app settings
   *
   *******************************************************************/

  private class PreferencesSync implements StateListener
  {
    final OverlaySettings owner;

    /**
     * Restores every synced setting from Prefs when built. This runs before register(), so these
     * calls change state and fire events, but nothing is written back.
     */
    public PreferencesSync()
    {
      this.owner = OverlaySettings.this;

      // If loadDefaultUnits returns null, setConcUnit throws IllegalArgumentException here and
      // OverlaySettings cannot be constructed.
      owner.setConcUnit(ConcentrationUnitsTask.loadDefaultUnits());

      /* Restore xScale */
      String xUnitStr = Prefs.getString("profiler.xscale");
      // Whenever parse returns null the x scale falls back to PPM; the y scale below falls back to
      // SI in the same way.
      Unit xUnit = Unit.parse(xUnitStr);
      owner.setXScale(xUnit == null ? Unit.PPM : xUnit);

      String yUnitStr = Prefs.getString("profiler.yscale");
      UnitSystem yUnit = UnitSystem.parse(yUnitStr);
      owner.setYScale(yUnit == null ? UnitSystem.SI : yUnit);

      owner.setShowNavigator(Prefs.getBoolean("profiler.show.navigator"));
      owner.setLeftSidebarVisible(Prefs.getBoolean("profiler.show.sidebar.left"));
      owner.setRightSidebarVisible(Prefs.getBoolean("profiler.show.sidebar.right"));
      owner.setShowOverview(Prefs.getBoolean("profiler.show.overview"));
      owner.setShowStackSlider(Prefs.getBoolean("profiler.show.stackslider"));
      owner.setShowGridlines(Prefs.getBoolean("profiler.show.gridlines"));
      owner.setEnforceTransforms(Prefs.getBoolean("profiler.transforms.enforce"));
    }

    public void register()
    {
      // Each of these ten keys has its own branch in stateChanged; a key added here also needs a
      // branch there to be saved.
      owner.addStateListener(
        this,
        SettingKey.CONC_UNIT,
        GraphSettings.ChangeKind.XSCALE,
        GraphSettings.ChangeKind.YSCALE,
        SettingKey.SHOW_NAVIGATOR_PR,
        SidebarAction.SHOW_LEFT_SIDEBAR,
        SidebarAction.SHOW_RIGHT_SIDEBAR,
        GraphSettings.ChangeKind.SHOW_OVERVIEW,
        OverlayCommand.Option.SHOW_STACK_SLIDER,
        GraphSettings.ChangeKind.SHOW_GRIDLINES,
        SettingKey.ENFORCE_XFORMS);
    }

    public void unregister()
    {
      // Called only from detachListeners, during dispose.
      owner.removeStateListener(this);
    }

    @Override
    public void stateChanged(Object event)
    {
      // Each event writes the current value back under the preference key it was restored from;
      // SHOW_NAVIGATOR_PR, for example, saves isShowNavigator() to profiler.show.navigator. A null
      // x or y scale leaves the stored value as it was.
      if (SettingKey.CONC_UNIT.equals(event))
        ConcentrationUnitsTask.saveDefaultUnits(owner.getConcUnit());
      else if (GraphSettings.ChangeKind.XSCALE.equals(event))
      {
        Unit xUnit = owner.getXScale();
        if (xUnit != null)
          Prefs.setValue("profiler.xscale", xUnit.getKey());
      }
      else if (GraphSettings.ChangeKind.YSCALE.equals(event))
      {
        UnitSystem yUnit = owner.getYScale();
        if (yUnit != null)
          Prefs.setValue("profiler.yscale", yUnit.getKey());
      }
      else if (SettingKey.SHOW_NAVIGATOR_PR.equals(event))
        Prefs.setBoolean("profiler.show.navigator", owner.isShowNavigator());
      else if (SidebarAction.SHOW_LEFT_SIDEBAR.equals(event))
        Prefs.setBoolean("profiler.show.sidebar.left", owner.isLeftSidebarVisible());
      else if (SidebarAction.SHOW_RIGHT_SIDEBAR.equals(event))
        Prefs.setBoolean("profiler.show.sidebar.right", owner.isRightSidebarVisible());
      else if (GraphSettings.ChangeKind.SHOW_OVERVIEW.equals(event))
        Prefs.setBoolean("profiler.show.overview", owner.isShowOverview());
      else if (OverlayCommand.Option.SHOW_STACK_SLIDER.equals(event))
        Prefs.setBoolean("profiler.show.stackslider", owner.isShowStackSlider());
      else if (GraphSettings.ChangeKind.SHOW_GRIDLINES.equals(event))
        Prefs.setBoolean("profiler.show.gridlines", owner.isShowGridlines());
      else if (SettingKey.ENFORCE_XFORMS.equals(event))
        Prefs.setBoolean("profiler.transforms.enforce", owner.isEnforceTransforms());
    }
  }
}
