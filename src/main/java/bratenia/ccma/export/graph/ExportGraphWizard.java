/*
 * Wizard that gathers ExportParams for a graph export through four steps in order: format, image
 * size, export options and target file. The steps are added inside FxThread.runNowOrWait, after
 * the base wizard is built with fresh parameters and the document window.
 */
package bratenia.ccma.export.graph;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.utils.fxthread.FxThread;

class ExportGraphWizard extends Wizard<ExportParams> {
	
	public ExportGraphWizard(ChartContext context) {
		super(new ExportParams(context), CommonMessages.exportGraphWizardTitle$, true, context.getDocumentWindow());
		FxThread.runNowOrWait(() -> {
			// Configure steps
			addStep(new FormatChooserStep(this));
			addStep(new ImageSizeStep(context, this));
			addStep(new ExportOptionsStep(context, this));
			addStep(new FileChooserStep(context, this));
		});
	}
}
