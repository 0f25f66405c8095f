package bratenia.ccma.csi.binding.io;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.metaprofile.compound.CompoundBuilder;
import bratenia.ccma.metaprofile.compound.xml.MetaProfileRuleSet;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

/**
 * Reads and writes metaprofile XML. Reading fills a {@link CompoundBuilder} through the
 * {@link MetaProfileRuleSet}; the builder gives the profile.
 */
public final class ChemicalShiftIndicatorBuilder extends XmlParsingAgent<MetaProfile> {

    @Override
    public MetaProfile convert(final Object source) {
        final CompoundBuilder builder = new CompoundBuilder();
        // A failed parse gives null, never a partly built profile; a fresh builder per call keeps
        // conversions independent.
        return parse(source, builder, new MetaProfileRuleSet()) ? builder.getMetaProfile() : null;
    }

    @Override
    public void writeXml(final XmlWriter out, final MetaProfile profile) {
        MetaProfileRuleSet.writeMetaProfile(out, profile);
    }
}
