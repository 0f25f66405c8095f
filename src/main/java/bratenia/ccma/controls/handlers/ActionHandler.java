package bratenia.ccma.controls.handlers;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Shorthand for an {@link EventHandler} of {@link ActionEvent}, usable as a lambda target.
 */
public interface ActionHandler extends EventHandler<ActionEvent> {}
