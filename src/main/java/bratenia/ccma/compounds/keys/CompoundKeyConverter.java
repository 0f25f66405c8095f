/*
 * Converts between xml and a set of compounds. parseKeys feeds a fresh CompoundKeyCollector
 * through a Digester parse that uses three rule sets, and writeKeys hands the set to
 * CompoundXmlRules for output.
 */
package bratenia.ccma.compounds.keys;

import bratenia.ccma.compounds.keys.xml.CompoundLegacyRules;
import bratenia.ccma.compounds.keys.xml.CompoundNodeRules;
import bratenia.ccma.compounds.keys.xml.CompoundXmlRules;
import bratenia.ccma.compound.Compound;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;

import java.util.Set;

import org.apache.commons.digester3.RuleSet;

/*
 * Orchestrates between the caller of the library and the xml parser
 * (provided by commons-digester).
 */
public final class CompoundKeyConverter extends XmlParsingAgent<Set<Compound>> {

	@Override
	public Set<Compound> convert(final Object object) {
		return parseKeys(object);
	}

	@Override
	public void writeXml(final XmlWriter writer, final Set<Compound> obj) {
		writeKeys(writer, obj);
	}
	
	public Set<Compound> parseKeys(final Object source) {
		Preconditions.checkNotNull(source);
		// All three rule sets go into one parse, so elements matched by any of them reach the same
		// collector.
		final RuleSet[] rules = new RuleSet[] { new CompoundNodeRules(), new CompoundLegacyRules(), new CompoundXmlRules() };
		final CompoundKeyCollector collector = new CompoundKeyCollector();
		Set<Compound> result = null;
		// The result stays null if the parse fails, or if any key had a uuid or date that could
		// not be parsed, since getKeys then returns null.
		if (this.parse(source, collector, rules)) {
			result = collector.getKeys();
		}
		return result;
	}

	public void writeKeys(final XmlWriter writer, final Set<Compound> keys) {
		Preconditions.checkNotNull(writer);
		Preconditions.checkNotNull(keys);
		CompoundXmlRules.writeKeys(writer, keys);
	}
}
