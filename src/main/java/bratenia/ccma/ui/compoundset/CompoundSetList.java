package bratenia.ccma.ui.compoundset;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compoundset2.CompoundComparator;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.CompoundSetCache;
import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.device.SetLibraryListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.controls.ShortcutListView;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

/**
 * A custom {@link ListView} which displays selectable {@link CompoundSet}.
 */
public abstract class CompoundSetList extends ShortcutListView<CompoundSet> {
   /**
    * Side bar entry for the compound set panel; the trailing number is passed to SideBarItem as
    * given.
    */
   public static final SideBarItem PANEL =
         new SideBarItem(CommonMessages.csListSideBarName$, "cspanel", ImageUtils.loadImage("/graphics/icons/common/cslist/24x24/compoundset.panel.png"), 30);

   private static final double PADDING = UiScale.scale(3.0);

   private final ObjectProperty<Comparator<CompoundSet>> comparatorProperty = new SimpleObjectProperty<Comparator<CompoundSet>>(new CompoundComparator()) {
      @Override protected void invalidated() {
         // Any new comparator re-sorts the current items at once, without waiting for the next
         // refresh.
         getItems().sort(get());
      }
   };
   
   private final StackPane wrapper;

   /** References CompoundSetListCells created by the listView's cell factory.  */
   final Set<WeakReference<CompoundSetListCell>> cells = new HashSet<>();

   /** Extra items to append to the list. */
   private final ObservableList<CompoundSet> extraItems = FXCollections.observableArrayList();

   /** Listens for changes in LibraryDatabase. */
   private SetLibraryListener setListener;

   /** Observer for extra items. */
   private InvalidationListener itemsListener;

   /** The set of selected {@link CompoundSet} ids. */
   private final ObservableSet<UUID> selectedIds = FXCollections.observableSet(new HashSet<>());

   /**
    * Listens to CompoundSetCache and marks the reported sets as selected.
    */
   private CompoundSetListener setObserver;

   /** The filter used to consume key events. */
   private KeyHandler keyFilter;

// =====================================================================================================================
// Constructor

   /** Constructor. */
   protected CompoundSetList() {
      this.getStyleClass().add("compoundset-list");

      // The extra PADDING added to the preferred height leaves room in the bordered pane around
      // the list.
      final StackPane borderPane = new StackPane(this) {
         @Override protected double computePrefHeight(double width) {
            return CompoundSetList.this.computePrefHeight(width) + PADDING;
         }
      };
      borderPane.getStyleClass().add("compoundset-borderpane");
      // A negative infinity max height makes the pane use its preferred height, so it shrinks to
      // fit its rows instead of stretching.
      borderPane.setMaxHeight(Double.NEGATIVE_INFINITY);

      this.wrapper = new StackPane(borderPane);
      this.wrapper.getStyleClass().add("compoundset-wrapper");
      this.wrapper.setAlignment(Pos.TOP_LEFT);
      this.setMaxHeight(Double.NEGATIVE_INFINITY);

      this.focusedProperty().addListener((observable, oldValue, newValue) -> {
         this.wrapper.pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), newValue);
         borderPane.pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), newValue);
      });

      // A fixed cell size is required because computePrefHeight multiplies it by the item count.
      this.fixedCellSizeProperty().set(snapSizeY(CompoundSetListCell.CELL_SIZE));

      this.registerListeners();
      // Listeners are registered before the first refresh, so the parent check and key filter are
      // in place as soon as the list is built.
      this.refreshItems();
   }

// =====================================================================================================================
// Overridden Methods

   @SuppressWarnings("unused")
   protected double computePrefHeight(double width) {
      final double border = 2.0;
      // Height is rows times fixed cell size plus a 2.0 border and a quarter of PADDING; for
      // example, 4 rows at 30.0 with PADDING 3.0 gives 122.75.
      return (this.getItems().size() * this.fixedCellSizeProperty().get()) + border + (PADDING / 4.0);
   }

// =====================================================================================================================
// Public Methods

   /**
    * Unregisters the listeners, clears the items and resets the cells created for this list.
    */
   public void tearDown() {
      // Listeners and the key filter are removed, items are cleared and every live cell drops its
      // selection listener.
      this.unregisterListeners();
      this.getExtraItems().clear();
      this.getItems().clear();

      // Cells are held only weakly, so cells already collected are skipped.
      for (WeakReference<CompoundSetListCell> ref : this.cells) {
         CompoundSetListCell cell = ref.get();

         if (cell != null) cell.reset();
      }
   }

   /**
    * @return Node which wraps this {@link ListView} for styling purposes.
    */
   public final Node getWrapper() {
      return this.wrapper;
   }

   /** @see #getWrapper() */
   public final Node getPanel() {
      return this.getWrapper();
   }

   /**
    * @return the CompoundSet with the given Id.
    */
   public final CompoundSet getSetById(UUID uuid) {
      final int index = this.indexOfId(uuid);
      // Gives null when no item has the given id.
      return (index < 0) ? null : this.getItems().get(index);
   }

