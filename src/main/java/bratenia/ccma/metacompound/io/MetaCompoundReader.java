package bratenia.ccma.metacompound.io;

import bratenia.ccma.metacompound.digester.MetaCompoundRules;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

/**
 * Reads and writes metacompound XML. Reading fills a {@link MetaCompoundBuilder} through the
 * {@link MetaCompoundRules}; the builder gives the compound.
 */
public final class MetaCompoundReader extends XmlParsingAgent<MetaCompound> {

    @Override
    public MetaCompound convert(final Object source) {
        // A fresh builder per call keeps one conversion's state out of the next.
        final MetaCompoundBuilder builder = new MetaCompoundBuilder();
        // A failed parse gives null, and build() is called only after parse succeeds.
        return parse(source, builder, new MetaCompoundRules()) ? builder.build() : null;
    }

    @Override
    public void writeXml(final XmlWriter out, final MetaCompound compound) {
        MetaCompoundRules.writeMetaCompound(out, compound);
    }
}
