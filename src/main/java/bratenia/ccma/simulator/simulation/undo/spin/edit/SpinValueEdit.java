package bratenia.ccma.simulator.simulation.undo.spin.edit;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SpinPair;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Undoable edit of one J value of a spin definition: the coupling (Hz) with another spin
 * definition, named by a {@link SpinPair}, or one of its splits, named by its index. The edits of
 * one drag merge into a single undo step.
 */
public final class SpinValueEdit extends BackgroundTask {

    private final Simulator simulator;
    private final int spinSystem;
    private final int spinDef;
    /** A SpinPair for a coupling, an Integer split index for a split. */
    private final Object target;
    private double newValue;
    /** True for the first edit of a drag, which starts a new undo step. */
    private final boolean first;
    /**
     * NaN means the value before this edit has not been read yet.
     */
    private double previousValue = Double.NaN;

    public SpinValueEdit(final Simulator simulator, final int spinSystem, final int spinDef, final Object target,
            final Double newValue, final boolean first) {
        this(simulator, spinSystem, spinDef, target, newValue, first, false);
    }

    private SpinValueEdit(final Simulator simulator, final int spinSystem, final int spinDef, final Object target,
            final Double newValue, final boolean first, final boolean undo) {
        super(true, true, undo);
        Preconditions.checkNotNull(simulator);
        // Any other target type would fall into the split branch and fail on the Integer cast.
        Preconditions.checkArgument(target instanceof SpinPair || target instanceof Integer);
        Preconditions.checkNotNull(newValue);
        this.simulator = simulator;
        this.spinSystem = spinSystem;
        this.spinDef = spinDef;
        this.target = target;
        this.newValue = newValue;
        this.first = first;
        setUndoName(SimulatorMessages.editJValueUndoMenuName$);
        setRedoName(SimulatorMessages.editJValueRedoMenuName$);
    }

    @Override
    public void run() {
        super.run();
        FxThread.assertThread(true);
        final BoundedSpinSystemCollection systems = simulator.getModel().getSpinSystem();
        Preconditions.checkState(systems != null);
        if (target instanceof SpinPair) {
            final int other = ((SpinPair) target).getOther(spinDef);
            // Read only on the first run, so running this instance again keeps the value from
            // before it, not its own new value.
            if (Double.isNaN(previousValue)) {
                previousValue = systems.getCoupling(spinSystem, spinDef, other);
            }
            systems.setCoupling(spinSystem, spinDef, other, newValue);
        } else {
            final int split = (Integer) target;
            if (Double.isNaN(previousValue)) {
                previousValue = systems.getSplitHz(spinSystem, spinDef, split);
            }
            systems.setSplitHz(spinSystem, spinDef, split, newValue);
        }
        simulator.getModel().setSaveNeeded(true);
    }

    @Override
    public Command createInverse() {
        // The inverse sets the old value back and keeps the first flag, so inverses merge the way
        // edits do.
        return new SpinValueEdit(simulator, spinSystem, spinDef, target, previousValue, first, !isUndo());
    }

    /**
     * The inverse of a later edit of the same value in the same drag is taken over by this inverse,
     * which keeps the value from before the drag.
     */
    @Override
    public boolean mergeWith(final Command next) {
        if (next instanceof SpinValueEdit) {
            final SpinValueEdit edit = (SpinValueEdit) next;
            // Only a later edit of the same drag merges; an edit with first set starts a new undo
            // step. Targets are compared with equals, since an Integer split index must be
            // compared by value.
            if (!edit.first && edit.spinSystem == spinSystem && edit.spinDef == spinDef && edit.target.equals(target)) {
                return true;
            }
        }
        return false;
    }
}
