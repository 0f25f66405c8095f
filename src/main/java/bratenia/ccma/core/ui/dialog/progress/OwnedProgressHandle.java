package bratenia.ccma.core.ui.dialog.progress;

import bratenia.ccma.ui.window.ManagedStage;

/**
 * A progress handle shown over a window of the application, which it blocks while it shows.
 */
class OwnedProgressHandle extends StandaloneProgressHandle {

    OwnedProgressHandle(String title, ManagedStage owner, CancelMode mode, boolean indeterminate, Object image) {
        // The owner is passed on as the Window, so the progress stage is window-modal over it.
        super(title, owner, mode, indeterminate, image);
    }
}
