package bratenia.ccma.compounds.keys.xml;

/*
 * Reads compound keys written in the earlier "bratenia:oddjob:cmpds:1" namespace, whose compound
 * elements have the same shape as the current format.
 */
public class CompoundLegacyRules extends CompoundXmlRules {

	@Override
	public String getNamespaceURI() {
		// Rules are registered for this namespace only, so they match legacy documents' elements
		// alone.
		return "bratenia:oddjob:cmpds:1";
	}
}
