package bratenia.ccma.compounds.keys.xml;

/*
 * Reads compound keys from documents whose root carries no namespace, with compound elements of
 * the same shape as the current format. Its rules are registered for no namespace (""), not for
 * every namespace (null), so they do not also fire on the current and legacy formats' elements.
 */
public class CompoundNodeRules extends CompoundXmlRules {

	@Override
	public String getNamespaceURI() {
		// Must stay the empty string: it alone keeps these rules to root elements that have no
		// namespace.
		return "";
	}
}
