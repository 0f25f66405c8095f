package bratenia.ccma.simulator.simulation.undo.spin.jmodifier;

import bratenia.ccma.i.c.coupling.JCoupling;
import bratenia.ccma.i.c.coupling.JModifierDialog;
import bratenia.ccma.i.c.coupling.JModifierDialog.JModifier;
import bratenia.ccma.i.c.coupling.JSplit;
import bratenia.ccma.jcoupling.command.AbstractJModifierCommand;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinPair;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

/**
 * {@link Command} which asks for a new J modifier (split or coupling) of the single selected spin
 * definition and adds it, selected (as the J modifiers that uncoupling and grouping make are); undoing
 * removes it again.
 */
public final class AddJModifierCommand extends AbstractJModifierCommand
{
    private final Simulator target;
    /**
     * Null until the first run builds it from the dialog; undo and redo instances replay a prebuilt
     * list.
     */
    private List<Object> commands = null;
    /**
     * The list that execute() returned; the inverse replays it.
     */
    private List<Object> executed = null;
    /** The added split or coupling and the split's index, selected after the first run; null on undo and redo. */
    private JModifier added = null;
    private int splitIndex;

    public AddJModifierCommand(Simulator s)
    {
        // The first run shows a dialog, so it must not block the graphics thread.
        this(s, null, false, false);
    }

    private AddJModifierCommand(Simulator sim, List<Object> subCommands, boolean nonBlocking, boolean isUndo)
    {
        // False only for the first run, which shows the dialog; undo and redo instances pass true.
        super(nonBlocking, true, isUndo);
        Preconditions.checkNotNull(sim);
        setUndoName(SimulatorMessages.addJModifierUndoMenuName$);
        setRedoName(SimulatorMessages.addJModifierRedoMenuName$);
        if (subCommands != null)
        {
            // Copied, so this command never shares the list it was given.
            this.commands = new LinkedList<Object>(subCommands);
        }
        target = sim;
    }

    /**
     * Builds the sub-commands that add the modifier to the single selected spin definition: a split
     * is appended; a coupling couples the two definitions and, when it takes over a split of the
     * other definition, removes that split.
     */
    public static List<Object> buildCommands(Simulator sim, JModifier modifier)
    {
        Preconditions.checkNotNull(modifier);
        final SimulationOverlay model = sim.getModel();
        final BoundedSpinSystemCollection sys = model.getSpinSystem();
        if (sys == null)
        {
            throw new IllegalStateException();
        }
        final int si = model.getSelectedSpinSystemIndex();
        final SortedSet<Integer> spinDefs = model.getSelectedSpinDefs();
        if (spinDefs.size() != 1)
        {
            throw new IllegalStateException("need exactly one spin definition");
        }
        final int spinDef = spinDefs.first();

        final List<Object> result = Lists.newLinkedList();
        // The split count is the index just past the last split, so a new split is appended: with
        // 2 splits it goes to index 2.
        appendAdd(result, sys, si, spinDef, modifier, sys.getSplitCount(si, spinDef));
        return result;
    }

    /**
     * Appends the sub-commands that add {@code modifier} to a spin definition; a split goes to
     * {@code splitIndex}.
     */
    static void appendAdd(List<Object> result, BoundedSpinSystemCollection sys, int si, int spinDef, JModifier modifier,
                          int splitIndex)
    {
        if (modifier instanceof JSplit)
        {
            final JSplit split = (JSplit) modifier;
            result.add(addSplit(si, spinDef, splitIndex, split.getSplitFactor(), split.getJValue()));
        }
        else
        {
            final JCoupling coupling = (JCoupling) modifier;
            final int other = coupling.getSpinDefinitionIndex();
            // A real split index names the split of the other definition that this coupling
            // replaces.
            if (coupling.getSplitIndex() >= 0)
            {
                result.add(removeSplit(si, other, coupling.getSplitIndex()));
            }
            result.add(addCoupling(si, spinDef, other, coupling.getJValue()));
        }
    }

    /**
     * Selects the modifier that {@link #appendAdd} added to the single selected spin definition: the
     * split at {@code splitIndex} or the coupling; a null modifier (undo and redo) selects nothing.
     */
    static void select(SimulationOverlay model, JModifier modifier, int splitIndex)
    {
        if (modifier instanceof JSplit)
        {
            model.setSelectedSplits(Sets.newHashSet(splitIndex));
        }
        else if (modifier != null)
        {
            final int other = ((JCoupling) modifier).getSpinDefinitionIndex();
            // The selected spin definitions are not cleared by run(), so first() is still the
            // definition that was edited.
            model.setSelectedCouplings(Sets.newHashSet(new SpinPair(model.getSelectedSpinDefs().first(), other)));
        }
    }

    @Override
    public void run()
    {
        super.run();
        final SimulationOverlay model = target.getModel();

        if (commands == null)
        {
            // Must run off the graphics thread, because the dialog waits for the user.
            FxThread.assertThread(false);
            final int spinDef = model.getSelectedSpinDefs().first();
            final JModifier modifier = JModifierDialog.createForAdd(target, spinDef).show().getResult();
            if (modifier == null)
            {
                setCancelled(true);
            }
            else
            {
                commands = buildCommands(target, modifier);
                added = modifier;
                // Read before the sub-commands run, so it matches the index buildCommands gave the
                // new split.
                splitIndex = model.getSpinSystem().getSplitCount(model.getSelectedSpinSystemIndex(), spinDef);
            }
        }

        // Undo and redo instances already have their commands, skip the dialog and start here.
        if (!isCancelled())
        {
            FxThread.runNowOrWait(() -> {
                // Both selections are cleared first, so afterwards only what select() sets is
                // selected; on undo and redo, nothing is.
                model.setSelectedCouplings(null);
                model.setSelectedSplits(null);
                executed = execute(model.getSpinSystem(), commands);
                model.setSaveNeeded(true);
                select(model, added, splitIndex);
            });
        }
    }

    @Override
    public Command createInverse()
    {
        // Only valid after run(), which sets executed.
        return new AddJModifierCommand(target, executed, true, !isUndo());
    }
}
