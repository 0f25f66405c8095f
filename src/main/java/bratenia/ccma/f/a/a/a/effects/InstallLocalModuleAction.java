/*
 * Background task that installs a RegionDeleteTool for the given effect index and waits for
 * install through FxThread.runNowOrWait. The progress dialog and beginUpdate are used only when
 * the index is zero or more.
 */
package bratenia.ccma.f.a.a.a.effects;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.f.regiondelete.RegionDeleteTool;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final class InstallLocalModuleAction extends BackgroundTask {
  private final ProcessorModule context;
  private final int moduleIndex;

  public InstallLocalModuleAction(final ProcessorModule context, final int moduleIndex) {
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
    final ProcessorWindow mainWindow = this.context.getWindow();
    final ProgressHandle progressHandle;
    final String syncTaskName = getClass().getName();
    // A negative index uses ProgressHandle.EMPTY in place of a created dialog and skips
    // beginUpdate.
    if (this.moduleIndex >= 0) {
      overlayLinesTab.beginUpdate(syncTaskName);
      progressHandle =
          ProgressHandle.create(
              Messages.installEditModuletDelayDialogText$, mainWindow);
    } else {
      progressHandle = ProgressHandle.EMPTY;
    }
    try {
      // The finally block closes the handle and calls endUpdate whether or not install throws.
      FxThread.runNowOrWait((new RegionDeleteTool(this.context, this.moduleIndex))::install);
    } finally {
      progressHandle.close();
      overlayLinesTab.endUpdate(syncTaskName);
    }
  }
}
