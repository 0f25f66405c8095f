package bratenia.ccma.a.a.c.cnx;

import bratenia.ccma.a.a.c.cnx.xml.CnxDetailsRules;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

/**
 * Reads and writes the details entry (details.xml) of a CNX file. Reading fills a
 * {@link CnxDetailsBuilder} through the {@link CnxDetailsRules}; the builder gives the details, or
 * null when they are incomplete.
 */
public final class DetailsXml extends XmlParsingAgent<CnxDetails> {

    /**
     * @param source the XML, as a stream, reader, string or path
     * @return the details, or null if the XML cannot be parsed or the details are incomplete
     */
    public CnxDetails read(final Object source) {
        return convert(source);
    }

    @Override
    public CnxDetails convert(final Object source) {
        // A fresh builder on each call, so one DetailsXml can read several entries without
        // carrying values over.
        final CnxDetailsBuilder builder = new CnxDetailsBuilder();
        // A parse failure gives false and so null. A parsed but incomplete entry also gives null,
        // through getCNXDetails.
        return parse(source, builder, new CnxDetailsRules()) ? builder.getCNXDetails() : null;
    }

    /**
     * @param out the writer of the details entry
     * @param details the details to write
     */
    public void write(final XmlWriter out, final CnxDetails details) {
        writeXml(out, details);
    }

    @Override
    public void writeXml(final XmlWriter out, final CnxDetails details) {
        CnxDetailsRules.writeCnxDetails(out, details);
    }
}
