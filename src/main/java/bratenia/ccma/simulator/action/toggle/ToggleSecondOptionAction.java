/*
 * Inverts the overlay's show-navigator flag on every run, so two runs restore the original
 * display; run checks for the FX thread and the constructor rejects a null simulator with
 * IllegalArgumentException.
 */
package bratenia.ccma.simulator.action.toggle;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final class ToggleSecondOptionAction extends BackgroundTask
{
   private final Simulator simulator;

   public ToggleSecondOptionAction(final Simulator simulatorIn)
   {
      super(true, false);
      if (simulatorIn == null)
      {
         throw new IllegalArgumentException();
      }
      simulator = simulatorIn;
   }

   @Override
   public void run() 
   {
      super.run();
      FxThread.assertThread(true);

      SimulationOverlay overlay = simulator.getModel();
      overlay.setShowNavigator(!overlay.isShowNavigator());
   }

}
