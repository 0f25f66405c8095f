/*
 * Background task that opens the BaselineController editor for the given effect index, with a
 * progress dialog shown meanwhile. The overlay lines tab is held in an update throughout. The
 * controller is installed through FxThread.runNowOrWait, and only after that call returns are the
 * dialog closed and the update ended.
 */
package bratenia.ccma.f.a.a.a.effects;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.baseline.BaselineController;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public final class InstallBcModuleAction extends BackgroundTask {
  private final ProcessorModule context;
  private final int moduleIndex;

  public InstallBcModuleAction(final ProcessorModule context, final int moduleIndex) {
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
    final String syncTaskName = getClass().getName();
    overlayLinesTab.beginUpdate(syncTaskName);

    final ProgressHandle progressHandle;
    // An index of zero or more uses the edit-module dialog text, and a negative index uses the
    // BC-module text.
    if (this.moduleIndex >= 0) {
      progressHandle =
          ProgressHandle.create(
              Messages.installEditModuletDelayDialogText$, mainWindow);
    } else {
      progressHandle =
          ProgressHandle.create(
              Messages.installBCModuletDelayDialogText$, mainWindow);
    }
    try {
      FxThread.runNowOrWait((new BaselineController(this.context, this.moduleIndex))::install);
    } finally {
      progressHandle.close();
      overlayLinesTab.endUpdate(syncTaskName);
    }
  }
}
