package bratenia.ccma.profiler;

import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentState.DocumentEvent;
import bratenia.ccma.notify.StateListener;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Keeps the folder that the profiler's file dialogs open in at the folder of the open document:
 * whenever another document file is opened or saved, its folder becomes the profiler's file
 * location.
 */
final class WindowHandler {

    private final ProfilerWindow window;

    private final StateListener documentListener;

    WindowHandler(final ProfilerWindow window) {
        Preconditions.checkNotNull(window);
        this.window = window;
        // The listener is kept in a field so that dispose removes the very instance that was
        // added; the key it receives is not used.
        this.documentListener = key -> followDocument();
        window.getModel().addListener(documentListener, DocumentEvent.DOCUMENT_FILE);
    }

    void dispose() {
        window.getModel().removeListener(documentListener);
    }

    private void followDocument() {
        final DocumentState.DocumentLocation location = window.getModel().getFile();
        final Path path = location == null ? null : location.getPath();
        // No open file, or a path without a parent folder, leaves the profiler's directory as it
        // was.
        if (path != null && path.getParent() != null) {
            window.getDefaultDirectory().setDirectory(path.getParent());
        }
    }
}
