/*
 * Saves a BinningMethod as XML whose content depends on the method's type, and reads it back. On
 * reading, a Digester feeds element text into a MethodReader. The reader keeps most values as
 * strings and converts them only in build, which then calls the factory for the type. writeXml
 * puts NAMESPACE on the root element, and MethodRules declares the same namespace, so written
 * files match the reading rules.
 */
package bratenia.ccma.core.processing.binning.config;

import bratenia.ccma.binning.BinningMethod;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads and writes a {@link BinningMethod} as a small XML document, so a binning configuration
 * can be saved next to its results and imported again. Only the fields of the method's type are
 * written.
 */
public final class BinningMethodAdapter extends XmlParsingAgent<BinningMethod> {

    /**
     * Shared by writer and rules: written as the root's xmlns and returned as the rules' namespace
     * URI.
     */
    private static final String NAMESPACE = "bratenia:binning:method:1";

    /**
     * Returns null when the document cannot be parsed or does not describe a valid method.
     */
    @Override
    public BinningMethod convert(final Object source) {
        // A null source throws a NullPointerException here rather than giving null.
        Preconditions.checkNotNull(source);
        // Each call uses a new reader as the parse root, so no values from an earlier document
        // remain.
        final MethodReader reader = new MethodReader();
        return parse(source, reader, new MethodRules()) ? reader.build() : null;
    }

    @Override
    public void writeXml(final XmlWriter out, final BinningMethod method) {
        Preconditions.checkNotNull(out);
        Preconditions.checkNotNull(method);
        out.writeHeader();
        final Map<String, String> attributes = Maps.newHashMap();
        attributes.put("xmlns", NAMESPACE);
        out.startElement("binningMethod", attributes);
        // Written as the constant's name because build reads it back with valueOf.
        out.writeElement("type", null, method.getType().name());
        // Only the fields that build needs for this type are written: four values for STANDARD,
        // the compound-set UUID for TARGETED, the file path for CUSTOM.
        switch (method.getType()) {
            case STANDARD:
                out.writeElement("size", null, method.getSize().toString());
                out.writeElement("byNumber", null, method.getByNumber().toString());
                // The range is split into two sibling elements; build joins them back into one
                // DoubleRange.
                out.writeElement("rangeLower", null, method.getRange().lowerValue().toString());
                out.writeElement("rangeUpper", null, method.getRange().upperValue().toString());
                break;
            case TARGETED:
                out.writeElement("compoundSet", null, method.getUuid().toString());
                break;
            case CUSTOM:
                out.writeElement("binFile", null, method.getPath().toString());
                break;
        }
        // Each dark region gets its own element with lower and upper children, which the rules
        // pass to addDarkRegion as its two parameters.
        for (final DoubleRange region : method.getDarkRegions()) {
            out.startElement("darkRegion");
            out.writeElement("lower", null, region.lowerValue().toString());
            out.writeElement("upper", null, region.upperValue().toString());
            out.endElement("darkRegion");
        }
        // Both are written as uids and read back through the matching parse methods in build.
        out.writeElement("targetLine", null, method.getTarget().getUid());
        out.writeElement("normalization", null, method.getNormalization().getUid());
        out.endElement("binningMethod");
        out.endDocument();
    }

    /**
     * The parser calls these with the text of the elements; build makes the method.
     */
    public static final class MethodReader {
        /**
         * Raw element text, null until its element is seen; it is trimmed and converted only in
         * build.
         */
        private String type;
        private String size;
        private String byNumber;
        private String rangeLower;
        private String rangeUpper;
        private String compoundSet;
        private String binFile;
        private String targetLine;
        private String normalization;
        /**
         * Unlike the other fields, regions are converted as soon as each darkRegion element ends,
         * in document order.
         */
        private final List<DoubleRange> darkRegions = Lists.newArrayList();

        public void setType(final String value) {
            type = value;
        }

        public void setSize(final String value) {
            size = value;
        }

        public void setByNumber(final String value) {
            byNumber = value;
        }

