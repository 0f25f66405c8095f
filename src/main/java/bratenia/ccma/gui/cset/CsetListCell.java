/*
 * Shows a compound set as a list cell with a check box in front of its icon, and keeps that box in
 * step with the active set ids held in the overlay settings. When updateItem receives a new
 * non-empty item, it attaches a settings listener and a box action. It detaches them again on
 * reset or when the item changes. The listener copies the active ids into the box, and a click on
 * the box goes through toggleSet. toggleSet edits the active sets, reconciles the "all" set with
 * the type-specific sets and writes the result back with setActiveCsets.
 */
package bratenia.ccma.gui.cset;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.ui.compoundset.CompoundSetListCell;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

final class CsetListCell
extends CompoundSetListCell {
   /**
    * Source of the OverlaySettings model that every listener and toggle reads and writes.
    */
   private final ProfilerWindow project;
   private final CheckBox checkBox;
   private final HBox box;
   /**
    * Created once per cell and reused for every item the cell shows, because it reads getItem()
    * each time it runs rather than capturing an item.
    */
   private StateListener csetListener;
   private InvalidationListener checkListener;

   public CsetListCell(ProfilerWindow project_) {
      super();
      this.checkBox = new CheckBox();
      this.box = new HBox();
      Preconditions.checkNotNull(project_);
      this.project = project_;
      this.checkBox.setFocusTraversable(false);
      this.box.setAlignment(Pos.CENTER_LEFT);
      // Binding the spacing to the cell's graphic-text gap keeps the gap between check box and
      // icon equal to the gap before the text.
      this.box.spacingProperty().bind(this.graphicTextGapProperty());
      this.box.getChildren().add(this.checkBox);
   }

   @Override
   protected void reset() {
      // Detaching comes before the superclass reset, so the settings listener cannot set the box
      // for an item that is being cleared.
      this.detachListener();
      super.reset();
   }

   @Override
   protected String itemText() {
      CompoundSet cset_ = this.getItem();
      String text_ = super.itemText();
      if(cset_ instanceof CompoundSpectraSet) {
         int size_ = ((CompoundSpectraSet)cset_).getSize();
         // Only spectra sets with a positive size get the count suffix, so an empty spectra set
         // shows just its plain text.
         if(size_ > 0) {
            text_ = text_ + ProfilerMessages.printf(ProfilerMessages.csRendererMPCompoundSetCountText$, size_);
         }
      }

      return text_;
   }

   @Override
   protected String decorationText() {
      Object tooltip_ = null;
      String text_ = super.decorationText();
      if(this.getItem() instanceof CompoundSpectraSet) {
         CompoundSpectraSet cset_ = (CompoundSpectraSet)this.getItem();
         // Each listed type replaces the superclass text with its own tooltip text; a type with no
         // case here keeps the text from super.decorationText().
         switch(cset_.getType()) {
         case ALL:
            text_ = ProfilerMessages.csRendererMPSetAllToolTipText$;
            break;
         case STARRED:
            text_ = ProfilerMessages.csRendererMPSetStarredToolTipText$;
            break;
         case PINNED:
            text_ = ProfilerMessages.csRendererMPSetPinnedToolTipText$;
            break;
         case LOCKED:
            text_ = ProfilerMessages.csRendererMPSetLockedToolTipText$;
            break;
         case COLORED:
            text_ = ProfilerMessages.csRendererMPSetColoredToolTipText$;
            break;
         case FIT:
            text_ = ProfilerMessages.csRendererMPSetFitToolTipText$;
            break;
         case PEAKANNOTATED:
            text_ = ProfilerMessages.csRendererMPSetAnnoatedToolTipText$;
         }
      }

      return text_;
   }

   @Override
   protected void updateItem(CompoundSet item_, boolean empty_) {
      // Work is done only when ObjectUtils.equal reports a different item, so the same item sent
      // again keeps its listener attached once rather than twice.
      if(!ObjectUtils.equal(item_, this.getItem())) {
         // Listeners are removed before the item changes, so no update from the settings is
         // applied while the cell is between items.
         this.detachListener();
         super.updateItem(item_, empty_);
         if(item_ != null && !empty_) {
            this.attachListener();
            this.setGraphic(this.box);
            // The children are reset each time so the order is always check box, then the
            // superclass image view.
            this.box.getChildren().setAll(new Node[]{this.checkBox, this.imageView});
            // Sets that carry a description are shown disabled; CsetListView also leaves them out
            // when it rebuilds the active sets.
            this.setDisable(item_.getDescription() != null);
            // type-specific sets are indented below the "all" set
            boolean indent_ = item_ instanceof CompoundSpectraSet && !item_.getUuid().equals(CsetListView.allSetUuid);
            // The left margin is UiScale.scale(2.65) for indented sets and UiScale.scale(0.25) for
            // everything else.
            HBox.setMargin(this.checkBox, indent_?new Insets(0.0D, 0.0D, 0.0D, UiScale.scale(2.65D)):new Insets(0.0D, 0.0D, 0.0D, UiScale.scale(0.25D)));
         } else {
            // Re-enables an empty or null cell so that a reused cell does not stay disabled from
            // an earlier item.
            this.setDisable(false);
         }
      }

   }

   private void attachListener() {
      final OverlaySettings settings_ = this.project.getModel();
      if(this.csetListener == null) {
         this.csetListener = (state_ -> {
            // With no item the id is null, so the box reflects whether the active ids contain
            // null.
            UUID setId_ = this.getItem() == null?null:this.getItem().getUuid();
            Set activeIds_ = settings_.getActiveCsetUuids();
            this.checkBox.setSelected(activeIds_.contains(setId_));
            // With a null set, toggleSet adds and removes nothing and only runs the reconciliation
            // of the "all" set.
            this.toggleSet((CompoundSet)null, true);
         });
      }

      settings_.addListener(this.csetListener, OverlaySettings.SettingKey.ACTIVE_CSET_UUIDS);
      this.checkBox.setOnAction(l_ -> {
         this.toggleSet(this.getItem(), this.checkBox.isSelected());
      });
      // Runs the listener once straight away, so the box shows the current state without waiting
      // for the next change.
      this.csetListener.stateChanged(OverlaySettings.SettingKey.ACTIVE_CSET_UUIDS);
   }

   private void detachListener() {
      // Clearing the box first stops a reused cell from showing the previous item's check.
      this.checkBox.setSelected(false);
      this.project.getModel().removeListener(this.csetListener);
      this.checkBox.setOnAction(null);
      if(this.checkListener != null) {
         this.checkBox.selectedProperty().removeListener(this.checkListener);
      }

   }

   // applies the check state of one set and keeps the "all" set in step with the type-specific sets
   private void toggleSet(CompoundSet set_, boolean toggle_) {
      CsetListView box_ = (CsetListView)this.getListView();
      UUID setId_ = set_ == null?null:set_.getUuid();
      OverlaySettings settings_ = this.project.getModel();
      Set activeIds_ = settings_.getActiveCsetUuids();
      Set activeSets_ = settings_.getActiveCsets();
      if(set_ != null) {
         if(toggle_) {
            activeSets_.add(set_);
            activeIds_.add(setId_);
         } else {
            activeSets_.remove(set_);
            activeIds_.remove(setId_);
         }
      }

      Set children_ = Sets.newHashSet();
      boolean allom_ = false;
      boolean allchk_ = true;
      // Visits every CompoundType except ALL, meaning the type-specific sets.
      Iterator typeIter_ = EnumSet.complementOf(EnumSet.of(CompoundSpectraSet.CompoundType.ALL)).iterator();

      while(typeIter_.hasNext()) {
         CompoundSpectraSet.CompoundType uuid_ = (CompoundSpectraSet.CompoundType)typeIter_.next();
         // Unchecking any type-specific set marks the "all" set for removal.
         if(uuid_.getId().equals(setId_) && !toggle_) {
            allom_ = true;
         }

         CompoundSet cset_ = box_.getSetById(uuid_.getId());
         if(cset_ != null) {
            children_.add(cset_);
            // Stays true only if every type-specific set that is currently listed is also active.
            allchk_ &= activeIds_.contains(uuid_.getId());
         }
      }

      // When no type-specific set is listed, the "all" set is not added automatically.
      allchk_ &= !children_.isEmpty();
      boolean allActive_ = activeIds_.contains(CompoundSpectraSet.CompoundType.ALL.getId());
      boolean allUnchecked_ = setId_ != null && setId_.equals(CompoundSpectraSet.CompoundType.ALL.getId()) && !toggle_;
      // The first matching case wins. Example: with ALL active, unchecking STARRED sets allom_ and
      // removes ALL. Checking ALL makes allActive_ true and adds every listed child. Checking the
      // last inactive child while ALL is off makes allchk_ true and adds ALL.
      if(allom_) {
         activeSets_.remove(box_.getSetById(CompoundSpectraSet.CompoundType.ALL.getId()));
      } else if(allActive_) {
         activeSets_.addAll(children_);
      } else if(allUnchecked_) {
         activeSets_.removeAll(children_);
      } else if(allchk_) {
         activeSets_.add(box_.getSetById(CompoundSpectraSet.CompoundType.ALL.getId()));
      }

      // All changes are written back in a single setActiveCsets call.
      settings_.setActiveCsets(activeSets_);
      CompoundSet csetSel_ = LibraryDatabase.getCompoundSets().getSelected();
      // Only checking the set that is currently selected in the library triggers
      // OpenProfileCommand.introduceAuthor.
      if(csetSel_ != null && csetSel_.getUuid().equals(setId_) && toggle_) {
         OpenProfileCommand.introduceAuthor(this.project);
      }

   }

}
