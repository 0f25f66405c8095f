package bratenia.ccma.album.rules;

import bratenia.ccma.core.data.album.template.parser.VersionParser;

/**
 * Digester rules for the version block of an album file in the current (rule set 2) namespace;
 * the elements are those of the legacy version block.
 */
public class HeaderRuleSet extends VersionParser {
  /**
   * The namespace is taken from AlbumRuleSet so this block matches the rest of the album.
   */
  @Override
  public String getNamespaceURI() {
    return new AlbumRuleSet().getNamespaceURI();
  }
}
