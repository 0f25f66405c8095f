/*
 * Starts a new region selection on the graph canvas, and keeps itself enabled only while it may do
 * so. Two settings listeners drive it: one recomputes suppression in registerListeners whenever
 * the select-region mode or the selected region changes, and the other installs an escape action
 * that executes ToggleRegionAction while region mode is on, clearing it when the mode is off. On a
 * press the tool sets a zero-width region, runs ToggleRegionAction and hands the press on to the
 * region selection rectangles. dispose removes both listeners before the superclass disposes.
 */
package bratenia.ccma.a.c.c.selection;

import bratenia.ccma.widget.Widget;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.a.c.c.cursor.EdgeHandle;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.widget.DragDelegator;
import bratenia.utils.range.DoubleRange;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

/**
 * Selection of a region on the graph canvas and relocation of any existing selected range.
 *
 */
public final class SelectRegionTool extends EdgeHandle {

    private final ChartContext chartContext;

    private StateListener regionUpdateListener;

    private StateListener selectModeListener;

    /**
     * Creates an instance with the specified controller context.
     *
     * @param host
     */
    public SelectRegionTool(ChartContext host) {
        super(host);
        chartContext = host;
        installListeners();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    private void installListeners() {
        final GraphSettings settings = chartContext.getSettings();

        // add listeners
        regionUpdateListener = value -> {
            registerListeners();
        };
        settings.addListener(regionUpdateListener, GraphSettings.ChangeKind.SELECT_REGION_MODE,
                GraphSettings.ChangeKind.SELECTED_REGION);

        selectModeListener = value -> {
            if (GraphSettings.ChangeKind.SELECT_REGION_MODE.equals(value)) {
                if (settings.isRegionMode()) {
                    setEscapeAction(() -> {
                        // The mode is checked again when escape fires, since it may have changed
                        // after the action was installed.
                        if (settings.isRegionMode()) {
                            chartContext.execute(new ToggleRegionAction(chartContext));
                        }
                    });
                } else {
                    setEscapeAction((Runnable) null);
                }
            }
        };
        settings.addListener(selectModeListener, GraphSettings.ChangeKind.SELECT_REGION_MODE);
    }

    private void removeListeners() {
        chartContext.getSettings().removeListener(regionUpdateListener);
        chartContext.getSettings().removeListener(selectModeListener);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        GraphSettings settings = chartContext.getSettings();

        final boolean noRegion = settings.selectedRegionIn(Unit.PTS) == null;
        final boolean editRegion = !settings.isRegionMode();

        setSuppressed(editRegion, "not-selregion-mode");
        // While any region is selected the tool stays suppressed, so a press starts a region only
        // when none exists.
        setSuppressed(noRegion == false, "region-already-selected");
    }

    /** Create new region. */
    @Override
    protected void onPointActivated(Point2D start, boolean selected, MouseEvent e) {
        // Both ends take the press x, giving a zero-width range in points.
        getEventBus().setSelectedRegion(new DoubleRange(start.getX(), start.getX()), Unit.PTS);
        // invokeAndWait lets ToggleRegionAction finish before the press is delegated.
        chartContext.getLifecycleRegistry().invokeAndWait(new ToggleRegionAction(chartContext));
        // The drag then continues on the node found as #region-selection-rects.
        DragDelegator.delegatePress(e, this, (Widget) getView().lookup("#region-selection-rects"));
    }
}
