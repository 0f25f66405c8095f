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
    public static final NumberRange upToXRange      = Ranges.RANGE_UP_TO_X_G;
    
    /**
     * The left and right shift ranges are identical, symmetric around zero, with 2 and 2 as the
     * precision arguments.
     */
    public static final NumberRange leftShiftRange  = NumberRange.ofDouble(-99999.00d, 99999.00d, 2, 2);
    public static final NumberRange rightShiftRange = NumberRange.ofDouble(-99999.00d, 99999.00d, 2, 2);
    
    
    /**
     * This refers to the same object as defaultLimits, not a copy.
     */
    public static final DoubleRange defaultLimitsRef = ProcessorDefaults.defaultLimits;

    public static final DoubleRange signedRange = Ranges.SIGNED_RANGE_999_B;
    
    public static final NumberRange aliasRange = Ranges.ALIAS_B;
    
    public static final NumberRange signedRangeDefault = Ranges.SIGNED_RANGE_1_5;
}
