/*
 * Persister for License objects whose XML conversion is done by LicenseBinder, with lenient mode
 * switched on.
 */
package bratenia.ccma.license.binding;

import bratenia.ccma.license.License;
import bratenia.ccma.license.binding.impl.LicenseBinder;
import bratenia.utils.persist.Persister;

public final class LicenseBinding extends Persister<License> {
  /**
   * Construct.
   */
  public LicenseBinding() {
    super(LicenseBinder.class);
    setLenient(true);
  }
}
