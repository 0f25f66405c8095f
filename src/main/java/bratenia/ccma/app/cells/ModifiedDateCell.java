/*
 * Formats modified times, given as epoch milliseconds, with one date format shared by every cell
 * of this class.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.log.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class ModifiedDateCell extends StyledTableCell<Long> {

	private static DateFormat formatter;

	static {

		// Get the custom format if it exists
		String fmt = Prefs.getString("platform.compoundtable.dateformat");
		// This marker selects the built-in pattern from the messages.
		if ("** use hardcoded default **".equals(fmt)) {
			formatter = new SimpleDateFormat(CommonMessages.cmpTableDateFormat$);
		} else {
			SimpleDateFormat dateformat = null;
			// A malformed pattern throws IllegalArgumentException, and a missing preference (null)
			// throws NullPointerException; either is logged and the built-in pattern is used.
			try {
				dateformat = new SimpleDateFormat(fmt);
			} catch (Throwable ignored) {
				Log.logObject("Warning: bad date format: " + fmt);
				dateformat = new SimpleDateFormat(CommonMessages.cmpTableDateFormat$);
			}
			formatter = dateformat;
		}
	}

	private final Date date = new Date();

	public ModifiedDateCell() {
		super(true);
	}

	@Override
	protected String toText(Long iTime) {
		// The Date is reused and overwritten by each call.
		date.setTime(iTime);
		return formatter.format(date);
	}
}
