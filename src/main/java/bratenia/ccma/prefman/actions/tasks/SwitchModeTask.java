/*
 * Changes the shared model's mode unless the window is busy. If the model has OK blocked, or
 * ManagedStage reports the window as blocked, the task logs a warning and marks itself cancelled
 * instead of switching.
 */
package bratenia.ccma.prefman.actions.tasks;

import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.prefman.PrefManWindow;
import bratenia.ccma.prefman.PrefMode;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;

/**
 * Switches the preferences dialog to another mode.
 *
 */
public final class SwitchModeTask extends BackgroundTask {

    public SwitchModeTask(final PreferencesManager manager, final PrefMode mode) {
        super(true, false);
        if (manager == null) {
            throw new IllegalArgumentException("received null params!");
        }
        this.manager = manager;
        // The mode is not checked here; a null mode reaches setMode, which throws
        // IllegalArgumentException.
        this.mode = mode;
    }

    @Override
    public void run() {
        super.run();

        final PreferenceManager model = manager.getSettings();

        final PrefManWindow dialog = manager.getPrefManWindow();

        if (model.isOkBlocked() || ManagedStage.isBlocked(dialog)) {
            Log.logObject("WARNING: PrefMan couldn't switch to " + mode + " mode because it is blocked or busy.");
            // The model's mode stays as it was, so no MODE event fires.
            setCancelled(true); // force finish
        } else {
            model.setMode(mode);
        }
    }

    private final PreferencesManager manager;
    private final PrefMode mode;
}
