/*
 * Converts compound XML to a PeakClusterSource and back. Reading goes through the nested Rules,
 * which build one root builder, fill it from child elements and hand it to the list given to
 * parse. Only when exactly one builder results does convert ask it for the compound details.
 * Writing uses the same element paths, so text written by writeXml matches the patterns the rules
 * read.
 */
package bratenia.ccma.compound.model;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.utils.expression.Expression;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads and writes compound files. A full compound (root element "compound") has its calibration
 * concentration and its clusters of peaks, read through a {@link CalibratedCompoundBuilder}; a
 * compound summary (root element "baseCompound") has the cluster count only, read through a
 * {@link ClusteredCompoundBuilder}. The element names are those of the builders' setters.
 */
public final class CompoundBean extends XmlParsingAgent<PeakClusterSource>
{
    /**
     * The rules fire only on elements in this namespace, and writeXml puts it on the root as xmlns
     * so that written files match them.
     */
    private static final String NAMESPACE = "bratenia:oddjob:compound:1";
    private static final String FULL_ROOT = "compound";
    private static final String BASE_ROOT = "baseCompound";

    /** The elements read into the base builder, each by its setter. */
    private static final String[][] BASE_ELEMENTS = {
        { "displayName", "setDisplayName" },
        { "author", "setAuthor" },
        { "uuid", "setUUID" },
        { "fitStyle", "setFitStyle" },
        { "lastSaveDateMs", "setLastSaveDateMs" },
        { "magnetFrequencyMHz", "setMagnetFrequencyMHz" },
        { "pulseSequence", "setPulseSequence" },
        { "validPHLow", "setValidPHLow" },
        { "validPHHigh", "setValidPHHigh" },
        { "comment", "setComment" },
        { "ccid", "setCCID" },
    };

    /**
     * Each pattern is an element path from the root. A call rule with zero parameters passes the
     * element's body text to the named one-argument setter.
     */
    private static final class Rules extends RuleSetBase
    {
        @Override
        public String getNamespaceURI()
        {
            return NAMESPACE;
        }

        @Override
        public void addRuleInstances(final Digester digester)
        {
            // The builder is created when the root element opens; the set-root rule then calls add
            // on the digester's root object with that builder.
            digester.addObjectCreate(FULL_ROOT, CalibratedCompoundBuilder.class.getName());
            digester.addSetRoot(FULL_ROOT, "add", Object.class.getName());
            digester.addObjectCreate(BASE_ROOT, ClusteredCompoundBuilder.class.getName());
            digester.addSetRoot(BASE_ROOT, "add", Object.class.getName());
            // Both roots share the eleven base elements, giving 22 call rules in all.
            for (final String root : new String[] { FULL_ROOT, BASE_ROOT })
            {
                for (final String[] element : BASE_ELEMENTS)
                {
                    digester.addCallMethod(root + "/" + element[0], element[1], 0);
                }
            }
            // A summary root takes only a cluster count and a full root only a calibration
            // concentration; under the other root these elements have no rule.
            digester.addCallMethod(BASE_ROOT + "/numClusters", "setNumClusters", 0);
            digester.addCallMethod(FULL_ROOT + "/calibrationConcMM", "setCalibrationConcMM", 0);

            final String cluster = FULL_ROOT + "/cluster";
            // Each cluster element creates a CompoundCluster; when it closes, addCluster is called
            // on the object beneath it, the enclosing builder. Peaks below are added to their
            // enclosing cluster in the same way.
            digester.addObjectCreate(cluster, CompoundCluster.class.getName());
            digester.addSetNext(cluster, "addCluster", CompoundCluster.class.getName());
            digester.addCallMethod(cluster + "/lowerTransformBoundPpm", "setLowerTransformBoundPpm", 0);
            digester.addCallMethod(cluster + "/upperTransformBoundPpm", "setUpperTransformBoundPpm", 0);

            final String peak = cluster + "/peak";
            digester.addObjectCreate(peak, Peak.class.getName());
            digester.addSetNext(peak, "addPeak", Peak.class.getName());
            digester.addCallMethod(peak + "/centerPpm", "setCenterPpm", 0);
            digester.addCallMethod(peak + "/amplitudeSi", "setAmplitudeSi", 0);
            digester.addCallMethod(peak + "/widthSw", "setWidthSw", 0);
        }
    }

