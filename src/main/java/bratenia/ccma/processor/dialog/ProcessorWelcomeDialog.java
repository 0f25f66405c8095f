/*
 * Welcome dialog for the processor module: the main text is formatted with a support link and a
 * literal %s that is put back as a placeholder, and a single sample option opens a document
 * through OpenSpectrumTask.
 */
package bratenia.ccma.processor.dialog;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.ui.dialog.WelcomeDialog;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.utils.StringUtils2;

import java.util.Map;

public final class ProcessorWelcomeDialog extends WelcomeDialog {
  public static final WelcomeDialog.Option sampleInfo = new WelcomeDialogInfo();

  public ProcessorWelcomeDialog(ProcessorModule processor) {
    // Passing "%s" as the second argument keeps a placeholder in the text after this formatting
    // pass.
    super(processor, StringUtils2.format(Messages.welcomeDialogMainText$,
            new Object[]{"https://www.vendor.example/support/suite/26.0/#?processor", "%s"}),
          sampleInfo, Activation.getInstance().isProcessorSave(), "processor.welcome.dialog");
  }

  private final static class WelcomeDialogInfo extends WelcomeDialog.Option {
    public WelcomeDialogInfo() {
      // The sample text depends on the benchtop restriction in Activation; the option is keyed by
      // "processor.cnx".
      super(Activation.getInstance().isBenchtopRestricted() ? Messages.welcomeDialogBenchtopSampleText$
              : Messages.welcomeDialogSampleText$,
            "processor.cnx", "");
    }

    @Override
    protected OpenDocumentCommand createTask(final ModuleBase userModuleBase, final Map<String, Object> params) {
      CnxModelOptions opts = new CnxModelOptions(params);
      return new OpenSpectrumTask((ProcessorModule) userModuleBase, opts);
    }
  }
}
