/*
 * Shows the model's preset colors as a grid of swatches inside one menu item and keeps each
 * swatch's look in step with the model. A press on a swatch sets the model's color and calls its
 * onAction handler only when the color changed; the release then fires this item and hides the
 * enclosing popup or menu. Each swatch listens to the model's color and custom-color set and
 * recomputes its state, preferring selected over marked over not selected.
 */
package bratenia.ccma.colorpicker;

import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;

final class SwatchMenuItem extends CustomMenuItem
{
  private final ColorPickerModel model;

  public SwatchMenuItem(final ColorPickerModel model)
  {
    super();
    // Clicks do not hide the menu by themselves; the swatch release handler hides it after firing.
    setHideOnClick(false);

    Preconditions.checkNotNull(model);
    this.model = model;
    buildSwatches();
  }

  /**
   * Builds the swatch pane with one swatch for each preset color.
   */
  private void buildSwatches()
  {
    getStyleClass().add("swatch-pane");

    // Add all preset colors.
    final TilePane pane = new TilePane(UiScale.scale(0.5), UiScale.scale(0.5));
    pane.setPrefColumns(5);
    // A null fill gives the grid a transparent background.
    pane.setBackground(new Background(new BackgroundFill(null, null, null)));

    for (final Color color : model.getPresetColors())
    {
      pane.getChildren().add(new SwatchItem(color));
    }

    pane.setMaxWidth(Double.NEGATIVE_INFINITY);
    // The wrapper widens itself to the parent's preferred content width: with a parent pref width
    // of 200, insets of 4 and 4 and an offered width of 150, extraWidth is 42 and it resizes to
    // 192.
    setContent(new StackPane(pane)
    {
      @Override
      public void resize(final double width, final double height)
      {
        double extraWidth = 0;

        if (getParent() instanceof Region)
        {
          extraWidth = ((Region) getParent()).prefWidth(-1) - ((Region) getParent()).snappedLeftInset() -
                       ((Region) getParent()).snappedRightInset() - width;
        }

        super.resize(width + extraWidth, height);
      }
    });
  }

  class SwatchItem extends Swatch
  {
    /**
     * Needs the Swatch constructor to have set a border with at least one stroke; the hover border
     * copies that stroke's style, radii and widths and only swaps the color for translucent white.
     */
    private final Border normalBorder = getBorder();
    private final Border hoverBorder = new Border(new BorderStroke(Color.rgb(255, 255, 255, 0.8),
        normalBorder.getStrokes().get(0).getTopStyle(),
        normalBorder.getStrokes().get(0).getRadii(),
        normalBorder.getStrokes().get(0).getWidths()));

    final SwatchMenuItem owner;

    private SwatchItem(final Color color)
    {
      super(color);
      owner = SwatchMenuItem.this;

      // Handle pressed and enter/exit. Follows this pattern:
      // * Pressed: updates the chosen color.
      // * Release: fires the item and hides the menu.
      addEventHandler(MouseEvent.ANY, (event) -> {
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED)
        {
          // Compared before setting, so pressing the already selected color does not call
          // onAction.
          final boolean modelUpdated = !ObjectUtils.equal(owner.model.colorProperty().get(), color);
          owner.model.colorProperty().set(color);

          if (modelUpdated && owner.model.onActionProperty().get() != null)
          {
            owner.model.onActionProperty().get().handle(new ActionEvent());
          }
        }
        else if (event.getEventType() == MouseEvent.MOUSE_RELEASED)
        {
          owner.fire();

          if (owner.getParentPopup() != null)
          {
            owner.getParentPopup().hide();
          }
          else
          {
            // Reached when the item sits in a menu rather than directly in a popup.
            owner.getParentMenu().hide();
          }
        }

        // Runs after every mouse event, so entering and leaving update the hover border.
        refresh();
      });

      // Update color state.
      owner.model.colorProperty().addListener((InvalidationListener) observable -> refresh());
      owner.model.getCustomColors().addListener((InvalidationListener) observable -> refresh());

      // Sets the initial state before any model change arrives.
      refresh();
    }

    // Refresh the swatch item's border style and state.
    private void refresh()
    {
      final boolean isSelected = color.equals(owner.model.colorProperty().get());
      final boolean isMarked = owner.model.getCustomColors().contains(color);
      // A color that is both selected and in the custom set shows as SELECTED.
      final State state = isSelected ? State.SELECTED : (isMarked) ? State.MARKED : State.NOT_SELECTED;

      // Showing state of the parent popup, else of the parent menu.
      final boolean showing = (owner.getParentPopup() != null) ? owner.getParentPopup().isShowing() : (owner.getParentMenu() != null) ? owner.getParentMenu().isShowing() : false;
      // The white hover border is used only while hovered in a showing menu; otherwise the normal
      // border is used.
      setBorder(isHover() && showing ? hoverBorder : normalBorder);
      setState(state);
    }
  }
}
