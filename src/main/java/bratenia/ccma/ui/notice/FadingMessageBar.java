package bratenia.ccma.ui.notice;

import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * The message to display is
 * {@link #showMessage(String) displayed}
 * as a fading Label.
 * It {@link #hide() disappears} by fading
 * after a pause
 * starting when text is displayed.
 * <p>
 * If the message is repeated while showing,
 * the text is replaced and the pause restarted.
 */
public class FadingMessageBar extends Region {

    /**
     * The message to display.
     */
    private final Label label = new Label();
    /**
     * Opacity animation.
     */
    private final FadeTransition fade = new FadeTransition(
            Duration.millis(2000.0 / 3.0), label);
    /**
     * Other items to display to the right.
     */
    private final ObservableList<Node> nodes
            = FXCollections.observableArrayList();

    /**
     * The fade holds full opacity for about 3333 ms (10000/3), then fades to zero over about 667
     * ms (2000/3), so a message stays visible for roughly 4 s in all.
     */
    public FadingMessageBar() {
        buildLayout();

        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        fade.setDelay(Duration.millis(10000.0 / 3.0));
        // When the fade ends the text is cleared and the opacity reset to 1, so the next message
        // starts fully opaque.
        fade.setOnFinished(finished -> {
            hide();
        });
    }

    /**
     * Hides the message and detaches
     * the animation from the label.
     */
    public void dispose() {
        // Detaching the node afterwards means a later showMessage still sets the text but plays
        // the fade on no node, so the label no longer fades.
        hide();
        fade.setNode(null);
    }

    /**
     * Shows the message, replacing any current.
     * Restarts any pause.
     * @param x message text; a blank one hides the message
     */
    public final void showMessage(String x) {
        // Any thread may call this. The work runs later on the FX thread, so several calls are
        // applied in call order.
        FxThread.runLater(() -> {
            if (StringUtils2.isBlank(x)) {
                hide();
            } else {
                // Restore full opacity in case a fade is running.
                label.setOpacity(1.0);
                label.setText(x);
                // Starting from the beginning also restarts the delay, so a repeated message gets
                // the full pause again.
                fade.playFromStart();
            }
        });
    }

    /**
     * Hides the message already displayed,
     * clearing the text,
     * and resetting the opacity.
     */
    public final void hide() {
        FxThread.runLater(() -> {
            // Stop first so a running fade cannot lower the opacity after it is reset below.
            fade.stop();
            label.setText("");
            label.setOpacity(1.0);
        });
    }

    /**
     * Fit min width for a label to display the argument.
     */
    protected final static void fitLabelWidth(Label l, String s) {
        // The min width is set to the measured text width, so layout will not squeeze the label
        // below the width of this text.
        l.setMinWidth(StringUtils2.measureWidth(s, l.getFont()));
    }

    protected final ObservableList<Node> getNodes() {
        return nodes;
    }

    @Override
    protected final void layoutChildren() {
        // Children are centered within the insets
        List<Node> kids = getManagedChildren();
        double width = getWidth();
        double height = getHeight();
        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();

        for (int i = 0, n = kids.size(); i < n; ++i) {
            Node kid = kids.get(i);
            // Every managed child gets the same area inside the insets. The baseline offset passed
            // is half the full height, insets included.
            layoutInArea(kid, left, top, width - left - right, height - top - bottom,
                            height / 2.0,
                            HPos.CENTER, VPos.CENTER);
        }
    }

    /**
     * Build a row with the message text on the left, and
     * the other nodes on the right.
     */
    private void buildLayout() {
        HBox view = new HBox(UiScale.scale(0.5));
        view.setStyle("-fx-background-color: -fx-background;");

        // Wedge message text on left...
        label.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);

        // ..and the other nodes on right.
        final HBox rightBox = new HBox(UiScale.scale(0.5));
        rightBox.setMaxHeight(Double.MAX_VALUE);

        final Insets buttonPadding
                = new Insets(UiScale.scale(0.15), UiScale.scale(1.1), UiScale.scale(0.15), UiScale.scale(1.1));
        final Separator sep = new Separator(Orientation.VERTICAL);
        sep.setVisible(false);

        // Each change to the list rebuilds the right-hand row from scratch, so earlier separators
        // are thrown away. An empty list leaves the row empty and hides the leading separator.
        getNodes().addListener((InvalidationListener) observable -> {
            List<Node> toAdd = new ArrayList<>();
            sep.setVisible(false);
            Iterator<Node> i = nodes.iterator();
            while (i.hasNext()) {
                sep.setVisible(true);
                Node n = i.next();

                if (n instanceof Label) {
                    Label l = (Label) n;
                    // Only the default CENTER_LEFT alignment is replaced. An alignment set by the
                    // caller is kept.
                    if (l.getAlignment() == Pos.CENTER_LEFT) {
                        l.setAlignment(Pos.BASELINE_CENTER);
                    }
                } else if (n instanceof TextFlow) {
                    TextFlow tf = (TextFlow) n;
                    tf.setTextAlignment(TextAlignment.CENTER);
                }
                HBox.setMargin(n, buttonPadding);
                toAdd.add(n);
                // Separators go between items only, so n items get n-1 separators.
                if (i.hasNext()) {
                    toAdd.add(new Separator(Orientation.VERTICAL));
                }
            }
            rightBox.getChildren().setAll(toAdd);
        });

        view.getChildren().addAll(label, sep, rightBox);
        HBox.setMargin(label, buttonPadding);
        view.setPadding(new Insets(0, UiScale.scale(0.5), 0, UiScale.scale(0.5)));
        getChildren().add(view);
    }
}
