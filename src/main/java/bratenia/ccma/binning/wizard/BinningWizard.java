/*
 * Creates the binning wizard around a new BinningConfig model, owned by the profiler window's
 * stage. It adds six steps on the FX thread in this order: choose files, import configuration,
 * choose method, exclude regions, choose target, choose normalization.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.FxThread;

public final class BinningWizard extends Wizard<BinningConfig> {
	
	//constructor	
	public BinningWizard(ProfilerWindow parent) {
		super( new BinningConfig(), ProfilerMessages.binningWizardTitle$, true, parent.getStage() );
		
		FxThread.runNowOrWait( () -> {
			addStep( new ChooseFilesStep(parent, this) );
			addStep( new ConfigChooserStep(parent, this) );
			addStep( new ChooseMethodStep(parent, this) );
			addStep( new ExcludeRegionsStep(this) );
			addStep( new ChooseTargetStep(this) );
			addStep( new ChooseNormalizationStep(this) );
		} );
	}

}
