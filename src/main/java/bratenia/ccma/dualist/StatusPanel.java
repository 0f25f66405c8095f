package bratenia.ccma.dualist;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.fxthread.FxThread;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A bar that shows one {@link StatusMessage} at a time, as an icon for its level and its text.
 * The bar is empty while no message is set.
 */
public class StatusPanel extends HBox {

    private final Label label = new Label();

    private final ImageView icon = new ImageView();

    private final ObjectProperty<StatusMessage> status = new SimpleObjectProperty<StatusMessage>() {
        @Override
        protected void invalidated() {
            // Every change of the property, from any of the setters, reaches the label through
            // here.
            update(get());
        }
    };

    public StatusPanel() {
        getStyleClass().add("status-panel");
        setAlignment(Pos.CENTER_LEFT);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        // The icon is the label's graphic, so it sits before the text and wraps along with it.
        label.setGraphic(icon);
        HBox.setHgrow(label, Priority.ALWAYS);
        getChildren().add(label);
        // The property starts out null without calling invalidated, so the empty state is applied
        // here.
        update(null);
    }

    private void update(StatusMessage message) {
        if (message == null) {
            label.setText(null);
            icon.setImage(null);
            // The empty bar carries no level class.
            label.getStyleClass().removeIf(s -> s.startsWith("status-"));
        } else {
            label.setText(message.getText());
            icon.setImage(ImageUtils.loadImage(message.getLevel().getIconPath()));
            // Removing every "status-" class before adding one keeps exactly one level class on
            // the label, such as "status-warn". Any other class with that prefix would be removed
            // too.
            label.getStyleClass().removeIf(s -> s.startsWith("status-"));
            label.getStyleClass().add("status-" + message.getLevel().name().toLowerCase());
        }
    }

    public final ObjectProperty<StatusMessage> statusProperty() {
        return status;
    }

    /**
     * The message shown, or null if the bar is empty.
     */
    public final StatusMessage getStatus() {
        return status.get();
    }

    /**
     * Shows the given message; null empties the bar. Tasks call this from their own threads, so
     * the change is made on the FX thread.
     */
    public final void setStatus(StatusMessage message) {
        // Listeners of statusProperty therefore run on the FX thread as well.
        FxThread.runNowOrWait(() -> status.set(message));
    }

    /**
     * All the setters and aliases below end in setStatus, so each one replaces the shown message.
     * addMessage and addText do not keep earlier messages.
     */
    public final void setStatus(String text, MessageLevel level) {
        showMessage(text, level);
    }

    public final void showMessage(String text, MessageLevel level) {
        setStatus(new StatusMessage(text, level));
    }

    /**
     * Shows the given text as an information message.
     */
    public final void showMessage(String text) {
        showMessage(text, MessageLevel.INFO);
    }

    public final void setMessage(StatusMessage message) {
        setStatus(message);
    }

    public final void addMessage(StatusMessage message) {
        setStatus(message);
    }

    public final void addMessage(String text, MessageLevel level) {
        showMessage(text, level);
    }

    public final void setMessage(String text, MessageLevel level) {
        showMessage(text, level);
    }

    public final void setMessage(String text) {
        showMessage(text);
    }

    public final void showStatus(String text, MessageLevel level) {
        showMessage(text, level);
    }

    public final void showStatus(String text) {
        showMessage(text);
    }

    public final void show(String text, MessageLevel level) {
        showMessage(text, level);
    }

    public final void addText(String text, MessageLevel level) {
        showMessage(text, level);
    }

    /**
     * Empties the bar.
     */
    public final void clear() {
        setStatus(null);
    }

    public final void clearMessage() {
        clear();
    }

    public final void clearStatus() {
        clear();
    }

    /**
     * The text shown, or an empty text while the bar is empty.
     */
    public final String getText() {
        // Returns an empty text, not null, both while the bar is empty and for a message with null
        // text.
        return getStatus() == null || getStatus().getText() == null ? "" : getStatus().getText();
    }

    public final Tooltip getTooltip() {
        return label.getTooltip();
    }

    /**
     * Sets the tooltip shown over the message; null removes it.
     */
    public final void setTooltip(Tooltip tooltip) {
        // The tooltip belongs to the label, not the message, so it stays when the message changes.
        label.setTooltip(tooltip);
    }

    /**
     * Whether the bar shows an error message.
     */
    public final boolean hasError() {
        // Only ERR counts here; a warning is not an error.
        return getStatus() != null && getStatus().getLevel() == MessageLevel.ERR;
    }
}
