/*
 * Shows the compound sets from the library database plus any extra items in a non-editable combo
 * box, sorted by the comparator and without excluded ids or sets that have a description. Any
 * change in the library, the extra items or the excluded ids rebuilds the whole item list through
 * refreshItems. The constructor installs these listeners, and dispose removes them. The UNKNOWN
 * constant is a set with a fixed UUID whose icon is drawn faded.
 */
package bratenia.ccma.ui.compoundset;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundComparator;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.SetLibraryListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A {@link ComboBox} with {@link CompoundSet}s
 */
public class CompoundSetComboBox extends ComboBox<CompoundSet> {
   /** "unknown" */
   public static final CompoundSet UNKNOWN = new CompoundSet(UUID.fromString("10000c44-73ad-480c-b11f-d283cc43e374"), CommonMessages.csComboBoxlUnknownSetName$, false) {
      // Asking UNKNOWN whether it matches a compound throws UnsupportedOperationException, so it
      // must not reach code that tests set membership.
      @Override public boolean matches(Compound id) { throw new UnsupportedOperationException(); }

      // Both icon sizes are the inherited icon passed through fadeImage.
      @Override public Image getIcon(boolean large) { return ImageUtils.fadeImage(super.getIcon(large)); }
   };

   /** Extra items to append to the list. */
   private final ObservableList<CompoundSet> extraItems = FXCollections.observableArrayList();

   /** List of compound set UUIDs to exclude */
   private final ObservableList<UUID> excludedIds = FXCollections.observableArrayList();

   /** Comparator for ordering the sets in the combobx. Defaults to {@link CompoundComparator} */
   private Comparator<CompoundSet> comparator = null;

   /** Listens for changes in LibraryDatabase. */
   private SetLibraryListener setListener;

   /** Observer for extra items. */
   private InvalidationListener observer;

   /** Constructor. Uses a {@link CompoundComparator}. */
   public CompoundSetComboBox() {
      // The default ordering is a new CompoundComparator.
      this(new CompoundComparator());
   }

   /** Constructor. Creates a compound set combobox with the given {@link Comparator}. */
   public CompoundSetComboBox(Comparator<CompoundSet> comparator) {
      // A null comparator is rejected here, before any state or listener is set up.
      Preconditions.checkNotNull(comparator);
      FxThread.assertThread(true);

      this.comparator = comparator;

      this.setEditable(false);
      // Each dropdown row gets its own ComboCell. The button cell is a separate instance, so the
      // text listener below can reach it.
      this.setCellFactory(listView -> new ComboCell());

      final ComboCell buttonCell = new ComboCell();
      this.setButtonCell(buttonCell);

      // Items are filled before the listeners are registered. Because the value is still null,
      // refreshItems also selects the first item when there is one.
      this.refreshItems();
      this.registerListeners();

      // When the button cell's text becomes UNKNOWN's string, updateItem is run again later with
      // UNKNOWN, so the cell shows UNKNOWN's name and faded icon through ComboCell.
      buttonCell.textProperty().addListener((observable, oldValue, newValue) -> {
         if (UNKNOWN.toString().equals(newValue)) FxThread.runLater(() -> buttonCell.updateItem(UNKNOWN, false));
      });
   }

   /**
    * Unregisters the listeners added by this combo box.
    */
   public void dispose() {
      // After this call, library events and changes to the extra or excluded lists no longer
      // refresh the items.
      this.unregisterListeners();
   }

   /** @return UUIDs of the compound sets that are left out of this combo box. */
   public ObservableList<UUID> getExcludedIds() { return this.excludedIds; }

   /**
    * All three library events cause the same full refresh; the set and the reason passed in are
    * ignored.
    */
   private void registerListeners() {
      this.setListener = new SetLibraryListener() {
         @Override public void setAdded(CompoundSet compoundSet, String reason) { CompoundSetComboBox.this.refreshItems(); }
         @Override public void setRemoved(CompoundSet compoundSet, String reason) { CompoundSetComboBox.this.refreshItems(); }
         @Override public void setModified(CompoundSet compoundSet, String reason) { CompoundSetComboBox.this.refreshItems(); }
      };
      LibraryDatabase.getCompoundSets().addListener(this.setListener);

      // One listener instance is shared by both lists, so unregisterListeners can remove it by the
      // same reference.
      this.observer = (Observable o) -> this.refreshItems();
      this.extraItems.addListener(this.observer);
      this.excludedIds.addListener(this.observer);
   }

   private void unregisterListeners() {
      LibraryDatabase.getCompoundSets().removeListener(this.setListener);
      this.extraItems.removeListener(this.observer);
      this.excludedIds.removeListener(this.observer);
   }

   /**
    * Example: the library holds A and B, the extra items hold C, and B's UUID is excluded. After
    * sorting and filtering, the items are A and C, provided neither has a description.
    */
   private void refreshItems() {
      final List<CompoundSet> sets = Lists.newArrayList(LibraryDatabase.getCompoundSets().values());
      sets.addAll(this.extraItems);

      sets.sort(this.comparator);

      // Filtering happens after sorting, so the kept items stay in comparator order, and setAll
      // replaces the whole list at once.
      getItems().setAll(Collections2.filter(sets, s -> !this.excludedIds.contains(s.getUuid()) && s.getDescription() == null));

      // An existing value is kept even if it was filtered out. On an empty list the value stays
      // null.
      if (getValue() == null && !getItems().isEmpty()) setValue(getItems().get(0));
   }

   /**
    * Shows the set's small icon (getIcon(false)) next to its name.
    */
   private class ComboCell extends ListCell<CompoundSet> {
      private final ImageView imageView = new ImageView();

      @Override protected void updateItem(CompoundSet item, boolean isEmpty) {
         super.updateItem(item, isEmpty);

         // Empty or null items clear the text and graphic, so a reused cell shows nothing stale.
         if (item != null && !isEmpty) {
            this.setText(item.getName());
            imageView.setImage(item.getIcon(false));
            this.setGraphic(imageView);
         }
         else {
            this.setText(null);
            this.setGraphic(null);
         }
      }

      /**
       * The baseline is measured as if the cell showed text only, and then the previous content
       * display is restored, so alignment follows the text whether or not an icon is shown.
       */
      @Override public double getBaselineOffset() {
         final ContentDisplay contentDisplay = this.getContentDisplay();
         this.setContentDisplay(ContentDisplay.TEXT_ONLY);
         final double baseline = super.getBaselineOffset();
         this.setContentDisplay(contentDisplay);
         return baseline;
      }
   }
}
