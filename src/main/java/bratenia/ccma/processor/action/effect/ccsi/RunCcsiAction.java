/*
 * Task that checks the thread with FxThread.assertThread(true) and then installs a new CcsiTool
 * for the module.
 */
package bratenia.ccma.processor.action.effect.ccsi;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.ui.ccsitab.CcsiTool;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final class RunCcsiAction extends BackgroundTask {
  private final ProcessorModule context;

  public RunCcsiAction(final ProcessorModule context) {
    super(true, false);
    checkNotNull(context);
    this.context = context;
  }

  @Override
  public void run() {
    super.run();
    FxThread.assertThread(true);

    (new CcsiTool(this.context)).install();
  }
}
