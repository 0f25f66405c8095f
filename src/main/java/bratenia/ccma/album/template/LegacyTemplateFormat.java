package bratenia.ccma.album.template;

import bratenia.ccma.albumfile.CompoundAlbumFile;
import bratenia.ccma.core.data.album.template.parser.AlbumLoader;
import bratenia.ccma.album.rules.AlbumParser;
import bratenia.utils.log.Log;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.digester3.RuleSet;

/**
 * Reads the old template file format.
 *
 * The hierarchy rules are not implemented, so instead of a single read call
 * for the whole file, use the static utility methods, which apply the given
 * rules and return the resulting objects.
 * Writing is not supported.
 *
 */
public class LegacyTemplateFormat extends XmlParsingAgent
{
    //-- public methods

    /**
     * Parses the file with the given rules and returns the first object
     * read as an album header.
     * @param resource Object file or file name
     * @param templateRules ruleset to apply to the file
     * @return the found element, or null
     */
    public static final AlbumHeader readHeader(Object resource, RuleSet templateRules)
    {
        // Unlike readValidated, the read methods throw on null arguments instead of passing them
        // to the parser.
        if ( resource == null || templateRules == null )
            throw new IllegalArgumentException();

        AlbumHeader header = null;
        List<Object> list = Lists.newLinkedList();
        LegacyTemplateFormat instance = new LegacyTemplateFormat();
        boolean valid = instance.parse(resource, list, templateRules);
        // Only the first parsed object is returned, and the cast throws ClassCastException if the
        // rules produce something else first.
        if ( valid && list.size() > 0 )
        {
            header = (AlbumHeader) list.get(0);
        }

        return header;
    }

    /**
     * Parses the file with the given rules and returns the first object
     * read as a compound profile.
     * @param resource Object file or file name
     * @param templateRules ruleset to apply to the file
     * @return the found element, or null
     */
    public static final CompoundProfile readCompoundProfile(Object resource, RuleSet templateRules)
    {
        if ( resource == null || templateRules == null )
            throw new IllegalArgumentException();

        CompoundProfile profile = null;
        List<Object> list = Lists.newLinkedList();
        LegacyTemplateFormat instance = new LegacyTemplateFormat();
        boolean valid = instance.parse(resource, list, templateRules);
        if ( valid && list.size() > 0 )
        {
            profile = (CompoundProfile) list.get(0);
        }

        return profile;
    }

    /**
     * Generic way to read the file as a list of the objects read.
     * @param resource Object file or file name
     * @param templateRules ruleset to apply to the file
     * @return the objects read, or an empty list if parsing failed
     */
    public static final List<Object> readList(Object resource, RuleSet templateRules)
    {
        if ( resource == null || templateRules == null )
            throw new IllegalArgumentException();

        List<Object> list = Lists.newLinkedList();
        LegacyTemplateFormat instance = new LegacyTemplateFormat();
        boolean valid = instance.parse(resource, list, templateRules);
        // A failed parse returns an empty list, never a partial one.
        if ( !valid )
            list.clear();

        return list;
    }

    /**
     * Parses the entire file and validates each recognized object read.
     * @param resource Object file or file name
     * @param templateRules ruleset to apply to the file
     * @return the objects read, or an empty list if parsing or any
     * validation failed
     */
    public static final List<Object> readValidated(Object resource, RuleSet templateRules)
    {
        // No null check here, so null arguments go straight to parse.
        List<Object> list = Lists.newLinkedList();
        LegacyTemplateFormat instance = new LegacyTemplateFormat();
        boolean valid = instance.parse(resource, list, templateRules);
        if ( valid )
        {
            // The first object that fails validation stops the loop and clears the whole list;
            // objects of types not listed are only logged and kept.
            for ( Object object : list )
            {

                // stop at the first element that does not validate
                if ( object instanceof SampleConditions )
                {
                    SampleConditions element = (SampleConditions) object;
                    if ( !element.isValid() )
                    {
                        valid = false;
                        Log.logObject("invalid template data");
                        break;
                    }
                }
                else if ( object instanceof Coupling )
                {
                    Coupling element = (Coupling) object;
                    if ( !element.isValid() )
                    {
                        valid = false;
                        Log.logObject("invalid template coupling data");
                        break;
                    }
                }
                else if ( object instanceof CouplingOffset )
                {
                    CouplingOffset element = (CouplingOffset) object;
                    if ( !element.isValid() )
                    {
                        valid = false;
                        Log.logObject("invalid template peak");
                        break;
                    }
                }
                else if ( object instanceof ResonancePeak )
                {
                    ResonancePeak element = (ResonancePeak) object;
                    if ( !element.isValid() )
                    {
                        valid = false;
                        Log.logObject("invalid template cluster");
                        break;
                    }
                }
                else if ( object instanceof ClusterLink )
                {
                    ClusterLink element = (ClusterLink) object;
                    if ( !element.isValid() )
                    {
                        valid = false;
                        Log.logObject("invalid link");
                        break;
                    }
                }
                else
                {
                    Log.logObject("Unrecognized list type");
                }
            }
        }
        if ( !valid )
            list.clear();

        return list;
    }

    /**
     * Reads the objects of a compound album file, falling back to the
     * parser when the loader returns nothing.
     * @param input input file (.cal)
     * @return the objects read
     */
    public static List<Object> readTemplate(CompoundAlbumFile input)
    {
        if ( input == null )
            throw new IllegalArgumentException();

        List<Object> objects = AlbumLoader.loadAlbum(input);
        // The parser is tried only when the loader returns null or an empty list; its result is
        // returned as is, null included.
        if ( objects == null || objects.size() == 0 )
        {
            objects = AlbumParser.readAlbum(input);
        }

        return objects;
    }

//-- overrides
    public List<Object> readUnsupported(Object input)
    {
        throw new UnsupportedOperationException("Unsupported method. See static read methods in this deprecated file format instead");
    }

    public void writeUnsupported(XmlWriter writer, List<Object> data)
    {
        throw new UnsupportedOperationException("Writing is no longer supportedfor this decprecated file format");


    }

    @Override
    public void writeXml(XmlWriter writer, Object object)
    {
        // The unchecked cast cannot fail before writeUnsupported throws.
        writeUnsupported(writer, (List<Object>)object);
    }

    @Override
    public Object convert(Object input)
    {
        return readUnsupported(input);
    }

}
