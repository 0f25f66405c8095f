/*
 * Lets the user edit the override string in an OverrideDialog and records the result in the shared
 * PreferenceManager while holding that model's lock. A confirmed edit is written on the FX thread,
 * and it sets or clears changes-pending and restart-required together, depending on whether the
 * new text differs from the override file contents stored in Prefs. A cancelled dialog leaves the
 * model untouched.
 */
package bratenia.ccma.prefman.actions.tasks;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.prefs.panels.OverrideDialog;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final class ApplyPreferencesTask extends BackgroundTask {

    public ApplyPreferencesTask(final PreferencesManager manager) {
        super(false, false);
        if (manager == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.manager = manager;
    }

    @Override
    public void run() {
        super.run();

        final PreferenceManager model = manager.getSettings();
        // The lock is named by this class; the finally block releases it under the same name even
        // if the dialog throws.
        model.requestLock(this.getClass().getSimpleName());
        try {
            final OverrideDialog dialog = new OverrideDialog(manager.getPrefManWindow(), model.getOverrideString());

            final ButtonDialog result = dialog.show();
            if (!result.isCancelled()) {

                FxThread.runNowOrWait(() -> {
                    model.setOverrideString((String) result.getResult());
                    // For example, if the user types back exactly the file's text, changed is
                    // false and both flags drop this class's reason.
                    final boolean changed = !ObjectUtils.equal(model.getOverrideString(), Prefs.getOverrideFileContents());
                    model.setChangesPending(changed, ApplyPreferencesTask.class.getSimpleName());
                    model.setRestartRequired(changed, ApplyPreferencesTask.class.getSimpleName());
                });
            }
        } finally {
            model.releaseLock(this.getClass().getSimpleName());
        }
    }

    private final PreferencesManager manager;
}
