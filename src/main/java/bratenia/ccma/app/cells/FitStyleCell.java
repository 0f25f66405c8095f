/*
 * Shows a fit style's display name centered; a null fit style shows the unknown-fit-style message
 * instead of reading a display name.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compound.FitStyle;

import javafx.geometry.Pos;

class FitStyleCell extends StyledTableCell<FitStyle> {

	public FitStyleCell() {
		super(false);
		setAlignment(Pos.BASELINE_CENTER);
	}

	@Override
	protected String toText(FitStyle iValue) {
		return iValue == null ? CommonMessages.cmpTableUnknownFitStyleText$ : iValue.getDisplayName();
	}
}
