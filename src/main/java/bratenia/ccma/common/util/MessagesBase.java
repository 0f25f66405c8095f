package bratenia.ccma.common.util;

import bratenia.ccma.model.math.ConverterBase;

/**
 * Base class of the message bundles of the library tools. The formatting helpers (printf, plural,
 * singular, pluralize) are those of {@link ConverterBase}.
 */
public abstract class MessagesBase extends ConverterBase {

    /**
     * Only subclasses holding the messages are created.
     */
    protected MessagesBase() {
        // Holds no state of its own; every formatting helper is inherited from ConverterBase.
        super();
    }
}
