/*
 * Formats a magnet frequency with the conditional-range number format, with minimum fraction
 * digits forced to zero. The constructor casts that format to NumberFormat, so the range's
 * createFormat must return one.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.application.Ranges;

import java.text.Format;
import java.text.NumberFormat;

class MagnetFreqCell extends StyledTableCell<Double> {

	private final Format format = Ranges.CONDITIONAL_RANGE.createFormat();

	MagnetFreqCell() {
		super(false);
		((NumberFormat) this.format).setMinimumFractionDigits(0);
	}

	@Override
	protected String toText(Double iValue) {
		return this.format.format(iValue);
	}
}
