package bratenia.ccma.core.nls;

import bratenia.ccma.model.math.ConverterBase;

/**
 * Base class of the message bundles of the core modules. The formatting helpers (printf, plural, singular,
 * pluralize) are those of {@link ConverterBase}.
 */
public abstract class BaseMessages extends ConverterBase {

    /**
     * Only subclasses holding the messages are created.
     */
    protected BaseMessages() {
        super();
    }
}
