/*
 * Installs an ScLineTool for the workspace and the given index, handing the install call to
 * FxThread.runNowOrWait while the task itself asserts the thread flag false. A negative index with
 * an empty calibration-peak phase shows a warning and cancels the task instead. A non-negative
 * index wraps the install in a named task on the overlay-lines tab and a progress dialog, both
 * closed in the finally block.
 */
package bratenia.ccma.f.a.a.a.effects;

import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.f.scaleline.ScLineTool;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * A {@link BackgroundTask} for installing either a spectral comparison module
 * or an edit module. Spectral comparison modules are installed when the index
 * is less than zero, edit modules otherwise.
 */
public final class InstallModuleTask extends BackgroundTask
{
    private final ProcessorModule workspace;
    private final int index;

    public InstallModuleTask(ProcessorModule workspace, int index)
    {
        super(false, false);

        Preconditions.checkNotNull(workspace);

        this.workspace = workspace;
        this.index     = index;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(false);

        final OverlayLinesTab docDir = workspace.getOverlayLinesTab();
        final ProcessorWindow window = workspace.getWindow();

        final CalibrationPeak peak = docDir.getSpectrum().getCalibrationPeak();
        // Only negative indices need a phase. With index -1 and an empty phase, the warning
        // appears and the install below is skipped; with index 2 the phase is never checked.
        if (index < 0 && peak.getPhase().isEmpty()) {
            MessageDialog.showMessage(
                    window,
                    Messages.installSCModuletNoCSIDialogMsg$,
                    Messages.installSCModuletNoCSIDialogSummary$,
                    MessageDialog.warningIcon, true);
            setCancelled(true);
        }

        if (!isCancelled()) {
            final String name = this.getClass().getName();

            ProgressHandle progress;
            if (index >= 0) {
                docDir.beginTask(name);
                progress = ProgressHandle.create(Messages.installEditModuletDelayDialogText$, window);
            } else {
                // EMPTY lets the finally block close a handle on every path without a null check.
                progress = ProgressHandle.EMPTY;
            }

            try {
                FxThread.runNowOrWait(new ScLineTool(workspace, index)::install);
            } finally {
                progress.close();
                docDir.endTask(name);
            }
        }
    }
}
