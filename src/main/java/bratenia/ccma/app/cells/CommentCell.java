/*
 * Shows a compound's comment string unchanged in a table cell.
 */
package bratenia.ccma.app.cells;

class CommentCell extends StyledTableCell<String> {
	
    public CommentCell() {
        super(false);
    }

    @Override
    protected String toText(String iValue) {
        return iValue;
    }
}
