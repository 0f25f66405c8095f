/*
 * Defines nineteen license levels, each pairing a number from 1 to 19 with a display description;
 * parse maps typed text back to a level by matching that number.
 */
package bratenia.ccma.license;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.Labeled;

/**
 * License levels, each with a number and a description for display.
 */
public enum LicenseLevel implements Labeled {
  ONE(1, CommonMessages.licenseKeyOneDescription$),
  TWO(2, CommonMessages.licenseKeyTwoDescription$),
  THREE(3, CommonMessages.licenseKeyThreeDescription$),
  FOUR(4, CommonMessages.licenseKeyFourDescription$),
  FIVE(5, CommonMessages.licenseKeyFiveDescription$),
  SIX(6, CommonMessages.licenseKeySixDescription$),
  SEVEN(7, CommonMessages.licenseKeySevenDescription$),
  EIGHT(8, CommonMessages.licenseKeyEightDescription$),
  NINE(9, CommonMessages.licenseKeyNineDescription$),
  TEN(10, CommonMessages.licenseKeyTenDescription$),
  ELEVEN(11, CommonMessages.licenseKeyElevenDescription$),
  TWELVE(12, CommonMessages.licenseKeyTwelveDescription$),
  THIRTEEN(13, CommonMessages.licenseKeyThirteenDescription$),
  FOURTEEN(14, CommonMessages.licenseKeyFourteenDescription$),
  FIFTEEN(15, CommonMessages.licenseKeyFifteenDescription$),
  SIXTEEN(16, CommonMessages.licenseKeySixteenDescription$),
  SEVENTEEN(17, CommonMessages.licenseKeySeventeenDescription$),
  EIGHTEEN(18, CommonMessages.licenseKeyEighteenDescription$),
  NINETEEN(19, CommonMessages.licenseKeyNineteenDescription$);

  /**
   * The numbers run 1 to 19 in declaration order, one per constant.
   */
  private final int level;
  private final String description;

  private LicenseLevel(int level, String description) {
    this.level = level;
    this.description = description;
  }

  public int getLevel() {
    return level;
  }

  /**
   * This is the text form that parse compares each input against.
   */
  public String getLevelText() {
    return Integer.toString(level);
  }

  /**
   * Supplies the description as the display label that Labeled requires.
   */
  @Override
  public String getLabel() {
    return description;
  }

  /**
   * Parses a level from its number given as text. Returns null if no level matches.
   */
  public static LicenseLevel parse(String text) {
    LicenseLevel found = null;
    // The text must not be null; only surrounding whitespace is removed before matching.
    String value = text.trim();
    for (LicenseLevel level : values()) {
      // Matches the decimal text exactly, so " 7 " gives SEVEN while "07" or "seven" gives null.
      if (level.getLevelText().equals(value)) {
        found = level;
        break;
      }
    }

    return found;
  }

}
