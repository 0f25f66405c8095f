/*
 * Collects license values as text from parser callbacks, converting dates, CPU count, level and
 * features as each arrives; build() then checks the required values and creates a License. Unset
 * or unparseable values stay at null or -10, so they make build() return null instead of throwing.
 */
package bratenia.ccma.license.binding.impl;

import bratenia.ccma.license.License;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.license.LicenseLevel;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import java.util.EnumSet;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Helper class that gathers License details.
 */
@KeepPublicClassMembers
public final class LicenseBuilder {
  private static final String NO_LICENSEE = null;
  private static final String NO_EDITION = null;
  private static final String NO_ACTIVATION_KEY = null;
  private static final LicenseLevel NO_LICENSE_KEY = null;

  private String licensee = NO_LICENSEE;
  private String editionString = NO_EDITION;
  private String activationKey = NO_ACTIVATION_KEY;
  /**
   * -10 marks a date as unset; a parsed value of exactly -10 is treated the same way and fails
   * validation.
   */
  private long lastSaveDateMs = -10L;
  private long expiryDateMs = -10L;
  private LicenseLevel licenseKey = NO_LICENSE_KEY;
  private Integer maxNcpus = 4;
  private final EnumSet<LicenseFeature> licenseFeatures = EnumSet.noneOf(LicenseFeature.class);

  /**
   * @return true if all licensing parameters have been populated
   */
  private boolean isValid() {
    // Checks every value rather than stopping at the first failure, so one bad file logs each
    // missing item.
    boolean valid = true;
    if (licensee == NO_LICENSEE || StringUtils2.isBlank(licensee)) { Log.logObject(" * bad licensee"); valid = false; }
    if (editionString == NO_EDITION || StringUtils2.isBlank(editionString)) { Log.logObject(" * bad edition string"); valid = false; }
    if (activationKey == NO_ACTIVATION_KEY || StringUtils2.isBlank(activationKey)) { Log.logObject(" * bad activation key"); valid = false; }
    if (lastSaveDateMs == -10L) { Log.logObject(" * bad last save date"); valid = false; }
    if (expiryDateMs == -10L) { Log.logObject(" * bad expiration date"); valid = false; }
    if (licenseKey == NO_LICENSE_KEY) { Log.logObject(" * bad license key"); valid = false; }
    if (licenseFeatures.isEmpty()) { Log.logObject(" * no license features"); valid = false; }
    return valid;
  }

  public void setLicensee(final String value) {
    licensee = value;
  }

  public void setEditionString(final String value) {
    editionString = value;
  }

  public void setActivationKey(final String value) {
    activationKey = value;
  }

  public void setLastSaveDateMs(final String value) {
    try {
      // Long.parseLong throws NumberFormatException for null as well, so a missing or non-numeric
      // value such as "abc" leaves -10 and is caught by isValid.
      lastSaveDateMs = Long.parseLong(value);
    } catch (NumberFormatException noparse) {
      lastSaveDateMs = -10L;
    }
  }

  public void setExpiryDateMs(final String value) {
    try {
      expiryDateMs = Long.parseLong(value);
    } catch (NumberFormatException noparse) {
      expiryDateMs = -10L;
    }
  }

  public void setLicenseKey(final String value) {
    licenseKey = LicenseLevel.parse(value);
  }

  public void addLicenseFeature(final String value) {
    // A null result from parse is dropped silently, and a repeated feature adds nothing since the
    // EnumSet holds each value once.
    final LicenseFeature feature = LicenseFeature.parse(value);
    if (feature != null) {
      licenseFeatures.add(feature);
    }
  }

  public void setMaxNcpus(final String value) {
    try {
      maxNcpus = Integer.valueOf(value);
    } catch (NumberFormatException noparse) {
      // A bad or missing count falls back to 1, not to the default of 4, and does not make the
      // license invalid.
      maxNcpus = 1;
    }
  }

  /**
   * Constructs the License from the data gathered so far.
   * @return the License if it's valid, or null
   */
  License build() {
    // Returns null for LicenseBinder.parse to pass on when any required value is missing.
    if (!isValid()) { return null; }
    return License.create(licensee, editionString, activationKey, lastSaveDateMs, expiryDateMs, licenseKey, maxNcpus, licenseFeatures);
  }
}
