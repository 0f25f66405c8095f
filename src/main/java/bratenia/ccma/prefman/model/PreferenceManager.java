/*
 * Observable state of the preferences dialog, kept on a ModuleState: the current mode, the
 * override string, a status condition, the queued commands and three flags (restart required,
 * changes pending, OK blocked). Each setter does its compare-and-write inside
 * FxThread.runNowOrWait and fires notifyStateChanged with a ManagerEvent only when the stored
 * value really changes. The three flags live in ActivityTrackers that collect named reasons; their
 * events come from the trackers' onActiveChanged callbacks rather than from the setters. Tasks and
 * panels pass their class or mode name as the reason, and the dialog tasks compare the override
 * string with Prefs to decide what to apply.
 */
package bratenia.ccma.prefman.model;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.prefman.PrefMode;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.ActivityTracker;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

public final class PreferenceManager extends ModuleState {

    public enum ManagerEvent {
        MODE, CLOSE_OK_COMMANDS, OVERRIDE_STRING, CONDITION, CHANGES_PENDING, OK_BLOCKED, RESTART_REQUIRED
    }

    public PreferenceManager() {
        initModes();
        initListeners();
    }

    @Override
    public void dispose() {
        // Commands are cleared before super.dispose runs, so a non-empty queue still fires
        // CLOSE_OK_COMMANDS here.
        clearCommands();
        initStates();

        super.dispose();
    }

    private void initModes() {
        // the mode starts as GENERAL
    }

    private void initListeners() {
        // no listeners
    }

    private void initStates() {
        // no states
    }

    public final PrefMode getMode() {
        // The field starts as GENERAL and setMode rejects null, so the assertion cannot fail.
        assert mode != null;
        return mode;
    }

    public final void setMode(final PrefMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("received null mode!");
        }
        // The equality test and the write both run on the FX thread, and setting the current mode
        // again fires no event.
        FxThread.runNowOrWait(() -> {
            if (!mode.equals(this.mode)) {
                this.mode = mode;
                notifyStateChanged(ManagerEvent.MODE);
            }
        });
    }

    public final String getOverrideString() {
        return overrideString;
    }

    public final void setOverrideString(final String overrideString) {
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(overrideString, this.overrideString)) {
                this.overrideString = overrideString;
                notifyStateChanged(ManagerEvent.OVERRIDE_STRING);
            }
        });
    }

    public final StatusMessage getCondition() {
        return condition;
    }

    public final void setCondition(final StatusMessage condition) {
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.equal(condition, this.condition)) {
                this.condition = condition;
                notifyStateChanged(ManagerEvent.CONDITION);
            }
        });
    }

    public final List<Command> getCommands() {
        // Returns a fresh LinkedList copy, so callers such as CommandBatchTask can add to the
        // result without altering the queue.
        return new LinkedList<>(commands);
    }

    public final void clearCommands() {
        FxThread.runNowOrWait(() -> {
            if (commands.size() != 0) {
                commands.clear();
                notifyStateChanged(ManagerEvent.CLOSE_OK_COMMANDS);
            }
        });
        // runNowOrWait waits until the clear has run, so the queue is already empty when this
        // check runs.
        assert commands.size() == 0;
    }

    public final boolean isRestartRequired() {
        return restartRequiredListener.isActive();
    }

    public final void setRestartRequired(final boolean value, final String reason) {
        // A blank reason is rejected here, before anything is queued on the FX thread.
        Preconditions.checkArgument(!StringUtils2.isBlank(reason));
        FxThread.runNowOrWait(() -> {
            // True adds this caller's reason and false removes it; the RESTART_REQUIRED event
            // comes from the tracker's callback, not from here.
            if (value) {
                restartRequiredListener.addReason(reason);
            } else {
                restartRequiredListener.removeReason(reason);
            }
        });
    }

    public final boolean hasChangesPending() {
        return changesPendingListener.isActive();
    }

    public final void setChangesPending(final boolean value, final String reason) {
        Preconditions.checkArgument(!StringUtils2.isBlank(reason));

        FxThread.runNowOrWait(() -> {
            if (value) {
                changesPendingListener.addReason(reason);
            } else {
                changesPendingListener.removeReason(reason);
            }
        });
    }

    public final boolean isOkBlocked() {
        return okBlockedListener.isActive();
    }

    public final void setOkBlocked(final boolean value, final String reason) {
        FxThread.runNowOrWait(() -> {
            if (value) {
                okBlockedListener.addReason(reason);
            } else {
                okBlockedListener.removeReason(reason);
            }
        });
    }

    private PrefMode mode = PrefMode.GENERAL;
    private ActivityTracker restartRequiredListener = new ActivityTracker() {

        @Override
        public void onActiveChanged(final boolean value) {
            PreferenceManager.this.notifyStateChanged(ManagerEvent.RESTART_REQUIRED);
        }
    };
    private ActivityTracker changesPendingListener = new ActivityTracker() {

        @Override
        public void onActiveChanged(final boolean value) {
            PreferenceManager.this.notifyStateChanged(ManagerEvent.CHANGES_PENDING);
        }
    };
    private final ActivityTracker okBlockedListener = new ActivityTracker() {

        @Override
        public void onActiveChanged(boolean value) {
            // This holds because setOkBlocked only changes the tracker inside runNowOrWait.
            FxThread.assertThread(true);
            PreferenceManager.this.notifyStateChanged(ManagerEvent.OK_BLOCKED);
        }
    };
    /**
     * Starts as the override file contents, so a fresh model matches Prefs and the tasks see no
     * change until a new string is set.
     */
    private String overrideString = Prefs.getOverrideFileContents();
    private List<Command> commands = Lists.newLinkedList();
    /**
     * A null condition means no message; CustomizerPane sets it back to null whenever the zoom
     * range is valid.
     */
    private StatusMessage condition = null;
}
