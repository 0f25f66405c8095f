/*
 * Modal dialog that asks where the selected spin-defs of the selected spin system should go and
 * returns the answer as an int array. buildContent creates the controls, fills the target combo
 * with every other system and wires one handler that reruns updateMessage on any change.
 * onButtonPressed turns the choice into the result, which getResultText renders as text.
 * collectSpinDefs serves both paths: it grows the selection through couplings, and its mode
 * decides whether coupled spin-defs come along or are counted as broken couplings.
 */
package bratenia.ccma.simulator.dialog;

import static bratenia.ccma.simulator.SimulatorMessages.pluralize;
import static bratenia.ccma.simulator.SimulatorMessages.printf;
import static bratenia.ccma.simulator.SimulatorMessages.reassignSpinDefDlgBrokenCouplngsMsg$;
import static bratenia.ccma.simulator.SimulatorMessages.reassignSpinDefDlgCoupledText$;
import static bratenia.ccma.simulator.SimulatorMessages.reassignSpinDefDlgMainText$;
import static bratenia.ccma.simulator.SimulatorMessages.reassignSpinDefDlgNewDefText$;
import static bratenia.ccma.simulator.SimulatorMessages.reassignSpinDefDlgOkProceedMsg$;
import static bratenia.ccma.simulator.SimulatorMessages.reassignSpinDefDlgSpinSysText$;
import static bratenia.ccma.simulator.SimulatorMessages.reassignSpinDefDlgTitle$;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class ReassignSpinDefDialog extends ButtonDialog<int[]> 
{
   private final Simulator simulator;
   /**
    * These controls are created in buildContent, so they are null until it runs; addListeners,
    * removeListeners and updateMessage depend on that.
    */
   private RadioButton newSysRadio;
   private RadioButton newDefRadio;
   private ComboBox<SpinSysChoice> targetCombo;
   private CheckBox coupledCheck;
   
   public ReassignSpinDefDialog(Simulator simulatorIn) 
   {
      super(simulatorIn.getFrame(), reassignSpinDefDlgTitle$, null, true, true);
      Preconditions.checkNotNull(simulatorIn);
      simulator = simulatorIn;
   }
   
   @Override
   public void cleanup()
   {
      // Handlers are cleared before the base cleanup so the controls no longer call updateMessage.
      removeListeners();
      super.cleanup();
   }
   
   private void addListeners()
   {
      // One handler is shared by all four controls; any change recomputes the status message from
      // the current control state.
      final ActionHandler handler = event -> updateMessage();
      
      newSysRadio.setOnAction(handler);
      newDefRadio.setOnAction(handler);
      targetCombo.setOnAction(handler);
      coupledCheck.setOnAction(handler);
   }
   
   private void removeListeners()
   {
      newSysRadio.setOnAction(null);
      newDefRadio.setOnAction(null);
      targetCombo.setOnAction(null);
      coupledCheck.setOnAction(null);
   }
   
   @Override
   protected Region buildContent() 
   {
      newSysRadio = new RadioButton();
      newDefRadio = new RadioButton(reassignSpinDefDlgNewDefText$);
      targetCombo = new ComboBox<>();
      coupledCheck = new CheckBox(reassignSpinDefDlgCoupledText$);

      SimulationOverlay overlay = simulator.getModel();
      BoundedSpinSystemCollection system = overlay.getSpinSystem();
      
      final int currentSysIndex = overlay.getSelectedSpinSystemIndex();
      final int sysCount = system.getSpinSystemCount();

      ToggleGroup group = new ToggleGroup();
      group.getToggles().addAll(newSysRadio, newDefRadio);

      //-----------------------------------------------
      // This activity is contingent upon whether there
      // exists more than one SpinSystem.
      //-----------------------------------------------
      if (sysCount <= 1)
      {
         // With one system there is no other system to move to, so that option is disabled and the
         // option that yields target -1 is selected instead.
         newSysRadio.setDisable(true);
         newDefRadio.setSelected(true);
      }
      else
      {
         newSysRadio.setSelected(true);
      }
      
      targetCombo.setButtonCell(new NamedItemCell<SpinSysChoice>());
      targetCombo.setCellFactory(it -> 
      {
         return new NamedItemCell<SpinSysChoice>();
      });
      
      // use binding to enable/disable combo with radiobutton
      targetCombo.disableProperty().bind(Bindings.not(newSysRadio.selectedProperty()));
      
      //-----------------------------------------------
      // If there is only one SpinSys, add a placeholder
      // so that the combo is not empty.
      //-----------------------------------------------
      if (sysCount <= 1)
      {
         // The placeholder keeps the list non-empty so get(0) below cannot fail; onButtonPressed
         // reads the combo only when newSysRadio is selected, which is disabled in this case.
         targetCombo.getItems().add(new SpinSysChoice(0));
      }
      
      // Every system except the current one is offered; with three systems and current index 1 the
      // combo holds systems 0 and 2, and system 0 becomes the initial value.
      for (int index = 0; index < sysCount; index++)
      {
         if (index != currentSysIndex)
         {
            targetCombo.getItems().add(new SpinSysChoice(index));
         }
      }

      // set the initial value
      targetCombo.setValue(targetCombo.getItems().get(0));

      //-----------------------------------------------
      // Checkbox defaults to true.
      //-----------------------------------------------
      coupledCheck.setSelected(true);
      
      //-----------------------------------------------
      // Construct and Return.
      //-----------------------------------------------
      final HBox newSysBox = new HBox(UiScale.scale(0.25), newSysRadio, targetCombo);
      newSysBox.setAlignment(Pos.CENTER_LEFT);
      
      // Forward mouse events to the radio button while the combo is disabled.
      newSysBox.addEventHandler(MouseEvent.ANY, event -> 
      {
            // The radio must itself be enabled, so with a single system clicks on the greyed combo
            // are not forwarded.
            if (targetCombo.isDisable() && !newSysRadio.isDisable()) 
               Event.fireEvent(newSysRadio, event);
      });

      // Indent the new SpinDef radio button
      newDefRadio.setStyle("-fx-label-padding: 0 0 0 0.7em;");

      final VBox radioBox = new VBox(UiScale.scale(1.0), newSysBox, newDefRadio);
      // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the radio column keeps its preferred width
      // and is centered by the outer box instead of stretching.
      radioBox.setMaxWidth(Double.NEGATIVE_INFINITY);
      // The heading takes its plural form whenever the number of selected spin-defs is not exactly
      // one, and is formatted with the current system index.
      final VBox box = new VBox(UiScale.scale(2.0), 
                       new Label(printf(pluralize(reassignSpinDefDlgMainText$, 
                                     overlay.getSelectedSpinDefs().size() != 1), 
                                     currentSysIndex)),
                       radioBox, coupledCheck);
      box.setAlignment(Pos.CENTER);
      box.setPadding(new Insets(0, UiScale.scale(1.0), UiScale.scale(0.75), UiScale.scale(1.0)));
      
      //-----------------------------------------------
      // Add Listeners & initiate message.
      //-----------------------------------------------
      addListeners();
      // The handler reacts only to later user actions, so the message for the initial selections
      // is computed once here.
      updateMessage();
      
      return box;
   }
   
   @Override
   protected void onButtonPressed(ButtonBase button)
   {
      super.onButtonPressed(button);
      if (button == getCancelButton())
      {
         setResult((int[])null);
         close(true);
      }
      else
      {
         // With the box checked the whole coupled cluster moves; unchecked, only the selected
         // spin-defs do, in ascending order from the sorted set.
         final ReassignMode mode = (coupledCheck.isSelected() ? ReassignMode.ALL : ReassignMode.NONE);
         final SortedSet<Integer> reassigned = collectSpinDefs(mode);
         final int target = ( newSysRadio.isSelected() ? 
                            targetCombo.getValue().spinSysIndex : -1);
         // Result layout is target first, then spin-def indices: moving {3,5} to system 2 gives
         // {2,3,5}, and choosing the other option gives {-1,3,5}.
         int[] params = new int[reassigned.size() + 1];
         int index = 0;
         params[index++] = target; 
         
         for (final int k: reassigned)
         {
            params[index++] = k;
         }
         setResult(params);
         close(false);
      }
   }
   
   @Override
   protected String getResultText()
   {
      // Returns null after cancel; for {2,3,5} it gives "Target: SpinSys 2, # SpinDefs Reassigned:
      // 2".
      String result = null;
      int[] params = getResult();
      if ((params != null) && (params.length >= 1))
      {
         final int target = params[0];
         result = "Target: " + (target == -1 ? "NEW SpinSys" : "SpinSys " + target);
         result += ", # SpinDefs Reassigned: " + (params.length - 1);
      }
      return result;
   }
   
   private void updateMessage()
   {
      SimulationOverlay overlay = simulator.getModel();
      BoundedSpinSystemCollection system = overlay.getSpinSystem();
      // Broken couplings are spin-defs one coupling away from the selection but not in it:
      // selected {1} coupled to 2 and 3 gives DIRECT {1,2,3} minus NONE {1}, so 2. With the box
      // checked they all move, so none break.
      final int numberBroken = (coupledCheck.isSelected() ? 
                                0 : collectSpinDefs(ReassignMode.DIRECT).size() - 
                                    collectSpinDefs(ReassignMode.NONE).size());
      
      if (numberBroken > 0)
      {
         // The singular warning carries no count, so only the plural form goes through printf.
         if (numberBroken == 1)
            getButtonBar().showMessage(pluralize(
                                 reassignSpinDefDlgBrokenCouplngsMsg$, false),
                              MessageLevel.WARN);
         else
            getButtonBar().showMessage(printf(pluralize(
                                 reassignSpinDefDlgBrokenCouplngsMsg$, true),
                                 numberBroken), MessageLevel.WARN);
      }
      else
      {
         final int spinDefCount = 
            collectSpinDefs(coupledCheck.isSelected() ? 
               ReassignMode.ALL : ReassignMode.NONE).size(); 
         // For the -1 option the shown target is the system count, one past the last existing
         // index, e.g. 3 when systems 0 to 2 exist.
         final int target = (newSysRadio.isSelected() ? targetCombo.getValue().spinSysIndex :
                             system.getSpinSystemCount()); 
         // The singular form takes only the target; the plural form takes the count, then the
         // target.
         if (spinDefCount == 1)
            getButtonBar().showMessage(printf(pluralize(
                                 reassignSpinDefDlgOkProceedMsg$, false), 
                                 target), MessageLevel.OK);
         else
            getButtonBar().showMessage(printf(pluralize(
                                 reassignSpinDefDlgOkProceedMsg$, true), 
                                 spinDefCount, target), MessageLevel.OK);
      }
   }
   
   /**
    * Works on a sorted copy of the overlay's selection, so only the copy grows; NONE returns the
    * copy unchanged, DIRECT adds one layer of coupled spin-defs and ALL repeats until a pass adds
    * nothing.
    */
   private SortedSet<Integer> collectSpinDefs(final ReassignMode mode)
   {
      SimulationOverlay overlay = simulator.getModel();
      final int sysIndex = overlay.getSelectedSpinSystemIndex();
      // Callers need a selected system and a non-empty selection; these asserts check that only
      // when assertions are enabled.
      assert sysIndex >= 0; 

      Set<Integer> selected = overlay.getSelectedSpinDefs();
      final SortedSet<Integer> results = Sets.newTreeSet(selected);
      assert !results.isEmpty();

      if (mode != ReassignMode.NONE)
      {
         BoundedSpinSystemCollection system = overlay.getSpinSystem();
         assert system != null;
         
         // Repeat until there is NO change in the set.
         int oldCount = -1;
         // For a chain 1-2-3 with {1} selected, the passes give {1,2}, then {1,2,3}, then no
         // growth, so the loop ends after three passes.
         while (oldCount != results.size())
         {
            oldCount = results.size();
            // Coupled indices are gathered in a separate set because adding to results while
            // iterating over it would throw ConcurrentModificationException.
            final Set<Integer> connected = Sets.newTreeSet();
            for (final int index: results)
            {
               final int[] indices = system.getCoupledIndices(sysIndex, index);
               for (final int k: indices)
               {
                  connected.add(k);
               }
            }
            // Add any new elements.
            results.addAll(connected);
            
            if (mode == ReassignMode.DIRECT)
            {
               // In this mode we stop when we have expanded the 
               // selected spin-defs to include all other spin-defs
               // that are coupled by one level with some selected 
               // spin-def.
               oldCount = results.size();
            }
         }
      }
      return results;
   }
   
   /////////////////////////////////////////////////
   // Inner Classes
   /////////////////////////////////////////////////
   
   private static class SpinSysChoice implements Labeled
   {
      public final int spinSysIndex;
      
      public SpinSysChoice(final int index)
      {
         spinSysIndex = index;
      }
      
      @Override
      public String getLabel() 
      {
         return printf(reassignSpinDefDlgSpinSysText$, spinSysIndex);
      }
   }
   
   /**
    * onButtonPressed picks NONE or ALL from the checkbox; DIRECT is used only by updateMessage to
    * count broken couplings.
    */
   private enum ReassignMode
   {
      NONE,      // do not expand any spin-def selection based upon coupling
      DIRECT,    // expand selection based upon coupling one level
      ALL;       // expand selection to include all coupled spin-defs
   }

}
