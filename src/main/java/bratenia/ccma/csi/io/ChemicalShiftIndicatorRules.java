/*
 * Maps chemical shift indicator XML onto Digester method calls and writes the same layout back
 * out. When reading, each child of a chemicalShiftIndicator element passes its text to a method on
 * the object at the top of the Digester stack, and the closing indicator element triggers next.
 * writeIndicators writes the root with the namespace that getNamespaceURI returns, then one
 * indicator element for each non-null entry, in the set's iteration order.
 */
package bratenia.ccma.csi.io;

import bratenia.ccma.experiment.RefCsi;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * ChemicalShiftIndicatorRules contains rules used to read chemical shift indicators from XML,
 * and writes chemical shift indicators to XML
 */
public class ChemicalShiftIndicatorRules extends RuleSetBase { // Implements RuleSet

    @Override
    public void addRuleInstances(final Digester digester) {

        // A parameter count of zero passes the element's body text as the only argument.
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/name", "setName", 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/concMM", "setConcMM", 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/locationPpm", "setLocationPPM", 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/heightSi", "setHeightSi", 0);
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/widthSw", "setWidthSw", 0);
        // With no count given, setImaginary takes no arguments, so only the element's presence
        // matters; the writer adds it, empty, only for imaginary indicators.
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator/imaginary", "setImaginary");
        // Digester fires this at the end of the indicator element, after the child rules above
        // have run for it.
        digester.addCallMethod("chemicalShiftIndicators/chemicalShiftIndicator", "next");
    }


    @Override
    public String getNamespaceURI() {

        return "bratenia:oddjob:csi:1";

    }

    @SneakyThrows
    public static final void writeIndicators(final XmlWriter writer, final Set<RefCsi> indicators)  {

        Preconditions.checkNotNull(writer);
        Preconditions.checkNotNull(indicators);
        writer.writeHeader();
        final Map<String, String> attributes = Maps.newHashMap();

        // write the root
        attributes.put("xmlns", "bratenia:oddjob:csi:1");
        writer.startElement("chemicalShiftIndicators", attributes);
        writer.append("\n");
        attributes.clear();

        for (RefCsi indicator : indicators) {
            if (indicator == null) {
                continue;
            }
            
            writer.startElement("chemicalShiftIndicator");
            writer.writeElement("name", null, indicator.getName());
            // Concentration is written with Double.toString of its raw value, while location,
            // height and width use their own format().
            writer.writeElement("concMM", null, Double.toString(indicator.getConcentration().getValue()));
            writer.writeElement("locationPpm", null, indicator.getLocation().format());
            writer.writeElement("heightSi", null, indicator.getHeight().format());
            writer.writeElement("widthSw", null, indicator.getWidth().format());
            if (indicator.isImaginary()) {
                writer.writeElement("imaginary", null, null);
            }
            writer.endElement("chemicalShiftIndicator");
            writer.append("\n");
        }
        writer.endElement("chemicalShiftIndicators");
    }
}
