/*
 * Shows a CCID centered in its column, replacing the -1 marker with the unknown-CCID message; 42
 * shows "42".
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.core.CommonMessages;

import javafx.geometry.Pos;

class CcidCell extends StyledTableCell<Long> {

	public CcidCell() {
		super(false);
		setAlignment(Pos.BASELINE_CENTER);
	}

	@Override
	protected String toText(Long iValue) {
		return iValue == -1 ? CommonMessages.cmpTableUnknownCCIDText$ : iValue.toString();
	}
}
