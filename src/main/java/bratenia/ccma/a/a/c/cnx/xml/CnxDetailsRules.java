/*
 * Maps the children of a cnxDetails XML element onto setter calls when reading, and writes the
 * same element layout back out from a CnxDetails when saving. Each rule passes the element's body
 * text as the setter's single string argument.
 */
package bratenia.ccma.a.a.c.cnx.xml;

import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.utils.persist.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public class CnxDetailsRules extends RuleSetBase {

        @Override
    public void addRuleInstances(Digester digester) {
		digester.addCallMethod("cnxDetails/cnxVersion", "setCNXVersion", 0);
		digester.addCallMethod("cnxDetails/cnxCreator", "setCNXCreator", 0);
		digester.addCallMethod("cnxDetails/creationDateMs", "setCreationDateMs", 0);
		// Both fidSourceUID and nmrFileType feed setNMRFiletype, so either element name is read;
		// if both appear, the later call overwrites the earlier one.
		digester.addCallMethod("cnxDetails/fidSourceUID", "setNMRFiletype", 0);
		digester.addCallMethod("cnxDetails/nmrFileType", "setNMRFiletype", 0);
		digester.addCallMethod("cnxDetails/conversionLog", "setConversionLog", 0);
	}

        @Override
    public String getNamespaceURI() {
		// The same namespace string is written as the xmlns attribute in writeCnxDetails.
		return "bratenia:oddjob:cnxdetails:1";
	}

        public static final void writeCnxDetails(final XmlWriter xmlWriter, final CnxDetails cnxDetails) {
		
		if (xmlWriter != null && cnxDetails != null) {
			Map<String, String> attributes = Maps.newHashMap();
			attributes.put("xmlns", "bratenia:oddjob:cnxdetails:1");
			xmlWriter.startElement("cnxDetails", attributes);
			attributes.clear();
			
			// cnxVersion
			xmlWriter.writeElement("cnxVersion", null, Integer.toString(7));
			
			// cnxCreator
			xmlWriter.writeElement("cnxCreator", null, cnxDetails.getName());
			
			// creationMs
			xmlWriter.writeElement("creationDateMs", null, Long.toString(cnxDetails.getTimestamp()));
			
			// nmrFileType
			FileType type = cnxDetails.getType();
			xmlWriter.writeElement("nmrFileType", null, type.getCode(), type.toString());
			
			// conversionLog
			xmlWriter.writeElement("conversionLog", null, cnxDetails.getComment());
			
			xmlWriter.endElement("cnxDetails");
		} else {
			// If either argument is null, this throws before anything is written.
			throw new IllegalArgumentException("recieved null params!");
		}
	}
}
