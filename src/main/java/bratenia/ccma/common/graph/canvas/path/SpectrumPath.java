package bratenia.ccma.common.graph.canvas.path;

import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.core.view.graph.plot.SpectrumWidget;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.spectrum.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.LineCacheListener;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.range.DoubleRange;

/**
 * The simulated spectrum: the lines of every spin system of the simulation, each scaled by the
 * system's intensity (standardized, turned into data points), summed on the points of the spectrum.
 */
public final class SpectrumPath extends AbstractPathWidget implements SpectrumWidget {

    private final Simulator simulator;

    /**
     * Null means stale. The next getModel call rebuilds it.
     */
    private LineView cachedLine = null;

    private final StateListener simulationListener;

    private final LineCacheListener linesListener;

    public SpectrumPath(final Simulator simulator) {
        super(simulator);
        this.simulator = simulator;
        setLineId(SimulationOverlay.LineKind.SIM_LINE_ID);
        final SimulationOverlay model = simulator.getModel();
        // Any simulation, magnet frequency or spectrum change drops the cached line.
        simulationListener = event -> requestRefresh();
        model.addStateListener(simulationListener, SimulationOverlay.ChangeKind.SIMULATION,
                SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ, GraphSettings.ChangeKind.SPECTRUM);
        linesListener = new LineCacheListener() {
            @Override
            public void onLineInvalidated(final int spinsys) {
                requestRefresh();
            }

            @Override
            public void onInvalidatedAll() {
                requestRefresh();
            }
        };
        model.getSpinLinesCache().addListener(linesListener);
    }

    @Override
    public void dispose() {
        final SimulationOverlay model = simulator.getModel();
        // Removed before super.dispose so the model no longer calls back into a disposed widget.
        model.removeStateListener(simulationListener);
        model.getSpinLinesCache().removeListener(linesListener);
        super.dispose();
    }

    @Override
    protected void requestRefresh() {
        // The cache is cleared before the refresh is requested, so the redraw rebuilds the line
        // rather than reusing the old one.
        cachedLine = null;
        super.requestRefresh();
    }

    @Override
    public LineView getModel(final DoubleRange notUsed) {
        if (cachedLine == null) {
            final SimulationOverlay model = simulator.getModel();
            // Stays null if there are no spin systems or no system adds a line.
            double[] sum = null;
            final BoundedSpinSystemCollection systems = model.getSpinSystem();
            if (systems != null) {
                // The system count comes from the lines cache, not from the collection.
                for (int index = 0; index < model.getSpinLinesCache().getSpinSystemCount(); index++) {
                    sum = addSystemLine(model, index, sum);
                }
            }
            cachedLine = new ArrayProfile(sum);
        }
        return cachedLine;
    }

    /**
     * Adds the line of one spin system to a sum: every transition of the system's stick spectrum,
     * scaled by the system's standardized intensity in data points, drawn as a peak of its spin
     * definition's width on the points of the spectrum.
     *
     * @param model the simulation
     * @param spinSystem index of the spin system
     * @param sum the sum so far, or null to start one
     * @return the sum with the system's line added; the unchanged sum if there is no spectrum or
     *         line
     */
    public static double[] addSystemLine(final SimulationOverlay model, final int spinSystem, final double[] sum) {
        final Spectrum2 spectrum = model.getSpectrum();
        final Spectrum lines = model.getSpinLinesCache().getLines(spinSystem);
        if (spectrum == null || lines == null) {
            return sum;
        }
        // Worked example: intensity 0.5 at 4 points per si gives scale 2.0, so a transition of
        // intensity 0.25 gets height 0.5.
        final double scale = model.getSpinSystem().getIntensity(spinSystem) * spectrum.getPtsPerSi();
        // A non-null sum is added to in place and returned, so the caller's array is changed.
        final double[] result = sum == null ? new double[spectrum.getPointCount()] : sum;
        for (int level = 0; level < lines.getLevelCount(); level++) {
            final double width = lines.getWidth(level);
            for (int transition = 0; transition < lines.getTransitionCount(level); transition++) {
                final double height = scale * lines.getIntensity(level, transition);
                final double position = lines.getEnergy(level, transition);
                // Every peak is evaluated at every point, so the cost is points times transitions
                // for each system.
                for (int point = 0; point < result.length; point++) {
                    result[point] += RangeFactory.evaluatePeak(point, height, position, width);
                }
            }
        }
        return result;
    }
}