        public void setRangeLower(final String value) {
            rangeLower = value;
        }

        public void setRangeUpper(final String value) {
            rangeUpper = value;
        }

        public void setCompoundSet(final String value) {
            compoundSet = value;
        }

        public void setBinFile(final String value) {
            binFile = value;
        }

        public void setTargetLine(final String value) {
            targetLine = value;
        }

        public void setNormalization(final String value) {
            normalization = value;
        }

        /**
         * Example: lower " 1.5 " and upper "2.0" give DoubleRange(1.5, 2.0). Bad text throws
         * NumberFormatException during the parse, not in build.
         */
        public void addDarkRegion(final String lower, final String upper) {
            darkRegions.add(new DoubleRange(Double.parseDouble(lower.trim()), Double.parseDouble(upper.trim())));
        }

        /**
         * Returns null if a value the method's type needs is missing or cannot be read.
         */
        BinningMethod build() {
            // A missing element leaves its field null, so trim throws a NullPointerException. Bad
            // text throws from valueOf, parseDouble, UUID.fromString or Paths.get. These are all
            // RuntimeExceptions, so the catch turns each case into a null result.
            try {
                // Type, target line and normalization are needed by every type, so they are
                // converted before the switch; a TARGETED document without a targetLine still
                // gives null.
                final BinningConfig.BinningMethod methodType = BinningConfig.BinningMethod.valueOf(type.trim());
                final BinningConfig.TargetLine target = BinningConfig.TargetLine.parse(targetLine.trim());
                final BinningConfig.Normalization norm = BinningConfig.Normalization.parse(normalization.trim());
                final DoubleRange[] dark = darkRegions.toArray(new DoubleRange[0]);
                switch (methodType) {
                    case STANDARD:
                        // Boolean.parseBoolean gives false for any text other than "true" (in any
                        // case), so a byNumber of "yes" reads as false instead of failing.
                        return BinningMethod.createStandard(Double.parseDouble(size.trim()),
                                Boolean.parseBoolean(byNumber.trim()),
                                new DoubleRange(Double.parseDouble(rangeLower.trim()), Double.parseDouble(rangeUpper.trim())),
                                dark, target, norm);
                    case TARGETED:
                        return BinningMethod.createTargeted(UUID.fromString(compoundSet.trim()), dark, target, norm);
                    case CUSTOM:
                        return BinningMethod.createCustom(Paths.get(binFile.trim()), dark, target, norm);
                    // Reached only by a type constant that has no case above; that document gives
                    // null.
                    default:
                        return null;
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * Hands the text of each element to the reader at the top of the parser's stack.
     */
    private static final class MethodRules extends RuleSetBase {

        @Override
        public void addRuleInstances(final Digester digester) {
            // Each element body goes to the reader as one string; no conversion happens during the
            // parse.
            digester.addCallMethod("binningMethod/type", "setType", 0);
            digester.addCallMethod("binningMethod/size", "setSize", 0);
            digester.addCallMethod("binningMethod/byNumber", "setByNumber", 0);
            digester.addCallMethod("binningMethod/rangeLower", "setRangeLower", 0);
            digester.addCallMethod("binningMethod/rangeUpper", "setRangeUpper", 0);
            digester.addCallMethod("binningMethod/compoundSet", "setCompoundSet", 0);
            digester.addCallMethod("binningMethod/binFile", "setBinFile", 0);
            digester.addCallMethod("binningMethod/targetLine", "setTargetLine", 0);
            digester.addCallMethod("binningMethod/normalization", "setNormalization", 0);
            // addDarkRegion runs when darkRegion closes, with lower as parameter 0 and upper as
            // parameter 1, both passed as strings.
            digester.addCallMethod("binningMethod/darkRegion", "addDarkRegion", 2);
            digester.addCallParam("binningMethod/darkRegion/lower", 0);
            digester.addCallParam("binningMethod/darkRegion/upper", 1);
        }

        @Override
        public String getNamespaceURI() {
            // Must equal the xmlns the writer puts on the root element.
            return NAMESPACE;
        }
    }
}
