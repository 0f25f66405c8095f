/*
 * On the window's first WINDOW_SHOWN event, marks the split pane as initialized so divider
 * positions get applied, removes itself so this happens once, and lays out the split pane now and
 * again in a queued call.
 */
package bratenia.ccma.sidebar;

import bratenia.utils.fxthread.FxThread;

import java.util.Objects;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.WindowEvent;

class WindowShownHandler implements EventHandler<WindowEvent> {
    final Scene scene;
    final SceneWindowListener listener;

	WindowShownHandler(SceneWindowListener listener, Scene scene) {
        this.scene = scene;
        this.listener = Objects.requireNonNull(listener);
	}

    public void onWindowShown (WindowEvent event) {
        this.listener.splitPane.initialized = true;
        this.scene.getWindow().removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
        this.listener.splitPane.updateLayout();
        FxThread.enqueue( this.listener.splitPane::updateLayout);
    }

	@Override
	public void handle(WindowEvent event) {
		onWindowShown(event);
	}
}
