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
     * Spans half the multiplet on each side of the center: half the line width, plus half the
     * J value for every proton that splits the definition, through its splits and its couplings.
     */
    @Override
    protected DoubleRange createAnnotation()
    {
        final SpinPosition position = getClusterId();
        final int ss = position.getSpinSystemIndex();
        final int sd = position.getSpinDefIndex();
        final BoundedSpinSystemCollection spinSystems = getSpinSystems();

        double halfSpanHz = spinSystems.getWidthSw(ss, sd) / 2.0;
        for (int split = 0; split < spinSystems.getSplitCount(ss, sd); split++)
        {
            halfSpanHz += spinSystems.getSplitFactor(ss, sd, split) * Math.abs(spinSystems.getSplitHz(ss, sd, split)) / 2.0;
        }
        for (int other : spinSystems.getCoupledIndices(ss, sd))
        {
            halfSpanHz += spinSystems.getProtons(ss, other) * Math.abs(spinSystems.getCoupling(ss, sd, other)) / 2.0;
        }

        final SimulationOverlay model = simulator.getModel();
        final double halfSpanPpm = halfSpanHz / model.getSimMagnetFrequency();
        final double center = computePpm();
        final Spectrum2 spectrum = model.getSpectrum();
        final double low = spectrum.convert(Unit.PPM, Unit.PTS, center - halfSpanPpm);
        final double high = spectrum.convert(Unit.PPM, Unit.PTS, center + halfSpanPpm);
        return new DoubleRange(Math.min(low, high), Math.max(low, high));
    }

    private BoundedSpinSystemCollection getSpinSystems()
    {
        return simulator.getModel().getSpinSystem();
    }
}
