/*
 * Shows the name string unchanged in a table cell.
 */
package bratenia.ccma.app.cells;

class NameCell extends StyledTableCell<String> {
	
	public NameCell() {
		super(true);
	}

	@Override
	protected String toText(String iValue) {
		return iValue;
	}
}
