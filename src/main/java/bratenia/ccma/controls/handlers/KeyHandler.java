package bratenia.ccma.controls.handlers;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Shorthand for an {@link EventHandler} of {@link KeyEvent}, usable as a lambda target.
 */
public interface KeyHandler extends EventHandler<KeyEvent> {}
