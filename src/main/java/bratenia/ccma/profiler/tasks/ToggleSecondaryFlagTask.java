package bratenia.ccma.profiler.tasks;

import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

/**
 * Toggles the "isEnforceTransforms" flag in an overlay settings.
 */
public final class ToggleSecondaryFlagTask extends BackgroundTask {

    /**
     * Initializes the task.
     * @param session the overlay settings in which to toggle the flag.
     * @throws IllegalArgumentException if session is null.
     */
    public ToggleSecondaryFlagTask(OverlaySettings session) {
        super(true, false);
        if (session == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.session = session;
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);
        // Toggle the value obtained from the settings
        boolean enforce = !session.isEnforceTransforms();
        session.setEnforceTransforms(enforce);
    }

    /** The settings in which to toggle the flag. **/
    private final OverlaySettings session;
}
