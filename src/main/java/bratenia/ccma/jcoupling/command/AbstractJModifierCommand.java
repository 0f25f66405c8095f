package bratenia.ccma.jcoupling.command;

import bratenia.ccma.simulator.overlay.SpinPair;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

/**
 * Base of the commands that edit J modifiers (splits and couplings) of a spin system. The edit
 * is described as a list of sub-commands, each adding or removing one split or coupling;
 * {@link #execute(BoundedSpinSystemCollection, List)} applies such a list and returns the list
 * that undoes it, so an inverse command only has to replay that list.
 */
public abstract class AbstractJModifierCommand extends BackgroundTask
{
    /**
     * @param nonBlocking  true to run on the graphics thread
     * @param undoable     true to be tracked in the undo history
     * @param undo         true for a command that undoes another one
     */
    protected AbstractJModifierCommand(final boolean nonBlocking, final boolean undoable, final boolean undo)
    {
        super(nonBlocking, undoable, undo);
    }

    /**
     * Sub-command that removes split {@code splitIndex} of a spin definition.
     */
    protected static Object removeSplit(final int spinSystem, final int spinDef, final int splitIndex)
    {
        // Factor and J are unused when removing. The inverse reads them from the model when the
        // step is applied.
        return new SplitOp(false, spinSystem, spinDef, splitIndex, 0, 0.0);
    }

    /**
     * Sub-command that inserts a split at {@code splitIndex} of a spin definition.
     */
    protected static Object addSplit(final int spinSystem, final int spinDef, final int splitIndex, final int splitFactor,
                                     final double jValueHz)
    {
        return new SplitOp(true, spinSystem, spinDef, splitIndex, splitFactor, jValueHz);
    }

    /**
     * Sub-command that removes the coupling between the two spin definitions of {@code pair}.
     */
    protected static Object removeCoupling(final int spinSystem, final SpinPair pair)
    {
        // The pair is given as low then high spin definition, in that order.
        return new CouplingOp(false, spinSystem, pair.getLow(), pair.getHigh(), 0.0);
    }

    /**
     * Sub-command that couples two spin definitions.
     */
    protected static Object addCoupling(final int spinSystem, final int spinDef1, final int spinDef2, final double jValueHz)
    {
        return new CouplingOp(true, spinSystem, spinDef1, spinDef2, jValueHz);
    }

    /**
     * Applies the sub-commands in order.
     *
     * @return the sub-commands that undo them, in the order they must be applied
     */
    protected static List<Object> execute(final BoundedSpinSystemCollection sys, final List<Object> commands)
    {
        Preconditions.checkNotNull(sys);
        final LinkedList<Object> inverse = Lists.newLinkedList();
        // Every element must come from the factory methods above, or the cast throws
        // ClassCastException. If a step throws, the steps before it stay applied to sys and no
        // inverse is returned.
        for (final Object command : commands)
        {
            // The last change is undone first.
            inverse.addFirst(((SubCommand) command).apply(sys));
        }
        return inverse;
    }

    /**
     * Returns whether the spin systems stay within the simulation limits once the sub-commands are
     * applied; they are tried on a copy, so {@code sys} is left unchanged. Sub-commands that the
     * model rejects are not within limits either.
     */
    public static boolean isWithinLimits(final BoundedSpinSystemCollection sys, final List<Object> commands)
    {
        // Only IllegalArgumentException counts as a rejection. Any other exception from a step
        // propagates to the caller.
        final BoundedSpinSystemCollection copy = new BoundedSpinSystemCollection(sys);
        try
        {
            execute(copy, commands);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        return copy.isWithinLimits();
    }

    /**
     * One step of a J modifier edit.
     */
    private interface SubCommand
    {
        /**
         * Applies the step and returns the step that undoes it.
         */
        Object apply(BoundedSpinSystemCollection sys);
    }

    /**
     * Inserts or removes the split at one index of one spin definition. When removing, splitFactor
     * and jValueHz are not used.
     */
    private static final class SplitOp implements SubCommand
    {
        private final boolean add;
        private final int spinSystem;
        private final int spinDef;
        private final int splitIndex;
        private final int splitFactor;
        private final double jValueHz;

        private SplitOp(boolean add, int spinSystem, int spinDef, int splitIndex, int splitFactor, double jValueHz)
        {
            this.add = add;
            this.spinSystem = spinSystem;
            this.spinDef = spinDef;
            this.splitIndex = splitIndex;
            this.splitFactor = splitFactor;
            this.jValueHz = jValueHz;
        }

        @Override
        public Object apply(final BoundedSpinSystemCollection sys)
        {
            final Object inverse;
            if (add)
            {
                sys.addSplit(spinSystem, spinDef, splitIndex, splitFactor, jValueHz);
                // A split inserted at splitIndex is undone by removing at the same index.
                inverse = removeSplit(spinSystem, spinDef, splitIndex);
            }
            else
            {
                // The removed values are read first, so the inverse restores the same split.
                inverse = addSplit(spinSystem, spinDef, splitIndex, sys.getSplitFactor(spinSystem, spinDef, splitIndex),
                                   sys.getSplitHz(spinSystem, spinDef, splitIndex));
                sys.removeSplit(spinSystem, spinDef, splitIndex);
            }
            return inverse;
        }
    }

    /**
     * Adds or removes the coupling between two spin definitions. When removing, jValueHz is not
     * used.
     */
    private static final class CouplingOp implements SubCommand
    {
        private final boolean add;
        private final int spinSystem;
        private final int spinDef1;
        private final int spinDef2;
        private final double jValueHz;

        private CouplingOp(boolean add, int spinSystem, int spinDef1, int spinDef2, double jValueHz)
        {
            this.add = add;
            this.spinSystem = spinSystem;
            this.spinDef1 = spinDef1;
            this.spinDef2 = spinDef2;
            this.jValueHz = jValueHz;
        }

        @Override
        public Object apply(final BoundedSpinSystemCollection sys)
        {
            final Object inverse;
            if (add)
            {
                sys.addCoupling(spinSystem, spinDef1, spinDef2, jValueHz);
                // Keeps the spinDef1, spinDef2 order of this step, since no SpinPair is at hand.
                inverse = new CouplingOp(false, spinSystem, spinDef1, spinDef2, 0.0);
            }
            else
            {
                // The J value is read before removal, so the undo restores the coupling with its
                // old value.
                inverse = addCoupling(spinSystem, spinDef1, spinDef2, sys.getCoupling(spinSystem, spinDef1, spinDef2));
                sys.removeCoupling(spinSystem, spinDef1, spinDef2);
            }
            return inverse;
        }
    }
}
