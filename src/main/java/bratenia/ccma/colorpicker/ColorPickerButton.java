package bratenia.ccma.colorpicker;

import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * A button suitable for starting a {@link ColorPickerModel} on a {@link ColorPalettePopup}.
 */
public class ColorPickerButton extends Region
{
  /**
   * Dims and slightly darkens the whole button while disabled; applied together with the 0.4
   * opacity in updateColor.
   */
  private static final Effect DISABLED_EFFECT = new ColorAdjust(0, -0.5, 0, -0.2);
  final static CornerRadii CORNER_RADII = new CornerRadii(4);
  final static Insets BACKGROUND_INSETS = new Insets(1);
  /**
   * Also used by ColorChooserDialog so its preview pane matches the button size.
   */
  final static Double BUTTON_SIZE = UiScale.scale(2.2);

  private final ColorPickerModel model;

  private final Region arrow;
  private final Region noColorRegion;

  /** Default is enabled */
  private final BooleanProperty popupEnabled = new SimpleBooleanProperty(true);

  /**
   * The popup we'll use.
   */
  private final ColorPalettePopup popup;

  /**
   * Creates a ColorPickerButton with black as the starting color.
   */
  public ColorPickerButton()
  {
    this(Color.BLACK);
  }

  /**
   * Creates a ColorPickerButton with the given starting color.
   *
   * @param color Cannot be null.
   */
  public ColorPickerButton(final Color color)
  {
    arrow = new Region();
    noColorRegion = new Region();
    popup = new ColorPalettePopup();
    // Checked after the popup is created but before the model, so a null color fails before any
    // listener is attached.
    Preconditions.checkNotNull(color);
    model = new ColorPickerModel(color);
    // configure must run before addListeners: it fills the popup once and paints the initial
    // state.
    configure();
    addListeners();
  }

  /** Returns the model; there can only be one. */
  public ColorPickerModel getModel()
  {
    return model;
  }

  /**
   * Returns the popup used for this button.
   *
   * @return The popup created/used by this button. Never null.
   */
  public ColorPalettePopup getPopup()
  {
    return popup;
  }

  /**
   * Returns {@code true} if the button allows the user to open the popup.
   *
   * By default this is {@code true}.
   */
  public boolean isOpenable()
  {
    return popupEnabled.get();
  }

  private void configure()
  {
    popup.setAutoFix(true);
    popup.setAutoHide(true);
    popup.setHideOnEscape(true);
    popup.getItems().addAll(model.getMenuItems());

    // Button configuration
    setPrefSize(BUTTON_SIZE, BUTTON_SIZE);
    // Negative infinity is Region.USE_PREF_SIZE, so the button stays fixed at BUTTON_SIZE.
    setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    setStyle("-fx-border-color: derive(-fx-box-border, -10%);" +
             "-fx-border-radius: 4px;");

    // Arrow configuration
    arrow.setStyle("-fx-background-color: -fx-mark-highlight-color, -fx-mark-color;" +
        "-fx-background-insets: 0 0 -1 0, 0;" +
        "-fx-padding: 0.166667em 0.333333em 0.166667em 0.333333em;" + /* 2 3 2 3 */
        "-fx-shape: 'M 0 0 h 7 l -3.5 4 z';" +
        "-fx-effect: dropshadow( three-pass-box, rgba(255, 255, 255, 0.8), 10, 0.7, 0, 0 );");
    arrow.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

    // "No color" region
    noColorRegion.setStyle("-fx-shape:'M 0 10 L 10 0 z';" +
                           "-fx-border-color: rgba(255, 0, 0, 0.5);" +
                           "-fx-border-width: 2px;");

    // Add regions and setup update state.
    getChildren().addAll(noColorRegion, arrow);
    // Paints the initial color here, because the listeners that repaint on change are only added
    // afterwards.
    updateColor();
  }

  private void addListeners()
  {
    model.colorProperty().addListener((InvalidationListener) observable -> updateColor());
    model.customColorProperty().addListener((InvalidationListener) observable -> updateColor());

    // popup handling
    addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> {
      // Returning without consuming lets the press reach other handlers when the button is
      // disabled or not openable.
      if (isDisabled() || !popupEnabled.get())
      {
        return;
      }

      if (popup.isShowing())
      {
        popup.hide();
      }
      else
      {
        // Items are rebuilt on every open so the popup always holds the model's current items,
        // including a fresh separator.
        popup.getItems().clear();
        popup.getItems().addAll(model.getMenuItems());
        popup.show(this, Side.BOTTOM, 0, 0);
      }

      // Consumed only after a toggle, so a press that opens or closes the popup does not go on to
      // parent handlers.
      event.consume();
    });

    // Update button appearance on hover or disabled state.
    final MouseHandler handler =  (event) -> updateColor();
    addEventHandler(MouseEvent.MOUSE_ENTERED, handler);
    addEventHandler(MouseEvent.MOUSE_EXITED, handler);
    // Repaints on show and hide because the arrow stays visible while the popup is showing.
    popup.showingProperty().addListener((InvalidationListener)observable -> updateColor());
    disabledProperty().addListener((InvalidationListener)observable -> updateColor());
  }

  @Override
  protected void layoutChildren()
  {
    super.layoutChildren();
    final double MAX_WIDTH = this.getWidth();
    final double MAX_HEIGHT = this.getHeight();
    // Half the height, passed as the baseline offset for both children.
    final double RADIUS = MAX_HEIGHT / 2.0;
    final double insetTop = getInsets().getTop();
    final double insetRight = getInsets().getRight();
    final double insetLeft = getInsets().getLeft();
    final double insetBottom = getInsets().getBottom();

    // Both children fill the area inside the insets and are centred, so the arrow and the no-color
    // slash overlap.
    layoutInArea(arrow, insetLeft, insetTop, MAX_WIDTH - insetLeft - insetRight, MAX_HEIGHT - insetTop - insetBottom, RADIUS, Insets.EMPTY, Pos.CENTER.getHpos(), Pos.CENTER.getVpos());
    layoutInArea(noColorRegion, insetLeft, insetTop, MAX_WIDTH - insetLeft - insetRight, MAX_HEIGHT - insetTop - insetBottom, RADIUS, Insets.EMPTY, Pos.CENTER.getHpos(), Pos.CENTER.getVpos());
  }

  /**
   * Update the button's background to reflect curent color state. Generally called
   * after a model change.
   *
   * Also responsible for updating other state like whether the drop-down arrow is
   * visible and if the "no-color" region is shown.
   */
  private void updateColor()
  {
    // Uses the model color; if that is null, falls back to the custom color, which may also be
    // null.
    final Color bgColor = (model.colorProperty().get() == null) ? (model.customColorProperty().get() != null) ? model.customColorProperty().get() : null : model.colorProperty().get();
    // Desaturating twice greys the color further while disabled; a null fill leaves the background
    // empty.
    setBackground(new Background(new BackgroundFill(isDisabled() && bgColor != null ? bgColor.desaturate().desaturate() : bgColor, CORNER_RADII, BACKGROUND_INSETS)));
    setOpacity(isDisabled() ? 0.4 : 1);
    setEffect(isDisabled() ? DISABLED_EFFECT : null);
    // The red slash shows only when there is no color to paint.
    noColorRegion.setVisible(bgColor == null);
    // && binds tighter than ||, so a showing popup keeps the arrow visible even when the button is
    // disabled or not hovered.
    arrow.setVisible(isOpenable() && !isDisabled() && isHover() || popup.isShowing());
  }
}
