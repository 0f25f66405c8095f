/*
 * Lets the user pick a color from a palette grid or by typing it, and returns the pick as the
 * dialog result when OK is pressed. colorProperty holds the working color; each change to it
 * repaints the preview, rewrites the hex field and revalidates. A primary press on a palette
 * swatch sets colorProperty, Enter in the hex field sets it from the parsed text, and each text
 * edit only revalidates. buildContent must run before colorProperty changes, because updatePreview
 * uses the preview pane and hex field that it creates; cleanup removes the hex listeners.
 */
package bratenia.ccma.colorpicker;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.rangefield.ValueConverter;
import bratenia.ccma.app.ui.controls.rangefield.conversion.ConversionStatus;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ColorUtils;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.stage.Window;

/**
 * Color chooser. Includes a color preview, visual palette, and supports hex entry.
 */
final class ColorChooserDialog extends ButtonDialog<Color>
{
  /**
   * Kept as passed, possibly null; OK stays disabled while the working color equals it, so a null
   * initial color leaves OK enabled for the black default.
   */
  private final Color initialColor;

  private final ObjectProperty<Color> colorProperty;

  private HexColorField hexField;
  private Pane previewPane;
  private ChangeListener<String> hexListener;

  public ColorChooserDialog(final Window owner, final Color initialColor)
  {
    super(owner, CommonMessages.colorPickerChooserDialogTitle$, null, (owner != null), true);

    this.initialColor = initialColor;

    // Null is shown as black so the property, preview and hex field always start from a color.
    final Color color = (initialColor == null) ? Color.BLACK : initialColor;
    colorProperty = new UniqueObjectProperty<Color>(color)
    {
      @Override
      protected void invalidated()
      {
        super.invalidated();
        // Each invalidation repaints the preview and syncs the hex text, so both a swatch press
        // and Enter update the whole view through this one path.
        updatePreview();
      }
    };
  }

  @Override
  protected void cleanup()
  {
    super.cleanup();
    // Detaches the hex listener and Enter action when the dialog is cleaned up.
    detachListeners();
  }

  @Override
  protected Region buildContent()
  {
    final int[] r = new int[8]; // [255, 223, 191, ..., 31]
    hexField = new HexColorField();

    // Preview of the selected color.
    previewPane = new Pane();

    // Grey column.
    TilePane greyPane = new TilePane(Orientation.VERTICAL);
    greyPane.setStyle("-fx-border-width: 1.0;-fx-border-color: -fx-box-border;");
    // Ten rows per column: the first ten children form the grey column and each following run of
    // ten forms one hue column, giving 21 columns in all.
    greyPane.setPrefRows(10);

    for (int i = 0; i < r.length; ++i)
    {
      r[i] = 255 - i * 32;
    }

    for (int i = 0; i < 10d; ++i)
    {
      // Greys run from white to black in equal steps: i = 0 gives 1.0, i = 3 gives 6/9 ≈ 0.667, i
      // = 9 gives 0.
      final Color color = Color.color((9d - i) / 9d, (9d - i) / 9d, (9d - i) / 9d);
      greyPane.getChildren().add(new PaletteSwatch(color));
    }

    // One column per hue, 20 hues.
    for (int i = 0; i < 20; ++i)
    {
      // Hues start at 198 and step by 18 degrees, so the 20 columns span a full 360 degree circle.
      final int h = 198 + i * 18;
      Color hsv = Color.hsb(h, 0, 1);

      for (int j = 0; j < 10d; ++j)
      {
        // The first five shades raise saturation by 0.2 from 0 at full brightness (0.2 up to 1.0);
        // the last five keep saturation and lower brightness by 0.2·10/13 ≈ 0.154 each, ending
        // near 0.23.
        if (j < 5d)
        {
          hsv = Color.hsb(h, hsv.getSaturation() + 0.2, hsv.getBrightness());
        }
        else
        {
          hsv = Color.hsb(h, hsv.getSaturation(), hsv.getBrightness() - (0.2 * 10d / 13d));
        }

        final String hexString = ColorUtils.toHex(hsv);
        // Round-tripping through hex snaps the color to 8-bit channels, so the swatch fill, the
        // hex text and the next step's saturation and brightness all come from the same rounded
        // value.
        hsv = Color.valueOf(hexString);
        greyPane.getChildren().add(new PaletteSwatch(hsv));
      }
    }

    // Preview pane configuration.
    previewPane.setPrefSize(ColorPickerButton.BUTTON_SIZE, ColorPickerButton.BUTTON_SIZE);
    // Negative infinity is the JavaFX USE_PREF_SIZE marker, which pins the preview to its
    // preferred size.
    previewPane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    previewPane.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    previewPane.setStyle("-fx-border-color: derive(-fx-box-border, -10%);" +
                                  "-fx-border-radius: 4px;");



    // Hex configuration
    hexField.setPrefColumnCount(10);

    // Row with the selected color preview and the hex field.
    final HBox hexPanel = new HBox(UiScale.scale(1d), new Label(CommonMessages.colorPickerChooserDialogSelectedLabel$), previewPane, hexField);
    hexPanel.setAlignment(Pos.CENTER);

    // attachListeners needs hexField and previewPane, which are created above.
    attachListeners();
    // Initial sync: fills the preview and hex text from the starting color and sets the OK state
    // before the dialog shows.
    updatePreview();
    return new VBox(UiScale.scale(2d), greyPane, hexPanel);
  }

