/*
 * Replaces the model's whole profile list as an undoable background command. The factories copy
 * the current list, edit the copy by appending, removing a range or swapping an entry with
 * position 0, and name the undo and redo entries with 1-based positions. Any exception while
 * building is logged and null is returned. run() records the list it replaces in previousProfiles
 * and installs the new one. createInverse() turns that recorded list into the opposite command, so
 * it must follow run().
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

/**
 * An application of profiles. Can also be used to re-apply profiles. A complementing command can restore the previous profile.
 */
public final class ProfileAction extends BackgroundTask {
    // Member Variables
    private final ProfilerWindow document;
    /**
     * The list this action installs, filled with the constructor argument's elements so later
     * edits to that argument do not reach it.
     */
    private final ArrayList<MetaProfile> profiles = new ArrayList<MetaProfile>();
    /**
     * Refilled on every run() with the list being replaced, and empty until the first run.
     */
    private final ArrayList<MetaProfile> previousProfiles = new ArrayList<MetaProfile>();
    /**
     * Held per instance: each construction sets its own flag, so run() reads the flag of this
     * ProfileAction.
     */
    private boolean restoreMain = false;

    public static ProfileAction addProfile(ProfilerWindow document, MetaProfile profile) {
        assert document != null;

        try {
            ArrayList<MetaProfile> copy = new ArrayList<MetaProfile>();
            copy.addAll(document.getModel().getProfiles());
            copy.add(profile);

            // The label shows the new profile's 1-based position: with 3 profiles, the new one is
            // number 4.
            int index = document.getModel().getProfiles().size() + 1;

            ProfileAction action = new ProfileAction(document, copy, false);

            action.setUndoName(ProfilerMessages.printf(ProfilerMessages.undoAddProfile$, index));
            action.setRedoName(ProfilerMessages.printf(ProfilerMessages.redoAddProfile$, index));

            return action;
        } catch (Exception x) {
            Log.logObject(x.toString());
            return null;
        }
    }

    public static ProfileAction deleteProfiles(ProfilerWindow document, IntegerRange profiles) {
        assert document != null;

        try {
            ArrayList<MetaProfile> copy = new ArrayList<MetaProfile>();
            copy.addAll(document.getModel().getProfiles());
            // Each value in the range removes one entry at the lower index. A range yielding three
            // values from index 1 turns [A, B, C, D, E] into [A, E].
            int startProfile = profiles.getLower();
            // Each removal shifts the following profiles down onto the start index
            for (int index : profiles) {
                copy.remove(startProfile);
            }

            // Create command
            ProfileAction action = new ProfileAction(document, copy, false);

            // A one-value range uses single-profile wording. Otherwise the lower and upper bounds
            // are shown 1-based.
            if (profiles.size() != 1) {
                // Name command
                action.setUndoName(ProfilerMessages.printf(ProfilerMessages.undoDeleteRangeOfProfiles$, profiles.getLower() + 1, profiles
                        .getUpper() + 1));
                action.setRedoName(ProfilerMessages.printf(ProfilerMessages.redoDeleteRangeOfProfiles$, profiles.getLower() + 1,
                        profiles.getUpper() + 1));
            } else {
                // Name command
                action.setUndoName(ProfilerMessages.printf(ProfilerMessages.undoDeleteProfile$, startProfile + 1));
                action.setRedoName(ProfilerMessages.printf(ProfilerMessages.redoDeleteProfile$, startProfile + 1));
            }

            return action;
        } catch (Exception x) {
            Log.logObject(x.toString());
            return null;
        }
    }

    public static ProfileAction swapMainProfile(ProfilerWindow document, int index) {
        assert document != null;

        try {
            ArrayList<MetaProfile> copy = new ArrayList<MetaProfile>();
            copy.addAll(document.getModel().getProfiles());
            // Both reads come from the model's unchanged list, not the copy, so the entries really
            // swap. Index 0 leaves the list as it was, and an out-of-range index throws inside the
            // try and yields null.
            copy.set(0, document.getModel().getProfiles().get(index));
            copy.set(index, document.getModel().getProfiles().get(0));

            ProfileAction action = new ProfileAction(document, copy, false);

            action.setUndoName(ProfilerMessages.printf(ProfilerMessages.undoSwapMainProfile$, index + 1));
            action.setRedoName(ProfilerMessages.printf(ProfilerMessages.redoSwapMainProfile$, index + 1));

            return action;
        } catch (Exception x) {
            Log.logObject(x.toString());
            return null;
        }
    }

    // Constructor
    private ProfileAction(ProfilerWindow document, ArrayList<MetaProfile> profiles, boolean update) {
        // The third argument also sets the restoreMain flag below.
        super(true, true, update);
        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(profiles);
        this.document = document;
        this.profiles.clear();
        this.profiles.addAll(profiles);
        restoreMain = update;
    }

    /**
     * Asserts it runs on the FX thread. Model updates stay suspended under the class name while
     * the list is replaced, and the finally block resumes them even if setProfiles throws.
     */
    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);

        OverlaySettings model = document.getModel();
        ArrayList<MetaProfile> oldProfiles = model.getProfiles();
        Preconditions.checkNotNull(oldProfiles);

        // Prevent updates which occur from model changes
        String commandName = getClass().getName();
        model.suspendUpdates(commandName);
        try {
            previousProfiles.clear();
            previousProfiles.addAll(oldProfiles);
            // restoreMain is true only for inverses built from a forward command, because
            // createInverse passes !isUndo() and the factories pass false.
            if (restoreMain) {
                int oldMain = model.mainProfileProperty().getValue().intValue();
                // This reads the old list's length, because setProfiles has not yet run. So the
                // main setting moves from 1 to 2 only when the list length is unchanged.
                if (oldMain == 1 && profiles.size() == model.getProfiles().size()) {
                    model.setMainProfile(2);
                }
            }
            model.setProfiles(profiles);
        } finally {
            model.resumeUpdates(commandName);
        }

        // Force an update
        if (!isChained()) {
            model.fireUpdate(true);
        }
    }

    // BackgroundTask
    @Override
    public Command createInverse() {
        // The inverse reuses this action's labels, so the undo and redo entries keep the same
        // names.
        ProfileAction command = new ProfileAction(document, previousProfiles, !isUndo());
        command.setUndoName(getUndoName());
        command.setRedoName(getRedoName());
        return command;
    }
}
