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

import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

/**
 * {@link Command} which edits the selected J modifier (one split or one coupling) of the single
 * selected spin definition through the J modifier dialog, selected afterwards as an added one is;
 * undoing restores the old modifier.
 */
public final class EditJModifierCommand extends AbstractJModifierCommand
{
    private final Simulator target;
    private List<Object> commands = null;
    private List<Object> executed = null;
    /** The edited split or coupling and the split's index, selected after the first run; null on undo and redo. */
    private JModifier edited = null;
    private int splitIndex;

    public EditJModifierCommand(Simulator s)
    {
        // The first run shows a dialog, so it must not block the graphics thread.
        this(s, null, false, false);
    }

    private EditJModifierCommand(Simulator sim, List<Object> subCommands, boolean nonBlocking, boolean isUndo)
    {
        super(nonBlocking, true, isUndo);
        Preconditions.checkNotNull(sim);
        setUndoName(SimulatorMessages.editJModifierUndoMenuName$);
        setRedoName(SimulatorMessages.editJModifierRedoMenuName$);
        if (subCommands != null)
        {
            this.commands = new LinkedList<Object>(subCommands);
        }
        target = sim;
    }

    /**
     * Returns the selected modifier as the dialog shows it: the selected split, or the selected
     * coupling with -2 as its split index (the current coupling).
     */
    public static JModifier getSelectedModifier(Simulator sim)
    {
        final SimulationOverlay model = sim.getModel();
        final BoundedSpinSystemCollection sys = model.getSpinSystem();
        final int si = model.getSelectedSpinSystemIndex();
        final int spinDef = getSpinDef(model);
        final SortedSet<Integer> splits = model.getSelectedSplits();
        final SortedSet<SpinPair> couplings = model.getSelectedCouplings();

        final JModifier modifier;
        // Exactly one split or one coupling must be selected, never both.
        if ((splits.size() == 1) && couplings.isEmpty())
        {
            final int split = splits.first();
            modifier = new JSplit(sys.getSplitHz(si, spinDef, split), sys.getSplitFactor(si, spinDef, split));
        }
        else if (splits.isEmpty() && (couplings.size() == 1))
        {
            final int other = couplings.first().getOther(spinDef);
            // -2 is below zero, so appendAdd treats the edited coupling as not taking over a
            // split.
            modifier = new JCoupling(sys.getCoupling(si, spinDef, other), other, -2);
        }
        else
        {
            throw new IllegalStateException("need exactly one selected modifier");
        }
        return modifier;
    }

    /**
     * Builds the sub-commands that replace the selected modifier with {@code modifier}: the old one
     * is removed, then the new one is added as {@link AddJModifierCommand} does, an edited split
     * keeping its place in the list.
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
        final int spinDef = getSpinDef(model);
        final SortedSet<Integer> splits = model.getSelectedSplits();

        final List<Object> result = Lists.newLinkedList();
        int splitIndex;
        if (!splits.isEmpty())
        {
            // The new modifier is added at the index the old split had, so an edited split keeps
            // its place: editing split 1 of 3 removes it and adds the new one at index 1.
            splitIndex = splits.first();
            result.add(removeSplit(si, spinDef, splitIndex));
        }
        else
        {
            final SpinPair pair = model.getSelectedCouplings().first();
            // A coupling is replaced at the end: a split that replaces it is appended after the
            // existing splits.
            result.add(removeCoupling(si, pair));
            splitIndex = sys.getSplitCount(si, spinDef);
        }
        // When the new modifier is a coupling, appendAdd may also remove a split of the other
        // definition.
        AddJModifierCommand.appendAdd(result, sys, si, spinDef, modifier, splitIndex);
        return result;
    }

    private static int getSpinDef(SimulationOverlay model)
    {
        final SortedSet<Integer> spinDefs = model.getSelectedSpinDefs();
        if (spinDefs.size() != 1)
        {
            throw new IllegalStateException("need exactly one spin definition");
        }
        return spinDefs.first();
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
            final int spinDef = getSpinDef(model);
            // Read before the dialog opens, so the dialog starts from the current values.
            final JModifier old = getSelectedModifier(target);
            final JModifier modifier = JModifierDialog.createForEdit(target, spinDef, old).show().getResult();
            if (modifier == null)
            {
                setCancelled(true);
            }
            else
            {
                commands = buildCommands(target, modifier);
                edited = modifier;
                final SortedSet<Integer> splits = model.getSelectedSplits();
                // The same index that buildCommands used. It must be read here, while the
                // selection is still set; the block below clears it.
                splitIndex = splits.isEmpty() ? model.getSpinSystem().getSplitCount(model.getSelectedSpinSystemIndex(), spinDef) : splits.first();
            }
        }

        if (!isCancelled())
        {
            FxThread.runNowOrWait(() -> {
                // Clearing both selections first leaves only what select() sets; on undo and redo,
                // nothing is selected.
                model.setSelectedCouplings(null);
                model.setSelectedSplits(null);
                executed = execute(model.getSpinSystem(), commands);
                model.setSaveNeeded(true);
                AddJModifierCommand.select(model, edited, splitIndex);
            });
        }
    }

    @Override
    public Command createInverse()
    {
        // Only valid after run(), which sets executed.
        return new EditJModifierCommand(target, executed, true, !isUndo());
    }
}
