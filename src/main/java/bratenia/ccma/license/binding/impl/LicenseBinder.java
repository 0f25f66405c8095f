package bratenia.ccma.license.binding.impl;

import bratenia.ccma.license.License;
import bratenia.ccma.license.binding.rules.LicenseRules;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

/**
 * Translates XML to and from License objects.
 */
public final class LicenseBinder extends XmlParsingAgent<License> {
  /**
   * Parses XML and creates a License object.
   * @param xml represents a complete License
   * @return License object or null
   */
  public License parse(final Object xml) {
    // Null input is a caller error; bad XML or an incomplete license gives null instead.
    if (xml == null) {
      throw new IllegalArgumentException();
    }
    License license = null;
    final LicenseBuilder lb = new LicenseBuilder();
    // The builder is consulted only when the parse itself succeeded.
    if (parse(xml, lb, new LicenseRules())) {
      license = lb.build();
    }
    return license;
  }
  /**
   * Writes the supplied License if its level is a known one.
   * @param w the writer
   * @param l the License
   */
  public void writeLicense(final XmlWriter w, final License l) {
    if (w == null || l == null) {
      throw new IllegalArgumentException();
    }
    // Only the listed levels are written; any other level writes nothing, leaving no license
    // element.
    switch (l.getLevel()) {
      case ONE:
      case TWO:
      case THREE:
      case FOUR:
      case FIVE:
      case SIX:
      case SEVEN:
      case EIGHT:
      case NINE:
      case TEN:
      case ELEVEN:
      case TWELVE:
      case THIRTEEN:
      case FOURTEEN:
      case FIFTEEN:
      case SIXTEEN:
      case SEVENTEEN:
      case EIGHTEEN:
      case NINETEEN:
        LicenseRules.writeLicense(w, l);
        break;
      default:
        break;
    }
  }

  /**
   * For serialization.
   */
  @Override
  public void writeXml(final XmlWriter w, final License obj) {
    writeLicense(w, obj);
  }
  /**
   * For deserialization.
   */
  @Override
  public License convert(final Object xml) {
    return parse(xml);
  }
}
