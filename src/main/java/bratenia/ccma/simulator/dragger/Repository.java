package bratenia.ccma.simulator.dragger;

import bratenia.ccma.a.c.c.valuelabel.ClusterAdapter;
import bratenia.ccma.common.model.spinsystem.SpinPosition;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.range.DoubleRange;

/**
 * Cluster of the spin navigator for one spin definition: it sits at the definition's center, and
 * its annotation spans the definition's first-order multiplet.
 */
public final class Repository extends ClusterAdapter<SpinPosition>
{
    private final Simulator simulator;

    /**
     * @param simulator        the simulator whose spin systems hold the definition
     * @param spinSystemIndex  index of the spin system
     * @param spinDefIndex     index of the spin definition in that system
     */
    public Repository(final Simulator simulator, final int spinSystemIndex, final int spinDefIndex)
    {
        super(simulator, new SpinPosition(spinSystemIndex, spinDefIndex));
        this.simulator = simulator;
    }

    @Override
    protected double computePpm()
    {
        final SpinPosition position = getClusterId();
        return getSpinSystems().getCenterPpm(position.getSpinSystemIndex(), position.getSpinDefIndex());
    }

    /**
     * Spans the multiplet's lines, in points, as a peak cluster's annotation spans its peaks: six
     * line widths on each side of the center, plus half the J value for every proton that splits
     * the definition, through its splits and its couplings (Hz in ppm at the frequency of the
     * spectrum the lines are drawn on).
     */
    @Override
    protected DoubleRange createAnnotation()
    {
        final SpinPosition position = getClusterId();
        final int ss = position.getSpinSystemIndex();
        final int sd = position.getSpinDefIndex();
        final BoundedSpinSystemCollection spinSystems = getSpinSystems();

        // Worked example: width 1 Hz gives 6 Hz; a split with factor 2 and 7 Hz adds 2 * 7 / 2 = 7
        // Hz; a coupling of -6 Hz to a definition of 3 protons adds 3 * 6 / 2 = 9 Hz. That is 22
        // Hz in all, or 22 / 400 = 0.055 ppm at a magnet frequency of 400.
        double halfSpanHz = 6.0 * spinSystems.getWidthSw(ss, sd);
        for (int split = 0; split < spinSystems.getSplitCount(ss, sd); split++)
        {
            // The absolute value is taken because a negative J widens the multiplet as much as a
            // positive one.
            halfSpanHz += spinSystems.getSplitFactor(ss, sd, split) * Math.abs(spinSystems.getSplitHz(ss, sd, split)) / 2.0;
        }
        for (int other : spinSystems.getCoupledIndices(ss, sd))
        {
            halfSpanHz += spinSystems.getProtons(ss, other) * Math.abs(spinSystems.getCoupling(ss, sd, other)) / 2.0;
        }

        final SimulationOverlay model = simulator.getModel();
        final double halfSpanPpm = halfSpanHz / model.getSpectrum().getMagnetFrequency();
        final double center = computePpm();
        final Spectrum2 spectrum = model.getSpectrum();
        final double low = spectrum.convert(Unit.PPM, Unit.PTS, center - halfSpanPpm);
        final double high = spectrum.convert(Unit.PPM, Unit.PTS, center + halfSpanPpm);
        // The ppm to points conversion may reverse the order, so the bounds are sorted.
        return new DoubleRange(Math.min(low, high), Math.max(low, high));
    }

    private BoundedSpinSystemCollection getSpinSystems()
    {
        return simulator.getModel().getSpinSystem();
    }
}
