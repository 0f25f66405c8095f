/*
 * Collects a spectrum's properties, mostly as text, and assembles a Spectrum from them. Each
 * string setter parses its input and stores either the value or a sentinel that marks it as bad.
 * The reference calibration spec and the effect specs are passed in as objects. Setters may run in
 * any order and any number of times. toSpectrum then calls validate, which compares each field
 * with its sentinel and logs every failure, and returns either a filled-in Spectrum2 or null.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class SpectrumBuilder
{
  // defaults for simple mutable bean properties are obviously invalid values that mark a missed property set
  
  private static final String UNSET_COMMENT = null;
  /**
   * The setter turns zero, negative or unparseable text into -1, and validate rejects -1.
   */
  private int freqDomainSize = -1; // valid if >0
  private double spectralWidthHz = -1.0; // valid if >0
  private double magnetFreqMHz = -1.0; // valid if >0
  private static final String UNSET_PULSE_SEQUENCE = null;
  private int numberOfTransients = -5001; // valid if >0
  /**
   * The setter turns only negative or unparseable text into -10000.0, the value validate checks
   * for, so "0" is kept as zero kelvin.
   */
  private double tempKelvin = -5003.0; // valid values >=0.0
  private double firstDelayS = -5004.0; // valid if >0
  private long acquisitionDate = -5005; // valid if >=0
  private long conversionDate = -1L; // valid if >=0
  private static final PhValue DEFAULT_PH = PhValue.DEFAULT;
  private PhValue ph = DEFAULT_PH;
  /**
   * The setter stores any parsed number, including a negative one; only unparseable text gives
   * -10, which validate rejects.
   */
  private double phUncertainty = 0.5;
  /**
   * Any finite value is kept, including zero and negatives, but a parsed value of exactly -100.0
   * equals the sentinel and fails validation.
   */
  private double csiLocationPts = -100.0; // valid if finite
  private double csiHeightPts = -101.0; // valid if >0
  private double csiWidthPts = -102.0; // valid if >0
  private static final Concentration UNSET_CSI_CONCENTRATION = null; // valid if neither zero nor undefined
  private Concentration csiConcMM = UNSET_CSI_CONCENTRATION;
  private static final Boolean UNSET_CSI_PRESERVE_AREA = null;
  private Boolean csiPreserveArea = false;
  /**
   * validate compares fid with this shared instance by reference, using ==.
   */
  private static final PointData UNSET_FID = PointData.ofSize(1); // placeholder until a FID has been read
  private PointData fid = UNSET_FID;

  private String comment = "";
  private String pulseSequence = "";
  private static final RefCsiSpec DEFAULT_CSI = new RefCsiSpec();
  private RefCsiSpec csi = SpectrumBuilder.DEFAULT_CSI;
  /**
   * addEffect(null) sets this list to null so that validate fails; a later non-null addEffect call
   * would then throw NullPointerException.
   */
  private List<ComponentSpec> effects = Lists.newLinkedList(); // valid if none null
  
  /**
   * Runs every check instead of stopping at the first failure, so one call logs all the problems
   * it finds. For csi and the effects it relies on their own isValid and logs no line of its own.
   */
  private boolean validate()
  {
    boolean valid = true;
    // A reference test against null: an empty string passes, and only setComment(null) makes it
    // fail.
    if (comment == UNSET_COMMENT)
    {
      Log.logObject(" * bad comment");
      valid = false;
    }
    
    if (freqDomainSize == -1)
    {
      Log.logObject(" * bad freq domain size");
      valid = false;
    }
    
    if (pulseSequence == UNSET_PULSE_SEQUENCE)
    {
      Log.logObject(" * bad pulse sequence");
      valid = false;
    }
    
    if (numberOfTransients == -1)
    {
      Log.logObject(" * bad number of transients");
      valid = false;
    }
    
    if (tempKelvin == -10000.0)
    {
      Log.logObject(" * bad temperature");
      valid = false;
    }
    
    if (firstDelayS == -1.0)
    {
      Log.logObject(" * bad first delay");
      valid = false;
    }
    
    if (spectralWidthHz == -1.0)
    {
      Log.logObject(" * bad spectral width");
      valid = false;
    }
    
    if (magnetFreqMHz == -1.0)
    {
      Log.logObject(" * bad magnet frequency");
      valid = false;
    }
    
    if (conversionDate == -1)
    {
      Log.logObject(" * bad creation date");
      valid = false;
    }
    
    if (ph == null)
    {
      Log.logObject(" * bad ph");
      valid = false;
    }
    
    if (phUncertainty == -10.0)
    {
      Log.logObject(" * bad ph uncertainty");
      valid = false;
    }
    
    if ( ! csi.isValid())
    {
      valid = false;
    }
    
    if (csiLocationPts == -100.0)
    {
      Log.logObject(" * bad csi location");
      valid = false;
    }
    
    if (csiHeightPts == -101.0)
    {
      Log.logObject(" * bad csi height");
      valid = false;
    }
    
    if (csiWidthPts == -102.0)
    {
      Log.logObject(" * bad csi width");
      valid = false;
    }
    
    if (csiConcMM == UNSET_CSI_CONCENTRATION)
    {
      Log.logObject(" * bad csi concentration");
      valid = false;
    }
    
    if (csiPreserveArea == UNSET_CSI_PRESERVE_AREA)
    {
      Log.logObject(" * bad csi preserve area");
      valid = false;
    }
    
    if (effects == null)
    {
      Log.logObject(" * bad effect history");
      valid = false;
    }
    else
    {
      // &= still calls isValid on each remaining effect after one fails. No element can be null,
      // because addEffect never adds one.
      for (ComponentSpec effect : effects) valid &= effect.isValid();
    }
        
    if (fid == UNSET_FID)
    {
      Log.logObject(" * bad fid");
      valid = false;
    }
    
    return valid;
  }
  
  public final void setComment(String value_)
  {
    comment = value_;
  }
  
  /**
   * Integer.parseInt throws NumberFormatException for null as well as for bad text, so "abc", null
   * and "0" all end up as -1, while "1024" is kept.
   */
  public final void setFreqDomainSize(String value_)
  {
    try
    {
      freqDomainSize = Integer.parseInt(value_);
      if (freqDomainSize <= 0) freqDomainSize = -1;
    }
    catch (NumberFormatException nfe)
    {
      freqDomainSize = -1;
    }
  }
  
  /**
   * Double.parseDouble throws NullPointerException rather than NumberFormatException for null
   * input, and this catch does not handle it.
   */
  public final void setSpectralWidthHz(String value_)
  {
    try
    {
      spectralWidthHz = Double.parseDouble(value_);
      if (spectralWidthHz <= 0.0) spectralWidthHz = -1.0;
    }
    catch (NumberFormatException nfe)
    {
      spectralWidthHz = -1.0;
    }
  }
  
  public final void setMagnetFreqMHz(String value_)
  {
    try
    {
      magnetFreqMHz = Double.parseDouble(value_);
      if (magnetFreqMHz <= 0.0) magnetFreqMHz = -1.0;
    }
    catch (NumberFormatException nfe)
    {
      magnetFreqMHz = -1.0;
    }
  }
  
  public final void setPulseSequence(String value_)
  {
    pulseSequence = value_;
  }
  
  public final void setNumberOfTransients(String value_)
  {
    try
    {
      numberOfTransients = Integer.parseInt(value_);
      if (numberOfTransients <= 0) numberOfTransients = -1;
    }
    catch (NumberFormatException nfe)
    {
      numberOfTransients = -1;
    }
  }
  
  public final void setTempKelvin(String value_)
  {
    try
    {
      tempKelvin = Double.parseDouble(value_);
      // Uses < rather than <=, unlike most of the other setters, so a temperature of zero is
      // accepted.
      if (tempKelvin < 0.0) tempKelvin = -10000.0;
    }
    catch (NumberFormatException nfe)
    {
      tempKelvin = -10000.0;
    }
  }
  
  public final void setFirstDelayS(String value_)
  {
    try
    {
      firstDelayS = Double.parseDouble(value_);
      if (firstDelayS <= 0.0) firstDelayS = -1.0;
    }
    catch (NumberFormatException nfe)
    {
      firstDelayS = -1.0;
    }
  }
  
  public final void setAcquisitionDate(String value_)
  {
    try
    {
      acquisitionDate = Long.parseLong(value_);
      if (acquisitionDate < 0) acquisitionDate = -1;
    }
    catch (NumberFormatException nfe)
    {
      acquisitionDate = -1;
    }
  }
  
  public final void setConversionDate(String value_)
  {
    try
    {
      conversionDate = Long.parseLong(value_);
      if (conversionDate < 0) conversionDate = -1;
    }
    catch (NumberFormatException nfe)
    {
      conversionDate = -1;
    }
  }
  
  /**
   * Only a NumberFormatException from PhValue.parse clears ph to null; validate then rejects the
   * null.
   */
  public final void setPh(String value_)
  {
    try
    {
      ph = PhValue.parse(value_);
    }
    catch (NumberFormatException nfe)
    {
      ph = null;
    }

  }
  
  public final void setPhUncertainty(String value_)
  {
    try
    {
      phUncertainty = Double.parseDouble(value_);
    }
    catch (NumberFormatException nfe)
    {
      phUncertainty = -10;
    }
  }
  
  public final void setCSILocationPts(String value_)
  {
    try
    {
      csiLocationPts = Double.parseDouble(value_);
      // Double.parseDouble accepts "NaN" and "Infinity", so parsing alone does not rule them out;
      // for example "Infinity" becomes -100.0.
      if ((Double.isInfinite(csiLocationPts)) || (Double.isNaN(csiLocationPts))) csiLocationPts = -100.0;
    }
    catch (NumberFormatException nfe)
    {
      csiLocationPts = -100.0;
    }
  }
  
  public final void setCSIHeightPts(String value_)
  {
    try
    {
      csiHeightPts = Double.parseDouble(value_);
      if (csiHeightPts <= 0) csiHeightPts = -101.0;
    }
    catch (NumberFormatException nfe)
    {
      csiHeightPts = -101.0;
    }
  }
  
  public final void setCSIWidthPts(String value_)
  {
    try
    {
      csiWidthPts = Double.parseDouble(value_);
      if (csiWidthPts <= 0) csiWidthPts = -102.0;
    }
    catch (NumberFormatException nfe)
    {
      csiWidthPts = -102.0;
    }
  }
  
  public final void setCSIConcMM(String value_)
  {
    try
    {
      // Both a zero and an undefined concentration fall back to null, so "0" fails validation.
      csiConcMM = Concentration.ofMmol(Double.parseDouble(value_));
      if ((csiConcMM.isZero()) || (csiConcMM.isUndefined())) csiConcMM = UNSET_CSI_CONCENTRATION;
    }
    catch (NumberFormatException nfe)
    {
      csiConcMM = UNSET_CSI_CONCENTRATION;
    }
  }
  
  public final void setCSIPreserveArea(String value_)
  {
    // Matching trims and ignores case: "  TRUE " gives true, while "yes", "" or null give null,
    // which validate rejects.
    final String effectiveValue = (value_ == null) ? "" : value_.trim().toLowerCase();
    if ("false".equals(effectiveValue)) csiPreserveArea = false;
    else if ("true".equals(effectiveValue)) csiPreserveArea = true;
    else csiPreserveArea = UNSET_CSI_PRESERVE_AREA;
  }
  
  public final void setCSI(RefCsiSpec csi_)
  {
    csi = csi_;
  }

  public final void addEffect(ComponentSpec effect_)
  {
    if (effect_ != null) effects.add(effect_);
    else effects = null;
  }
  
  /**
   * value_ is base64 text that the MIME decoder reads, so line breaks inside it are skipped. A
   * null value_ throws NullPointerException from getBytes.
   */
  public final void setReadOnlyFID(String value_)
  {
    ByteArrayInputStream is = new ByteArrayInputStream(value_.getBytes(StandardCharsets.UTF_8));
    InputStream b64decoder = Base64.getMimeDecoder().wrap(is);
    
    final Complex[] points;
    // readFid reads the decoded bytes as they stream in; a null result puts the unset placeholder
    // back, which also discards any FID set earlier.
    points = FidUtils.readFid(b64decoder);
    fid = (points == null) ? UNSET_FID : PointData.fromPoints(points);
  }
  
  /**
   * Package-private. It returns null after logging if any check fails, so callers must test the
   * result.
   */
  Spectrum toSpectrum()
  {
    Spectrum spectrum = new Spectrum2();
    if ( ! validate())
    {
      Log.logObject("ERROR: invalid spectrum data");
      spectrum = null;
    }
    else
    {
      // The scalar properties are set before the effects are built, because each effect's build
      // receives this spectrum.
      spectrum.setComment(comment);
      spectrum.setFreqDomainSize(freqDomainSize);
      spectrum.setSpectralWidth(spectralWidthHz);
      spectrum.setMagnetFreq(magnetFreqMHz);
      spectrum.setAcquisitionDate(acquisitionDate);
      spectrum.setConversionDate(conversionDate);
      spectrum.setPh(ph);
      spectrum.setPhUncertainty(phUncertainty);
      spectrum.setPulseSequence(pulseSequence);
      spectrum.setNumTransients(numberOfTransients);
      spectrum.setTemperature(tempKelvin);
      spectrum.setFirstDelay(firstDelayS);
      // The calibration peak gets its arguments in the order location, width, height, which
      // differs from the order the fields are declared in.
      spectrum.setCalibPeak(new CalibrationPeak(csi.build(), csiConcMM,
        csiLocationPts, csiWidthPts, csiHeightPts, csiPreserveArea));

      List<CorrectionFilter> filters = Lists.newArrayList();
      // The effects are built in the order they were added, one CorrectionFilter each, and the
      // list is turned into an array to make the history.
      for (ComponentSpec effect : effects) filters.add(effect.build(spectrum));
      spectrum.setEffectHistory(
        new EffectHistory(filters.toArray(new CorrectionFilter[filters.size()])));

      // The FID is attached last, after the effect history.
      spectrum.setReadOnlyFid(fid);
    }
    return spectrum;
  }
}
