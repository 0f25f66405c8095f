/*
 * Holds an immutable license record: holder, contact, company, issue and expiration times, a
 * level, an optional CPU count and a set of enabled features. Instances come only from create. It
 * validates the inputs, drops features the level does not allow, and stamps a missing issue date
 * with the current time. It also moves the expiration to the end of its local day and returns null
 * on any failure. An expiration of Long.MAX_VALUE marks a license that never expires, and both
 * endOfDay and toString treat it specially.
 */
package bratenia.ccma.license;

import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;

public final class License {
  private final String holderName;
  private final String contact;
  private final String company;
  private final long issueDate;
  private final long expirationDate;
  private final LicenseLevel level;
  private final Integer cpuCount;
  private final EnumSet<LicenseFeature> features;

  private License(String holderName, String contact, String company, long issueDate,
      long expirationDate, LicenseLevel level, EnumSet<LicenseFeature> features,
      Integer cpuCount) {
    this.holderName = holderName;
    this.contact = contact;
    this.company = company;
    this.issueDate = issueDate;
    this.expirationDate = expirationDate;
    this.level = level;
    // The set is copied so that later changes to the one passed by create cannot alter this
    // license; getFeatures hands out copies for the same reason.
    this.features = features.clone();
    this.cpuCount = cpuCount;
  }

  /**
   * Returns null instead of throwing when a check fails: strings must be non-blank, the level
   * non-null, features non-empty and the expiration positive. The filtering step below removes
   * entries from the caller's own feature set.
   */
  public static License create(String holderName, String contact, String company, Long issueDate,
      long expirationDate, LicenseLevel level, Integer cpuCount,
      EnumSet<LicenseFeature> features) {
    boolean valid;
    valid = !StringUtils2.isBlank(holderName);
    valid = valid && !StringUtils2.isBlank(contact);
    valid = valid && !StringUtils2.isBlank(company);
    valid = valid && (level != null);
    valid = valid && features != null && !features.isEmpty();
    valid = valid && expirationDate > 0;

    //Remove features not available for this license level.
    features.removeIf(feature -> !feature.isAvailableFor(level));

    //double check to ensure this license wasn't created with invalid features.
    for (LicenseFeature feature : features) {
      if (!feature.isAvailableFor(level)) {
        valid = false;
        Log.logObject("ERROR: license key " + level + " cannot be created with the feature: "
            + feature);
      }
    }

    // A null issue date means now, while an explicit zero or negative date makes the license
    // invalid.
    if (issueDate == null) {
      issueDate = System.currentTimeMillis();
    } else if (issueDate <= 0) {
      valid = false;
    }

    return valid ? new License(holderName, contact, company, issueDate,
        endOfDay(expirationDate), level, features, cpuCount) : null;
  }

  /**
   * Given an epoch time, returns the time for 11:59:59.000 PM the same day.
   */
  public static long endOfDay(long time) {
    // Long.MAX_VALUE is returned untouched so it stays equal to the never-expires marker that
    // toString checks.
    if (time == Long.MAX_VALUE) {
      return time;
    }
    // Uses the default time zone, so 10:15 local time becomes 23:59:59.000 that local day; the
    // same instant may land on another day elsewhere.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.set(Calendar.HOUR_OF_DAY, 23); // 24 hour clock so hour goes from 0 to 23
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  public String getHolderName() {
    return holderName;
  }

  public String getContact() {
    return contact;
  }

  public String getCompany() {
    return company;
  }

  public long getIssueDate() {
    return issueDate;
  }

  public long getExpirationDate() {
    return expirationDate;
  }

  public LicenseLevel getLevel() {
    return level;
  }

  public Integer getCpuCount() {
    return cpuCount;
  }

  public EnumSet<LicenseFeature> getFeatures() {
    return features.clone();
  }

  public boolean hasFeature(LicenseFeature feature) {
    return features.contains(feature);
  }

  public String toString() {
    String expiration = "";

    //If never expires, then we don't want to display
    if (expirationDate != Long.MAX_VALUE) {
      expiration = new SimpleDateFormat("MMM d yyyy").format(new Date(expirationDate))
          + ", ";
    }

    return "[ " + holderName + ", " + company + ", " + expiration
        + level + ", " + cpuCount + " CPUS, " + features + " ]";
  }

  public boolean equals(Object object) {
    boolean equals = false;
    if (object instanceof License) {
      License that = (License) object;
      equals = this.holderName.equals(that.holderName)
          && this.contact.equals(that.contact)
          && this.company.equals(that.company)
          && this.issueDate == that.issueDate
          && this.expirationDate == that.expirationDate
          && this.level == that.level
          && Objects.equals(this.cpuCount, that.cpuCount)
          && this.features.equals(that.features);
    }

    return equals;
  }

  public int hashCode() {
    // cpuCount is left out, which stays consistent with equals because equal licenses still give
    // equal sums; each cast keeps only the low 32 bits of a time.
    return holderName.hashCode() + contact.hashCode() + company.hashCode()
        + ((int) issueDate * 33) + ((int) expirationDate * 51)
        + level.hashCode() * 5 + features.hashCode();
  }
}
