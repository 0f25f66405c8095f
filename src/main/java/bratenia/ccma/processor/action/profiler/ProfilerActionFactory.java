/*
 * Spectrum action whose command is a CloseSpectrumTask for the processor module, created with true
 * as its flag; OpenProfilerTask closes with false.
 */
package bratenia.ccma.processor.action.profiler;

import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.SpectrumActionBase;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.spectrum.CloseSpectrumTask;
import bratenia.utils.command.Command;

public final class ProfilerActionFactory extends SpectrumActionBase {
  public ProfilerActionFactory(final ProcessorModule context) {
    super(context);
  }

  @Override
  protected Command createCommand(final ModuleBase context) {
    // The module is cast to ProcessorModule, so this factory only works with a processor module.
    return new CloseSpectrumTask((ProcessorModule) context, true);
  }
}
