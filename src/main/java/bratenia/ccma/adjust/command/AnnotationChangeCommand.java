package bratenia.ccma.adjust.command;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Changes any number of compound's annotations to any set of annotations.
 *
 */
public class AnnotationChangeCommand extends BackgroundTask {

    /** Profiler document. */
    private final ProfilerWindow document;

    /** Meta profile being changed. */
    private final MetaProfile store;

    /** Annotations to apply. */
    private final Map<Compound, Annotations> newValues = Maps.newHashMap();

    /** Previous annotations, for undo. */
    private final Map<Compound, Annotations> oldValues = Maps.newHashMap();

    /** Single command or multiple commands. */
    private final boolean bulk;

    /**
     * Origin constructor.
     *
     * @param document Profiler document.
     * @param store Meta profile being changed.
     * @param changes Compounds and his sets of annotations.
     * @param bulk <code>true</code> if we can apply this change is a bulk action.
     * @param merges merge flag passed to the base command.
     */
    protected AnnotationChangeCommand(
        ProfilerWindow document,
        MetaProfile store,
        Map<Compound, Annotations> changes,
        boolean bulk,
        boolean merges) {

        // The middle flag passed to the base task differs from the one used by the other commands
        // in this package.
        super(true, true, merges);

        Preconditions.checkNotNull(document);
        Preconditions.checkNotNull(changes);

        this.document = document;
        this.store = store;
        this.bulk = bulk;

        for (Compound compound : changes.keySet()) {
            assert compound != null;

            Annotations annotations = changes.get(compound);
            // A null value in the input map means reset the compound to the default annotations.
            if (annotations == null) {
                annotations = Annotations.DEFAULT;
            }
            newValues.put(compound, annotations);
        }
    }

    /**
     * Factory method.
     *
     * @param document Profiler document.
     * @param store Meta profile being changed.
     * @param changes Compounds and his sets of annotations.
     * @param bulk <code>true</code> if we can apply this change is a bulk action.
     * @param merges merge flag passed to the base command.
     */
    protected AnnotationChangeCommand copyWith(
        ProfilerWindow document,
        MetaProfile store,
        Map<Compound, Annotations> changes,
        boolean bulk,
        boolean merges) {
        return new AnnotationChangeCommand(document, store, changes, bulk, merges);
    }

    /**
     * Returns the profiler document.
     *
     * @return Profiler document.
     */
    protected final ProfilerWindow getDocument() {
        return document;
    }

    @Override
    public void run() {
        super.run();

        FxThread.assertThread(true);

        // Apply changes.
        OverlaySettings model = document.getModel();
        MetaProfile profile = store;
        Preconditions.checkNotNull(profile);

        // Update mode is switched on only for more than one change, but the finally block always
        // switches it off, including for a single change.
        if (newValues.size() > 1) {
            profile.setUpdating(AnnotationChangeCommand.class.getName(), true);
        }

        try {
            if (bulk) {
                applyBulk();
            }
            else {
                applyEach();
            }
        }
        catch (OutOfMemoryError error) {
            // Notify the user.
            Log.logObjectWithThrowable("Out of memory while modifying annotations:", error);
            // Undo history is cleared on out-of-memory, because a partial apply leaves oldValues
            // incomplete. The dialog runs on its own thread so this thread is not blocked.
            document.getCommandManager().getUndoHistory().takeSnapshot();
            setCancelled(true);
            new NamedThread("ErrorDialogThread") {
                @Override
                public void run() {
                    Dialogs.showErrorDialog(document, CommonMessages.outOfMemoryDialogText$,
                        CommonMessages.outOfMemoryDialogTitleText$, true);
                }
            }.start();
        }
        finally {
            profile.setUpdating(AnnotationChangeCommand.class.getName(), false);
        }

        // When nothing differs from what was there before, the command aborts so it is not
        // recorded and the model is not marked modified.
        if (oldValues.equals(newValues)) {
            setCancelled(true);
        }
        else {
            model.setModified(true);
        }
    }

    /**
     * Apply a bulk change.
     */
    private void applyBulk() {
        FxThread.assertThread(true);
        MetaProfile profile = store;
        Preconditions.checkNotNull(profile);
        assert newValues != null;

        // Bulk mode replaces the whole annotation set, so the undo copy captures every existing
        // entry, not only those being changed.
        oldValues.putAll(profile.getAllAnnotations());
        profile.setAllAnnotations(newValues);

        assert profile.getAnnotationCount() == newValues.size();
    }

    /**
     * Apply multiple changes.
     */
    private void applyEach() {
        FxThread.assertThread(true);
        MetaProfile profile = store;
        Preconditions.checkNotNull(profile);

        for (Compound compound : newValues.keySet()) {
            Annotations old = profile.getCompoundAnnotations(compound);
            oldValues.put(compound, old);

            profile.setCompoundAnnotations(compound, newValues.get(compound));
        }
    }

    @Override
    public Command createInverse() {

        // Undo reuses the same mode, with the old values as the new target, and the opposite merge
        // flag.
        AnnotationChangeCommand command = copyWith(document, store, oldValues, bulk, !this.isUndo());
        command.setUndoName(getUndoName());
        command.setRedoName(getRedoName());
        return command;
    }
}
