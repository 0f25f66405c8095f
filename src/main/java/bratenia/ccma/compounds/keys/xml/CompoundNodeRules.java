package bratenia.ccma.compounds.keys.xml;

/*
 * Reads compound keys from documents whose root carries no namespace, with compound elements of
 * the same shape as the current format.
 */
public class CompoundNodeRules extends CompoundXmlRules {

	@Override
	public String getNamespaceURI() {
		return null;
	}
}
