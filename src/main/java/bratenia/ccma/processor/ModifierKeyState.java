package bratenia.ccma.processor;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

/**
 * Follows the Shift key in a window. The tool tabs flip their fine tune box while it is held and
 * the phasing tab runs its auto phaser with the other sign.
 */
public final class ModifierKeyState
{
    private final ReadOnlyBooleanWrapper held = new ReadOnlyBooleanWrapper(this, "held");
    /**
     * A filter on every key event sees each press and release before any node can consume it.
     * Reading isShiftDown lets any key event correct the state, not only Shift's own.
     */
    private final EventHandler<KeyEvent> keyFilter = event -> held.set(event.isShiftDown());
    // A window that loses the focus gets no key release, so the key counts as released then.
    private final ChangeListener<Boolean> focusListener = (observable, oldValue, focused) -> {
        if (!focused) {
            held.set(false);
        }
    };

    public void attach(final Window window)
    {
        // detach passes the same filter and listener objects, and they are removed by identity.
        window.addEventFilter(KeyEvent.ANY, keyFilter);
        window.focusedProperty().addListener(focusListener);
    }

    public void detach(final Window window)
    {
        window.removeEventFilter(KeyEvent.ANY, keyFilter);
        window.focusedProperty().removeListener(focusListener);
        // Cleared, so a key held at the moment of detaching does not stay held.
        held.set(false);
    }

    public ReadOnlyBooleanProperty heldProperty()
    {
        return held.getReadOnlyProperty();
    }

    public boolean isHeld()
    {
        return held.get();
    }
}
