/*
 * Maps license XML elements onto LicenseBuilder setters for Digester parsing, and writes a License
 * back out under the same element names so a written file can be read again.
 */
package bratenia.ccma.license.binding.rules;

import bratenia.ccma.license.License;
import bratenia.ccma.license.LicenseFeature;
import bratenia.utils.persist.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Rules for digesting a license file.
 */
public class LicenseRules extends RuleSetBase {
  /**
   * Extract the different elements of the XML as a typical ruleset.
   *
   * @param digester the parser
   */
  @Override
  public void addRuleInstances(final Digester digester) {
    // With zero parameters, addCallMethod calls the named method on the object at the top of the
    // Digester stack, passing the element's body text as its single String argument.
    digester.addCallMethod("license/licensee", "setLicensee", 0);
    digester.addCallMethod("license/activationKey", "setActivationKey", 0);
    digester.addCallMethod("license/lastSaveDateMs", "setLastSaveDateMs", 0);
    digester.addCallMethod("license/expiryDateMs", "setExpiryDateMs", 0);
    digester.addCallMethod("license/editionString", "setEditionString", 0);
    digester.addCallMethod("license/licenseKey", "setLicenseKey", 0);
    digester.addCallMethod("license/numberCPUs", "setMaxNcpus", 0);
    // This pattern matches every feature element inside licenseFeatures, so addLicenseFeature runs
    // once per feature.
    digester.addCallMethod("license/licenseFeatures/feature", "addLicenseFeature", 0);
  }
  /**
   * Write an XML representation of the supplied License object.
   * @param w the writer
   * @param l the License
   */
  public static void writeLicense(final XmlWriter w, final License l) {
    if (w == null || l == null) {
      throw new IllegalArgumentException();
    }
    final Map<String, String> attribs = Maps.newHashMap();
    attribs.put("xmlns", "bratenia:oddjob:license:1");
    w.startElement("license", attribs);
    // The same map is cleared and reused so only the root element carries the namespace attribute.
    attribs.clear();
    w.writeElement("licensee", attribs, l.getHolderName());
    // The element names do not match the getters: the company is written as activationKey and the
    // contact as editionString, and read back through those setters.
    w.writeElement("activationKey", attribs, l.getCompany());
    w.writeElement("lastSaveDateMs", attribs, Long.toString(l.getIssueDate()));
    w.writeElement("expiryDateMs", attribs, Long.toString(l.getExpirationDate()));
    w.writeElement("editionString", attribs, l.getContact());
    w.writeElement("licenseKey", attribs, l.getLevel().getLevelText());
    w.writeElement("numberCPUs", attribs, l.getCpuCount().toString());
    w.startElement("licenseFeatures");
    for (final LicenseFeature feature : l.getFeatures()) {
      w.writeElement("feature", attribs, feature.getCode(), feature.name());
    }
    w.endElement("licenseFeatures");
    w.endElement("license");
  }
}
