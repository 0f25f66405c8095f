package bratenia.ccma.common.ui.controls.handlers;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

/**
 * Handles the drop that ends a drag and drop gesture on a control.
 */
@FunctionalInterface
public interface DragDroppedHandler extends EventHandler<DragEvent> {
}
