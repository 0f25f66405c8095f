/*
 * Background task that installs a PhasingTool for the given effect index and waits on
 * FxThread.runNowOrWait. Meanwhile the overlay lines tab is held in an update, and endUpdate runs
 * in finally.
 */
package bratenia.ccma.f.a.a.a.effects;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.f.phasing.PhasingTool;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final class LoadModuleAction extends BackgroundTask {
  private final ProcessorModule context;
  private final int moduleIndex;

  public LoadModuleAction(final ProcessorModule context, final int moduleIndex) {
    super(false, false);
    checkNotNull(context);
    this.context = context;
    this.moduleIndex = moduleIndex;
  }

  @Override
  public void run() {
    super.run();
    FxThread.assertThread(false);
    final OverlayLinesTab overlayLinesTab = this.context.getOverlayLinesTab();
    final String syncTaskName = getClass().getName();
    // beginUpdate and endUpdate must be passed the same key, here the class name.
    overlayLinesTab.beginUpdate(syncTaskName);

    try {
      FxThread.runNowOrWait((new PhasingTool(this.context, this.moduleIndex))::install);
    } finally {
      overlayLinesTab.endUpdate(syncTaskName);
    }
  }
}
