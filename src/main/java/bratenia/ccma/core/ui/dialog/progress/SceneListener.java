package bratenia.ccma.core.ui.dialog.progress;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * Starts the elapsed timer and focuses the cancel button once the pane is actually on screen. This
 * covers the pane being in no window yet, in a hidden window, or in a showing window.
 */
class SceneListener implements ChangeListener<Scene> {
    final ProgressDialogPane dialog;
    SceneListener(ProgressDialogPane dialog) {
        Objects.requireNonNull(dialog);
        this.dialog = dialog;
    }

    @Override
    public void changed(final ObservableValue<? extends Scene> observable, final Scene oldValue, final Scene newValue) {
        if (newValue != null) {
            final Window window = newValue.getWindow();
            if (window == null) {
                // If the Scene isn't in a window, then listen for when it is added to one.
                WindowListener listener = new WindowListener(this, newValue, this);
                newValue.windowProperty().addListener(listener);
            } else {
                // Using setOnShown replaces any onShown handler already on the window. The handler
                // clears itself afterwards.
                if (! window.isShowing()) {
                    // If the Window is not showing, then listen for when it is about to be shown.
                    window.setOnShown((event) -> {
                        dialog.cancelButton.requestFocus();
                        dialog.elapsedTimer.start();
                        window.setOnShown(null);
                    });
                } else if (window.isShowing()) {
                    // If the window is showing, then the dialog pane has already been added to it,
                    dialog.cancelButton.requestFocus();
                    dialog.elapsedTimer.start();
                    // The scene listener is removed only in this branch. In the hidden-window
                    // branch it stays attached, so a later scene change could start the timer a
                    // second time.
                    dialog.sceneProperty().removeListener(this);
                } else {
                    // This case should be unreachable!
                    throw new UnsupportedOperationException();
                }
            }
        }
    }
}
