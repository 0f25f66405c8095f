package bratenia.ccma.colorpicker;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * Holds the picked color and builds the menu items the button's popup shows.
 */
public final class ColorPickerModel
{
  private final UniqueObjectProperty<Color> colorProperty = new UniqueObjectProperty<Color>()
  {
    @Override
    protected void invalidated()
    {
      // Runs after the value is stored, so a rejected null stays set and the exception reaches the
      // caller of set.
      Preconditions.checkState(allowNullProperty.get() || get() != null, "Cannot set a null color unless null is allowed!");
    }
  };

  private final ObjectProperty<EventHandler<ActionEvent>> onActionProperty = new SimpleObjectProperty<>();
  // If true, color can be null
  private BooleanProperty allowNullProperty = new SimpleBooleanProperty(false);
  /**
   * Never checked for null; the button shows it only when the main color is null.
   */
  private UniqueObjectProperty<Color> customColorProperty = new UniqueObjectProperty<>();
  private ObservableSet<Color> customColors = FXCollections.observableSet();

  private final SwatchMenuItem swatchMenu;
  private final MenuItem customMenuItem;
  private final MenuItem clearMenuItem;

  /**
   * Create a picker model.
   *
   * @param color The initial color.
   */
  public ColorPickerModel(final Color color)
  {
    // A null start is rejected even when null is allowed later, since allowNull starts out false.
    Preconditions.checkNotNull(color);

    swatchMenu = new SwatchMenuItem(this);
    customMenuItem = new ActionMenuItem(CommonMessages.colorPickerCustomColorMenuItemName$);
    customMenuItem.setGraphic(new StackPane());
    clearMenuItem = new ActionMenuItem(CommonMessages.colorPickerClearColorMenuItemName$);

    // Update custom swatch graphic when the color changes.
    colorProperty.addListener((InvalidationListener)observable -> {
      final Color color1 = colorProperty.get();
      final boolean nullColor = color1 == null;

      final Swatch swatch = new Swatch(nullColor ? Color.WHITE : color1);
      swatch.setState(Swatch.State.SELECTED);
      ((StackPane) customMenuItem.getGraphic()).getChildren().setAll(swatch);
      // The custom item shows a swatch only for a non-null color outside the preset palette.
      swatch.setVisible(!nullColor && !getPresetColors().contains(color1));
    });

    // Set after the listener is added so the listener runs for the initial color.
    colorProperty.set(color);

    // Setup action for custom choosing.
    customMenuItem.setOnAction((event) -> {
      // Read on the event thread before the dialog opens, so the dialog starts from the color at
      // click time.
      final Color initial = colorProperty.get();
      final Window owner = getOwnerWindow();

      new BackgroundTask<Color>()
      {
        @Override
        protected Color compute()
        {
          return new ColorChooserDialog(owner, initial).show().getResult();
        }

        @Override
        protected void onResult(final Color color)
        {
          if (color != null)
          {
            // Compared before setting so onAction fires only when the color really changes; a null
            // result, such as a cancel, changes nothing.
            final boolean modelUpdated = !ObjectUtils.equal(colorProperty.get(), color);
            colorProperty.set(color);

            if (modelUpdated && onActionProperty().get() != null)
            {
              onActionProperty().get().handle(new ActionEvent());
            }
          }
        }
      }.start();
    });

    // Setup actions for clearing.
    clearMenuItem.setOnAction((event) -> {
      // The item is only visible when null is allowed; this also fails here instead of inside the
      // property's invalidated check.
      Preconditions.checkState(allowNullProperty.get());
      colorProperty.set(null);

      // Unlike the other actions, this fires onAction even if nothing changed; the item is
      // disabled while the color is already null.
      if (onActionProperty().get() != null)
      {
        onActionProperty().get().handle(new ActionEvent());
      }
    });

    // Keeps the clear item's visibility tied to allowNull; the next line copies the current value,
    // since the listener only sees later changes.
    allowNullProperty.addListener((observable, oldValue, newValue) -> clearMenuItem.visibleProperty().set(newValue));
    clearMenuItem.visibleProperty().set(allowNullProperty.get());
    clearMenuItem.disableProperty().bind(Bindings.isNull(colorProperty));
  }

  /**
   * The property for handling callbacks from selecting in the picker menu.
   */
  public ObjectProperty<EventHandler<ActionEvent>> onActionProperty()
  {
    return onActionProperty;
  }

  /**
   * Set a callback handler for selecting colors in the menu.
   *
   * @param value The callback handler.
   */
  public void setOnAction(final EventHandler<ActionEvent> value)
  {
    onActionProperty.set(value);
  }

  /**
   * The property for the model's current color.
   */
  public ObjectProperty<Color> colorProperty()
  {
    return colorProperty;
  }

  /**
   * Returns the model's current color.
   */
  public Color getColor()
  {
    return colorProperty.get();
  }

  /**
   * Sets the new color.
   *
   * @param value May be null only if null is allowed.
   */
  public void setColor(final Color value)
  {
    colorProperty.set(value);
  }

  /**
   * Property for allowing the color of the model to be null.
   *
   * The clear menu item is visible only if this property is {@code true}.
   *
   * @return The {@code allowNull} property.
   */
  public BooleanProperty allowNullProperty()
  {
    return allowNullProperty;
  }

  /**
   * The property for the model's current custom color.
   *
   * The button shows this color when the model's color is null.
   */
  public ObjectProperty<Color> customColorProperty()
  {
    return customColorProperty;
  }

  /**
   * A set of custom colors that the menu and its swatch items show as marked.
   *
   * This may include the model's {@link #colorProperty()}.
   */
  public ObservableSet<Color> getCustomColors()
  {
    return customColors;
  }

  /**
   * A set of predefined colors that are included in the popup.
   *
   * If the user chooses one of these colors, the {@link #getCustomColors()} set is not modified.
   */
  public List<Color> getPresetColors()
  {
    return ResourceUtils.getPalette();
  }

  /** Returns the menu item that clears the color. */
  public MenuItem getClearMenuItem()
  {
    return clearMenuItem;
  }

  /**
   * A new list and separator on each call; the same swatch, custom and clear items are reused.
   */
  public List<MenuItem> getMenuItems()
  {
    final List<MenuItem> items = new ArrayList<>();
    items.add(swatchMenu);
    items.add(new SeparatorMenuItem());
    items.add(customMenuItem);
    items.add(clearMenuItem);

    return items;
  }

  /**
   * Walks up to the top menu so the dialog is owned by the window under the popup, falling back to
   * the focused stage.
   */
  private Window getOwnerWindow()
  {
    Window result = null;
    MenuItem rootMenu = customMenuItem;

    while (rootMenu.getParentMenu() != null)
    {
      rootMenu = rootMenu.getParentMenu();
    }

    if (rootMenu.getParentPopup() != null)
    {
      result = rootMenu.getParentPopup().getOwnerWindow();
    }

    if (result == null)
    {
      result = ManagedStage.focusedStage();
    }

    return result;
  }
}
