package bratenia.ccma.sidebar;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

class SceneWindowListener implements ChangeListener<Scene> {
    final SideBarSplitPane splitPane;
    
	SceneWindowListener(SideBarSplitPane splitPane) {
        this.splitPane = Objects.requireNonNull(splitPane);
    }

    /* (non-Javadoc)
     * @see javafx.beans.value.ChangeListener#changed(javafx.beans.value.ObservableValue, java.lang.Object, java.lang.Object)
     */
    @Override
    public void changed (ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
    	
    	onSceneChanged(observable,  oldScene,  newScene);

    }

	/**
	 * Once the new scene has a window, waits for that window to be shown and
	 * stops listening to scene changes.
	 */
	public void onSceneChanged(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
		// The scene can be attached before it has a window; in that case this waits for the
		// scene's window to be set and then runs again.
		if (newScene != null && newScene.getWindow() == null) {
			Scene scene = newScene;
			scene.windowProperty().addListener(new ChangeListener<Window>() {
				@Override
				public void changed(ObservableValue<? extends Window> obs, Window oldWindow, Window newWindow) {
					if (newWindow != null) {
						obs.removeListener(this);
						onSceneChanged(observable, oldScene, scene);
					}
				}
			});
		}
		if (newScene != null && newScene.getWindow() != null) {
        	Scene scene = newScene;
        	
            // The handler is registered only once, because this listener removes itself right
            // after.
            scene.getWindow().addEventHandler(WindowEvent.WINDOW_SHOWN, new WindowShownHandler(this, scene));
            splitPane.sceneProperty().removeListener(this);
        }
	}
}
