package bratenia.ccma.cnxfile2;

import bratenia.utils.persist.TagHandler;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The compound concentrations of a legacy CNX file, read from its concentration.xml stream. Each
 * {@code compound} element names its library compound by the {@code ccid} attribute (as in library
 * XML) and holds its concentration in mM in a {@code concentrationMM} element (as in metaprofile
 * XML). The table is emptied on release.
 */
final class ConcentrationInfo implements LegacyCnxFile.Releasable
{
    /** The archive entry that holds the concentrations. */
    static final String ENTRY = "concentration.xml";

    /**
     * Final and only ever cleared, so a table handed out before release stays the same object and
     * reads as empty afterwards.
     */
    private final ConcentrationTable table = new ConcentrationTable();

    /**
     * Throws SAXException if the stream is missing or malformed.
     */
    protected ConcentrationInfo(final LegacyCnxFile cnxFile) throws SAXException
    {
        if (cnxFile == null)
        {
            throw new IllegalArgumentException("ConcentrationInfo constructor got null argument");
        }
        LegacyXmlEntry.parse(cnxFile, ENTRY, new ConcentrationHandler());
    }

    @Override
    public void release()
    {
        this.table.concentrations.clear();
    }

    public ConcentrationTable getConcentrationTable()
    {
        return this.table;
    }

    /** Concentrations in mM by compound id (CCID). */
    static final class ConcentrationTable
    {
        /**
         * Sorted by id, so the map iterates in ascending CCID order.
         */
        private final SortedMap<Long, Double> concentrations = Maps.newTreeMap();

        /** An unmodifiable view of the concentrations in mM by compound id. */
        public Map<Long, Double> getConcentrationMap()
        {
            return Collections.unmodifiableMap(this.concentrations);
        }
    }

    private final class ConcentrationHandler extends TagHandler
    {
        /**
         * The ccid of the enclosing compound element. It is null outside one, so a concentrationMM
         * with no compound is rejected.
         */
        private Long compoundId = null;

        @Override
        public void onAttribute(final String tag, final String name, final String value) throws SAXParseException
        {
            if ("compound".equals(tag) && "ccid".equals(name))
            {
                // parseId rejects non-numeric, zero or negative ccids, and that fails the whole
                // stream.
                this.compoundId = LegacyXmlValues.parseId(value);
            }
        }

        @Override
        public void onText(final String tag, final String text) throws SAXParseException
        {
            if ("concentrationMM".equals(tag))
            {
                if (this.compoundId == null)
                {
                    throw new SAXParseException("concentrationMM outside of a compound with a ccid", null);
                }
                // A repeated ccid overwrites the earlier concentration, so the last one in the
                // stream wins.
                ConcentrationInfo.this.table.concentrations.put(this.compoundId, LegacyXmlValues.parseValue(text));
            }
        }

        @Override
        public void onEndTag(final String tag)
        {
            if ("compound".equals(tag))
            {
                // Cleared at the end tag so a later compound without a ccid cannot reuse this id.
                this.compoundId = null;
            }
        }
    }
}
