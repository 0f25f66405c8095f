/*
 * Base for text fields that hold a number limited by a NumberRange. Each range change does two
 * things: it resets an invalid text to the subclass's default value, and it sizes the preferred
 * column count from the range's digits. ModelAwareConverter gives converters the owner's current
 * range and a matching NumberFormat, rebuilding the format when the range instance changes.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.ui.binding.UniqueObjectProperty;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.beans.property.ObjectProperty;

public abstract class NumberFieldBase<T> extends ValidatedTextField<T>
{
    private final ObjectProperty<NumberRange> model = new UniqueObjectProperty<NumberRange>()
    {
        @Override
        protected void invalidated()
        {
            // During construction no converter exists yet, so the first range set only sizes the
            // columns.
            if (getConverter() != null && !isTextValid())
            {
                // Reset to the default value only when the current one is not valid
                NumberFieldBase.this.setValue((T) defaultValue());
            }

            // The range decides how many columns the field needs
            NumberFieldBase.this.updateColumnCount();
        }
    };

    protected NumberFieldBase(NumberRange range)
    {
        // A null range fails here with NullPointerException.
        Preconditions.checkNotNull(range);

        this.model.set(range);
    }

    protected NumberFieldBase(NumberRange range, T value)
    {
        this(range);

        initialize(value);
    }

    public final ObjectProperty<NumberRange> modelProperty()
    {
        return model;
    }

    // ========================================================
    // **************** Private Utility Methods ***************
    // ========================================================

    private void updateColumnCount()
    {
        NumberRange range = model.get();

        if (range != null)
        {
            // For range -250..99 with 2 fraction digits, this gives 1 + 3 + 2 = 6 columns.
            setPrefColumnCount(1 + countDigits(range) + range.getMaxFractionDigits());
        }
    }

    private int countDigits(NumberRange range)
    {
        // intValue drops fractions, so a range of 0.5..0.9 takes the 0..0 case and counts one
        // digit.
        final int minAbs = Math.abs(range.getMin().intValue());
        final int maxAbs = Math.abs(range.getMax().intValue());

        int digitCount;

        // A range of 0 to 0 has only one digit
        if (minAbs == 0 && maxAbs == 0)
        {
            digitCount = 1;
        }
        else
        {
            if (minAbs > maxAbs)
            {
                // The larger magnitude decides: 250 gives floor(2.39...) + 1 = 3 digits.
                digitCount = (int) Math.floor(Math.log10(minAbs)) + 1;
            }
            else
            {
                digitCount = (int) Math.floor(Math.log10(maxAbs)) + 1;
            }
        }

        return digitCount;
    }

    // =============================================
    // **************** Inner Classes **************
    // =============================================

    public static abstract class ModelAwareConverter<T> extends ValueConverter<T>
    {
        private NumberRange model;
        private NumberFormat format;

        protected ModelAwareConverter()
        {
            // Do nothing
        }

        protected final NumberRange getModel()
        {
            syncWithModel();
            return model;
        }

        protected final NumberFormat getFormat()
        {
            syncWithModel();
            return format;
        }

        private void syncWithModel()
        {
            NumberRange range = ((NumberFieldBase<?>)getOwner()).model.get();
            // Ranges are compared by identity, so only a new range instance rebuilds the format.
            // After another range is set on the field, the next getModel or getFormat call
            // recreates the format.
            if (model != range)
            {
                model = range;
                format = range.createFormat();
            }
        }
    }
}
