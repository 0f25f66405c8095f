package bratenia.ccma.common.ui.controls.handlers;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;

/**
 * Handles the drop of a drag and drop.
 */
public abstract class DropHandler implements EventHandler<DragEvent> {

    /**
     * Called when something is dropped.
     *
     * @param drop the drop event
     */
    public abstract void onDragDropped(DragEvent drop);

    /**
     * Final so every drop reaches onDragDropped and subclasses cannot bypass it.
     */
    @Override
    public final void handle(DragEvent event) {
        onDragDropped(event);
    }
}
