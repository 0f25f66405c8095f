/*
 * Table cell showing a UUID in its standard string form, even under MINIMAL.
 */
package bratenia.ccma.app.cells;

import java.util.UUID;

class UuidTableCell extends StyledTableCell<UUID>
{
    public UuidTableCell() {
        super(true);
    }

    @Override
    protected String toText(UUID item) {
        return item.toString();
    }
}
