package bratenia.ccma.cnxfile2;

import bratenia.ccma.cluster.key.PeakKey;
import bratenia.ccma.compound.Compound;
import bratenia.utils.persist.TagHandler;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The transform factors (ppm shifts) of a legacy CNX file, read from its transform.xml stream. Each
 * {@code compound} element names its library compound by the {@code ccid} attribute (as in library
 * XML) and holds one {@code transformPPM} element per cluster, whose {@code cluster} attribute is
 * the library cluster id (as in metaprofile XML). A factor is keyed by the first peak of its
 * cluster. The table is emptied on release.
 */
final class TransformInfo implements LegacyCnxFile.Releasable
{
    /** The archive entry that holds the transform factors. */
    static final String ENTRY = "transform.xml";

    /**
     * Final and only ever cleared, so a table handed out before release reads as empty afterwards.
     */
    private final FactorTable table = new FactorTable();

    /**
     * Throws SAXException if the stream is missing or malformed.
     */
    protected TransformInfo(final LegacyCnxFile cnxFile) throws SAXException
    {
        if (cnxFile == null)
        {
            throw new IllegalArgumentException("TransformInfo constructor got null argument");
        }
        LegacyXmlEntry.parse(cnxFile, ENTRY, new TransformHandler());
    }

    @Override
    public void release()
    {
        this.table.factors.clear();
    }

    public FactorTable getFactorTable()
    {
        return this.table;
    }

    /** Transform factors in ppm by peak key (compound id, cluster id, peak). */
    static final class FactorTable
    {
        /**
         * A TreeMap orders keys and detects duplicates through PeakKey's compareTo, not equals.
         */
        private final Map<PeakKey, Double> factors = Maps.newTreeMap();

        /** An unmodifiable view of the factors in ppm by peak key. */
        public Map<PeakKey, Double> getFactorMap()
        {
            return Collections.unmodifiableMap(this.factors);
        }
    }

    private final class TransformHandler extends TagHandler
    {
        /** One compound per id, so all keys of a compound share it. */
        private final Map<Long, Compound> compounds = Maps.newHashMap();
        private Compound compound = null;
        private Integer clusterId = null;

        @Override
        public void onAttribute(final String tag, final String name, final String value) throws SAXParseException
        {
            if ("compound".equals(tag) && "ccid".equals(name))
            {
                final long ccid = LegacyXmlValues.parseId(value);
                // Reuses the Compound for a repeated ccid, so every key of that id is built on the
                // same instance.
                this.compound = this.compounds.computeIfAbsent(ccid, id -> {
                    final Compound created = new Compound();
                    created.setCcid(id);
                    return created;
                });
            }
            else if ("transformPPM".equals(tag) && "cluster".equals(name))
            {
                // Parsed here but not range-checked. A negative cluster fails only when the
                // transformPPM text arrives.
                this.clusterId = LegacyXmlValues.parseIndex(value);
            }
        }

        @Override
        public void onText(final String tag, final String text) throws SAXParseException
        {
            if ("transformPPM".equals(tag))
            {
                // The compound and cluster must come from attributes of the enclosing elements. A
                // negative cluster id is rejected here.
                if (this.compound == null || this.clusterId == null || this.clusterId < 0)
                {
                    throw new SAXParseException("transformPPM without a compound ccid and cluster", null);
                }
                // Peak 0 keys the factor to the first peak of its cluster. A second transformPPM
                // for the same compound and cluster overwrites the first.
                final PeakKey key = new PeakKey(this.compound, this.clusterId, 0);
                TransformInfo.this.table.factors.put(key, LegacyXmlValues.parseValue(text));
            }
        }

        @Override
        public void onEndTag(final String tag)
        {
            if ("transformPPM".equals(tag))
            {
                // Cleared after each transformPPM so a later one without a cluster attribute fails
                // instead of reusing this id.
                this.clusterId = null;
            }
            else if ("compound".equals(tag))
            {
                // Only the current compound is cleared. The compounds map lives for the whole
                // stream, so a ccid that reappears gets the same instance.
                this.compound = null;
            }
        }
    }
}
