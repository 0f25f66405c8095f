package bratenia.ccma.simulator.simulation.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Base of the commands that restructure the spin systems of a simulation (removing or moving spin
 * systems and spin definitions). A copy of all spin systems is kept from before the change; undo
 * puts that copy in place of the edited collection, and redo puts the edited collection back.
 */
abstract class SpinSystemsEditCommand extends BackgroundTask
{
    /**
     * The simulator whose model's spin systems are edited and restored.
     */
    protected final Simulator host;

    /**
     * @param nonBlocking  true to run on the graphics thread; false when the run shows a dialog
     */
    protected SpinSystemsEditCommand(final Simulator host, final boolean nonBlocking)
    {
        super(nonBlocking, true, false);
        Preconditions.checkNotNull(host);
        this.host = host;
    }

    /** The collection that undoing this command puts back; null until the command has run. */
    private BoundedSpinSystemCollection before = null;
    /** The collection this command edited, which redo puts back. */
    private BoundedSpinSystemCollection after = null;

    /**
     * Makes the change on the graphics thread.
     *
     * @return false if there was nothing to change, which cancels the command
     */
    protected abstract boolean edit(SimulationOverlay overlay, BoundedSpinSystemCollection spinSystems);

    /**
     * Runs {@link #edit} on the graphics thread, keeping a copy of the spin systems from before.
     */
    protected final void runEdit()
    {
        FxThread.runNowOrWait(() -> {
            final SimulationOverlay overlay = host.getModel();
            final BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
            assert spinSystems != null;
            // The copy is taken before edit() runs because edit() changes spinSystems in place; it
            // becomes the state that undo puts back.
            final BoundedSpinSystemCollection copy = new BoundedSpinSystemCollection(spinSystems);
            if (edit(overlay, spinSystems))
            {
                // Both collections are kept only when edit() changed something; a cancelled
                // command leaves them null.
                before = copy;
                after = spinSystems;
                overlay.setSaveNeeded(true);
            }
            else
            {
                setCancelled(true);
            }
        });
    }

    @Override
    public Command createInverse()
    {
        // Only valid after a run in which edit() returned true.
        assert (before != null) && (after != null);
        // Undo puts the copy back; the inverse of that puts the edited collection back. The undo
        // flag flips on each inverse.
        return new Restore(host, before, after, getUndoName(), getRedoName(), !isUndo());
    }

    /**
     * Puts one collection of spin systems in place of another; its inverse swaps them back.
     */
    private static final class Restore extends BackgroundTask
    {
        private final Simulator host;
        private final BoundedSpinSystemCollection restored;
        private final BoundedSpinSystemCollection replaced;

        private Restore(Simulator host, BoundedSpinSystemCollection restored, BoundedSpinSystemCollection replaced,
                        String undoName, String redoName, boolean undo)
        {
            super(true, true, undo);
            this.host = host;
            this.restored = restored;
            this.replaced = replaced;
            setUndoName(undoName);
            setRedoName(redoName);
        }

        @Override
        public void run()
        {
            super.run();
            // Restore runs on the graphics thread, where the model is changed.
            FxThread.assertThread(true);
            final SimulationOverlay overlay = host.getModel();
            overlay.setSpinSystem(restored);
            overlay.setSaveNeeded(true);
        }

        @Override
        public Command createInverse()
        {
            // Swapping the two collections lets undo and redo alternate between the same two
            // objects without copying again.
            return new Restore(host, replaced, restored, getUndoName(), getRedoName(), !isUndo());
        }
    }
}
