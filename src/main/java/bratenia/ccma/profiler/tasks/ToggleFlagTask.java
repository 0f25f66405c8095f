package bratenia.ccma.profiler.tasks;

import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * Toggles the "isShowNavigator" flag in an overlay settings.
 */
public final class ToggleFlagTask extends BackgroundTask {

    /**
     * Initializes the task.
     * @param session the overlay settings in which to toggle the flag.
     * @throws IllegalArgumentException if session is null.
     */
    public ToggleFlagTask(OverlaySettings session) {
        super(true, false);
        if (session == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.session = session;
    }

    @Override
    public void run() {
        super.run();
        // Must run on the FX thread; the settings are read and written there without other
        // synchronization.
        FxThread.assertThread(true);
        // Toggle the value obtained from the settings
        boolean showNavigator = !session.isShowNavigator();
        session.setShowNavigator(showNavigator);
    }

    /** The settings in which to toggle the flag. **/
    private final OverlaySettings session;
}
