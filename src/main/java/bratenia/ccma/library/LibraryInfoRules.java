/*
 * Registers Digester rules that turn each libraryInfo element into a LibraryData record. The
 * record is created and added to the root list when the element starts, through the same helper
 * the compound rules use. Its setters are then called with the body text of its child elements, or
 * with their attributes where noted.
 */
package bratenia.ccma.library;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules for the library information element, which gives a {@link LibraryData}.
 */
final class LibraryInfoRules extends RuleSetBase {

    @Override
    public String getNamespaceURI() {
        return LibraryDigesterRules.NAMESPACE;
    }

    @Override
    public void addRuleInstances(final Digester digester) {
        final String info = "*/libraryInfo";
        LibraryDigesterRules.addInDocumentOrder(digester, info, LibraryData.class);
        digester.addCallMethod(info, "setLibraryID", 1);
        digester.addCallParam(info, 0, "libraryID");
        digester.addCallMethod(info + "/displayName", "setDisplayName", 0);
        digester.addCallMethod(info + "/spectrometerFrequency", "setSpectrometerFrequency", 0);
        digester.addCallMethod(info + "/pulseSequence", "setPulseSequence", 0);
        digester.addCallMethod(info + "/temperatureKelvin", "setTemperatureKelvin", 0);
        digester.addCallMethod(info + "/buildDate", "setBuildDate", 0);
        // This is a two-parameter call: setPHRange receives the low and high attributes of the
        // pHRange element rather than body text. The transformablePHRange element below is read
        // the same way.
        digester.addCallMethod(info + "/pHRange", "setPHRange", 2);
        digester.addCallParam(info + "/pHRange", 0, "low");
        digester.addCallParam(info + "/pHRange", 1, "high");
        digester.addCallMethod(info + "/transformablePHRange", "setTransformablePhRange", 2);
        digester.addCallParam(info + "/transformablePHRange", 0, "low");
        digester.addCallParam(info + "/transformablePHRange", 1, "high");
        digester.addCallMethod(info + "/acquisitionTime", "setAcquisitionTime", 0);
        digester.addCallMethod(info + "/preacquisitionDelay", "setPreacquisitionDelay", 0);
        digester.addCallMethod(info + "/comment", "setComment", 0);
    }
}
