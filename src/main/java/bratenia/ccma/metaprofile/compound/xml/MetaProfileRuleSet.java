/*
 * Maps the metaprofile XML format onto builder calls for reading and writes a MetaProfile back out
 * in that same format. The Digester rules call methods by name on the object at the top of the
 * digester stack, and those names match CompoundBuilder's public methods. writeMetaProfile emits
 * only the attributes and sections that carry data, so an omitted flag reads back as false and an
 * omitted section as its default.
 */
package bratenia.ccma.metaprofile.compound.xml;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.utils.ColorUtils;
import bratenia.utils.persist.XmlWriter;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

public class MetaProfileRuleSet extends RuleSetBase
{
    /**
     * Serves both as the rule namespace returned by getNamespaceURI and as the xmlns value written
     * on the root element, so files written here match these rules.
     */
    static final String metaprofileVersion = "bratenia:oddjob:metaprofile:2";
    public static final String mainTag = "metaprofile";


    @Override
    public void addRuleInstances(Digester digester)
    {
        // A parameter count of 0 passes the element's body text as the single argument.
        digester.addCallMethod("metaprofile/description", "setDescription", 0);

        digester.addCallMethod("metaprofile/compound/uuid", "setUUID", 0);
        digester.addCallMethod("metaprofile/compound/lastSaveDateMs", "setLastSaveDateMs", 0);

        digester.addCallMethod("metaprofile/compound/fitStyle", "setFitStyle", 0);

        digester.addCallMethod("metaprofile/compound/matchfactor", "setMatchFactor", 1);

        // concentration variants
        digester.addCallMethod("metaprofile/compound/concentrationMM", "setConcentrationMM", 3);
        // Parameter 0 is the body text, and 1 and 2 come from the automatic and locked attributes;
        // an absent attribute gives null for its parameter.
        digester.addCallParam("metaprofile/compound/concentrationMM", 0); // concentration
        digester.addCallParam("metaprofile/compound/concentrationMM", 1, "automatic");
        digester.addCallParam("metaprofile/compound/concentrationMM", 2, "locked");

        // ppm shift data
        digester.addCallMethod("metaprofile/compound/transformPPM", "addTransformPPM", 4);
        digester.addCallParam("metaprofile/compound/transformPPM", 0); // xf
        digester.addCallParam("metaprofile/compound/transformPPM", 1, "cluster"); //clusterIndex
        digester.addCallParam("metaprofile/compound/transformPPM", 2, "automatic"); // isEstimated
        digester.addCallParam("metaprofile/compound/transformPPM", 3, "locked");

        // flags and annotations
        digester.addCallMethod("metaprofile/compound/annotations/starred", "addStarAnnotation");
        // Both highlighted and pinned set the pinned flag; the writer only emits pinned.
        digester.addCallMethod("metaprofile/compound/annotations/highlighted", "addPinnedAnnotation");
        digester.addCallMethod("metaprofile/compound/annotations/pinned", "addPinnedAnnotation");
        digester.addCallMethod("metaprofile/compound/annotations/peakannotated", "addPeakAnnotation");
        digester.addCallMethod("metaprofile/compound/annotations/locked", "addLockedAnnotation");
        digester.addCallMethod("metaprofile/compound/annotations/color", "addDisplayColor", 0);

        // last
        digester.addCallMethod("metaprofile/compound", "commitCompound");

        //backup name
        digester.addCallMethod("metaprofile/compound", "setBackupName", 1);
        // Digester runs the end-time rules of one pattern in reverse order of registration, so
        // setBackupName, registered after commitCompound, gets this attribute before the commit,
        // and every child element has ended by then.
        digester.addCallParam("metaprofile/compound", 0, "backupName");
        digester.addCallParam("metaprofile/compound", 0, "backupName");

    }

    @Override
    public String getNamespaceURI()
    {
        return metaprofileVersion;
    }

