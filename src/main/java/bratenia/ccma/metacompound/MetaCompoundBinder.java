package bratenia.ccma.metacompound;

import bratenia.ccma.metacompound.io.MetaCompoundReader;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.utils.persist.Persister;

/**
 * MetaCompoundBinder is a Persister for MetaCompound objects
 */
public final class MetaCompoundBinder extends Persister<MetaCompound> {
    /**
     * Instantiates a new MetaCompoundBinder.
     */
    public MetaCompoundBinder() {
        // Objects are read through MetaCompoundReader rather than being bound directly to
        // MetaCompound.
        super(MetaCompoundReader.class);
    }
}
