/*
 * Formats numbers with a fixed count of fraction digits chosen from a context object given to the
 * constructor or to setValue. precisionFor maps the object to a count: a Number gives its integer
 * value clamped to 0..99, a CompoundResult instance or the CompoundResult class gives 4, and the
 * listed constants of ConcentrationUnit, UnitSystem and Unit each give their own count. Anything
 * else, including null, gives 0. setValue sets the minimum and maximum fraction digits to that
 * same count, so every output shows exactly that many decimals.
 */
package bratenia.ccma.ui.format;

import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.utils.ObjectUtils;

import java.text.DecimalFormat;

/**
 * <p>A decimal format for controlling number precision by object type. 
 * Covers domain-specific types with known precision requirements.
 * Context-based precision is also supported using generic object assignment,
 * via {@link #setValue(Object)}.
 * </p>
 * <p>Grouping is not supported.
 * </p>
 */
public final class PrecisionFormat extends DecimalFormat {

    private Object value = null;
    
    public PrecisionFormat(Object value) {
        setValue(value);
        setGroupingUsed(false);
    }

    public void setValue(Object newObj) {
        // When the new object equals the current one by ObjectUtils.areEqual, the digit settings
        // are left as they are.
        if (!ObjectUtils.areEqual(newObj, value)) {
            final int precision = precisionFor(newObj);
            assert (precision >= 0);
            value = newObj;
            // Equal minimum and maximum fix the digits: with precision 2, 3.14159 formats as
            // "3.14" and 3 as "3.00".
            this.setMinimumFractionDigits(precision);
            this.setMaximumFractionDigits(precision);
        }
    }
    
    /**
     * Determines precision based on the value object. Encapsulates all
     * domain-specific formatting.
     */
    private static int precisionFor(Object value) {
        int precision = 0;
        if (value instanceof Number) {
            Number n = (Number) value;
            // An Integer 7 gives 7, -3 gives 0, 150 gives 99, and a Double 2.9 truncates through
            // intValue to 2.
            precision = Math.min(99, Math.max(0, n.intValue()));
        }
        else if (value instanceof CompoundResult || value == CompoundResult.class ) {
            precision = 4;
        }
        else if (value instanceof ConcentrationUnit) {
            ConcentrationUnit units = (ConcentrationUnit) value;
            switch (units) {
                case MMOL_PER_LITRE: 
                    precision = 4; break;
                case MG_PER_DLITRE: 
                    precision = 4; break;
                case MICROMOL_PER_LITRE: 
                    precision = 1; break;
                // Constants not listed here keep the starting precision of 0.
                default: break;
            }
        }
        else if (value instanceof UnitSystem) {
            UnitSystem system = (UnitSystem) value;
            switch (system) {
                case SI: 
                    precision = 5; break;
                case NI: 
                    precision = 3; break;
                case PTS: 
                    precision = 2; break;
                default: break;
            }
        }
        else if (value instanceof Unit) {
            Unit spectrumUnits = (Unit) value;
            switch (spectrumUnits) {
                case PPM: 
                    precision = 5; break;
                case HZ: 
                    precision = 2; break;
                case PTS: 
                    precision = 1; break;
                default: break;
            }
        }
        return precision;
    }

}
