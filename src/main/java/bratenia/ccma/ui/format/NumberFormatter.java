package bratenia.ccma.ui.format;

import java.text.DecimalFormat;

/**
 * A decimal format whose number of fraction digits follows a reference value, such as the
 * spacing of axis ticks or the size of a pixel: it shows as many digits as it takes to tell two
 * values that far apart, within given bounds. Grouping is not used.
 */
public final class NumberFormatter extends DecimalFormat {

    private final int minDigits;

    private final int maxDigits;

    /**
     * A formatter that shows up to six fraction digits until a reference value is given.
     */
    public NumberFormatter() {
        this(0, 6);
    }

    /**
     * @param minDigits the fewest fraction digits shown
     * @param maxDigits the most fraction digits shown
     */
    public NumberFormatter(int minDigits, int maxDigits) {
        // A negative minimum, or a maximum below the minimum, is refused, so the clamp in
        // setFractionDigits always has a nonempty range.
        if (minDigits < 0 || maxDigits < minDigits) {
            throw new IllegalArgumentException("bad fraction digit bounds: " + minDigits + ", " + maxDigits);
        }
        this.minDigits = minDigits;
        this.maxDigits = maxDigits;
        setGroupingUsed(false);
        setMinimumFractionDigits(minDigits);
        setMaximumFractionDigits(maxDigits);
    }

    /**
     * Shows exactly the given number of fraction digits, kept within the bounds.
     */
    public void setFractionDigits(int digits) {
        // With bounds 0..6, nine digits give 6 and -2 give 0.
        final int clamped = Math.max(minDigits, Math.min(maxDigits, digits));
        setMinimumFractionDigits(clamped);
        setMaximumFractionDigits(clamped);
    }

    /**
     * Shows the digits needed to tell apart two values the given distance apart; for example a
     * reference of 0.05 gives two fraction digits. Zero, infinite and NaN references are ignored.
     */
    public void setReferenceValue(double reference) {
        final double magnitude = Math.abs(reference);
        if (magnitude > 0 && !Double.isInfinite(magnitude) && !Double.isNaN(magnitude)) {
            // A reference of 0.05 gives -log10 of 1.30 and a ceiling of 2. A reference of 0.01
            // gives exactly 2. A reference of 250 gives -2, which is clamped to the minimum.
            setFractionDigits((int) Math.ceil(-Math.log10(magnitude)));
        }
    }
}
