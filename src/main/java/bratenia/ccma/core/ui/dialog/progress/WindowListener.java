/*
 * Handles a progress pane whose scene had no window yet. When the scene gets a window, this
 * listener makes the pane focus its button and start its timer once that window is shown, then
 * removes itself and the scene listener.
 */
package bratenia.ccma.core.ui.dialog.progress;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.stage.Window;

class WindowListener implements ChangeListener<Window> {
    final Scene scene;
    /**
     * The scene-property listener that changed removes from the pane.
     */
    final ChangeListener listener;
    final SceneListener owner;

    WindowListener(final SceneListener owner1, final Scene scene1, final ChangeListener parentListener) {
        scene =                         scene1;
        listener =                      parentListener;
        Objects.requireNonNull(owner1);
        owner =                         owner1;
    }

    @Override
    public void changed(final ObservableValue<? extends Window> observable1, final Window oldValue1, final Window newValue1) {
        if (newValue1 != null) {
            Window window = newValue1;
            // The handler clears itself after it runs, so showing the window again does not start
            // the timer a second time.
            window.setOnShown((event) -> {
                owner.dialog.cancelButton.requestFocus();
                owner.dialog.elapsedTimer.start();
                window.setOnShown(null);
            });

            // There's no reason to continue listening for window changes.
            scene.windowProperty().removeListener(this);

            // Now that the pane is part of a scene, stop listening for Scene changes.
            owner.dialog.sceneProperty().removeListener(listener);
        }
    }
}
