/*
 * Shows the author string in a table cell exactly as given.
 */
package bratenia.ccma.app.cells;

class AuthorCell extends StyledTableCell<String> {

	public AuthorCell() {
		super(false);
	}

	@Override
	protected String toText(String iValue) {
		return iValue;
	}
}