    public static void writeMetaProfile(XmlWriter writer, MetaProfile profile)
    {
        // Either argument null throws IllegalArgumentException before anything is written.
        if(writer == null || profile == null)
        {
            throw new IllegalArgumentException();
        }

        writer.writeHeader();

        Map<String, String> map = Maps.newHashMap();
        map.put("xmlns", metaprofileVersion);

        writer.startElement(mainTag, map);
        writer.writeNewline();
        
        writer.writeElement("description", null, profile.getDescription());
        writer.writeNewline();

        // One map is reused and cleared before each element that takes attributes.
        map = Maps.newHashMap();

        for (Compound conc : profile.getConcs())
        {
            int nWritten = 0;

            map.clear();
            map.put("backupName", conc.getBackupName());
            writer.startElement("compound", map);

            // uuid
            writer.writeElement("uuid", null, "" + conc.getUuid());

            // last saved ms
            writer.writeElement("lastSaveDateMs", null, "" + conc.getLastSaveDateMs());

            // Fit style is written only when set; it is read back through setFitStyle and
            // FitStyle.fromName.
            FitStyle fitStyle = profile.getFitStyle(conc);
            if(fitStyle != null)
            {
                writer.writeElement("fitStyle", null, ""+fitStyle);
            }

            // concentration, unless undefined
            Concentration concentration = profile.getConcentration(conc);

            // Flags are written only when true, so absence reads back as false; for example a 2.0
            // mM estimated value becomes a concentrationMM element with automatic="true" and body
            // 2.0.
            if (concentration.isUndefined() == false)
            {
                map.clear();

                if (concentration.isEstimated())
                {
                    map.put("automatic", "true");
                }

                if (concentration.isLocked())
                {
                    map.put("locked", "true");
                }

                writer.writeElement("concentrationMM", map, "" + concentration.getValue());

                nWritten++;
            }

            // transforms
            Map<ClusterKey, Factor> cfs = profile.getTransforms(conc);
            for (ClusterKey key : cfs.keySet())
            {
                // Dummy factors are skipped unless locked, so a locked dummy survives a round
                // trip.
                Factor tf = cfs.get(key);

                // write it if it's not a dummy...
                if (!tf.isDummy() || tf.isLocked())
                {
                    // Every key returned for this compound must belong to it; only the index is
                    // written, as the cluster attribute.
                    assert key.getCluster().equals(conc);

                    map.clear();
                    map.put("cluster", "" + key.getIndex());

                    if (tf.isEstimated())
                    {
                        map.put("automatic", "true");
                    }

                    if (tf.isLocked())
                    {
                        map.put("locked", "true");
                    }

                    writer.writeElement("transformPPM", map, "" + tf.getValue());

                    nWritten++;
                }
            }

            // annotations, if any
            Annotations ann = profile.getAnnotations(conc);

            // The annotations element is written only for non-default annotations; each flag
            // becomes an empty element and the color a decimal RGB integer.
            if(!ann.isDefault())
            {
                writer.startElement("annotations");

                if(ann.isStarred())
                {
                    writer.writeElement("starred", null, null);
                }

                if (ann.isPinned())
                {
                    writer.writeElement("pinned", null, null);
                }

                if (ann.isPeakAnnotated())
                {
                    writer.writeElement("peakannotated", null, null);
                }

                if (ann.isLocked())
                {
                    writer.writeElement("locked", null, null);
                }

                if (ann.getColor() != null)
                {
                    writer.writeElement("color", null, "" + ColorUtils.toRgb(ann.getColor()));
                }

                writer.endElement("annotations");

                nWritten++;
            }


            // all done
            writer.endElement("compound");

            writer.writeNewline();

            // At least one optional section is expected per compound, matching the reader, which
            // drops compounds with no concentration, transforms or annotations.
            assert (nWritten > 0); // can only happen if there was nothing written
        }
        
        // With no compounds, a comment is written between the root tags.
        if(profile.concCount() == 0)
        {
            writer.writeComment("No data yet!");
            writer.writeNewline();
        }

        writer.endElement(mainTag);
        writer.flush();
    }

}
