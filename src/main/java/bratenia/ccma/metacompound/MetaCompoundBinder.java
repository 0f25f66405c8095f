package bratenia.ccma.metacompound;

import bratenia.ccma.metacompound.io.MetaCompoundReader;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.utils.persist.Persister;

import java.nio.file.Path;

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

    /** Reads the compound file; returns null if it cannot be read. */
    public MetaCompound load(final Path path) {
        return readFile(path);
    }

    /** Writes the compound file; returns false if it cannot be written. */
    public boolean save(final MetaCompound compound, final Path path) {
        return writeFile(compound, path);
    }
}
