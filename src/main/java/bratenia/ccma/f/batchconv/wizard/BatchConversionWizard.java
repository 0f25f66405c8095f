/*
 * Builds the batch-conversion wizard around a fresh BatchConversionModel, titled and owned by the
 * processor's window, then adds its five pages on the FX thread in order: files, file type,
 * calibration settings, process settings and output.
 */
package bratenia.ccma.f.batchconv.wizard;

import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.fxthread.FxThread;

public final class BatchConversionWizard extends Wizard<BatchConversionModel> {
	public BatchConversionWizard(final ProcessorModule processor) {
		super(new BatchConversionModel(), Messages.batchConvWizardTitle$, true, processor.getWindow());
		FxThread.runNowOrWait(() -> {
			this.addStep(new ChooseFilesStep(processor, this));
			this.addStep(new FileTypeStep(this));
			this.addStep(new CalibrationSettingsStep(this));
			this.addStep(new ChooseProcessSettingsStep(this));
			this.addStep(new ChooseOutputStep(processor, this));
		});
	}
}
