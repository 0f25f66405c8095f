/*
 * Lists compound sets, putting one generated spectra set per CompoundType of the current
 * metaprofile ahead of the library's sets. CsetComparator does the ordering and CsetListCell draws
 * each row. rebuildSpectraSets regenerates these extra items and activates newly appearing ones.
 * It runs on the FX thread after construction, on a metaprofile change and from filter events.
 * addListeners in the constructor registers on the settings, overlay filter, compound library,
 * selection and focus, and removeListeners through tearDown undoes each registration. Selecting a
 * row makes it the only active set; losing focus clears the selection.
 */
package bratenia.ccma.gui.cset;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundComparator;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.gui.cset.CompoundSpectraSet.CompoundType;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.ui.compoundset.CompoundSetList;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javafx.beans.InvalidationListener;

public final class CsetListView
extends CompoundSetList {
   /**
    * Id of the ALL spectra set; cells compare against it to decide which rows are indented.
    */
   public static final UUID allSetUuid = CompoundSpectraSet.CompoundType.ALL.getId();
   private final ProfilerWindow project;
   private StateListener metaprofileListener;
   private ProfileListener filterChangeListener;
   private InvalidationListener selectionListener;
   private InvalidationListener focusListener;
   private ConnectionListener csetActivityListener;

   public CsetListView(ProfilerWindow project_) {
      super();
      Preconditions.checkNotNull(project_);
      this.project = project_;
      this.setEditable(true);
      this.comparatorPropertyAccess().set(new CsetComparator());
      this.setCellFactory(l_ -> new CsetListCell(project_));
      this.getProperties().put("selectOnFocusGain", Boolean.FALSE);
      // Item population is deferred to the FX thread below because rebuildSpectraSets asserts it
      // runs there.
      this.addListeners();
      // Called right away so the list is hidden before its items exist, then called again after
      // the deferred rebuild.
      this.updateVisibility();
      FxThread.runLater(() -> {
         this.rebuildSpectraSets();
         this.updateVisibility();
      });
   }

   @Override
   public void tearDown() {
      this.removeListeners();
      super.tearDown();
   }

   /**
    * Detaches the listeners, as {@link #tearDown()} does, and the key filter of the list.
    */
   @Override
   public void dispose() {
      this.tearDown();
      super.dispose();
   }

   /** @see #resolveSets(Set) */
   public Set<CompoundSet> resolve(Set<UUID> setIds_) {
      return this.resolveSets(setIds_);
   }

   /** @see #resolveSets(Set) */
   public Set<CompoundSet> loadCompoundSets(Set<UUID> setIds_) {
      return this.resolveSets(setIds_);
   }

   /**
    * Looks each id up in the library first and otherwise among the listed items, which is how
    * generated spectra sets are found. Unknown ids are dropped, and an empty input gives an empty,
    * unordered set.
    */
   public Set<CompoundSet> resolveSets(Set<UUID> setIds_) {
      SetLibrary libs_ = LibraryDatabase.getCompoundSets();
      Set results_ = Sets.newHashSet();
      for(UUID uuid_ : setIds_) {
         if(libs_.contains(uuid_)) {
            results_.add(libs_.get(uuid_));
         } else {
            CompoundSet cset_ = this.getSetById(uuid_);
            if(cset_ != null) {
               results_.add(cset_);
            }
         }
      }

      return results_;
   }

   @Override
   protected void refreshItems() {
      SetLibrary libs_ = LibraryDatabase.getCompoundSets();
      // Measured before super.refreshItems so the code below can tell whether the library's
      // selected set has only just become listed.
      boolean preSelected_ = libs_.getSelected() != null && this.getSetById(libs_.getSelected().getUuid()) != null;
      super.refreshItems();
      if(this.project != null) {
         OverlaySettings settings_ = this.project.getModel();
         Set activeUuids_ = settings_.getActiveCsetUuids();
         Set activeSets_ = Sets.newHashSet();

         // The active sets are rebuilt from scratch, using listed extra items and library sets
         // whose ids are active. Sets with a description are skipped, matching the disabled cells.
         for(CompoundSet extra_ : this.getExtraItems()) {
            if(activeUuids_.contains(extra_.getUuid()) && extra_.getDescription() == null) {
               activeSets_.add(extra_);
            }
         }

         // Active ids found neither among the extra items nor in the library drop out of the
         // active sets here.
         for(UUID uuid_ : (Set<UUID>)activeUuids_) {
            SetLibrary compoundSet_ = LibraryDatabase.getCompoundSets();
            CompoundSet cset_ = compoundSet_.contains(uuid_)?compoundSet_.get(uuid_):null;
            if(cset_ != null && cset_.getDescription() == null) {
               activeSets_.add(cset_);
            }
         }

         boolean postSelected_ = libs_.getSelected() != null && this.getSetById(libs_.getSelected().getUuid()) != null;
         // the library's selected set just became listed: optionally activate it
         if(!preSelected_ && postSelected_ && settings_.getMetaProfile() != null && Prefs.getBoolean("profiler.cspanel.autoselect.custom")) {
            activeSets_.add(libs_.getSelected());
         }

         settings_.setActiveCsets(activeSets_);
      }

   }

   private void rebuildSpectraSets() {
      FxThread.assertThread(true);
      OverlaySettings settings_ = this.project.getModel();
      MetaProfile metaprofile_ = settings_.getMetaProfile();
      Set activeIds_ = settings_.getActiveCsetUuids();
      // A linked set keeps CompoundType declaration order for the extra items.
      HashSet items_ = Sets.newLinkedHashSet();
      Set insertIds_ = new HashSet();
      HashSet removeIds_ = new HashSet();

      for(CompoundType type_ : CompoundType.values()) {
         CompoundSpectraSet set_ = new CompoundSpectraSet(metaprofile_, type_);
         // The ALL set is always listed, while other types are listed only when they contain at
         // least one compound.
         if(type_ == CompoundType.ALL || set_.getSize() > 0) {
            // A type set that is non-empty but not yet listed gets activated. Example: STARRED
            // going from 0 to 1 compound queues its id for insertion.
            if(type_ != CompoundType.ALL && this.getSetById(set_.getUuid()) == null) {
               insertIds_.add(set_.getUuid());
            }

            items_.add(set_);
         } else if(activeIds_.contains(set_.getUuid())) {
            insertIds_.remove(set_.getUuid());
         }
      }

      // Replaces every extra item, so sets whose type became empty disappear from the list.
      this.getExtraItems().setAll(items_);
      Set activeSets_ = settings_.getActiveCsets();
      // Resolution runs after setAll because generated spectra sets are not in the library and are
      // found only through getSetById once they are listed.
      activeSets_.addAll(this.resolveSets(insertIds_));
      activeSets_.removeAll(this.resolveSets(removeIds_));
      settings_.setActiveCsets(activeSets_);
   }

   private void addListeners() {
      final OverlaySettings settings_ = this.project.getModel();
      // updateVisibility runs for every event this listener is registered for, but only a
      // METAPROFILE event triggers the rebuild.
      this.metaprofileListener = (state -> {
         if(state == MetaProfileSelector.ChangeEvent.METAPROFILE) {
            // A new metaprofile clears every active set first, so the rebuildSpectraSets call after
            // it starts from an empty selection.
            settings_.setActiveCsets(null);
            this.rebuildSpectraSets();
         }

         this.updateVisibility();
      });
      settings_.addListener(this.metaprofileListener, MetaProfileSelector.ChangeEvent.METAPROFILE, ModuleState.Cause.USER_INPUT);
      this.filterChangeListener = new FilterChangeListener();
      settings_.getOverlayFilter().addListener(false, this.filterChangeListener);
      this.csetActivityListener = new CsetActivityListener();
      LibraryDatabase.getCompounds().addListener(this.csetActivityListener);
      // Selecting a row replaces all active sets with just that row's set.
      this.selectionListener = (l_ -> {
         CompoundSet selected_ = this.getSelectionModel().getSelectedItem();
         if(selected_ != null) {
            settings_.setActiveCsets(Sets.newHashSet(new CompoundSet[]{selected_}));
            CompoundSet libSelected_ = LibraryDatabase.getCompoundSets().getSelected();
            if(libSelected_ != null && libSelected_.getUuid().equals(selected_.getUuid())) {
               OpenProfileCommand.introduceAuthor(this.project);
            }
         }

      });
      this.getSelectionModel().getSelectedItems().addListener(this.selectionListener);
      // Losing focus clears the selection. The selection listener ignores a null selection, so the
      // active sets remain as they were.
      this.focusListener = (l_ -> {
         if(!this.isFocused()) {
            this.getSelectionModel().clearSelection();
         }

      });
      this.focusedProperty().addListener(this.focusListener);
   }

   /**
    * Mirrors addListeners one-for-one, using the same stored listener instances.
    */
   private void removeListeners() {
      this.project.getModel().removeListener(this.metaprofileListener);
      this.project.getModel().getOverlayFilter().removeListener(this.filterChangeListener);
      LibraryDatabase.getCompounds().removeListener(this.csetActivityListener);
      this.getSelectionModel().getSelectedItems().removeListener(this.selectionListener);
      this.focusedProperty().removeListener(this.focusListener);
   }

   private void updateVisibility() {
      OverlaySettings model_ = this.project.getModel();
      // The list is hidden and disabled when no metaprofile is loaded.
      this.setDisable(model_.getMetaProfile() == null);
      this.getWrapper().setVisible(model_.getMetaProfile() != null);
   }

   private class FilterChangeListener
   extends NoOpProfileListener {
      /**
       * Type ids collected while a batch is running and not yet added to the selected ids.
       */
      private final Set<UUID> pendingSets;
      final CsetListView owner;

      private FilterChangeListener() {
         super();
         this.owner = CsetListView.this;
         this.pendingSets = new HashSet();
      }

      /**
       * On a concentration change the rebuild is skipped when the batch flag is set. The
       * ALL id is still queued and is flushed immediately unless that flag is set.
       */
      @Override
      public void onConcChanged(Compound comp_, boolean present_, boolean batch_) {
         if(!batch_) {
            this.owner.rebuildSpectraSets();
         }

         this.queueSet(CompoundSpectraSet.CompoundType.ALL, batch_);
      }

      @Override
      public void onAnnChanged(Compound comp_, Annotations oldAnn_, Annotations newAnn_, boolean batch_) {
         if(!batch_) {
            this.owner.rebuildSpectraSets();
         }

         // Only the first flag that differs is queued, checked in the order starred, locked,
         // pinned, peak-annotated, color. Example: if both the star and the color change, only
         // STARRED is queued.
         Object type_ = null;
         if(oldAnn_.isStarred() != newAnn_.isStarred()) {
            type_ = CompoundSpectraSet.CompoundType.STARRED;
         } else if(oldAnn_.isLocked() != newAnn_.isLocked()) {
            type_ = CompoundSpectraSet.CompoundType.LOCKED;
         } else if(oldAnn_.isPinned() != newAnn_.isPinned()) {
            type_ = CompoundSpectraSet.CompoundType.PINNED;
         } else if(oldAnn_.isPeakAnnotated() != newAnn_.isPeakAnnotated()) {
            type_ = CompoundSpectraSet.CompoundType.PEAKANNOTATED;
         } else if(oldAnn_.hasColor() != newAnn_.hasColor()) {
            type_ = CompoundSpectraSet.CompoundType.COLORED;
         }

         if(type_ != null) {
            this.queueSet((CompoundType)type_, batch_);
         }

      }

      @Override
      public void onStateChanged(Compound comp_, Concentration oldConc_, Concentration newConc_, boolean batch_) {
         // Only a change to or from an undefined concentration rebuilds the sets and queues FIT.
         if(!batch_ && (oldConc_.isUndefined() || newConc_.isUndefined())) {
            this.owner.rebuildSpectraSets();
         }

         if(oldConc_.isUndefined() || newConc_.isUndefined()) {
            this.queueSet(CompoundSpectraSet.CompoundType.FIT, batch_);
         }

      }

      @Override
      public void onXformChanged(ClusterKey keyId_, Factor oldXform_, Factor newXform_, boolean batch_) {
         // Only a change where the old or new transform is active rebuilds the sets and queues
         // FIT.
         if(!batch_ && (oldXform_.isActive() || newXform_.isActive())) {
            this.owner.rebuildSpectraSets();
         }

         if(oldXform_.isActive() || newXform_.isActive()) {
            this.queueSet(CompoundSpectraSet.CompoundType.FIT, batch_);
         }

      }

      @Override
      public void onBatch(boolean end_) {
         // The rebuild runs when end_ is false, and the pending ids are always flushed because
         // queueSet receives false.
         if(!end_) {
            this.owner.rebuildSpectraSets();
         }

         this.queueSet((CompoundType)null, false);
      }

      // collects changed set ids and flushes them to the selection once the batch is over
      private void queueSet(CompoundSpectraSet.CompoundType type_, boolean end_) {
         if(type_ != null) {
            this.pendingSets.add(type_.getId());
         }

         if(!end_) {
            this.owner.getSelectedIds().addAll(this.pendingSets);
            this.pendingSets.clear();
         }

      }
   }

   private class CsetActivityListener
   implements ConnectionListener {
      /**
       * Compounds added or removed since the last flush.
       */
      private final Set<Compound> pendingBindings;
      final CsetListView owner;

      private CsetActivityListener() {
         super();
         this.owner = CsetListView.this;
         this.pendingBindings = Sets.newHashSet();
      }

      @Override
      public void onCompoundRemoved(BaseCompound item_, String desc_, boolean batch_) {
         // Compounds are collected until a non-batch call arrives. onBatchEnd adds nothing
         // itself and only flushes.
         this.pendingBindings.add(item_.getBaseModel());
         if(!batch_) {
            this.flushPending();
         }

      }

      @Override
      public void onCompoundAdded(BaseCompound item_, String desc_, boolean batch_) {
         this.pendingBindings.add(item_.getBaseModel());
         if(!batch_) {
            this.flushPending();
         }

      }

      @Override
      public void onBatchEnd(boolean batch_) {
         if(!batch_) {
            this.flushPending();
         }

      }

      /**
       * Adds the ALL id to the selected ids at most once, and only if some pending compound has a
       * concentration in the current metaprofile. The pending set is cleared even without a
       * metaprofile, so it does not keep growing.
       */
      private void flushPending() {
         MetaProfile metaprofile_ = this.owner.project.getModel().getMetaProfile();
         if(metaprofile_ != null) {
            Iterator compIter_ = this.pendingBindings.iterator();

            while(compIter_.hasNext()) {
               Compound comp_ = (Compound)compIter_.next();
               if(metaprofile_.containsConc(comp_)) {
                  this.owner.getSelectedIds().add(CsetListView.allSetUuid);
                  break;
               }
            }
         }

         this.pendingBindings.clear();
      }
   }

   private static class CsetComparator
   implements Comparator<CompoundSet> {
      private final CompoundComparator helper;

      private CsetComparator() {
         this.helper = new CompoundComparator();
      }

      // spectra sets come before other sets and are ordered by their type
      @Override
      public int compare(CompoundSet a_, CompoundSet b_) {
         // Example: ALL compared with a library set gives -1, placing it first. Two spectra sets
         // are ordered by their enum order, and ties fall back to CompoundComparator.
         int result_ = 0;
         boolean aSpectra_ = a_ instanceof CompoundSpectraSet;
         boolean bSpectra_ = b_ instanceof CompoundSpectraSet;
         if(aSpectra_ || bSpectra_) {
            if(aSpectra_ && !bSpectra_) {
               result_ = -1;
            } else if(!aSpectra_ && bSpectra_) {
               result_ = 1;
            } else {
               CompoundSpectraSet as_ = (CompoundSpectraSet)a_;
               CompoundSpectraSet bs_ = (CompoundSpectraSet)b_;
               result_ = as_.getType().compareTo(bs_.getType());
               if(result_ == 0) {
                  result_ = this.helper.compare(as_, bs_);
               }
            }
         } else {
            result_ = this.helper.compare(a_, b_);
         }

         return result_;
      }
   }
}
