package bratenia.ccma.compoundset.model;

import bratenia.ccma.compoundset.xml.CompoundSetRuleSet;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Reads and writes compound set XML through the {@link CompoundSetRuleSet}: the parsed smart or
 * list compound set element is turned into its model.
 */
public final class CompoundSetParser extends XmlParsingAgent<CompoundSet> {

  @Override
  public CompoundSet convert(final Object source) {
    final List<CompoundSetBase> parsed = Lists.newArrayList();
    // A failed parse, no set or more than one parsed set all give null, never a partial model.
    return (parse(source, parsed, new CompoundSetRuleSet()) && parsed.size() == 1) ? parsed.get(0).toModel() : null;
  }

  @Override
  public void writeXml(final XmlWriter out, final CompoundSet compoundSet) {
    CompoundSetRuleSet.writeCompoundSet(out, compoundSet);
  }
}
