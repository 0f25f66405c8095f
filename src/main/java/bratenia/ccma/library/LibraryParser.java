/*
 * Turns library XML into flat lists of LibraryData, CompoundData, ClusterData and PeakData parts,
 * using Commons Digester rule sets run through the inherited parse method. parseLibrary combines
 * the compound rules and the library info rules for a whole document. parseLibraryData and
 * parseCompound each use one rule set for a single entry, and all three reject their result when a
 * parsed part fails its isValid check. The legacy and write entry points of the generic agent
 * interface throw UnsupportedOperationException.
 */
package bratenia.ccma.library;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;

import bratenia.utils.fxthread.FxThread;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

final class LibraryParser extends XmlParsingAgent {

    /**
     * Parses a whole library; the library data is moved to the front of the result
     */
    public static final List<Object> parseLibrary(final Object pXml) {
        FxThread.assertThread(false);

        // Combines both rule sets under the namespace of LibraryDigesterRules, so a single pass
        // picks up library info and compound parts.
        final RuleSet libraryParser = new RuleSet() {
            @Override
            public String getNamespaceURI() {
                // pass this through so that it knows how to parse the file
                return new LibraryDigesterRules().getNamespaceURI();
            }

            @Override
            public void addRuleInstances(final Digester digester) {
                digester.addRuleSet(new LibraryDigesterRules());
                digester.addRuleSet(new LibraryInfoRules());
            }

        };

        List<Object> result = Lists.newLinkedList();

        // A failed parse empties the list, which the search below then turns into a null result.
        if (!new LibraryParser().parse(pXml, result, libraryParser)) {
            result.clear();
        } else {

            // make sure all library data is valid
            for (final Object obj : result) {
                if (obj instanceof LibraryData) {
                    final LibraryData data = (LibraryData) obj;
                    if (!data.isValid()) {
                        result.clear();
                        break;
                    }
                } else if (obj instanceof CompoundData) {
                    final CompoundData data = (CompoundData) obj;
                    if (!data.isValid()) {
                        result.clear();
                        break;
                    }
                } else if (obj instanceof ClusterData) {
                    final ClusterData data = (ClusterData) obj;
                    if (!data.isValid()) {
                        result.clear();
                        break;
                    }
                } else if (obj instanceof PeakData) {
                    final PeakData data = (PeakData) obj;
                    if (!data.isValid()) {
                        result.clear();
                        break;
                    }
                }
            }
        }

        // find the index of the first library data
        int libraryDataIndex = -1;
        // Scans backward and keeps overwriting, so the index ends at the first LibraryData; for
        // example, [CompoundData, LibraryData, ClusterData] gives 1.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i) instanceof LibraryData) {
                libraryDataIndex = i;
            }
        }

        // Null covers both a list with no library data and a cleared list. Otherwise that entry is
        // moved to the front, turning the example above into [LibraryData, CompoundData,
        // ClusterData], the order CompoundLibrary.build needs.
        if (libraryDataIndex == -1) {
            // no library data...
            result = null;
        } else {
            // move the library data to the beginning
            result.add(0, result.remove(libraryDataIndex));
        }

        return result;
    }

    public static final LibraryData parseLibraryData(final Object pXml) {
        final RuleSet libraryDataParser = new LibraryInfoRules();

        LibraryData result = null;

        final List<Object> list = Lists.newLinkedList();

        // Only the first parsed object is used; a failed parse, an empty list or invalid data all
        // give null.
        if (!new LibraryParser().parse(pXml, list, libraryDataParser)
                || list.size() <= 0) {
            list.clear();
        } else {
            result = (LibraryData) list.get(0);
            // make sure the library data is valid
            if (!result.isValid()) {
                result = null;
            }
        }

        return result;
    }

    public static final List<Object> parseCompound(final Object pXml) {
        final RuleSet compoundParser = new LibraryDigesterRules();

        final List<Object> result = Lists.newLinkedList();

        // Unlike parseLibrary, this never returns null: failure gives an empty list, which
        // LibraryFile.load treats as a failed compound.
        if (!new LibraryParser().parse(pXml, result, compoundParser)) {
            result.clear();
        } else {

            // make sure all the data is valid
            for (final Object obj : result) {

                if (obj instanceof CompoundData) {
                    final CompoundData data = (CompoundData) obj;
                    if (!data.isValid()) {
                        result.clear();
                        return result;
                    }
                } else if (obj instanceof ClusterData) {
                    final ClusterData data = (ClusterData) obj;
                    if (!data.isValid()) {
                        result.clear();
                        return result;
                    }
                } else if (obj instanceof PeakData) {
                    final PeakData data = (PeakData) obj;
                    if (!data.isValid()) {
                        result.clear();
                        return result;
                    }
                }
            }
        }
        return result;
    }

    // ------ support for legacy library parsing -------

    public List<Object> parseLegacy(final Object pLegacyLibraryXml) {
        throw new UnsupportedOperationException("Unsupported method. See static read methods in this deprecated file format instead");
    }

    public void writeLibrary(final XmlWriter pWriter, final List<Object> pValue) {
        throw new UnsupportedOperationException("Writing is no longer supportedfor this decprecated file format");
    }

    // ------ support for generic serialization ------

    @Override
    public void writeXml(final XmlWriter pWriter, final Object pValue) {
        // Generic serialization through this agent always ends in writeLibrary's
        // UnsupportedOperationException.
        writeLibrary(pWriter, (List<Object>) pValue);
    }

    @Override
    public Object convert(final Object pTransformedXmlValue) {
        // Generic conversion likewise always throws, through parseLegacy.
        return parseLegacy(pTransformedXmlValue);
    }

}
