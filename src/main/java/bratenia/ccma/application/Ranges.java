/*
 * Holds shared numeric ranges as static constants, built once when the class is first loaded.
 * Several depend on other classes at that moment: CONDITIONAL_RANGE reads activation and
 * XFORM_HALFWINDOW_MIN reads a preference, so both must be ready before Ranges is first touched.
 * Many constants are aliases of one object, and the declarations must stay ordered so each alias
 * follows its source.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.Formula;
import bratenia.utils.range.DoubleRange;

/**
 * Repository of canned ranges: {@code NumberRange}s with display precision
 * and plain {@code DoubleRange}s.
 */
@SuppressWarnings("PMD.TooManyFields")
public final class Ranges {

    /**
     * A separate object from SIGNED_RANGE_999 with the same bounds; the signed aliases further
     * down all point at SIGNED_RANGE_999, not at this one.
     */
    public static final DoubleRange WIDE_SIGNED_RANGE           = new DoubleRange(-999, 999);

    public static final NumberRange SIGNED_RANGE_1_5            = NumberRange.ofDouble(-999, 999, 1, 5);

    public static final NumberRange RANGE_273_333               = NumberRange.ofDouble(273, 333, 2, 2);

    public static final NumberRange PH_VALUE_RANGE              = NumberRange.ofDouble(PhValue.MINIMUM.getValue(),
                                                                  PhValue.MAXIMUM.getValue(), 2, 2);

    /**
     * Should this be in the Expt model?
     */
    public static final NumberRange RANGE_0_14                  = NumberRange.ofDouble(0, 14, 2, 2);

    public static final DoubleRange RANGE_15_2000               = new DoubleRange(15, 2000);

    /**
     * Benchtop-restricted installs cap the upper bound at 150, while others take 2000 from
     * RANGE_15_2000; the choice is made once at class load.
     */
    public static final NumberRange CONDITIONAL_RANGE           = Activation.getInstance().isBenchtopRestricted()
                                                                  ? NumberRange.ofDouble(RANGE_15_2000.lowerValue().doubleValue(), 150, 2, 2)
                                                                  : NumberRange.ofDouble(RANGE_15_2000.lowerValue().doubleValue(),
                                                                  RANGE_15_2000.upperValue().doubleValue(), 2, 2);

    /**
     * Starts at 1, so zero and negative values lie outside it.
     */
    public static final NumberRange POSITIVE_LONG_RANGE         = NumberRange.ofLong(1, Long.MAX_VALUE);

    public static final NumberRange FORMULA_INPUT_RANGE         = NumberRange.ofDouble(Formula.RANGE.lowerValue().doubleValue(),
                                                                  Formula.RANGE.upperValue().doubleValue(), 4, 4);

    /**
     * Input range matching {@code Concentration.RANGE}.
     */
    public static final NumberRange CONCENTRATION_INPUT_RANGE   = NumberRange.ofDouble(Concentration.RANGE.lowerValue().doubleValue(),
                                                                  Concentration.RANGE.upperValue().doubleValue(), 0, 4);

    public static final NumberRange RANGE_0_999999              = NumberRange.ofDouble(0, 999999, 1, 6);

    /**
     * The DoubleRange and the NumberRange here are built separately from literal bounds, so
     * changing one pair of bounds does not change the other.
     */
    public static final DoubleRange RANGE_0_01_1000             = new DoubleRange(0.01, 1000);
    public static final NumberRange RANGE_0_01_1000_4           = NumberRange.ofDouble(0.01, 1000, 1, 4);

    public static final DoubleRange RANGE_0_5000                = new DoubleRange(0, 5000);
    public static final NumberRange RANGE_0_5000_5              = NumberRange.ofDouble(0, 5000,
                                                                  1, 5);

    public static final DoubleRange SIGNED_RANGE_999            = new DoubleRange(-999, 999);

    public static final NumberRange SIGNED_INPUT_RANGE          = SIGNED_RANGE_1_5;

    /**
     * Lower and upper bounds are both 0, so zero is the only value inside.
     */
    public static final NumberRange ZERO_RANGE                  = NumberRange.ofDouble(0, 0, 1, 4);

    /**
     * The preference is passed through clamp on the range 1e-7 to 1000 once at class load, so
     * later preference changes do not reach this constant.
     */
    public static final double XFORM_HALFWINDOW_MIN             = new DoubleRange(1e-7, 1000)
                                                                    .clamp(Prefs.getDouble("platform.library.xform.halfwindow.min"));

    public static final DoubleRange ALT_RANGE_0_01_1000         = new DoubleRange(0.01, 1000);

    /**
     * From the smallest positive float (Float.MIN_VALUE) to the largest float (Float.MAX_VALUE).
     */
    public static final DoubleRange FLOAT_RANGE                 = new DoubleRange(Float.MIN_VALUE, Float.MAX_VALUE);


    public static final NumberRange ALT_INPUT_RANGE_0_01_1000   = NumberRange.ofDouble(ALT_RANGE_0_01_1000.lowerValue().doubleValue(),
                                                                  ALT_RANGE_0_01_1000.upperValue().doubleValue(), 2, 2);

