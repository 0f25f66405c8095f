package bratenia.ccma.simulator;

import bratenia.ccma.experiment.NumberRange;
import bratenia.utils.range.DoubleRange;

/**
 * Constant values of the simulator module.
 */
public final class SimulatorConstants
{
    /** The range of ppm values. */
    public static final NumberRange ppmRange = NumberRange.ofDouble(-200.0, 200.0, 2, 2);

    /** The range of spectrum intensities. */
    public static final DoubleRange intensityRange = new DoubleRange(0.0, 5000.0);
}
