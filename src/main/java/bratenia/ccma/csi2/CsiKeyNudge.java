package bratenia.ccma.csi2;

import bratenia.ccma.a.c.c.cursor.KeyNudge;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/**
 * A nudge that supports left and down motions.
 * */
final class CsiKeyNudge extends KeyNudge
{
    /**
     * Keyboard nudges for the CSI. Left moves the position, and down shifts the phase of
     * non-imaginary peaks.
     */
    private final CsiModule chart;
    
    CsiKeyNudge(CsiModule chart, KeyCodeCombination kcc)
    {
        super(chart.getGraph(), kcc);
        
        this.chart = chart;
    }
    
    /**
     * Handles down pressed events on nudges.
     *
     * @param delta the distance of movement
     */
    @Override
    @SuppressWarnings("synthetic-access")
    protected void nudgeDown(double delta)
    {
        // keyboard should only work on regular peaks
        if (!this.chart.getCurrent().getPhase().isImaginary())
        {
            // A nudge that comes soon after an earlier one is not marked initial, so a run of key
            // presses counts as one change.
            this.chart.setCurrent(CsiHelper.shiftPhase(this.chart, delta), !this.wasRecentlyNudged());
        }
    }

    /**
     * Handles left pressed events on nudges.
     *
     * @param delta the distance of movement
     */
    @Override
    protected void nudgeLeft(double delta)
    {
        // The y values are NaN because dragDelta is given only a horizontal delta of delta graph
        // units.
        Point2D start = new Point2D(0, Double.NaN);
        Point2D end = new Point2D(delta, Double.NaN);
        this.chart.setCurrent(CsiHelper.dragDelta(this.chart, start, end), !this.wasRecentlyNudged());
    }
}
