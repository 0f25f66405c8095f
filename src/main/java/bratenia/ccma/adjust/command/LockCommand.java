package bratenia.ccma.adjust.command;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.tasks.ConfirmColumnToggleTask;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Changes the lock state on compounds
 */
public final class LockCommand extends AnnotationChangeCommand {

    /**
     * Creates a command to lock/unlock a single compound.
     *
     * @param addLocks Whether to add locks (true) or remove them (false)
     * @return A command to perform the add/remove operation.
     */
    public static AnnotationChangeCommand createLock(ProfilerWindow profilerWindow, Compound compound, boolean addLocks) {

        // Compound must be provided
        checkNotNull(compound);

        // Assemble the updated annotations (hard-coded logic for single-compound update, not reusable)
        MetaProfile metaProfile = profilerWindow.getModel().getMetaProfile();
        checkNotNull(metaProfile);
        // Only the lock flag changes; the other annotation fields come from the compound's current
        // annotations.
        Annotations a = metaProfile.getAnnotations(compound).withLocked(addLocks);
        Map<Compound, Annotations> newAnnotations = ImmutableMap.of(compound, a);

        LockCommand command = new LockCommand(profilerWindow, metaProfile, newAnnotations, false, false);
        if (addLocks) {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustConcLocksUndoAddLockMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustConcLocksRedoAddLockMenuName$));
        } else {
            command.setUndoName(ProfilerMessages.singular(ProfilerMessages.adjustConcLocksUndoUnlockMenuName$));
            command.setRedoName(ProfilerMessages.singular(ProfilerMessages.adjustConcLocksRedoUnlockMenuName$));
        }
        return command;
    }

    /** 
     * Creates a new instance that adds a lock for all selected compounds.
     * 
     * @param profilerWindow The project under edit.
     * @return The new lock command.
     */
    public static AnnotationChangeCommand createAddLocks(ProfilerWindow profilerWindow) {

        OverlaySettings model = profilerWindow.getModel();
        MetaProfile metaProfile = model.getMetaProfile();
        checkNotNull(metaProfile);
        Set<Compound> keys = model.getSelectedCompounds();
        // checkState is used here, so an empty selection raises IllegalStateException, whereas the
        // color commands use checkArgument.
        checkState(!keys.isEmpty());

        Map<Compound, Annotations> newAnnotations = buildLockMap(metaProfile, keys, true);

        LockCommand command = new LockCommand(profilerWindow, metaProfile, newAnnotations, false, false);
        final boolean plural = keys.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcLocksUndoAddLockMenuName$, plural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcLocksRedoAddLockMenuName$, plural));
        return command;
    }

    /**
     * Creates a new instance that removes locks for all selected compounds.
     * 
     * @param profilerWindow The project under edit.
     * @return The new lock command.
     */
    public static AnnotationChangeCommand createUnlocks(ProfilerWindow profilerWindow) {

        OverlaySettings model = profilerWindow.getModel();
        MetaProfile metaProfile = model.getMetaProfile();
        checkNotNull(metaProfile);
        Set<Compound> keys = model.getSelectedCompounds();
        checkState(!keys.isEmpty());

        Map<Compound, Annotations> newAnnotations = buildLockMap(metaProfile, keys, false);

        LockCommand command = new LockCommand(profilerWindow, metaProfile, newAnnotations, false, false);
        final boolean plural = keys.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcLocksUndoUnlockMenuName$, plural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.adjustConcLocksRedoUnlockMenuName$, plural));
        return command;
    }

    /**
     * Creates a new instance.
     * @param profilerWindow The profilerWindow under edit.
     * @param metaProfile The metaprofile holding the annotations
     * @param annotationMap The annotationMap to edit
     * @param solo whether this command represents an isolated user action or is part of a larger operation
     * @param silent whether this action should be silent
     */
     protected LockCommand(ProfilerWindow profilerWindow, MetaProfile metaProfile, Map<Compound, Annotations> annotationMap, boolean solo, boolean silent) {
        // No default undo text is set here; every factory method sets the text after construction.
        super(profilerWindow, metaProfile, annotationMap, solo, silent);
    }

    @Override
    protected AnnotationChangeCommand copyWith(
            ProfilerWindow profilerWindow,
            MetaProfile metaProfile,
            Map<Compound, Annotations> annotationMap,
            boolean solo, boolean silent) {

        // Keeps the concrete type on copy so that run() still shows the locked column
        // introduction.
        return new LockCommand(profilerWindow, metaProfile, annotationMap, solo, silent);
    }

    @Override
    public void run() {
        super.run();
        // Only a successful, unchained run offers the locked column introduction.
        if (!isCancelled() && !isChained()) {
            boolean introductory = Activation.getInstance().isUnlicensed();
            if (introductory || Prefs.getBoolean("profiler.introduce.locks")) {
                // Cleared before scheduling so a licensed user is prompted at most once.
                Prefs.setBoolean("profiler.introduce.locks", false);
                getDocument().schedule(new ConfirmColumnToggleTask(getDocument(), ComparisonColumn.LOCKED));
            }
        }
    }

    /**
     * Creates a map of all compounds and annotations with the given locked set.
     * 
     * @param metaProfile The metaprofile to read the current annotations from
     * @param compounds The compounds to lock/unlock
     * @param lock The state to set
     * @return map of compounds with locks set
     */
    public static Map<Compound, Annotations> buildLockMap(MetaProfile metaProfile, Set<Compound> compounds, boolean lock) {
        checkNotNull(metaProfile);
        checkNotNull(compounds);
        // An empty compound set gives an empty map rather than an error.
        Map<Compound, Annotations> annotationMap = Maps.newHashMap();
        for (Compound key : compounds) {
            annotationMap.put(key, metaProfile.getAnnotations(key).withLocked(lock));
        }
        return annotationMap;
    }

}
