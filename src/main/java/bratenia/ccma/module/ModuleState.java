package bratenia.ccma.module;

import bratenia.ccma.notify.Notifier;
import bratenia.utils.fxthread.ActivityTracker;
import bratenia.utils.fxthread.FxThread;

/**
 * Notifies listeners when a module becomes enabled or disabled for user input.
 */
public class ModuleState extends Notifier {

    // cause sent with the notifications of input lock changes
    public enum Cause { USER_INPUT }

    private final ActivityTracker inputLock
        = new ActivityTracker() {
            @Override
            public void onActiveChanged(boolean isActive) {
                FxThread.assertThread(true);
                // The state notifies its listeners with USER_INPUT each time the lock turns on or
                // off.
                ModuleState.this.notifyStateChanged(Cause.USER_INPUT);
            }
        };

    /**
     * The state is enabled only while no lock reason is active.
     */
    public boolean isEnabled() { return !inputLock.isActive(); }

    // lock changes are applied on the FxThread
    public void requestLock(String reason) {
        // runNowOrWait applies the lock change on the FX thread before this method returns.
        FxThread.runNowOrWait(() -> this.inputLock.addReason(reason));
    }

    public void releaseLock(String reason) {
        FxThread.runNowOrWait(() -> this.inputLock.removeReason(reason));
    }

    // Names under which tasks lock the module's input while they change its document.
    public void beginUpdate(String reason) { requestLock(reason); }
    public void endUpdate(String reason) { releaseLock(reason); }
    public void beginStep(String reason) { requestLock(reason); }
    public void endStep(String reason) { releaseLock(reason); }
    public void beginTask(String reason) { requestLock(reason); }
    public void endTask(String reason) { releaseLock(reason); }
    public void beginModal(String reason) { requestLock(reason); }
    public void endModal(String reason) { releaseLock(reason); }
}
