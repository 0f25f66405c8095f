package bratenia.ccma.adjust.command;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Adjustment command to clear peak transforms or change their lock status.
 */
public final class AdjustTransformsCommand extends BackgroundTask {

    /**
     * Determines which "mode", i.e., purpose, of transform adjustment will be performed
     * by a command.
     */
    public enum TransformMode {
        CLEAR_ALL_TRANSFORMS,
        CHANGE_LOCK_STATUS
    }

    /** Profiler window. */
    private final ProfilerWindow document;

    /** Current mode of command operation */
    private final TransformMode mode;

    /** In CHANGE_LOCK_STATUS mode, whether to lock or unlock transforms */
    private boolean lock;

    /**
     * Origin constructor.
     *
     * @param document   Profiler window
     * @param mode       Current mode of command operation
     * @param lock       In CHANGE_LOCK_STATUS mode, whether to lock or unlock transforms
     */
    public AdjustTransformsCommand(ProfilerWindow document, TransformMode mode, boolean lock) {
        // The first two flags passed to the base task differ from those used by the other commands
        // in this package.
        super(true, false);

        if (document == null) {
            throw new IllegalArgumentException();
        }

        this.document = document;
        this.lock = lock;
        this.mode = mode;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public void run() {
        super.run();

        // Generate the group command based on the contexts of the value changes.
        OverlaySettings settings = document.getModel();
        final Map<ClusterKey, Factor> changes = new HashMap<>();

        final MetaProfile store = document.getModel().getMetaProfile();
        Set<ClusterKey> clusters = settings.getSelectedClusters();
        // Selected clusters take priority; compounds are used only when no cluster is selected.
        if (clusters.size() > 0) {
            // Clusters were selected
            for (ClusterKey key : clusters) {
                switch (mode) {
                    case CLEAR_ALL_TRANSFORMS:
                        // Only keys that currently have a non-identity transform are recorded, so
                        // clearing already-clear keys produces no change entries.
                        if (!store.getTransform(key).isIdentity()) {
                            changes.put(key, Factor.IDENTITY);
                        }
                        break;
                    case CHANGE_LOCK_STATUS:
                            changes.put(key, Factor.withLock(store.getTransform(key), lock));
                        break;
                }
            }
        }
        else {
            // No clusters were selected, get all channels
            Set<Compound> compounds = settings.getSelectedCompounds();
            for (Compound compound : compounds) {
                Set<ClusterKey> channels;
                // Locking walks every distinct channel of the compound's peaks, including channels
                // that have no stored transform yet. Unlocking and clearing walk only the keys
                // that already have stored transforms.
                if (mode == TransformMode.CHANGE_LOCK_STATUS && lock) {
                    // Use each distinct channel of the compound once
                    channels = SpectrumUtils.distinctChannels(document.getModel().getCompoundModel().getPeaks(compound));
                }
                else {
                    channels = store.getTransforms(compound).keySet();
                }

                for (ClusterKey key : channels) {
                    switch (mode) {
                        case CLEAR_ALL_TRANSFORMS:
                            if (!store.getTransform(key).isIdentity()) {
                                changes.put(key, Factor.IDENTITY);
                            }
                            break;
                        case CHANGE_LOCK_STATUS:
                                changes.put(key, Factor.withLock(store.getTransform(key), lock));
                            break;
                    }
                }
            }
        }

        TransformAdjustCommand command = TransformAdjustCommand.forSelection(document, changes);
        // Singular or plural wording of the undo and redo names follows the number of changed
        // keys.
        boolean isPlural = changes.size() > 1;
        switch (mode) {
            case CLEAR_ALL_TRANSFORMS:
                command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.clearTransformRedoAdjustMenuName$, isPlural));
                command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.clearTransformUndoAdjustMenuName$, isPlural));
                break;
            case CHANGE_LOCK_STATUS:
                if (lock) {
                    command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages
                            .adjustTransfLocksRedoAddLockMenuName$, isPlural));
                    command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages
                            .adjustTransfLocksUndoAddLockMenuName$, isPlural));
                }
                else {
                    command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages
                            .clearTransformLockRedoAdjustMenuName$, isPlural));
                    command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages
                            .clearTransformLockUndoAdjustMenuName$, isPlural));
                }
                break;
        }
        // The command is submitted even when the change map is empty.
        document.submitCommand(command);
    }
}