// ---------------------------------------------------------------------------------------------------------------------
// Protected Methods

   /** The set of selected {@link CompoundSet} ids. */
   protected final ObservableSet<UUID> getSelectedIds() { return this.selectedIds; }

   /** Comparator used to order the items of this list. */
   protected final ObjectProperty<Comparator<CompoundSet>> comparatorPropertyAccess() { return this.comparatorProperty; }

   /** Extra items to append to the list. */
   protected final ObservableList<CompoundSet> getExtraItems() { return this.extraItems; }

   /**
    * @return the index for the CompoundSet corresponding to the given set id.
    */
   protected final int indexOfId(UUID uuid) {
      // A null id is rejected; the search returns the first match or -1.
      Preconditions.checkNotNull(uuid);

      int index = -1;

      for (int i = 0; i < this.getItems().size(); i++) {
         if (this.getItems().get(i).getUuid().equals(uuid)) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Fully reconstructs the items in this list from the available CompoundSets.
    */
   protected void refreshItems() {
      final List<CompoundSet> items = Lists.newArrayList(LibraryDatabase.getCompoundSets().values());
      items.addAll(this.extraItems);

      items.sort(this.comparatorProperty.get());

      // Each set id may appear once; an extra item whose id is already in the library makes this
      // throw.
      Preconditions.checkState(Sets.newHashSet(items.stream().map(CompoundSet::getUuid).iterator()).size() == items.size());

      getItems().setAll(items);
   }

// =====================================================================================================================
// Protected Helper Methods

   /**
    * @return Set containing all of the ids of the given compoundSets.
    */
   protected final Set<UUID> toIds(Set<CompoundSet> compoundSets) {
      Preconditions.checkNotNull(compoundSets);

      final Set<UUID> ids = Sets.newHashSet();
      for (CompoundSet cs : compoundSets) ids.add(cs.getUuid());
      return ids;
   }

// =====================================================================================================================
// Private Methods

   private void registerListeners() {
      // Runs once, when the wrapper first gets a parent, to check that the installed cell factory
      // makes CompoundSetListCells; cells cast the list to CompoundSetList and register themselves
      // in cells.
      this.wrapper.parentProperty().addListener(new InvalidationListener() {
         @Override public void invalidated(Observable observable) {
            Callback<ListView<CompoundSet>, ListCell<CompoundSet>> cellFactory = CompoundSetList.this.getCellFactory();
            Preconditions.checkNotNull(cellFactory, "This list is designed to work with CompoundSetListCells. Make sure to install a cell factory that works with that class.");

            ListCell<CompoundSet> cell = cellFactory.call(CompoundSetList.this);
            Preconditions.checkState(cell instanceof CompoundSetListCell, "This list is designed to work with CompoundSetListCells. Make sure to install a cell factory that works with that class.");

            // Removes itself, so the check runs only on the first parent change.
            CompoundSetList.this.wrapper.parentProperty().removeListener(this);
         }
      });

      this.itemsListener = (Observable o) -> this.refreshItems();
      this.extraItems.addListener(this.itemsListener);

      this.setListener = new SetLibraryListener() {
         @Override public void setAdded(CompoundSet set, String reason) {
            CompoundSetList.this.refreshItems();
            // The ids are updated after the refresh, so the new set's cell is already present to
            // react and flash.
            CompoundSetList.this.selectedIds.add(set.getUuid());
         }

         @Override public void setRemoved(CompoundSet set, String reason) {
            CompoundSetList.this.refreshItems();
            CompoundSetList.this.selectedIds.remove(set.getUuid());
         }

         @Override public void setModified(CompoundSet compoundSet, String reason) {
            CompoundSetList.this.refreshItems();
         }
      };
      LibraryDatabase.getCompoundSets().addListener(this.setListener);

      // Sets reported by the cache are marked selected, which makes their cells flash.
      this.setObserver = newSets -> CompoundSetList.this.getSelectedIds().addAll(this.toIds(newSets));
      CompoundSetCache.addListener(this.setObserver);

      this.keyFilter = (KeyEvent event) -> {
         // Only events aimed at the list itself are handled, which keeps child events out and
         // avoids handling the copy fired at the scene again.
         if (event.getTarget() != this) return;

         if (KeyCombination.valueOf("shortcut+a").match(event)) {
            // Consume the event (before the default handler), then copy it and send it to the scene
            event.consume();
            // The event is consumed so the list's own select-all does not run, and a copy is fired
            // at the scene so scene-level shortcut handlers still receive it.
            final KeyEvent e = event.copyFor(this, this.getScene());
            Event.fireEvent(this.getScene(), e);
         }
      };
      this.addEventFilter(KeyEvent.KEY_PRESSED, this.keyFilter);
   }

   private void unregisterListeners() {
      this.extraItems.removeListener(this.itemsListener);
      LibraryDatabase.getCompoundSets().removeListener(this.setListener);
      CompoundSetCache.removeListener(this.setObserver);
      this.removeEventFilter(KeyEvent.KEY_PRESSED, this.keyFilter);
   }
}
