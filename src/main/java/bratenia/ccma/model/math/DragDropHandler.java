/*
 * Drag-and-drop handler that, on drag-over, offers a copy transfer when the dragged files pass a
 * filter, and on drop hands the dropped paths to a subclass callback. The constructor builds that
 * filter once from the directory flag and the extensions. Both event phases then read it. handle
 * only forwards to handleDragEvent, so the class can be installed directly as a JavaFX DragEvent
 * handler.
 */
package bratenia.ccma.model.math;

import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.extension.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Handles drag-drop pattern where system files are dropped on a target node / pane. Accepts or rejects the drag based
 * on whether the files are accepted either by the file type or pathmatcher. If the dropped file(s) are accepted, calls the
 * onFilesDropped callback for appropriate file handling.
 * 
 */
public abstract class DragDropHandler implements EventHandler<DragEvent> {
	/**
	 * Null means no filtering, so every file list is accepted on drag-over.
	 */
	private final PathMatcher matcher;

	
	public
	DragDropHandler(final boolean allowDirectories, final String...extensions) {
		if (extensions != null && extensions.length > 0) {
			this.matcher = new ExtensionPathMatcher(extensions) {
        @Override
        public boolean matches(final Path path) {
					// Directories are refused before the extension test, so with allowDirectories
					// false a folder named "x.png" is still rejected.
					if (allowDirectories == false) {
						if (Files.isDirectory(path)) {
							return false;
						}
					}
					
					final boolean result = super.matches(path);
					
					return result;
				}
			};
		} else {
			// With no extensions the only rule left is the directory flag; when that flag also
			// allows directories, matcher stays null.
			if (allowDirectories == false) {
				this.matcher = new PathMatcher() {
					@Override
					public boolean matches(final Path path) {
						final boolean result = Files.isDirectory(path) == false;
						
						return result;
					}
				};
			} else {
				this.matcher = null;
			}
		}
	}

	
	public
	void handleDragEvent(final DragEvent event) {
		
    if (event.getEventType() == DragEvent.DRAG_OVER) {
			if (event.getDragboard().hasFiles()) {
				boolean accepted = false;
				
				final List<File> files = event.getDragboard().getFiles();
				
				if (matcher == null) {
					// accept anything
					accepted = true;
				} else {
					// One matching file is enough: dragging a.txt and b.png with extensions
					// {"png"} is accepted.
					final Optional<File> firstDropped = files.stream().filter((final File file) -> matcher.matches(file.toPath()))
						                                                .findAny();

					accepted = (firstDropped.isPresent() == true);
				}

				if (accepted == true) {
					// The window of the node under the pointer is raised during the drag; targets
					// that are not Nodes, have no scene, or sit in a non-Stage window skip this.
					final EventTarget target = event.getTarget();
					
					if (target instanceof Node) {
						final Node node = (Node) target;
						
						final Scene scene = node.getScene();
						
						if (scene != null) {
							final Window window = scene.getWindow();
							
							if (window instanceof Stage) {
								final Stage stage = (Stage) window;
								
								stage.toFront();
							}
						}
					}
					
					// Only COPY is offered; when nothing matches the event is neither accepted nor
					// consumed, so the drag shows as refused here.
					event.acceptTransferModes(TransferMode.COPY);
					event.consume();
				} 
				
			}
    } else if (event.getEventType() == DragEvent.DRAG_DROPPED) {
			
			// The matcher is not applied on drop; the callback runs only for a non-null list, and
			// setDropCompleted reports that same outcome to the drag source.
			final List<Path> files = FileUtils.getDroppedPaths(event);
					
			if (files != null) {
				// Do the drop on acceptance
				onFilesDropped(files);
			}
			
			event.setDropCompleted(files != null);
			event.consume();
    }
	}
	
	
	/**
	 * Subclass hook, called from the event handler with the dropped paths.
	 */
	protected abstract
	void onFilesDropped(List<Path> files);
	
	@Override
	public
	void handle(final DragEvent event) {
		handleDragEvent(event);
	}
}
