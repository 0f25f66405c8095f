/*
 * Reads and writes PeakClusterSource objects through the inherited Persister, which is set up with
 * CompoundBean and lenient mode. Each public method here only passes the call to one inherited
 * read or write method under another name, and adds no checks of its own.
 */
package bratenia.ccma.compound.format;

import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.compound.model.CompoundBean;
import bratenia.utils.persist.Persister;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

public final class CompoundFormat extends Persister<PeakClusterSource> {

    public CompoundFormat() {
        super(CompoundBean.class);
        // Lenient mode is turned on here, while UpdateSetFormat turns it off; Persister decides
        // what the flag relaxes.
        setLenient(true);
    }

    /** @see #readStream(InputStream) */
    public PeakClusterSource parse(InputStream stream) {
        return readStream(stream);
    }

    /** @see #readBytes(byte[]) */
    public PeakClusterSource parse(byte[] data) {
        return readBytes(data);
    }

    /** @see #readAll(List) */
    public List<PeakClusterSource> parseAll(List<InputStream> streams) {
        return readAll(streams);
    }

    /** @see #readFile(Path) */
    public PeakClusterSource read(Path file) {
        return readFile(file);
    }

    /** @see #toBytes(Object) */
    public byte[] serialize(PeakClusterSource compound) {
        return toBytes(compound);
    }

    /** @see #writeFile(Object, Path) */
    public boolean export(PeakClusterSource compound, Path file) {
        return writeFile(compound, file);
    }
}
