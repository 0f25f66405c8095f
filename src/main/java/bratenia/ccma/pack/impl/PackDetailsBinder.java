/*
 * Converts between a pack's details.xml and a PackDetails object in both directions. When reading,
 * convert hands a fresh Collector and the Rules to the inherited parse, and the digester calls the
 * Collector's setters as it meets the packDetails element and each entry child. A PackDetails is
 * built only if the parse succeeds and the Collector stayed valid. When writing, writeXml emits
 * the same element and attribute names that Rules reads, so a written file reads back into equal
 * details.
 */
package bratenia.ccma.pack.impl;

import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.pack.PackDetails;
import bratenia.utils.log.Log;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads and writes the details.xml of a pack file: the pack's name, its seal (if sealed) and one
 * entry element per compound file, naming the file and the compound's key.
 * <pre>
 * &lt;packDetails xmlns="bratenia:oddjob:packdetails:1" name="..." seal="uuid"&gt;
 *   &lt;entry file="a.xcpd" uuid="..." serial="..." name="..."/&gt;
 * &lt;/packDetails&gt;
 * </pre>
 */
public final class PackDetailsBinder extends XmlParsingAgent<PackDetails>
{
    /**
     * Rules reports this URI as its namespace, and writeXml writes it as the xmlns attribute, so
     * written files use the namespace the rules are tied to.
     */
    private static final String NAMESPACE = "bratenia:oddjob:packdetails:1";

    /** Collects the parsed values; the digester calls its methods. */
    public static final class Collector
    {
        /**
         * Stays null unless the root element supplies a name, and build turns a null name into a
         * null result.
         */
        private String name = null;
        private UUID seal = null;
        /**
         * A BiMap, so a second entry naming a file already mapped to another key makes put throw,
         * and addEntry then marks the details invalid.
         */
        private final BiMap<CompoundKey, String> mappings = HashBiMap.create();
        private boolean valid = true;

        public void setName(final String value)
        {
            name = value;
        }

        /**
         * A missing or empty attribute means the pack is unsealed, and a malformed UUID marks the
         * whole result invalid instead of dropping only the seal.
         */
        public void setSeal(final String value)
        {
            try
            {
                seal = (value == null || value.isEmpty()) ? null : UUID.fromString(value);
            }
            catch (IllegalArgumentException e)
            {
                Log.logObject("bad pack seal: " + value);
                valid = false;
            }
        }

        /**
         * Any runtime exception, such as a non-numeric serial, a malformed or absent uuid, or a
         * duplicate file, invalidates the details rather than skipping the entry.
         */
        public void addEntry(final String file, final String uuid, final String serial, final String compoundName)
        {
            try
            {
                mappings.put(new CompoundKey(UUID.fromString(uuid), Long.parseLong(serial), compoundName), file);
            }
            catch (RuntimeException e)
            {
                Log.logObject("bad pack entry: " + file);
                valid = false;
            }
        }

        /**
         * Null if any seal or entry failed or the name is missing, so callers never get partial
         * details.
         */
        PackDetails build()
        {
            return (valid && name != null) ? new PackDetails(name, seal, mappings) : null;
        }
    }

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
            // setName and setSeal are separate one-argument calls on the same root pattern, each
            // fed its own attribute.
            digester.addCallMethod("packDetails", "setName", 1);
            digester.addCallParam("packDetails", 0, "name");
            digester.addCallMethod("packDetails", "setSeal", 1);
            digester.addCallParam("packDetails", 0, "seal");
            // The argument order file, uuid, serial, name matches the addEntry parameter order.
            digester.addCallMethod("packDetails/entry", "addEntry", 4);
            digester.addCallParam("packDetails/entry", 0, "file");
            digester.addCallParam("packDetails/entry", 1, "uuid");
            digester.addCallParam("packDetails/entry", 2, "serial");
            digester.addCallParam("packDetails/entry", 3, "name");
        }
    }

    /**
     * Reads pack details.
     *
     * @return The details, or null if the XML cannot be read.
     */
    public PackDetails parse(final InputStream stream)
    {
        return convert(stream);
    }

    @Override
    public PackDetails convert(final Object source)
    {
        final Collector collector = new Collector();
        // Every call gets its own Collector, so earlier parses leave no state behind.
        return parse(source, collector, new Rules()) ? collector.build() : null;
    }

    /** Writes pack details. */
    public void marshal(final XmlWriter writer, final PackDetails details)
    {
        writeXml(writer, details);
    }

    @Override
    public void writeXml(final XmlWriter writer, final PackDetails details)
    {
        Preconditions.checkNotNull(writer);
        Preconditions.checkNotNull(details);
        writer.writeHeader();
        // A linked map keeps the attributes in insertion order, so xmlns, name and seal are
        // written in that order.
        final Map<String, String> attrs = Maps.newLinkedHashMap();
        attrs.put("xmlns", NAMESPACE);
        attrs.put("name", details.getName());
        // An unsealed pack has no seal attribute, which setSeal reads back as null.
        if (details.getSealId() != null)
        {
            attrs.put("seal", details.getSealId().toString());
        }
        writer.startElement("packDetails", attrs);
        for (final Map.Entry<CompoundKey, String> entry : details.getMappings().entrySet())
        {
            // The map is reused for each entry, so clearing it keeps the root's attributes out of
            // the entries.
            attrs.clear();
            final CompoundKey key = entry.getKey();
            attrs.put("file", entry.getValue());
            attrs.put("uuid", key.getUuid().toString());
            attrs.put("serial", Long.toString(key.getSerial()));
            attrs.put("name", key.getBackupName());
            writer.writeElement("entry", attrs, null);
        }
        writer.endElement("packDetails");
    }
}
