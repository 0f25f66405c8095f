package bratenia.ccma.core.data.album.template.parser;

import bratenia.ccma.album.template.AlbumHeader;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules for the version block of a legacy (rule set 1) album file: one album header,
 * added to the root list.
 */
public class VersionParser extends RuleSetBase
{
   /** The namespace of the blocks of a legacy album file. */
   static final String NAMESPACE = "bratenia:oddjob:album:1";

   @Override
   public String getNamespaceURI ()
   {
      // ProfileParser returns this same constant, so both blocks of a legacy file share one
      // namespace.
      return NAMESPACE;
   }

   @Override
   public void addRuleInstances (Digester digester)
   {
      digester.addObjectCreate ("*/version", AlbumHeader.class.getName ());
      // Like the profile, the header goes to the root list's add method.
      digester.addSetRoot ("*/version", "add", Object.class.getName ());
      digester.addCallMethod ("*/version/albumFormatVersion", "setAlbumFormatVersion", 0);
      digester.addCallMethod ("*/version/softwareBuild", "setSoftwareBuild", 0);
   }
}
