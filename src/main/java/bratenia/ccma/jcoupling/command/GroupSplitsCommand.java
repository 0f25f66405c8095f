/*
 * Groups several selected splits of one spin into a single split, or breaks one selected split
 * into splits of factor 1, as an undoable command. The public constructor picks the direction from
 * the selection: more than one selected split means group. On its first run the command tests the
 * change on a copy of the spin system through isTrivial, then builds sub-commands from removeSplit
 * and addSplit and applies them with execute. The list execute returns is kept so that
 * createInverse can hand it to a new instance, which replays it without rebuilding; before run
 * that list is still null.
 */
package bratenia.ccma.jcoupling.command;

import bratenia.ccma.i.simulation.undo.SimulationWarningAction;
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * {@link Command} which groups or ungroups splits.
 */
public final class GroupSplitsCommand extends AbstractJModifierCommand
{
   private final Simulator target;
   /**
    * Fixed at construction; instances made by createInverse keep the same flag while their isUndo
    * flag flips.
    */
   private final boolean group; // true = group, not ungroup
   /**
    * Null means the sub-commands are built from the current selection on the first run; a non-null
    * list, from createInverse, is replayed as given.
    */
   private List<Object> subCommands = null; // target Command
   /**
    * Filled by run with the list execute returns, which createInverse passes on as the inverse's
    * sub-commands.
    */
   private List<Object> newCommands = null; // inverse Command
   /**
    * Split indices to select after the change; set only while building sub-commands, so it stays
    * null in instances made by createInverse.
    */
   private Set<Integer> newSplits = null;
   private Set<SpinPair> couplings = null;
   
   public GroupSplitsCommand(Simulator s)
   {
      // Grouping is chosen when more than one split is selected; with one or none the command
      // ungroups, and buildCommands later rejects a selection that fits neither.
      this(s, null, hasMultipleSplits(s), false);
   }
   
   private GroupSplitsCommand(Simulator sim, List<Object> subCommands, boolean group, boolean isUndo)
   {
      super(true, true, isUndo);
      Preconditions.checkNotNull(sim);
      target = sim;
      this.group = group;
      
      if (subCommands != null) {
         // Copied into a new list so that later changes to the caller's list do not reach this
         // command.
         this.subCommands = new LinkedList<Object>(subCommands);
      }
      
      if (group) {
    	  setUndoName(SimulatorMessages.groupJModifierUndoMenuName$);
    	  setRedoName(SimulatorMessages.groupJModifierRedoMenuName$);
      } else {
    	  setUndoName(SimulatorMessages.ungroupJModifierUndoMenuName$);
    	  setRedoName(SimulatorMessages.ungroupJModifierRedoMenuName$);
      }
   }

   /**
    * Validates the selection and returns the sub-commands for the chosen direction. It throws
    * IllegalStateException when there is no spin system, no single valid spin definition, or a
    * split selection that does not fit the direction; canApply tests the same conditions without
    * throwing.
    */
   private List<Object> buildCommands(Simulator sim)
   {
      SimulationOverlay model = sim.getModel();
      BoundedSpinSystemCollection sys = model.getSpinSystem();
      if (sys == null) { throw new IllegalStateException(); }
      int si = model.getSelectedSpinSystemIndex();
      
      // verify spin
      SortedSet<Integer> spinDefs = model.getSelectedSpinDefs();
      
      // Stays -999 unless exactly one spin definition is selected, and any other count reaches the
      // validity check with this value.
      int spinDef = -999;
      if (spinDefs.size() == 1) { spinDef = spinDefs.first(); }
      if (!sys.isValidSpinDefinition(si, spinDef)) { throw new IllegalStateException(); }     
      
      List<Object> commands = null;
      SortedSet<Integer> splits = model.getSelectedSplits();
      
      if (group) {
         if (splits.size() <= 1) { throw new IllegalStateException("need multiple splits to group"); }
         commands = groupSplits(sys, si, spinDef, splits);
      } else {
         if (splits.size() != 1) { throw new IllegalStateException("can only ungroup one split"); }
         final int splitIdx = splits.first();
         // A split of factor 1 has nothing to break apart, so it is refused.
         if (sys.getSplitFactor(si, spinDef, splitIdx) <= 1) { throw new IllegalStateException("can only ungroup splitfactor>1"); }
         commands = ungroupSplit(sys, si, spinDef, splitIdx);
      }
      return commands;
   }

   /** Merge multiple splits into a single. */
   private List<Object> groupSplits(BoundedSpinSystemCollection sys, int si, int spinIdx, SortedSet<Integer> splits)
   {
      List<Object> result = Lists.newLinkedList();
      // Walks the selected splits from the highest index to the lowest, so the removal
      // sub-commands are queued in descending index order.
      SortedSet<Integer> sortedSplits = new TreeSet<Integer>(Collections.reverseOrder());
      sortedSplits.addAll(splits); // sort descending
      
      int totalSplitfactor  = 0;
      double averageIntensity = 0.0d; // weighted by splitfactor
      
      for (int si_i : sortedSplits) {
         int sf = sys.getSplitFactor(si, spinIdx, si_i);
         totalSplitfactor += sf;
         // Frequencies are weighted by split factor: splits of factor 2 at 7 Hz and factor 1 at 4
         // Hz give a total of 3 and an average of (14 + 4) / 3 = 6 Hz.
         averageIntensity += sf * sys.getSplitHz(si, spinIdx, si_i);
         result.add(removeSplit(si, spinIdx, si_i));
      }
      // This is the same limit of 10 that canApply enforces. Sub-commands are only queued here, so
      // this exception is thrown before anything is applied.
      if (totalSplitfactor > 10) { throw new IllegalStateException("tried to merged too many splits"); }
      averageIntensity /= totalSplitfactor; // weighted
      
      // append split after removals
      int splitIdx = sortedSplits.last(); // smallest
      result.add(addSplit(si, spinIdx, splitIdx, totalSplitfactor, averageIntensity));
      newSplits = Sets.newHashSet();
      newSplits.add(splitIdx);
      return result;
   }
   
