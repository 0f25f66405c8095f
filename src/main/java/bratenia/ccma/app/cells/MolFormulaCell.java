/*
 * Shows a formula string, replacing the formula name of the unknown meta compound with the
 * unknown-formula message.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.metacompound2.MetaCompound;

class MolFormulaCell extends StyledTableCell<String> {

	public MolFormulaCell() {
		super(false);
	}

	@Override
	protected String toText(String iValue) {
		if (MetaCompound.UNKNOWN.getFormulaName().equals(iValue))
			return CommonMessages.cmpTableUnknownMolForumlaText$;
		else
			return iValue.toString();
	}
}
