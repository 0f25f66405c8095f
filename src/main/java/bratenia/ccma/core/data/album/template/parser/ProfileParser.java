package bratenia.ccma.core.data.album.template.parser;

import bratenia.ccma.album.template.CompoundProfile;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Digester rules for the profile block of a legacy (rule set 1) album file: one compound profile,
 * added to the root list.
 */
public class ProfileParser extends RuleSetBase
{
   @Override
   public String getNamespaceURI ()
   {
      // Both legacy rule sets return this one namespace, so their patterns apply to the same
      // document's elements.
      return VersionParser.NAMESPACE;
   }

   @Override
   public void addRuleInstances (Digester digester)
   {
      digester.addObjectCreate ("*/profile", CompoundProfile.class.getName ());
      // The profile is handed to the add method of the root object, the list of the file's blocks,
      // rather than to the object just below it.
      digester.addSetRoot ("*/profile", "add", Object.class.getName ());
      digester.addCallMethod ("*/profile", "setCCID", 1);
      // The setCCID argument comes from the profile's ccid attribute, not from a child element.
      digester.addCallParam ("*/profile", 0, "ccid");
      digester.addCallMethod ("*/profile/name", "setName", 0);
      digester.addCallMethod ("*/profile/molecularWeight", "setMolecularWeight", 0);
      digester.addCallMethod ("*/profile/specFrequency", "setSpecFrequency", 0);
      digester.addCallMethod ("*/profile/comment", "setComment", 0);
   }
}
