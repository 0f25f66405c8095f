package bratenia.ccma.dualist;

import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Group a node in a box with a title. Extends StackPane.
 */
public class TitledBorderPane extends StackPane {

    private static final Insets defaultPadding = new Insets(UiScale.scale(1.5));    
    private ObjectProperty<Insets> groupPadding;
    private StringProperty title = new SimpleStringProperty();

    public TitledBorderPane(Node contentNode) {
        this(null, contentNode);
    }

    public TitledBorderPane(String title, Node contentNode) {
        Preconditions.checkNotNull(contentNode);
        // NEGATIVE_INFINITY is the USE_PREF_SIZE sentinel, so this pane stays at its preferred
        // size.
        setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);   // StackPane defaults to big sizes
        getStyleClass().add("group-pane"); // NON-NLS Apply styles to the outermost pane

        StackPane box = new StackPane(contentNode);
        // The inner pane carries the border while the title label sits over its top edge.
        box.getStyleClass().add("border-pane"); // NON-NLS we put everything in here and use this pane's border to create an empty space for the title
        box.alignmentProperty().bind(alignmentProperty());
        this.title.set(title);
        // The inner pane's padding follows groupPadding, so setting the group padding changes the
        // space around the content.
        box.paddingProperty().bind(groupPaddingProperty());
        box.minWidthProperty().bind(minWidthProperty());

        // Add the border pane as the first child
        super.getChildren().add(box);
        setAlignment(Pos.TOP_LEFT);

        final Label label = new Label();
        label.textProperty().bind(this.title);
        // A blank or null title hides the label, so no gap is cut into the border.
        label.visibleProperty().bind(new BooleanBinding() {   // only display the title when it exists
            {
                super.bind(label.textProperty());
            }

            @Override
            protected boolean computeValue() {
                return !StringUtils2.isBlank(label.getText());
            }
        });
        label.setMinWidth(0);
        label.setPadding(new Insets(0, UiScale.scale(0.25), 0, UiScale.scale(0.25)));
        StackPane.setAlignment(label, Pos.TOP_LEFT);
        label.setTranslateX(UiScale.scale(.5));
        // Moves the label up by half its own height, e.g. 16 px tall gives -8, so it straddles the
        // border line.
        label.translateYProperty().bind(Bindings.subtract(0, Bindings.divide(label.heightProperty(), 2)));  // offset the label on half it's height, so it moves 50% and floats on top of the border
        label.setStyle("-fx-background-color: -fx-background;-fx-background-insets: 0.62em 0 0 0;");
        // This top padding matches the 0.62em background inset, so the label's background covers
        // only the border line.
        setPadding(new Insets(UiScale.scale(0.62), 0, 0, 0)); // fits the title size
        getChildren().add(label);
    }

    /**
     * Merely defer to the super-class.
     *
     * @return the children of this pane
     */
    @Deprecated
    @Override
    @SuppressWarnings("unchecked")
    public ObservableList<Node> getChildren() {
        return super.getChildren();
    }

    /**
     * Created lazily; a null padding is replaced by the 1.5-unit default, so getGroupPadding never
     * returns null.
     */
    public final ObjectProperty<Insets> groupPaddingProperty() {
        if (groupPadding == null) {
            groupPadding = new UniqueObjectProperty<Insets>() {
                {
                    setGroupPadding(defaultPadding);
                }

                public void setGroupPadding(Insets padding) {
                    if (padding == null) {
                        padding = defaultPadding;
                    }
                    super.set(padding);
                }

                @Override
                public void set(Insets padding) {
                    setGroupPadding(padding);
                }
            };
        }
        return groupPadding;
    }

    public final void setGroupPadding(Insets padding) {
        groupPaddingProperty().set(padding);
    }

    public final Insets getGroupPadding() {
        return groupPaddingProperty().get();
    }


    public final void setTitle(String title) {
        this.title.set(title);
    }
}
