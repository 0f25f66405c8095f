package bratenia.ccma.album.rules;

import bratenia.ccma.core.data.album.template.parser.ProfileParser;

/**
 * Digester rules for the compound profile block of an album file in the current (rule set 2)
 * namespace; the elements are those of the legacy profile block.
 */
public class ProfileRuleSet extends ProfileParser {
  /**
   * The namespace is taken from AlbumRuleSet, so these rules match the rest of the album.
   */
  @Override
  public String getNamespaceURI() {
    return new AlbumRuleSet().getNamespaceURI();
  }
}
