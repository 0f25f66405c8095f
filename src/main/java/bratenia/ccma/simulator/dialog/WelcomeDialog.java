/*
 * Simulator-specific welcome dialog: it gives the base dialog a formatted main text, one shared
 * sample option and a save flag from Activation, and widens the rule for offering options. The
 * sample option starts a SimulationSampleAction built from the sample's files.
 */
package bratenia.ccma.simulator.dialog;

import static bratenia.ccma.simulator.SimulatorMessages.welcomeDialogMainText$;
import static bratenia.ccma.simulator.SimulatorMessages.welcomeDialogSampleText$;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.i.b.a.c.SimulationSampleAction;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.StringUtils2;

import java.util.Map;

public final class WelcomeDialog extends bratenia.ccma.ui.dialog.WelcomeDialog 
{
   /**
    * Static, so every dialog instance shares one sample option object.
    */
   public static final Option sampleSource = new WelcomeSampleSource();

   public WelcomeDialog(Simulator module) 
   {
      // The second format argument is the literal "%s", so the resulting text still holds a
      // placeholder after this formatting step.
      super(module,
            StringUtils2.format(welcomeDialogMainText$,
                  new Object[]{"https://www.vendor.example/support/nmrsuite/26.0/#?simulator", "%s"}),
            sampleSource, 
            Activation.getInstance().isSimulatorSave(),
            "simulator.welcome.dialog");
   }
   
   @Override
   protected boolean canOfferOption(AutosaveModule module) 
   {
      final Simulator simulator = (Simulator) module;
      final SimulationOverlay overlay = simulator.getModel();
      final BoundedSpinSystemCollection spinSystem = overlay.getSpinSystem();
      // Options are also offered when a spin system is loaded but empty: one system, zero total
      // protons and zero cardinality, each queried with -1. With no spin system only the base rule
      // applies.
      final boolean hideStartWithAnalysis = (spinSystem != null &&
               spinSystem.getTotalProtons(-1) == 0 &&
               spinSystem.getSpinSystemCount() == 1 &&
               spinSystem.getCardinality(-1) == 0);
      return super.canOfferOption(module) || hideStartWithAnalysis;
   }

   private static final class WelcomeSampleSource extends Option
   {
      public WelcomeSampleSource()
      {
         super(welcomeDialogSampleText$, 
               "simulation.xss", "overlay.cnx");
      }

      @Override
      protected OpenDocumentCommand createTask(ModuleBase module, Map<String, Object> filesMap) 
      {
         final SimulationOptions profileSetup = new SimulationOptions(filesMap);
         return new SimulationSampleAction((Simulator)module, profileSetup);
      }
   }
}
