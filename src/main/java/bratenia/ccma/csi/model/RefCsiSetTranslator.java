/*
 * Connects the XmlParsingAgent hooks to RefCsi reading and writing. convert parses a source into a
 * fresh RefCsiBuilder using ChemicalShiftIndicatorRules, and writeXml hands the set to that rules
 * class's writer.
 */
package bratenia.ccma.csi.model;

import bratenia.ccma.csi.io.ChemicalShiftIndicatorRules;
import bratenia.ccma.experiment.RefCsi;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;

import java.util.Set;

public final class RefCsiSetTranslator
extends XmlParsingAgent<Set<RefCsi>> {

  public Set<RefCsi> readCsis(Object source) {
    Preconditions.checkNotNull(source);

    ChemicalShiftIndicatorRules rules = new ChemicalShiftIndicatorRules();
    RefCsiBuilder target = new RefCsiBuilder();

    Set<RefCsi> csis = null;
    // A failed parse returns null rather than a partial set.
    if(parse(source, target, rules)) {
      csis = target.getCsis();
    }

    return csis;
  }

  public void writeCsis(XmlWriter writer, Set<RefCsi> csis) {
    // A null writer or set fails fast with NullPointerException before any output.
    Preconditions.checkNotNull(writer);
    Preconditions.checkNotNull(csis);

    ChemicalShiftIndicatorRules.writeIndicators(writer, csis);
  }

  @Override
  public void writeXml(XmlWriter writer, Set<RefCsi> target) {
    writeCsis(writer, target);
  }

  @Override
  public Set<RefCsi> convert(Object source) {
    return readCsis(source);
  }

}