  @Override
  protected void onButtonPressed(final ButtonBase button)
  {
    if (button == getOkButton())
    {
      // Only the OK button stores the working color as the result; other buttons reach the base
      // handling without setting it.
      setResult(colorProperty.getValue());
    }

    super.onButtonPressed(button);
  }

  private void attachListeners()
  {
    // Add the listeners for then the fields value change...
    hexListener = (observable, oldValue, newValue) -> validateHex();
    // A text change only revalidates; the color itself changes on Enter or a swatch press.
    hexField.textProperty().addListener(hexListener);

    // Add handlers for enter on the fields.
    hexField.setOnAction((action) -> {
      // Applies the parsed text; the explicit updatePreview then reformats the field and
      // revalidates even if the property did not fire.
      colorProperty.set(hexField.getValue());
      updatePreview();
    });

  }

  private void detachListeners()
  {
    // Undoes exactly what attachListeners added.
    hexField.textProperty().removeListener(hexListener);
    hexField.setOnAction(null);
  }

  private void validateHex()
  {
    final boolean valid = hexField.isTextValid();

    if (valid)
    {
      getButtonBar().clear();
    }
    else
    {
      getButtonBar().setMessage(hexField.getErrorMessage(false), MessageLevel.ERR);
    }

    // OK is enabled only for valid text and a color that differs from the initial one; opening
    // with red and clicking the red swatch keeps OK disabled.
    getOkButton().setDisable(!valid || ObjectUtils.equal(initialColor, colorProperty.get()));
  }

  private void updatePreview()
  {
    previewPane.setBackground(new Background(new BackgroundFill(colorProperty.get(), ColorPickerButton.CORNER_RADII, ColorPickerButton.BACKGROUND_INSETS)));
    // Rewriting the text fires hexListener; the validateHex call below still runs in case the text
    // was already the same.
    hexField.setValue(colorProperty.get());
    validateHex();
  }

  /**
   * A clickable color rectangle whose stroke shows hover and press.
   */
  private class PaletteSwatch extends Rectangle
  {
    private PaletteSwatch(final Color color)
    {
      // Side length is the floor of the scaled 1.2 plus 0.5.
      super(Math.floor(UiScale.scale(1.2)) + 0.5, Math.floor(UiScale.scale(1.2)) + 0.5);
      Preconditions.checkNotNull(color);

      setFill(color);
      setStrokeType(StrokeType.INSIDE);

      // One handler serves press, release, move, enter and exit: it resets the stroke to a thin
      // dark outline when hovered or none otherwise, and on a primary press also selects the color
      // with a thicker white outline; on release the button is up, so the outline falls back to
      // the hover style.
      final MouseHandler handler = (event) -> {
          setStrokeWidth(0.5);
          setStroke(isHover() ? Color.rgb(0, 0, 0, 0.8) : null);

          if (event.isPrimaryButtonDown())
          {
            colorProperty.set(color);
            setStrokeWidth(1.0);
            setStroke(Color.rgb(255, 255, 255));
          }
        };

        setOnMousePressed(handler);
        setOnMouseReleased(handler);
        setOnMouseMoved(handler);
        setOnMouseEntered(handler);
        setOnMouseExited(handler);
    }
  }

  /**
   * Color hex editor.
   */
  private class HexColorField extends ValidatedTextField<Color>
  {
    /**
     * Lets the field read the enclosing dialog's working color.
     */
    final ColorChooserDialog dialog;

    public HexColorField()
    {
      dialog = ColorChooserDialog.this;

      initialize(Color.BLACK);
    }

    @Override
    protected ValueConverter<Color> createConverter()
    {
      return new ValueConverter<Color>()
      {
        @Override
        public ValueConverter.ConversionResult<Color> parse(String hexString)
        {
          Preconditions.checkNotNull(hexString);
          // All spaces are removed first, so "# ff 00 00" parses like "#ff0000".
          hexString = hexString.replaceAll(" ", "");

          Color value = null;
          ConversionStatus status = ConversionStatus.INVALID;

          // Blank text is invalid rather than meaning no color.
          if (StringUtils2.isBlank(hexString))
          {
            status = ConversionStatus.INVALID;
            value = null;
          }
          else
          {
            try
            {
              // Color.web accepts the CSS web color forms with alpha forced to 1.0; a parse
              // failure is reported as INVALID instead of thrown.
              value = Color.web(hexString, 1.0);
              status = ConversionStatus.VALID;
            }
            catch (final Exception ex)
            {
              value = null;
              status = ConversionStatus.INVALID;
            }
          }

          return new ValueConverter.ConversionResult<>(value, status);
        }

        @Override
        public String format(final Color color)
        {
          String hexString = "";

          if (color != null)
          {
            // Null formats as empty text; otherwise "#" is put in front of the ColorUtils hex.
            hexString = "#" + ColorUtils.toHex(color);
          }

          return hexString;
        }
      };
    }

    protected Color currentColor()
    {
      return dialog.colorProperty.get();
    }

    @Override
    public String getErrorMessage(boolean showNoChangesMessage)
    {
      // The flag is ignored; valid text yields an empty message.
      return isTextValid() ? "" : CommonMessages.colorPickerChooserDialogInvalidStatusMsg$;
    }

    @Override
    protected Color defaultValue()
    {
      // Falls back to the dialog's current working color.
      return currentColor();
    }
  }
}
