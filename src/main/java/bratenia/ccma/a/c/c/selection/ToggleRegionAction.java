package bratenia.ccma.a.c.c.selection;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

//******************************************************************
/**
 * Toggle the region mode for the current chart
 *
 */
//******************************************************************
public final class ToggleRegionAction extends BackgroundTask
{
    /** the current active graph context */
    private final ChartContext context;

    /**************************************************************
     * ToggleRegionAction
     *
     * @param context the chart context whose region mode is toggled
     */
    public ToggleRegionAction(ChartContext context)
    {
        // Null is rejected here with NullPointerException, so run never meets a null context.
        super(true, false);
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    //****************************************************************
    /**
     * Toggle the region mode */
    /*
     ****************************************************************/
    @Override
    public void run()
    {
        super.run();
        // Region mode is part of the graph settings, which are changed only on the FX thread.
        FxThread.assertThread(true);

        // toggle the region presentation
        GraphSettings graphSettings = context.getSettings();
        // This turns region mode on only if it is off and also enabled. Otherwise it is set to
        // false, so the mode is never turned on while disabled.
        graphSettings.setRegionMode(  !graphSettings.isRegionMode()
                        && graphSettings.isRegionModeEnabled());
    }

}
