/*
 * Shows a formula's molar mass in the molecular-weight range format; a null or unknown formula
 * shows the unknown-weight message, so the molar mass is read only for known formulas.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.application.Ranges;

import java.text.Format;

class MolWeightCell extends StyledTableCell<Formula> {

	private final Format format = Ranges.MOLECULAR_WEIGHT_RANGE.createFormat();

	public MolWeightCell() {
        super(false);
	}

	@Override
	protected String toText(Formula iValue) {
		return (iValue == null || iValue.isUnknown())
				? CommonMessages.cmpTableUnknownMolWeightText$ : this.format.format(iValue.getMolarMass());
	}
}
