/*
 * Holds a parsed compound library: a validated copy of the library metadata plus its compounds,
 * keyed and iterated in ascending CCID order. build reassembles the flat, file-ordered part list
 * from the parser into this tree. It attaches each compound to the library, each cluster to the
 * most recent compound, and each peak to the most recent cluster. Once the whole list has been
 * consumed, it marks every compound's flag. The metadata getters delegate to the private
 * LibraryData copy.
 */
package bratenia.ccma.library;

import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

/**
 *
 * Represents a compound library, with all its internal compounds, clusters, and peaks.
 *
 */
public class CompoundLibrary implements Iterable<Compound> {

    /**
     * Keyed by CCID, so iteration, and with it the copy constructor and build's final pass, visits
     * compounds in ascending CCID order.
     */
    private final SortedMap<Long, Compound> compounds;
    private LibraryData libraryData;

    public CompoundLibrary(final LibraryData pData) {
        compounds = Maps.newTreeMap();
        libraryData = new LibraryData();
        if (pData == null) {
            throw new IllegalArgumentException("received null argument");
        }
        // Stores a field-by-field copy, so later setter calls on pData don't reach the library; if
        // the copy is invalid, construction fails.
        libraryData = new LibraryData(pData);
        if (!libraryData.isValid()) {
            throw new IllegalArgumentException(
                    "can't construct a library with an invalid libraryData_ object");
        }
    }

    public CompoundLibrary(final CompoundLibrary pCompoundLibrary) {
        compounds = Maps.newTreeMap();
        libraryData = new LibraryData();
        if (pCompoundLibrary == null) {
            throw new IllegalArgumentException("received null argument");
        }

        // Unlike the other constructor, this one doesn't re-check validity; each compound is
        // rebuilt through copyCompound so that it belongs to the new library rather than to the
        // source.
        libraryData = new LibraryData(pCompoundLibrary.libraryData);
        for (final Compound c : pCompoundLibrary) {
            addCompound(copyCompound(c));
        }

    }

    /**
     * Static constructor for building CompoundLibrary objects
     */
    public static final CompoundLibrary build(final List<Object> pObjectParts) {
        // Order matters: LibraryData must come first, and each ClusterData or PeakData must follow
        // a CompoundData or ClusterData. Otherwise a null library, compound or cluster is
        // dereferenced, the exception is caught below, and null is returned.
        if (pObjectParts == null || pObjectParts.isEmpty()) {
            throw new IllegalArgumentException();
        }

        CompoundLibrary library = null;
        Compound currentCompound = null;
        Cluster currentCluster = null;

        // go through the pObjectParts in forward order, since they're in XML file order.
        // this will put them back together correctly.
        try {
            for (final Object part : pObjectParts) {
                if (part instanceof LibraryData) {
                    // A second LibraryData is only rejected when assertions are enabled.
                    assert library == null;
                    final LibraryData data = (LibraryData) part;
                    library = new CompoundLibrary(data);
                }
                else if (part instanceof CompoundData) {
                    final CompoundData data = (CompoundData) part;
                    currentCompound = library.createCompound(data);
                    library.addCompound(currentCompound);
                }
                else if (part instanceof ClusterData) {
                    final ClusterData data = (ClusterData) part;
                    currentCluster = currentCompound.createCluster(data);
                    currentCompound.addCluster(currentCluster);
                }
                else if (part instanceof PeakData) {
                    final PeakData data = (PeakData) part;
                    currentCluster.addPeak(currentCluster.createPeak(data));
                }
            }
        }
        catch (final Exception e) {
            // Any failure while reassembling, including a malformed part order, yields null rather
            // than a partly built library.
            Log.logObjectWithThrowable(
                    "Unexpected exception building library!", e);
            library = null;
        }

        // at the end, all done.  mark the flag for all the compounds
        if (library != null) {
            // Runs only after a complete, successful build, so markFlag is called once per stored
            // compound.
            for (final Compound c : library) {
                c.markFlag();
            }
        }

        return library;
    }

    public double getSpectrometerFrequency() {
        return this.libraryData.getSpectrometerFrequency();
    }

    public PulseSequence getPulseSequence() {
        return this.libraryData.getPulseSequence();
    }

    public DoubleRange getTransformablePhRange() {
        return this.libraryData.getTransformablePhRange();
    }

    public long getLibraryID() {
        return this.libraryData.getLibraryID();
    }

    public long getBuildDate() {
        return this.libraryData.getBuildDate();
    }

    public String getDisplayName() {
        return this.libraryData.getDisplayName();
    }

    public int getCompoundCount() {
        return compounds.size();
    }

    /**
     * Returns null when no compound has that CCID.
     */
    public Compound getCompound(final long pCCID) {
        return this.compounds.get(pCCID);
    }

    @Override
    public Iterator<Compound> iterator() {
        return compounds.values().iterator();
    }

    @Override
    public String toString() {
        // For a library of 3 compounds this gives {Compound Library (3 compounds)}.
        return StringUtils2.format("{Compound Library (%d compounds)}",
                Integer.valueOf(getCompoundCount()));
    }

    // ------ helper methods ------

    protected Compound createCompound(final CompoundData pData) {
        return new Compound(this, pData);
    }

    protected Compound copyCompound(final Compound pCompound) {
        return new Compound(this, pCompound);
    }

    protected void addCompound(final Compound pCompound) {
        if (pCompound == null) {
            throw new IllegalArgumentException("received null argument");
        }
        // A compound whose CCID is already present replaces the earlier one, so the count equals
        // the number of distinct CCIDs added.
        this.compounds.put(Long.valueOf(pCompound.getCCID()), pCompound);
    }

}
