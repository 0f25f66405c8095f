package bratenia.ccma.controls.handlers;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Shorthand for an {@link EventHandler} of {@link MouseEvent}, usable as a lambda target.
 */
public interface MouseHandler extends EventHandler<MouseEvent> {}
