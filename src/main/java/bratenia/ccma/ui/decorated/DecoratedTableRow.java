package bratenia.ccma.ui.decorated;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.utils.ObjectUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.scene.control.TableRow;

/**
 * Table row that exposes a decorations property recomputed whenever the item changes or the
 * compound library reports a change to the row's compound.
 */
public class DecoratedTableRow extends TableRow<BaseCompound> {
   /** Constant for the empty set of decorations. */
   private static final Set<Decoration> EMPTY_DECORATIONS = Collections.emptySet();

   /** Constant for the default set of decorations. */
   private static final Set<Decoration> DEFAULT_DECORATIONS = Collections.unmodifiableSet(EnumSet.of(Decoration.ITALICIZED, Decoration.MINIMAL, Decoration.FADED));

   private ReadOnlyObjectWrapper<Set<Decoration>> decorations = null;

// =====================================================================================================================
// Constructor

   /** Constructor. */
   public DecoratedTableRow() {
      this.decorations = new ReadOnlyObjectWrapper<Set<Decoration>>(this, "decorations", Collections.<Decoration>emptySet());
      registerListener();
   }

// =====================================================================================================================
// Public Methods

   /** Unregisters the listener that this row added to the compound library. */
   public void dispose() {
      unregisterListener();
   }

   private void registerListener() {
      listener = new ConnectionListener() {
         // Only non-initial reloads of a non-empty row trigger a recompute, since the initial load
         // happens before rows hold items worth decorating.
         @Override public void onReload(boolean initial) { if (!initial && !isEmpty()) updateDecorations(); }
         // When the library was empty before this add, nothing is refreshed here, so a row shown
         // then keeps its decorations until its next item update or reload.
         @Override public void onCompoundAdded(BaseCompound compound, String setId, boolean wasEmpty) { if (!wasEmpty) this.refresh(compound.getBaseModel()); }
         @Override public void onCompoundRemoved(BaseCompound compound, String setId, boolean wasSuppressed) { this.refresh(compound.getBaseModel()); }

         private void refresh(Compound compound) {
            // Compares base models with a null-tolerant equality, so an empty row matches only a
            // null compound and a change to another compound leaves this row untouched.
            if (ObjectUtils.equal(compound, getItem() == null ? null : getItem().getBaseModel())) updateDecorations();
         }
      };
      // The row keeps this listener in the library until dispose is called; rows that are dropped
      // without dispose stay reachable from the library.
      LibraryDatabase.getCompounds().addListener(listener);
   }
   
   private void unregisterListener() { LibraryDatabase.getCompounds().removeListener(listener); }

// =====================================================================================================================
// ReadableObjectProperties

   /** @return Set of decorations that should be applied to the current row item. */
   public final ReadOnlyProperty<Set<Decoration>> decorationsProperty() { return this.decorations.getReadOnlyProperty(); }

// =====================================================================================================================
// Overridden Methods

   @Override
   public final void updateItem(BaseCompound item, boolean isEmpty) {
      super.updateItem(item, isEmpty);
      // Runs after the superclass update so computeDecorations reads the new item rather than the
      // previous one.
      this.updateDecorations();
   }

// =====================================================================================================================
// Protected Methods

   /**
    * Recomputes the decorations and sets them, even if they have not changed.
    */
   protected final void updateDecorations() {
      // Sets a new value on every call, even when the set is equal to the current one, as the
      // method comment says.
      this.decorations.set(this.computeDecorations());
   }

   /**
    * @return Set of decorations that should be applied to the current row item.
    */
   protected Set<Decoration> computeDecorations() {
      final ItemLibrary library = LibraryDatabase.getCompounds();
      final BaseCompound Compound = getItem();

      // A row whose compound is absent from the library is drawn italic, minimal and faded; an
      // empty row gets the same defaults.
      return (Compound == null || !library.containsKey(Compound.getBaseModel()))
            ? DEFAULT_DECORATIONS
            : EMPTY_DECORATIONS;
   }

// =====================================================================================================================
// Inner Classes

   /** Enumeration of the decorations that can be applied to a table row. */
   public enum Decoration {
      /** Gray out the text of the row. */
      FADED,

      /** Italicize the text of the row. */
      ITALICIZED,

      /** Bold the text of the row. */
      BOLD,

      /** Colors the text red. */
      RED,

      /** Colors the text green. */
      GREEN,

      /** Colors the text blue. */
      BLUE,

      /** Colors the text darkOrange. */
      DARKORANGE,

      /** Displays the row with a more minimal height */
      MINIMAL
   }
   
   private ConnectionListener listener = null;
}
