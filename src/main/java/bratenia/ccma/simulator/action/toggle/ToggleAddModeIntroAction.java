/*
 * Flips the overlay's adding mode when a spin system is loaded, and switching it on also focuses
 * the simulator pane and may show an introduction. run checks for the FX thread, while the dialog
 * is shown from a second task passed to the simulator's execute and holds the overlay's lock while
 * open.
 */
package bratenia.ccma.simulator.action.toggle;

import static bratenia.ccma.simulator.SimulatorMessages.printf;
import static bratenia.ccma.simulator.SimulatorMessages.toggleAddModeIntroduceText$;
import static bratenia.ccma.simulator.SimulatorMessages.toggleAddModeIntroduceTitle$;
import static bratenia.ccma.simulator.SimulatorMessages.toggleAddSpinDefModeOffActionName$;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class ToggleAddModeIntroAction extends BackgroundTask
{
   private final Simulator simulator;

   public ToggleAddModeIntroAction(final Simulator simulatorIn)
   {
      super(true, false);
      Preconditions.checkNotNull(simulatorIn);
      simulator = simulatorIn;   
   }

   @Override
   public void run() 
   {
      super.run();
      FxThread.assertThread(true);

      SimulationOverlay overlay = simulator.getModel();
      if (overlay.getSpinSystem() == null)
      {
         // With no spin system there is nothing to add to, so the task is marked cancelled and the
         // mode stays unchanged.
         setCancelled(true);
      }
      else
      {
         boolean adding = !overlay.isAddingMode();
         overlay.setAddingMode(adding);
         if (adding)
         {
            // Only switching on focuses the pane and offers the intro; switching off just clears
            // the flag.
            simulator.getSimulatorPane().requestFocus();
            showAddModeIntroduction();
         }
      }
   }

   private void showAddModeIntroduction()
   {
      // The intro appears when unlicensed or while the preference is true; clearing the preference
      // first means a licensed user is not shown it again unless the preference is set back to
      // true.
      if (Activation.getInstance().isUnlicensed() || 
          Prefs.getBoolean("simulator.introduce.addmode"))
      {
         Prefs.setBoolean("simulator.introduce.addmode", false);
         simulator.execute(new BackgroundTask(false, false)
         {
            @Override
            public void run()
            {
               super.run();
               // The lock is keyed by the anonymous task's class name and released in finally, so
               // the overlay is unlocked even if showing the dialog throws.
               simulator.getModel().requestLock(getClass().getName());
               try
               {
                  MessageDialog.showInfo(simulator.getFrame(),
                     printf(toggleAddModeIntroduceText$, 
                            toggleAddSpinDefModeOffActionName$), 
                     toggleAddModeIntroduceTitle$,
                     true);
               } finally
               {
                  simulator.getModel().releaseLock(getClass().getName());
               }
            }
         });
      }
   }

}
