package bratenia.ccma.colorpicker;

import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import javafx.css.PseudoClass;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * A small square filled with one color. Its state shows whether the color is the one chosen, one
 * of the user's own colors, or neither.
 */
class Swatch extends Region {

    /** How a swatch relates to the color being picked. */
    enum State {
        /** The swatch's color is the chosen one. */
        SELECTED,
        /** The swatch's color is one of the user's own colors. */
        MARKED,
        /** Neither. */
        NOT_SELECTED
    }

    /**
     * Scaled once when the class loads. Every swatch shares this size.
     */
    private static final double SIZE = UiScale.scale(1.25);

    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

    private static final PseudoClass MARKED = PseudoClass.getPseudoClass("marked");

    protected final Color color;

    private State state = State.NOT_SELECTED;

    Swatch(Color color) {
        Preconditions.checkNotNull(color);
        this.color = color;
        getStyleClass().add("swatch");
        CornerRadii radii = new CornerRadii(UiScale.scale(0.15));
        // Null insets let the fill cover the whole region.
        setBackground(new Background(new BackgroundFill(color, radii, null)));
        // The border is a darker shade of the fill, so the edge still shows for light colors.
        setBorder(new Border(new BorderStroke(color.darker(), BorderStrokeStyle.SOLID, radii,
                new BorderWidths(UiScale.scale(0.1)))));
        // Pref, min and max are equal, so layouts neither stretch nor shrink the swatch.
        setPrefSize(SIZE, SIZE);
        setMinSize(SIZE, SIZE);
        setMaxSize(SIZE, SIZE);
    }

    final State getState() {
        return state;
    }

    final void setState(State state) {
        Preconditions.checkNotNull(state);
        this.state = state;
        // Both pseudo classes are set on every call, so at most one is on. NOT_SELECTED turns both
        // off, which lets CSS style each state.
        pseudoClassStateChanged(SELECTED, state == State.SELECTED);
        pseudoClassStateChanged(MARKED, state == State.MARKED);
    }
}
