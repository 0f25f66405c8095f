package bratenia.ccma.adjust.command;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

/**
 * Combined command containing compound adjustments done as a single command.
 */
public final class CompoundAdjustCommand extends BackgroundTask {

    // The profiler window that contains the compound
    private final ProfilerWindow project;

    // The first command that changes the concentration
    private final ConcentrationCommand first;

    // The second command to run
    private final TransformAdjustCommand second;

    /**
     * Create a combined command for the two given commands.
     * 
     * @param profilerWindow The profilerWindow under edit
     * @param first The first command to run
     * @param second The second command to run
     */
    public CompoundAdjustCommand(ProfilerWindow profilerWindow, ConcentrationCommand first, TransformAdjustCommand second) {
        // Public construction is never solo; only copy() can mark the combined command as the
        // top-level undoable one.
        this(profilerWindow, first, second, false);
    }

    /**
     * Create a combined command for the two given commands.
     * 
     * @param profilerWindow The profilerWindow under edit
     * @param first The first command to run
     * @param second The second command to run
     * @param solo true if this command is the "top level" and can be undone
     */
    private CompoundAdjustCommand(ProfilerWindow profilerWindow, ConcentrationCommand first, TransformAdjustCommand second, boolean solo) {
        // Holds the same state flags as the subordinate commands; solo decides whether the result
        // is offered for user undo.
        super(true, true, solo);

        checkNotNull(profilerWindow);
        checkNotNull(first);
        checkNotNull(second);

        // NOTE: we are assuming the subordinate commands are strictly "run" (never pushed or otherwise maintained), so the text can remain unchanged.
        setUndoName(ProfilerMessages.adjustConcAndXformUndoMenuName$);
        setRedoName(ProfilerMessages.adjustConcAndXformRedoMenuName$);

        // Save references (NOT copies)
        this.project = profilerWindow;
        // The subordinate commands are shared, not copied, so mergeWith() changes them in place and
        // copy() must copy them explicitly.
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);

        // The concentration change runs first because the transform adjustment is applied on top
        // of the new concentration.
        first.run();
        // Abort immediately before doing the second command if the first fails
        setCancelled(first.isCancelled());
        if (!isCancelled()) {
            second.run();
        }
    }

    @Override
    public boolean mergeWith(Command command) {
        boolean absorbed = false;
        if (command instanceof CompoundAdjustCommand) {
            CompoundAdjustCommand other = (CompoundAdjustCommand) command;
            // Both halves are asked to absorb even if the first refuses, so that a mismatch can be
            // detected below.
            boolean firstAbsorbed = first.mergeWith(other.first);
            boolean secondAbsorbed = second.mergeWith(other.second);
            // A partial merge would leave the two halves out of step with each other, so it is
            // treated as an error rather than tolerated.
            if (firstAbsorbed != secondAbsorbed) {
                throw new IllegalStateException("both absorb, or neither do");
            }
            absorbed = firstAbsorbed;
        } else if (command instanceof ConcentrationCommand) {
            absorbed = first.mergeWith((ConcentrationCommand) command);
        } else if (command instanceof TransformAdjustCommand) {
            absorbed = second.mergeWith((TransformAdjustCommand) command);
        }
        return absorbed;
    }

    @Override
    public Command createInverse() {
        // A copy becomes solo (user-undoable) exactly when this instance is not part of a chain.
        return new CompoundAdjustCommand(project, (ConcentrationCommand) first.createInverse(), (TransformAdjustCommand) second.createInverse(), !isChained());
    }
}
