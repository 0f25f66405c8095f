/*
 * Builds RefCsi objects one at a time from parsed text. Setters fill the current entry's fields,
 * and next turns a complete entry into a RefCsi, adds it to the set and resets every field.
 * getCsis hands the collected set back. A bad or missing value leaves a null sentinel, which
 * isComplete logs, and next then throws instead of adding.
 */
package bratenia.ccma.csi.model;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.utils.expression.Expression;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.util.Set;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class RefCsiBuilder {

  private static final String invalidName = null;
  private static final Concentration invalidConc = null;
  private static final Expression invalidLocation = null;
  private static final Expression invalidHeight = null;
  private static final Expression invalidWidth = null;

  private String name = invalidName;
  private Concentration conc = invalidConc;
  private Expression peakLocation = invalidLocation;
  private Expression peakHeight = invalidHeight;
  private Expression peakWidth = invalidWidth;
  /**
   * Only setImaginary turns this on; next resets it to false so the flag does not carry over to
   * the following entry.
   */
  private boolean imaginary = false;

  private Set<RefCsi> csis = Sets.newHashSet();


  public final void setName(String text) {
    this.name = text;
  }

  public final void setConcMM(String text) {
    try {
      this.conc = Concentration.ofMmol(Double.parseDouble(text));
      // Zero and undefined concentrations are rejected like unparseable text. Catching Throwable
      // also covers null input, which makes parseDouble throw.
      if (conc.isZero() || conc.isUndefined()) conc = invalidConc;
    } catch (Throwable nfe) {
       this.conc = invalidConc;
    }
  }

  public final void setLocationPPM(String text) {
    this.peakLocation = Expression.parse(text);
    if (this.peakLocation == null) this.peakLocation = invalidLocation;
  }

  public final void setHeightSi(String text) {
    peakHeight = Expression.parse(text);
    if (peakHeight == null) peakHeight = invalidHeight;
  }

  public final void setWidthSw(String text) {
    peakWidth = Expression.parse(text);
    if (peakWidth == null) peakWidth = invalidWidth;
  }

  public final void setImaginary() {
    this.imaginary = true;
  }

  /**
   * Must be called once per entry after its setters; an incomplete entry throws RuntimeException,
   * so it is never added to the set.
   */
  public final void next() {
    if(isComplete()) {
      csis.add(RefCsiFactory.create(name, conc, peakLocation, peakHeight, peakWidth, imaginary));
      name = invalidName;
      conc = invalidConc;
      peakLocation = invalidLocation;
      peakHeight = invalidHeight;
      peakWidth = invalidWidth;
      imaginary = false;
    } else {
      throw new RuntimeException("Read invalid csi data");
    }
  }

  private boolean isComplete() {
    // Checks every field rather than stopping at the first failure, so the log lists all problems.
    boolean valid = true;

    if (this.name == invalidName) {
      Log.logObject(" * missing refcsi name");
      valid = false;
    }

    if (this.conc == invalidConc) {
      Log.logObject(" * bad refcsi defining conc");
      valid = false;
    }

    if (peakLocation == invalidLocation) {
      Log.logObject(" * bad refcsi peak location");
      valid = false;
    }

    if (peakHeight == invalidHeight) {
      Log.logObject(" * bad refcsi peak height");
      valid = false;
    }

    if (peakWidth == invalidWidth) {
      Log.logObject(" * bad refcsi peak width");
      valid = false;
    }

    return valid;
  }

  Set<RefCsi> getCsis() {
    return this.csis;
  }

}
