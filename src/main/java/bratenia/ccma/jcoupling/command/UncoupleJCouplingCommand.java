/*
 * Replaces one J coupling between two spins with an equivalent split on each spin, as an undoable
 * command. buildUncoupleCommands reads the single selected coupling, queues its removal plus two
 * addSplit sub-commands, and records the new split to select. run applies them through execute and
 * keeps the returned list for createInverse, whose instance replays it without reading the
 * selection.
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
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * {@link Command} which "uncouples" two spins.
 */
public final class UncoupleJCouplingCommand extends AbstractJModifierCommand
{
   private final Simulator target;
   private List<Object> commands = null; // target Command
   private List<Object> executed = null; // inverse Command
   /**
    * Index of the new split on the selected spin; it is filled only while building, so inverse
    * instances leave it null.
    */
   private Set<Integer> newSplits = null;
   private Set<SpinPair> couplings = null;
   
   public UncoupleJCouplingCommand(Simulator s)
   {
      this(s, null, false);
   }
   
   private UncoupleJCouplingCommand(Simulator sim, List<Object> subCommands, boolean isUndo)
   {
      super(true, true, isUndo);
      Preconditions.checkNotNull(sim);
      setUndoName(SimulatorMessages.uncoupleJModifierUndoMenuName$);
   	  setRedoName(SimulatorMessages.uncoupleJModifierRedoMenuName$);

      if (subCommands != null) { this.commands = new LinkedList<Object>(subCommands); }
      target = sim;
   }

   /**
    * Throws IllegalStateException unless there is a spin system, exactly one valid selected spin
    * definition and exactly one selected coupling.
    */
   private List<Object> buildUncoupleCommands(Simulator sim)
   {
      SimulationOverlay model = sim.getModel();
      BoundedSpinSystemCollection sys = model.getSpinSystem();
      if (sys == null) { throw new IllegalStateException(); }
      int si = model.getSelectedSpinSystemIndex();
      
      // verify spin
      SortedSet<Integer> spinDefs = model.getSelectedSpinDefs();
      
      int spinDef = -999;
      if (spinDefs.size() == 1) { spinDef = spinDefs.first(); }
      if (!sys.isValidSpinDefinition(si, spinDef)) { throw new IllegalStateException(); }     
      SortedSet<SpinPair> couplings = model.getSelectedCouplings();
      if (couplings.size() != 1) { throw new IllegalStateException("must selected exactly 1 jcoupling"); }
      SpinPair pair = couplings.iterator().next(); // get first couling; (thus must have only 1)
      assert(pair.isActiveIn(sys, si));
      // The partner spin is the pair's other member relative to the selected spin, and the
      // coupling value becomes the frequency of both new splits.
      int spinIdx = pair.getOther(spinDef);
      double intensity = sys.getCoupling(si, spinDef, spinIdx);
      List<Object> subCommands = Lists.newLinkedList();
      
      // remove coupling
      subCommands.add(removeCoupling(si, pair));

      // create two splits
      int splitIdx = sys.getSplitCount(si, spinDef);
      // Each new split is appended after the spin's existing splits, with a split factor equal to
      // the partner's proton count. If the selected spin has 2 protons and the partner 3, a 7 Hz
      // coupling becomes a factor-3 split at 7 Hz on the selected spin and a factor-2 split at 7
      // Hz on the partner.
      subCommands.add(addSplit(si, spinDef, splitIdx, sys.getProtons(si, spinIdx), intensity));
      subCommands.add(addSplit(si, spinIdx, sys.getSplitCount(si, spinIdx), sys.getProtons(si, spinDef), intensity));
      
      newSplits = Sets.newHashSet(); // splits to select afterwards
      // Only the selected spin's new split is recorded for selection afterwards.
      newSplits.add(splitIdx);
      
      return subCommands;
   }

   @Override public void run()
   {
      super.run();
      FxThread.assertThread(true);

      final SimulationOverlay model = target.getModel();
      if (commands == null) {
         commands = buildUncoupleCommands(target); 
      }
      // An empty list cancels the command. Otherwise selections are cleared, the sub-commands are
      // applied, the model is marked as needing a save and newSplits is selected; newSplits is
      // null in instances from createInverse.
      if (commands.isEmpty()) { setCancelled(true); } else {
        
         model.setSelectedCouplings(null);
         model.setSelectedSplits(null);
         BoundedSpinSystemCollection sys = model.getSpinSystem();
         assert sys != null;
         executed = execute(sys, commands);
         model.setSaveNeeded(true);
         model.setSelectedCouplings(couplings);
         model.setSelectedSplits(newSplits);
      }
   }

   @Override public Command createInverse()
   {
      // Passes the executed list and flips isUndo, so the inverse replays that list without
      // rebuilding it.
      return new UncoupleJCouplingCommand(target, executed, !isUndo());
   }
}
