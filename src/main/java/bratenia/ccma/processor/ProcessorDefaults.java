package bratenia.ccma.processor;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.experiment.NumberRange;
import bratenia.utils.range.DoubleRange;

/**
 * Value ranges used by the processor.
 */
public final class ProcessorDefaults
{
    // constants
    public static final DoubleRange frequencyRange = Ranges.ALIAS_P;
    public static final NumberRange  phaseRange    = Ranges.ALIAS_B;

    /**
     * The lowest value is 0.0001 rather than 0, so the range excludes zero and stays strictly
     * positive up to 5000.
     */
    public static final DoubleRange  defaultLimits   = new DoubleRange(0.0001d, 5000.0000d);
    /**
     * Same bounds as defaultLimits, with the two trailing integer arguments passed to
     * NumberRange.ofDouble.
     */
    public static final NumberRange  defaultRangeSpec = NumberRange.ofDouble(0.0001d,5000.0000d,1,5);
    public static final DoubleRange intensityRange  = Ranges.RANGE_0_01_1000;
    public static final NumberRange widthRange      = Ranges.RANGE_0_01_1000_4;
    public static final NumberRange concRange       = Ranges.RANGE_UP_TO_X_G;
    
    /**
     * The zero and first order phase ranges are identical, symmetric around zero, with 2 and 2 as the
     * precision arguments.
     */
    public static final NumberRange zeroOrderRange  = NumberRange.ofDouble(-99999.00d, 99999.00d, 2, 2);
    public static final NumberRange firstOrderRange = NumberRange.ofDouble(-99999.00d, 99999.00d, 2, 2);
    
    
    /**
     * These refer to the same object as defaultLimits, not a copy.
     */
    public static final DoubleRange heightRange = ProcessorDefaults.defaultLimits;
    public static final DoubleRange profileSetup = ProcessorDefaults.defaultLimits;

    public static final DoubleRange ppmRange = Ranges.SIGNED_RANGE_999;
    
    public static final NumberRange formatter = Ranges.ALIAS_B;
    
    public static final NumberRange REGION_RANGE = Ranges.SIGNED_RANGE_1_5;
    public static final NumberRange DEFAULT_RANGE = REGION_RANGE;
    public static final NumberRange PPM_FORMAT = REGION_RANGE;
}
