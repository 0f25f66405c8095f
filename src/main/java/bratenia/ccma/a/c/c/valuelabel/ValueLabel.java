/*
 * Shows one cluster's ppm value, with two decimals, in a small bold label, taking the adapter
 * found at a fixed position in a ClusterPane's adapter list. The current adapter follows that list
 * through a binding, and the text binds to that adapter and the locked flag. The label's colour,
 * the opacity and the background are driven by the textColor, dimmed, hover and highlighted
 * properties, so callers only flip those through the setters.
 */
package bratenia.ccma.a.c.c.valuelabel;

import bratenia.ccma.legend2.LegendSelectionBinding;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ColorUtils;

import java.text.DecimalFormat;
import java.text.Format;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public final class ValueLabel<T extends Comparable<T>> extends StackPane
{
   /**
    * Used only while the cell is hovered or highlighted and not dimmed; it is the legend's default
    * selection colour at 10% alpha.
    */
   private static final Background highlightBackground = new Background(new BackgroundFill[] {new BackgroundFill(ColorUtils.withAlpha(LegendSelectionBinding.DEFAULT_COLOR, .1), null, null)});
   private static final Insets padding = new Insets(0, UiScale.scale(.5), 0, UiScale.scale(.5));
   /**
    * Shared by all instances; for example 3.14159 is formatted as "3.14".
    */
   private final static Format valueFormat = new DecimalFormat("0.00");

   private final int index;
   // code point of the padlock symbol
   private final String lockIcon = Character.toString(128274);

   /**
    * Null means the label falls back to the pane's default text colour.
    */
   private ObjectProperty<Color> textColor = new UniqueObjectProperty<Color>(null);
   private BooleanProperty highlighted = new SimpleBooleanProperty(false);
   private BooleanProperty dimmed = new SimpleBooleanProperty(false);
   private BooleanProperty locked = new SimpleBooleanProperty(false);
   private final StringProperty text = new SimpleStringProperty("");

   /**
    * Holds the adapter at index, or null while the list is shorter than index + 1.
    */
   private final ObjectProperty<ClusterAdapter<T>> current = new UniqueObjectProperty<ClusterAdapter<T>>();

   public ValueLabel(ClusterPane<T> pane, int index)
   {
      this.index = index;

      bindTo(pane);
   }

   private void bindTo(ClusterPane<T> pane)
   {
      ObservableList<ClusterAdapter<T>> items = pane.getAdapters();

      // Recomputes on every change to the adapter list, so with index 3 and a list of three items
      // the value stays null until a fourth is added.
      current.bind(new ObjectBinding<ClusterAdapter<T>>()
      {
         {
            super.bind(items);
         }

         protected ClusterAdapter<T> selectAdapter()
         {
            return index < items.size() ? items.get(index) : null;
         }

         @Override
         protected ClusterAdapter<T> computeValue()
         {
            return selectAdapter();
         }
      });

      // Gives "??" when no adapter is present; otherwise, for example, ppm 7.26 becomes "7.26",
      // with the lock icon appended while locked.
      text.bind(new StringBinding()
      {
         {
            super.bind(current, locked);
         }

         @Override
         protected String computeValue()
         {
            ClusterAdapter<T> adapter = current.get();
            String lock = locked.get() ? lockIcon : "";

            return adapter == null ? "??" : valueFormat.format(adapter.getPpm()) + lock;
         }
      });

      Label label = new Label();

      label.textProperty().bind(text);
      label.setPadding(padding);
      label.getStyleClass().add("always-looks-enabled");
      label.setStyle("-fx-font-weight: bold;");
      label.setAlignment(Pos.BASELINE_CENTER);
      // The label uses textColor when it is set and the pane's default text colour when it is
      // null.
      label.textFillProperty().bind(Bindings.when(Bindings.isNull(textColor)).then(pane.getDefaultTextColor()).otherwise(textColor));
      // The label ignores the mouse, so presses and hovering are handled by this pane, which
      // drives the hover background below.
      label.setMouseTransparent(true);

      // A dimmed cell is drawn at 0.2 opacity and never gets the highlight background.
      opacityProperty().bind(new When(dimmed).then(0.2).otherwise(1.0));
      setMouseTransparent(false);
      backgroundProperty().bind(new When(dimmed.not().and(hoverProperty().or(highlighted))).then(highlightBackground).otherwise((Background)null));

      // Width stays between 2.9 and 5 scaled units.
      setMinWidth(UiScale.scale(2.9));
      setMaxWidth(UiScale.scale(5));

      getChildren().setAll(label);
   }

   public int getIndex()
   {
      return index;
   }

   /**
    * Returns the shown text with every lock icon removed, so a locked "7.26" gives "7.26", and a
    * cell with no adapter gives "??".
    */
   public String getValueText()
   {
      assert text.getValue() != null;
      return text.getValue().replaceAll(Character.toString(128274), "");
   }

   /**
    * Passing null restores the pane's default colour.
    */
   public void setTextColor(Color color)
   {
      textColor.set(color);
   }

   /** Colors the text to mark the cell; null gives back the pane's default color. */
   public void setHighlight(Color color)
   {
      setTextColor(color);
   }

   public void setHighlighted(boolean value)
   {
      highlighted.set(value);
   }

   public void setDimmed(boolean value)
   {
      dimmed.set(value);
   }

   /**
    * Changes only the locked flag; the text binding then adds or drops the lock icon.
    */
   public void setLocked(boolean value)
   {
      if (value)
      {
         locked.set(true);
      }
      else
      {
         locked.set(false);
      }
   }
}
