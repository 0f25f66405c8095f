/*
 * Renders one compound set in a CompoundSetList as its large icon and name, with a tooltip and a
 * "bold" pseudo-class for sets that are not in the library database. Sets that have a description
 * get a faded icon with an error image blended on top. When the cell first gets a list view, it
 * registers itself in that list's cells through a weak reference, so the list can later reset it.
 * While the cell shows an item, it watches the list's selected ids: if its set's id appears, the
 * icon flashes and the id is removed when the flash ends. The casts require the owning list to be
 * a CompoundSetList.
 */
package bratenia.ccma.ui.compoundset;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ProfiledCompound;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.ui.input.UiScale;

import java.lang.ref.WeakReference;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.Effect;
import javafx.scene.effect.ImageInput;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

/**
 * A {@link ListCell} which displays a {@link CompoundSet}'s icon and name.
 */
public class CompoundSetListCell extends ListCell<CompoundSet> {
   private static final double CELL_PADDING = UiScale.scale(0.4);
   /**
    * Scaled content height plus the top and bottom padding; CompoundSetList uses this value as its
    * fixed cell size.
    */
   static final double CELL_SIZE = UiScale.scale(1.969) + CELL_PADDING * 2;
   private static final Image ERROR_OVERLAY = ImageUtils.loadImage("/graphics/icons/common/cslist/24x24/error.overlay.png");
   /**
    * A null bottom input means the icon's own rendering, and SRC_OVER draws the overlay image on
    * top of it.
    */
   private final Effect overlayEffect = new Blend(BlendMode.SRC_OVER, null, new ImageInput(ERROR_OVERLAY));

   private final Animation flashAnimation;
   private InvalidationListener selectionListener;

   protected final ImageView imageView = new ImageView();

   /** Constructor. */
   public CompoundSetListCell() {
      this.setPrefWidth(1.0);
      this.getStyleClass().add("compoundset-list-cell");

      FadeTransition openTransition = new FadeTransition(Duration.millis(600));

      // The fade runs from 1.0 to 0.3 over 600 ms and reverses, for 6 cycles. That gives three
      // dims and three recoveries, about 3.6 s in total, and the even count ends at full opacity.
      FadeTransition close1 = new FadeTransition(Duration.millis(600));
      close1.setFromValue(1.0);
      close1.setToValue(0.3);
      close1.setAutoReverse(true);
      close1.setCycleCount(6);
      close1.setNode(imageView);

      flashAnimation = close1;

      // The listener removes itself after the first non-null list view, so each cell is added to
      // that list's cells only once.
      this.listViewProperty().addListener(new InvalidationListener() {
         @Override public void invalidated(Observable observable) {
            if (CompoundSetListCell.this.getListView() != null) {
               ((CompoundSetList)CompoundSetListCell.this.getListView()).cells.add(new WeakReference<>(CompoundSetListCell.this));
               CompoundSetListCell.this.listViewProperty().removeListener(this);
            }
         }
      });

      // Top and bottom use CELL_PADDING, which matches the two paddings counted in CELL_SIZE.
      this.setPadding(new Insets(CELL_PADDING, UiScale.scale(0.583), CELL_PADDING, UiScale.scale(0.75)));
   }

// =====================================================================================================================
// Protected Methods

   protected void reset() { this.detachListener(); }

   /**
    * A null item gives an empty string.
    */
   protected String itemText() {
      return (this.getItem() == null) ? "" : this.getItem().getName();
   }

   /**
    * Example: a set named "Alpha" whose description is "missing file" gives "Alpha", a line break,
    * then "missing file". With no decoration text, only the name is used.
    */
   protected String tooltipText() {
      final CompoundSet set = this.getItem();
      String tooltip = (set == null) ? "" : set.getName();

      final String desc = this.decorationText();
      if (desc != null) tooltip = tooltip + "\n" + desc;

      return tooltip;
   }

   /**
    * The ALL constant (compared by identity) wins first, then a ProfiledCompound's count message,
    * then the set's own description. Otherwise the result is null.
    */
   protected String decorationText() {
      String desc = null;

      if (this.getItem() == CompoundSet.ALL) {
         desc = CommonMessages.compoundSetAllToolTipText$;
      }
      else if (this.getItem() instanceof ProfiledCompound) {
         final ProfiledCompound refSet = (ProfiledCompound)this.getItem();
         desc = CommonMessages.printf(CommonMessages.compoundSetCellRefSetToolTipDesc$, Integer.toString(refSet.getCount()));
      }
      else if (this.getItem().getDescription() != null) {
         desc = this.getItem().getDescription();
      }

      return desc;
   }

   @Override protected void updateItem(CompoundSet item, boolean isEmpty) {
      // Detaching first stops the previous item's flash and selection listener before the item
      // changes.
      this.detachListener();

      super.updateItem(item, isEmpty);

      // isEmpty() here is the cell state that super.updateItem has just set.
      if (item != null && !isEmpty()) {
         this.setTooltip(new WrappingTooltip(this.tooltipText()));
         this.setText(itemText());

         // Clearing the effect in the other branch stops a reused cell from keeping an earlier
         // item's overlay.
         if (item.getDescription() != null) {
            this.imageView.setEffect(this.overlayEffect);
            this.imageView.setImage(ImageUtils.fadeImage(item.getIcon(true)));
         }
         else {
            this.imageView.setEffect(null);
            this.imageView.setImage(item.getIcon(true));
         }

         this.setGraphic(this.imageView);
         // Items that are not in the library database, such as extra items, are shown bold.
         this.pseudoClassStateChanged(PseudoClass.getPseudoClass("bold"), !LibraryDatabase.getCompoundSets().containsId(item.getUuid()));
         this.attachListener();
      }
      else {
         this.setGraphic(null);
         this.setText(null);
         this.setTooltip(null);
      }
   }

   private void attachListener() {
      final CompoundSetList listView = (CompoundSetList)getListView();
      
      // The listener is created once per cell and reads getItem when it runs, so it follows the
      // current item. The list it uses is the one captured on the first call.
      if (this.selectionListener == null) {
         this.selectionListener = (o) -> {
            if (this.getItem() != null && listView.getSelectedIds().contains(this.getItem().getUuid())) {
               // A flash that is already running is not restarted.
               if (this.flashAnimation.getStatus() == Animation.Status.STOPPED) {
                  final UUID uuid = this.getItem().getUuid();
                  // Removing the id when the flash ends changes selectedIds again. The listener
                  // then sees the id missing and calls stopAnimation.
                  this.flashAnimation.setOnFinished(event -> listView.getSelectedIds().remove(uuid));

                  this.flashAnimation.playFromStart();
               }
            }
            else {
               this.stopAnimation();
            }
         };
      }

      // Running the listener once now makes an id that was selected earlier flash at once, without
      // waiting for a change.
      this.selectionListener.invalidated(null);
      // updateItem always detaches before attaching, so at most one registration of this listener
      // exists per cell.
      listView.getSelectedIds().addListener(this.selectionListener);
   }

   /**
    * Clearing onFinished drops the pending removal of the id. Resetting the opacity undoes a flash
    * that was stopped mid-fade.
    */
   private void stopAnimation() {
      this.flashAnimation.setOnFinished(null);
      this.flashAnimation.stop();
      this.imageView.setOpacity(1);
   } 

   private void detachListener() {
      this.stopAnimation();

      // Before the first attach there is no listener to remove.
      if (this.selectionListener != null) ((CompoundSetList)this.getListView()).getSelectedIds().removeListener(this.selectionListener);
   }
}
