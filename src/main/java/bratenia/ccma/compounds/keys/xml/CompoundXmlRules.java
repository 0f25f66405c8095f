/*
 * Maps the compounds xml onto collector calls and writes the same layout back. Each compound
 * element becomes one addCompoundKey call, whose three arguments come from the backupName
 * attribute and the uuid and lastSaveDateMs child texts.
 */
package bratenia.ccma.compounds.keys.xml;

import bratenia.ccma.compound.Compound;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/*
 * Reads and writes compound keys in the "bratenia:oddjob:cmpds:2" xml format.
 */
public class CompoundXmlRules extends RuleSetBase {

	@Override
	public void addRuleInstances(final Digester digester) {
		// Parameter 0 comes from an attribute, and parameters 1 and 2 come from child element
		// text. The call fires once the compound element ends, after all three have been
		// collected.
		digester.addCallMethod("compounds/compound", "addCompoundKey", 3);
		digester.addCallParam("compounds/compound", 0, "backupName");
		digester.addCallParam("compounds/compound/uuid", 1);
		digester.addCallParam("compounds/compound/lastSaveDateMs", 2);
	}

	@Override
	public String getNamespaceURI() {
		return "bratenia:oddjob:cmpds:2";
	}

	public static final void writeKeys(final XmlWriter writer, final Set<Compound> keys) {
		Preconditions.checkNotNull(writer);
		Preconditions.checkNotNull(keys);
		
		writer.writeHeader();

		// One attribute map is reused, so it is cleared after each start tag. This keeps the
		// namespace off compound elements and stops one backupName carrying over to the next.
		final Map<String, String> attrs = Maps.newHashMap();

		attrs.put("xmlns", "bratenia:oddjob:cmpds:2");
		writer.startElement("compounds", attrs);
		attrs.clear();

		for (Compound key : keys) {
			// Null entries in the set are skipped rather than written.
			if (key != null) {
				attrs.put("backupName", key.getBackupName());
				writer.startElement("compound", attrs);
				attrs.clear();
				writer.writeElement("uuid", null, key.getUuid().toString());
				writer.writeElement("lastSaveDateMs", null, Long.toString(key.getLastSaveDateMs()));
				writer.endElement("compound");
			}
		}

		writer.endElement("compounds");
	}

}
