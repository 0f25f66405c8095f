package bratenia.ccma.baseline;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.c.c.cursor.EdgeHandle;
import bratenia.ccma.ui.window.TrackingScene;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * An extension of {@link EdgeHandle} that allows a user to add a breakpoint to a baseline correction.
 * 
 */
public final class BaselineClickTool
    extends EdgeHandle
{
    private final BaselineController controller;
    private final boolean[] excluded;

    public BaselineClickTool(BaselineController cont, boolean[] excluded)
    {
        super(cont.getApp(),false);
        Preconditions.checkNotNull(excluded);
        // The mask is indexed by data point, so it must have exactly one entry per point of the
        // spectrum shown when the tool is built.
        Preconditions.checkArgument(excluded.length == cont.getApp().getOverlayLinesTab().getSpectrum().getPointCount());
        controller = cont;
        this.excluded = excluded;
        setLineId(LineId.PROC_TOOL_LINE_ID);
        WidgetPane.setZOrder(this, 59);
        installListeners();
    }

    /**
     * De-registers property listeners, then calls the superclass dispose method
     */
    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    // -- Private -- //

    private void installListeners()
    {
        TrackingScene ts = this.controller.getApp().getTrackingScene();
        // The tool only responds while neither shortcut nor shift is held; shift is left for the
        // delete marker on existing handles.
        this.activeProperty().bind(ts.shortcutDownProperty().not().and(ts.shiftDownProperty().not()));
    }

    private void removeListeners()
    {
        this.activeProperty().unbind();
    }

    /**
     * Called by {@link EdgeHandle} when the tool has been completed. This delivers a new point and the most recent
     * mouse event in case modifier keys were held.
     * 
     * @param found - the point whose position was initially found using hit testing
     * @param sticky - flag supplied by the tool (unused here)
     * @param trigger - the mouse event that finalized the tool action
     */
    @Override
    protected void onPointActivated(Point2D found, boolean sticky, MouseEvent trigger)
    {
        Spectrum2 spec = this.controller.getApp().getOverlayLinesTab().getSpectrum();
        BaselineCorrection model = this.controller.getCurrentModel();
        // Only an unshifted primary click adds a point, and only when the plot has spectrum data.
        boolean canAddPt = (spec != null && spec.getData() != null
            && (trigger.getButton() == MouseButton.PRIMARY && !trigger.isShiftDown()));

        if (canAddPt)
        {
            assert(spec != null);
            double[] data = spec.getData();

            if (!trigger.isShortcutDown())
            {
                // The hit x position is rounded to the nearest data index; for example 41.6
                // becomes index 42.
                int imaginaryIndex = (int)Math.round(found.getX());

                // Outside the data range the raw hit point is kept as it is.
                if (imaginaryIndex >= 0 && imaginaryIndex < data.length)
                {
                    // Without the shortcut key the point is moved onto a fitted value from the
                    // data near that index, ignoring masked indices; with the shortcut held the
                    // exact clicked position is used.
                    found = BaselineCorrector.regressPoint(imaginaryIndex, data, this.excluded);
                }
            }            

            // The model is replaced rather than changed in place, because addPoint returns a new
            // correction.
            model = model.addPoint(found);
            this.controller.setModelUndoable(model, true);
        }
    }
}