    /**
     * An alias must be declared after the constant it names, because Java rejects a simple-name
     * forward reference in a static initializer.
     */
    public static final DoubleRange SIGNED_RANGE                = SIGNED_RANGE_999;

    /**
     * A tenth of the upper concentration bound.
     */
    public static final double CONCENTRATION_TENTH              = Concentration.RANGE.upperValue() * 0.1;

    /**
     * The upper bound is CONCENTRATION_TENTH: if Concentration.RANGE ended at 100, this range
     * would run from 0.0001 to 10.
     */
    public static final DoubleRange SMALL_CONCENTRATION_RANGE   = new DoubleRange(0.0001, CONCENTRATION_TENTH);
    public static final NumberRange SMALL_CONCENTRATION_INPUT_RANGE = NumberRange.ofDouble(0.0001,
                                                                  CONCENTRATION_TENTH, 0, 4);

    /**
     * Runs from 1e-6 to 1000.
     */
    public static final NumberRange RANGE_1E6                   = NumberRange.ofDouble(1e-6, 1000, 2, 6);

    public static final DoubleRange ALT_RANGE_ALIAS             = ALT_RANGE_0_01_1000;

    public static final NumberRange ALT_ALIAS_INPUT_RANGE       = NumberRange.ofDouble(ALT_RANGE_ALIAS.lowerValue().doubleValue(),
                                                                  ALT_RANGE_ALIAS.upperValue().doubleValue(), 2, 2);

    public static final NumberRange MOLECULAR_WEIGHT_RANGE      = NumberRange.ofDouble(Formula.RANGE.lowerValue().doubleValue(),
                                                                  Formula.RANGE.upperValue().doubleValue(), 2, 2);

    /**
     * Magnet frequencies (MHz) that a simulation may use.
     */
    public static final DoubleRange SIMULATION_FREQUENCY        = RANGE_15_2000;

    public static final DoubleRange RANGE_4_68_4_88             = new DoubleRange(4.68,
                                                                  4.88);

    /**
     * The water region (ppm), left out of binning and fits by default.
     */
    public static final DoubleRange RANGE_PH                    = RANGE_4_68_4_88;

    /**
     * pH input, the same object as PH_VALUE_RANGE.
     */
    public static final NumberRange RANGE_PH_VALUE              = PH_VALUE_RANGE;

    /**
     * Two-digit display of pH values, the same object as RANGE_0_14.
     */
    public static final NumberRange RANGE_OPTICAL_B_2           = RANGE_0_14;

    /**
     * Chemical shift indicator concentrations (mM), up to a tenth of the upper concentration bound.
     */
    public static final DoubleRange RANGE_UP_TO_X_D             = SMALL_CONCENTRATION_RANGE;
    /**
     * Both names alias SMALL_CONCENTRATION_INPUT_RANGE, so all three are the same object and
     * compare equal with ==.
     */
    public static final NumberRange RANGE_UP_TO_X_G             = SMALL_CONCENTRATION_INPUT_RANGE;
    public static final NumberRange CSI_CONCENTRATION_RANGE     = SMALL_CONCENTRATION_INPUT_RANGE;

    /**
     * Signed positions (ppm) and their input.
     */
    public static final DoubleRange RANGE_P                     = SIGNED_RANGE_999;
    /**
     * ALIAS_P reaches SIGNED_RANGE_999 through SIGNED_RANGE, so it is the same object as RANGE_P;
     * ALIAS_B is SIGNED_RANGE_1_5 through SIGNED_INPUT_RANGE.
     */
    public static final DoubleRange ALIAS_P                     = SIGNED_RANGE;
    public static final NumberRange ALIAS_B                     = SIGNED_INPUT_RANGE;

    /**
     * Line widths (Hz) and their input.
     */
    public static final DoubleRange HZ_WIDTH_RANGE              = ALT_RANGE_0_01_1000;
    /**
     * ALIAS_T chains through ALT_RANGE_ALIAS to ALT_RANGE_0_01_1000, the same object as
     * HZ_WIDTH_RANGE.
     */
    public static final DoubleRange ALIAS_T                     = ALT_RANGE_ALIAS;
    /**
     * RANGE_FROM_T is a NumberRange built separately from the same bounds, while RANGE_FROM_B and
     * RANGE_LINE_WIDTH share the single ALT_INPUT_RANGE_0_01_1000 object.
     */
    public static final NumberRange RANGE_FROM_T                = ALT_ALIAS_INPUT_RANGE;
    public static final NumberRange RANGE_FROM_B                = ALT_INPUT_RANGE_0_01_1000;
    public static final NumberRange RANGE_LINE_WIDTH            = ALT_INPUT_RANGE_0_01_1000;

    /**
     * Target line widths (Hz) of the shim correction.
     */
    public static final DoubleRange SHIM_TARGET_LIMIT           = ALT_RANGE_0_01_1000;
    /**
     * Shares the line-width input object with RANGE_LINE_WIDTH and RANGE_FROM_B.
     */
    public static final NumberRange SHIM_TARGET_RANGE           = ALT_INPUT_RANGE_0_01_1000;

}
