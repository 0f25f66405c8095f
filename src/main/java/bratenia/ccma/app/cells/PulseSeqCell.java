/*
 * Shows the pulse sequence name; an empty string, not null, selects the unknown-sequence message.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.core.CommonMessages;

class PulseSeqCell extends StyledTableCell<String> {

    public PulseSeqCell() {
        super(false);
    }

    @Override
    protected String toText(String iValue) {
        return "".equals(iValue) ? CommonMessages.cmpTableUnknownPulseSeqText$ : iValue;
    }
}
