/*
 * Asks the user for a PPM range through FilterCompoundsDialog while holding the model lock, then
 * queues a RangeLabelTask with that range to write it into the quick filter. A cancelled dialog or
 * a null range marks this task cancelled. If the chooser has no selector, no dialog appears.
 */
package bratenia.ccma.tasks;

import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.dialogs3.FilterCompoundsDialog;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.range.DoubleRange;

/**
 * Prompt to get a PPM range to filter all compounds inside the profiler to, then
 * send to the range label
 */
public final class RangeUpdateTask extends BackgroundTask
{
    private final ProfilerWindow controller;

    public RangeUpdateTask(ProfilerWindow controller)
    {
        super(false, false);

        if (controller == null)
        {
            throw new IllegalArgumentException();
        }

        this.controller = controller;
    }

    @Override
    public void run()
    {
        super.run();

        final ItemSource itemSource = controller.getProfileChooser().getSelector();
        final OverlaySettings model = controller.getModel();

        model.requestLock(getClass().getSimpleName());
        // The lock is keyed by the simple class name and released in finally, so an exception from
        // the dialog still frees it.
        try
        {
            if (itemSource != null)
            {
                FilterCompoundsDialog widget = new FilterCompoundsDialog(controller);
                ButtonDialog<DoubleRange> dlg = widget.show();
                DoubleRange range = dlg.getResult();
                if (!dlg.isCancelled() && range != null)
                {
                    // Rounding is off, so the range only goes through the label task's
                    // format-and-parse step.
                    controller.invokeLater(new RangeLabelTask(controller, range, false));
                }
                else
                {
                    this.setCancelled(true);
                }
            }
        }
        finally
        {
            model.releaseLock(getClass().getSimpleName());
        }
    }
}
