/*
 * Shared ruler logic: a graph node that hides itself whenever the settings hold no spectrum, keeps
 * a padding value for subclasses, and supplies the two computations a ruler needs.
 * computeTickSpacing converts the visible canvas range from points into the current axis unit and
 * turns it into a round step. computeTicks then lays positions at that step across a range,
 * anchored on a reference value. Subclasses supply the formatter and the drawing; YAxis calls
 * computeTickSpacing first and passes the step, converted into the range's unit, to computeTicks.
 */
package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.format.NumberFormatter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.shape.Shape;

/**
 * Abstract base class for axis rulers
 */
public abstract class TickAxis extends RefreshingGraphNode
{
    /**
     * Stroke width shared by the ruler line and the tick marks drawn in YAxis.
     */
    public static final int TICK_SPACING = UiScale.scaleRounded(1.0 / 6);
    /**
     * Length of each short tick mark; YAxis also adds it into the width it reserves for labels.
     */
    protected static final int TICK_MARGIN = UiScale.scaleRounded(0.4);

    /**
     * Value handed to subclasses, defaulting to 0.02; YAxis uses it as the blend amount between
     * its color and white for the band behind the labels.
     */
    private final DoubleProperty padding = new SimpleDoubleProperty(0.02);

    private StateListener spectrumListener;

    public TickAxis(final ChartContext context)
    {
        super(context, false);
        setPinned(false);
        // The listener must exist before it is invoked two lines below, so it is registered first.
        registerListener();
        // Start suppressed, then run the listener once so the node matches whether a spectrum is
        // already loaded, rather than waiting for the first SPECTRUM change.
        setSuppressed(true, "no-spectrum");
        spectrumListener.stateChanged(null);
    }

    public void setPadding(final double padding)
    {
        paddingProperty().set(padding);
    }

    public double getPadding()
    {
        return padding.get();
    }

    public DoubleProperty paddingProperty()
    {
        return padding;
    }

    @Override
    public void dispose()
    {
        // Detach from the settings before the base class tears down, so no spectrum change reaches
        // a disposed node.
        unregisterListener();
        super.dispose();
    }

    @Override
    public List<Shape> getClipShapes()
    {
        // Every Shape child counts, which includes Text labels as well as lines and rectangles;
        // children of other node types are dropped.
        return getChildren().stream().filter(
                n -> n instanceof Shape)
                            .map(n -> (Shape) n)
                            .collect(Collectors.toList());
    }

    private void registerListener()
    {
        final GraphSettings eventBus = getEventBus();
        // Suppression under the "no-spectrum" key follows only whether a spectrum is present; the
        // event argument is ignored.
        spectrumListener = obj -> setSuppressed(eventBus.getSpectrum() == null,
                                                 "no-spectrum");
        eventBus.addListener(spectrumListener, GraphSettings.ChangeKind.SPECTRUM);
    }

    private void unregisterListener()
    {
        getEventBus().removeListener(spectrumListener);
    }

    protected abstract NumberFormatter createFormatter();

    /**
     * Returns the positions from the reference downward to min in descending order, then from one
     * step above it upward to max in ascending order, so the list as a whole is not sorted. For
     * example, min 3, max 17, reference 0 and step 5 add nothing on the way down and then 5, 10,
     * 15. With min -12 and max 7, the result is 0, -5, -10, 5.
     */
    protected List<Double> computeTicks(final double min, final double max,
                                        final double referenceTick, final double tickSpacing)
    {
        // A zero or negative step would keep the loops below from ever ending, so it is refused.
        if (tickSpacing <= 0) { throw new IllegalArgumentException(
                "bad tickspacing: " + tickSpacing); }

        final List<Double> labels = Lists.newArrayList();

        double refineRef = referenceTick;

        if (max < referenceTick)
        {
            // When the reference lies above the range, step down by whole spacings to the first
            // position at or below max. For example, max -7, reference 0 and step 5 give
            // ceil(7/5)*5 = 10, so counting starts at -10.
            final double temp = Math.ceil((referenceTick - max) / tickSpacing) *
                                tickSpacing;
            refineRef = referenceTick - temp;
        }
        for (double i = refineRef; i >= min; i -= tickSpacing)
        {
            labels.add(i);
        }

        // Start one step above the reference so the reference itself is not listed twice.
        refineRef = referenceTick + tickSpacing;

        if (min > referenceTick)
        {
            // When the reference lies below the range, jump up by whole spacings to the first
            // position at or above min. For example, min 3 and step 5 give 5.
            final double temp = Math.ceil((min - referenceTick) / tickSpacing) *
                                tickSpacing;
            refineRef = referenceTick + temp;
        }

        for (double i = refineRef; i <= max; i += tickSpacing)
        {
            labels.add(i);
        }

        return labels;
    }

    /**
     * Picks a round step for the visible range as 10^ceil(log10(range/n)), with n = 10 ticks
     * horizontally and 7 vertically, then divides it by 5 or 2 depending on how many steps fit.
     * Returns 1000.0 when no spectrum is loaded. For example, a vertical range of 250 gives 250/7
     * ≈ 35.7, so 100; 2.5 steps fit, which is within 3, so 50 is returned. A horizontal range of
     * 12 gives 1.2, so 10; 1.2 steps fit, so 2 is returned.
     */
    public static double computeTickSpacing(final ChartContext context, final boolean horizontal)
    {
        Preconditions.checkArgument(context != null);

        final GraphCanvas canvas = context.getCanvas();

        final GraphSettings settings = context.getSettings();

        final Spectrum2 spectrum = settings.getSpectrum();
        if (spectrum == null) { return 1000.0; }

        final int numOfTicks = horizontal ? 10 : 7;

        // Visible bounds are in points; each end is converted into the axis unit and the absolute
        // difference is kept, so a reversed axis still yields a positive range.
        final Rectangle2D visibleBounds = canvas.getVisibleBounds();
        double ppmRange;
        double tickSpacing;

        if (horizontal)
        {
            final Unit unit = settings.getXScale();
            final double start = spectrum.convert(Unit.PTS, unit, visibleBounds.getMinX());
            final double end = spectrum.convert(Unit.PTS, unit, visibleBounds.getMaxX());
            ppmRange = (Math.abs(end - start));
        }
        else
        {
            final UnitSystem unitSystem = settings.getYScale();
            final double start = spectrum.convert(UnitSystem.PTS, unitSystem, visibleBounds.getMinY());
            final double end = spectrum.convert(UnitSystem.PTS, unitSystem, visibleBounds.getMaxY());
            ppmRange = (Math.abs(end - start));
        }

        // A zero range makes the logarithm negative infinity, which ends as a spacing of 0; the
        // division below then gives NaN, so none of the branches change it.
        final int roundPow = (int) Math.ceil(Math.log(ppmRange / numOfTicks) / Math.log(10));

        tickSpacing = Math.pow(10, roundPow);

        final double divValue = ppmRange / tickSpacing;

        // This floors to 5 horizontally and 3 vertically.
        final double halNumOfTicks = (int) Math.floor(numOfTicks / 2.0);

        if (divValue <= 2)
        {
            tickSpacing /= 5;
        }
        else if (divValue <= halNumOfTicks)
        {
            tickSpacing /= 2;
        }
        else if (divValue > numOfTicks)
        {
            tickSpacing *= 10;
        }
        return tickSpacing;
    }
}