   /** Split a single split into multiple splits of split factor 1. */
   private List<Object> ungroupSplit(BoundedSpinSystemCollection sys, int si, int spinIdx, final int splitIdx)
   {
      List<Object> result = Lists.newLinkedList();
      int sf = sys.getSplitFactor(si, spinIdx, splitIdx);
      double intensity = sys.getSplitHz(si, spinIdx, splitIdx);
      // The original split is removed first, then sf splits of factor 1 with the same frequency
      // are inserted at consecutive indices. For example, factor 3 at index 2 becomes splits 2, 3
      // and 4, and all of them are selected afterwards.
      result.add(removeSplit(si, spinIdx, splitIdx)); // remove original
      for (int i=0; i<sf; i++)
         result.add(addSplit(si, spinIdx, splitIdx+i, 1, intensity));
      
      // select the new splits
      newSplits = Sets.newHashSet();
      for (int i=0; i<sf; i++) { 
         newSplits.add(splitIdx+i); 
      }
      return result;
   }
   
   private static boolean hasMultipleSplits(Simulator sim)
   { 
      return sim.getModel().getSelectedSplits().size() > 1; 
   }
   
   /**
    * Reports without throwing whether the selection allows the change. It needs a non-null
    * simulator with a spin system, exactly one selected spin definition and no selected couplings.
    * It then needs either several splits whose factors sum to at most 10, or a single split with
    * factor above 1; every other case returns false.
    */
   public static boolean canApply(Simulator sim)
   {
      boolean result = false;
      if (sim != null) {
         SimulationOverlay model = sim.getModel();
         BoundedSpinSystemCollection sys = model.getSpinSystem();
         
         // exactly 1 spin Def 
         final Set<Integer> spinDefs = model.getSelectedSpinDefs();
         if (sys != null && spinDefs.size() == 1) {
            boolean multiGroup = hasMultipleSplits(sim);
            
            // no couplings
            if (model.getSelectedCouplings().size() == 0) {
               SortedSet<Integer> splits = model.getSelectedSplits();
               
               if (multiGroup) { // multiple splits to group
                  result = (splits.size() > 1);
                  if (result) { 
                     // cannot exceed group size limit
                     int si_i = model.getSelectedSpinSystemIndex();
                     int spinIdx = model.getSelectedSpinDefs().first();
                     int totalSplitFactor = 0;
                     for (int splitIdx : splits) { totalSplitFactor += sys.getSplitFactor(si_i, spinIdx, splitIdx); }
                     result &= (totalSplitFactor <= 10);
                  }
               } else { // ungroup single split
                  result = (splits.size() == 1);
                  if (result) { result &= sys.getSplitFactor(model.getSelectedSpinSystemIndex(), model.getSelectedSpinDefs().first(), splits.first()) > 1; }
               }
            }
         }
      }
      return result;
   }
   
   /**
    * The first run checks limits, possibly replacing the change with a warning, and builds the
    * sub-commands; runs of instances from createInverse replay their stored list.
    */
   @Override public void run()
   {
      super.run();
      FxThread.assertThread(true);

      SimulationOverlay model = target.getModel();
      if (subCommands == null) {
         
         if (!isTrivial(target)) {
            // When the dry run exceeds the spin system's limits, the command is cancelled and a
            // warning action is executed instead, so no sub-commands are applied.
            setCancelled(true);
            SimulationWarningAction warning = new SimulationWarningAction(target);
            target.execute(warning);
         } else {
            subCommands = buildCommands(target); 
         }
      }
      
      if (!isCancelled()) {

         if (subCommands.isEmpty()) { setCancelled(true); } else {

            BoundedSpinSystemCollection sys = model.getSpinSystem();
            assert sys != null;
            // Selections are cleared before the sub-commands are applied and set to the new split
            // indices afterwards; in instances from createInverse, newSplits is null and that is
            // what gets passed.
            model.setSelectedCouplings(null);
            model.setSelectedSplits(null);
            newCommands = execute(sys, subCommands);
            model.setSaveNeeded(true);
            model.setSelectedCouplings(couplings);
            model.setSelectedSplits(newSplits);
         }
      }
   }

   @Override public Command createInverse()
   {
      // Uses the list returned by execute rather than the original sub-commands, keeps the
      // direction and flips isUndo, so the new instance skips both rebuilding and the limit check.
      return new GroupSplitsCommand(target, newCommands, group, !isUndo());
   }

   /**
    * Dry-runs the change. A fresh command derives its direction from the selection, builds its
    * sub-commands and applies them to a new collection constructed from the current spin system.
    * With no spin system or a negative spin system index it reports true, and exceptions from
    * buildCommands propagate into run.
    */
   private final static boolean isTrivial(final Simulator simulator)
   {
      // true if applying the commands to a copy of the spin system stays within limits
      boolean trivial = true;

      GroupSplitsCommand command = new GroupSplitsCommand(simulator);
      SimulationOverlay model = simulator.getModel();
      BoundedSpinSystemCollection sys = model.getSpinSystem();
      if (sys != null && model.getSelectedSpinSystemIndex() >= 0) {
    	  List<Object> subCommands = command.buildCommands(simulator);
    	  BoundedSpinSystemCollection testSys = new BoundedSpinSystemCollection(sys);
          command.execute(testSys, subCommands);
          trivial = testSys.isWithinLimits();
      }

      return trivial;
   }
}
