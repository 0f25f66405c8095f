/*
 * Task that checks the thread with FxThread.assertThread(true), installs a new CsiModule for the
 * module, and then turns off the overlay in the overlay lines tab.
 */
package bratenia.ccma.processor.action.effect.csi;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.csi2.CsiModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final class CsiRefreshAction extends BackgroundTask {
  private final ProcessorModule context;

  public CsiRefreshAction(final ProcessorModule context) {
    super(true, false);
    checkNotNull(context);
    this.context = context;
  }

  @Override
  public void run() {
    super.run();
    FxThread.assertThread(true);

    (new CsiModule(this.context)).install();
    this.context.getOverlayLinesTab().setOverlayEnabled(false);
  }
}