    @Override
    public PeakClusterSource convert(final Object source)
    {
        final List<Object> roots = Lists.newArrayList();
        PeakClusterSource result = null;
        // The result stays null when parsing fails, when zero or more than one builder is
        // collected, or when the collected object is neither builder type.
        if (parse(source, roots, new Rules()) && roots.size() == 1)
        {
            final Object builder = roots.get(0);
            if (builder instanceof CalibratedCompoundBuilder)
            {
                result = ((CalibratedCompoundBuilder) builder).getCompoundDetails();
            }
            else if (builder instanceof ClusteredCompoundBuilder)
            {
                result = ((ClusteredCompoundBuilder) builder).getCompoundDetails();
            }
        }
        return result;
    }

    /**
     * Writes the compound: the full form for a {@link Compound}, the summary form otherwise.
     */
    @Override
    public void writeXml(final XmlWriter out, final PeakClusterSource source)
    {
        Preconditions.checkNotNull(out);
        Preconditions.checkNotNull(source);
        // The form is chosen by runtime type, so any PeakClusterSource that is not a Compound is
        // written as a summary with numClusters and no clusters.
        final boolean full = source instanceof Compound;
        final String root = full ? FULL_ROOT : BASE_ROOT;

        out.writeHeader();
        final Map<String, String> attrs = Maps.newHashMap();
        attrs.put("xmlns", NAMESPACE);
        out.startElement(root, attrs);

        // The builders store these values under other names; see BaseCompoundBuilder.getCompoundDetails.
        writeText(out, "displayName", source.getName());
        writeText(out, "author", source.getDescription());
        writeText(out, "uuid", String.valueOf(source.getUuid()));
        // A null method leaves the fitStyle element out, since writeText skips null text.
        writeText(out, "fitStyle", source.getMethod() == null ? null : source.getMethod().name());
        writeText(out, "lastSaveDateMs", Long.toString(source.getBaseModel().getSerial()));
        writeText(out, "magnetFrequencyMHz", Double.toString(source.getScore()));
        writeText(out, "pulseSequence", source.getPulseSequence());
        // The pH bounds are written together or not at all; with no range, both elements are left
        // out.
        if (source.getRange() != null)
        {
            writeText(out, "validPHLow", Double.toString(source.getRange().lowerValue()));
            writeText(out, "validPHHigh", Double.toString(source.getRange().upperValue()));
        }
        writeText(out, "comment", source.getNotes());
        writeText(out, "ccid", Long.toString(source.getCompoundNumber()));

        if (full)
        {
            final Compound compound = (Compound) source;
            writeExpression(out, "calibrationConcMM", compound.getConcentrationExpn());
            // Clusters are written in the order forEachCluster visits them, and each peak is
            // nested inside its cluster, following the root/cluster/peak paths the rules read.
            compound.forEachCluster(clusterIndex -> {
                out.startElement("cluster");
                writeExpression(out, "lowerTransformBoundPpm", compound.getLowerXformExpn(clusterIndex));
                writeExpression(out, "upperTransformBoundPpm", compound.getUpperXformExpn(clusterIndex));
                compound.getPeakIndices(clusterIndex).forEach(peakIndex -> {
                    out.startElement("peak");
                    writeExpression(out, "centerPpm", compound.getPosition(clusterIndex, peakIndex));
                    writeExpression(out, "amplitudeSi", compound.getHeight(clusterIndex, peakIndex));
                    writeExpression(out, "widthSw", compound.getWidth(clusterIndex, peakIndex));
                    out.endElement("peak");
                });
                out.endElement("cluster");
            });
        }
        else
        {
            writeText(out, "numClusters", Integer.toString(source.getClusterCount()));
        }
        out.endElement(root);
    }

    /**
     * Null text leaves the element out entirely rather than writing an empty one, so its setter is
     * not called when the file is read back.
     */
    private static void writeText(final XmlWriter out, final String element, final String text)
    {
        if (text != null)
        {
            out.writeElement(element, null, text);
        }
    }

    /**
     * The expression's string is written, not an evaluated value; a null expression leaves the
     * element out.
     */
    private static void writeExpression(final XmlWriter out, final String element, final Expression expression)
    {
        if (expression != null)
        {
            out.writeElement(element, null, expression.getExpressionString());
        }
    }
}
