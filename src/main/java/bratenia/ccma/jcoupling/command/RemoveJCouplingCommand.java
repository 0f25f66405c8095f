/*
 * Removes every selected coupling and split of the selected spin definition as one undoable
 * command. On the first run, buildRemoveCommands turns the selection into removeCoupling and
 * removeSplit sub-commands, and run applies them through execute after clearing the coupling and
 * split selections. The list execute returns is stored so that createInverse can give it to a new
 * instance, which replays it instead of reading the selection.
 */
package bratenia.ccma.jcoupling.command;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinPair;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * {@link Command} which removes splits and couplings.
 */
public final class RemoveJCouplingCommand extends AbstractJModifierCommand
{
   private final Simulator target;
   /**
    * Null until the first run builds it from the selection; instances made by createInverse
    * receive it already filled.
    */
   private List<Object> commands = null;
   /**
    * The list returned by execute, handed to the inverse command; it is null until run applies
    * something.
    */
   private List<Object> executed = null;
   
   public RemoveJCouplingCommand(Simulator s)
   {
      this(s, null, false);
   }
   
   private RemoveJCouplingCommand(Simulator sim, List<Object> subCommands, boolean isUndo)
   {
      super(true, true, isUndo);
      Preconditions.checkNotNull(sim);
      setUndoName(SimulatorMessages.removeJModifierUndoMenuName$);
      setRedoName(SimulatorMessages.removeJModifierRedoMenuName$);      
      if (subCommands != null) { this.commands = new LinkedList<Object>(subCommands); }
      target = sim;
   }

   /**
    * Throws IllegalArgumentException for a null simulator, and IllegalStateException without a
    * spin system or a single valid spin definition. A selection with no couplings and no splits
    * yields an empty list.
    */
   private static List<Object> buildRemoveCommands(Simulator sim)
   {
      if (sim == null) { throw new IllegalArgumentException(); }
      SimulationOverlay model = sim.getModel();
      BoundedSpinSystemCollection sys = model.getSpinSystem();
      if (sys == null) { throw new IllegalStateException(); }
      int si = model.getSelectedSpinSystemIndex();
      
      // verify spin
      SortedSet<Integer> spinDefs = model.getSelectedSpinDefs();
      int spinDef = -999;
      if (spinDefs.size() == 1) { spinDef = spinDefs.first(); }
      if (!sys.isValidSpinDefinition(si, spinDef)) { throw new IllegalStateException(); }      
      SortedSet<Integer> splits = model.getSelectedSplits();
      SortedSet<SpinPair> couplings = model.getSelectedCouplings();
      List<Object> subCommands = Lists.newLinkedList();
      
      if (!splits.isEmpty() || !couplings.isEmpty()) { // dont fire anything otherwise
        
         // Couplings are queued before splits, and each selected pair is expected to be active in
         // the selected spin system.
         for (SpinPair p : couplings) {
            assert p.isActiveIn(sys, si);
            subCommands.add(removeCoupling(si, p)); 
         }

         // remove splits (descending order)
         SortedSet<Integer> sortedSplits = new TreeSet<Integer>(Collections.reverseOrder());
         sortedSplits.addAll(splits);
         for (int si_i : sortedSplits) {
            assert sys.isValidSplit(si, spinDef, si_i);
            subCommands.add(removeSplit(si, spinDef, si_i));
         }
      }
      return subCommands;
   }

   @Override public void run()
   {
      super.run();
      FxThread.assertThread(true);
      final SimulationOverlay model = target.getModel();

      // do not fire on undo
      if (commands == null) {
         commands = buildRemoveCommands(target); 
      }
      
      // An empty list cancels the command. Otherwise selections are cleared, the sub-commands are
      // applied and the model is marked as needing a save, with no new selection set afterwards.
      if (commands.isEmpty()) { setCancelled(true); } else {
         model.setSelectedCouplings(null);
         model.setSelectedSplits(null);
         BoundedSpinSystemCollection sys = model.getSpinSystem();
         assert sys != null;
         executed = execute(sys, commands);
         model.setSaveNeeded(true); 
      }
   }

   @Override public Command createInverse()
   {
      // Passes the executed list and flips isUndo, so the inverse replays that list rather than
      // rebuilding from the selection.
      return new RemoveJCouplingCommand(target, executed, !isUndo());
   }
}
