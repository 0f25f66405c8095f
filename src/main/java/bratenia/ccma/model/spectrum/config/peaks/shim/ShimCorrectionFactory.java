package bratenia.ccma.model.spectrum.config.peaks.shim;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

public final class ShimCorrectionFactory
{
  /**
   * Builds the reference-peak settings for shim correction. A fitted peak is preferred; without a
   * fit this returns null when strict is set or when the calibration peak phase is imaginary, and
   * otherwise falls back to the calibration peak's height, position and width.
   */
  public final static ShimCorrection createShimCorrection(final Spectrum2 spectrum, final boolean strict)
    {
    final double POISON_VALUE = 3.34;
    final double MAXIMUM_COMP_METH_TREONINE_TOL = 4.67;

    // Retrieve the Calibration Peak for Spectrum, Fit it and store the values.
    // Values are units of HZ or points.
    final CalibrationPeak calPeak = spectrum.getCalibrationPeak();
    double peakHeight;
    double position;
    double width;
    // The fit starts from the calibration peak. A null result means the refined phase fit failed,
    // and the stored calibration peak values are used instead.
    final double[] fitted = PhaseFitter.fitPhaseRefined(spectrum,
        new double[] { calPeak.getHeight(), calPeak.getPosition(), calPeak.getWidth() });
    final boolean autofit = fitted != null;
    if (!autofit)
      {
      peakHeight = calPeak.getHeight();
      position = calPeak.getPosition(); // in Points
      width = calPeak.getWidth(); // in Points
      }
    else
      {
      peakHeight = fitted[0];
      position = fitted[1]; // in Points
      width = fitted[2]; // in Points
      }

    // The allowed width is defined in Hz, so its bounds are converted to points before the width,
    // itself in points, is clamped.
    final DoubleRange widthRange_PTS =
        new DoubleRange(spectrum.convertSpan(Unit.HZ, Unit.PTS, Ranges.ALIAS_T.lowerValue().doubleValue()),
                        spectrum.convertSpan(Unit.HZ, Unit.PTS, Ranges.ALIAS_T.upperValue().doubleValue()));
    width = widthRange_PTS.clamp(width);

    final double resolution = spectrum.getPtsPerSi();

    // Clamp the Height within the default height range
    final DoubleRange normalHeightRange =
        new DoubleRange(ProcessorDefaults.heightRange.lowerValue().doubleValue() * resolution,
                        ProcessorDefaults.heightRange.upperValue().doubleValue() * resolution);
    // The default height bounds are in standardized intensity, scaled to points by the points per SI before clamping.
    peakHeight = normalHeightRange.clamp(peakHeight);

    // Create reference peak regions
    if (position < 2 || position > (spectrum.getPointCount() - 3))
      position = (spectrum.getPointCount() / 2);
    final DoubleRange aROI_PTS = RangeFactory.createRange(position, width, Prefs.getDouble("profiler.sc.ratio"));
    double inTestRegionalROI = .5 * aROI_PTS.length();
    Log.logObject("SC_RATIO= " + aROI_PTS + " length= " + inTestRegionalROI);

    final double totalEtf = PeakMath.computeResidualArea(spectrum, 256);
    // Gives zero if the clamped height is below totalEtf, and infinity if totalEtf is zero; the
    // Math.min calls below take the smaller value.
    final double noiseDistance = .5 * Math.sqrt(Math.max(0d, peakHeight - totalEtf)) * width / Math.sqrt(totalEtf);
    new DoubleRange(position - noiseDistance, position + noiseDistance);
    Log.logObject("distanceToNoise= " + noiseDistance);

    double satelliteOffSetFromPeak = spectrum.convertSpan(Unit.HZ, Unit.PTS, 50.0d);
    Log.logObject("C13 sateliteOffset= " + satelliteOffSetFromPeak);

    // Choose the least of the ratio region, the noise distance and the satellite offset for defining the regional No
    // Fly Zone (NFZ)
    double optimalNFZ = Math.min(inTestRegionalROI, Math.min(noiseDistance, satelliteOffSetFromPeak));
    final double pointsPOISON = spectrum.convertSpan(Unit.HZ, Unit.PTS, POISON_VALUE);
    // A zone no wider than the poison width is doubled to twice that width.
    if (optimalNFZ <= pointsPOISON)
      optimalNFZ = 2 * pointsPOISON;
    // These two checks shrink the zone so that position minus zone and position plus zone stay
    // inside the point range.
    if (position - optimalNFZ < 0)
      optimalNFZ = position;
    if (position + optimalNFZ > spectrum.getPointCount() - 1)
      optimalNFZ = Math.min(optimalNFZ, spectrum.getPointCount() - 1 - position);

    final double fitResidual = 0.024493863421797966d;
    final RefCsi phase = spectrum.getCalibrationPeak().getPhase();
    final boolean fieldIsFlat = RefCsiFactory.REAL_CSI.equals(phase) || RefCsiFactory.IMAGINARY_CSI.equals(phase);

    ShimCorrection correction = new ShimCorrection(position, peakHeight, width, optimalNFZ, fieldIsFlat,
                                                   pointsPOISON, fitResidual, Integer.MAX_VALUE);

    // The correction is built first and then discarded when the fit failed and the fallback is not
    // allowed.
    if (autofit == false)
      {
      Log.logObject("Couldn't autofit Shim Correction reference peak.");
      if (strict)
        {
        Log.logObject("Strict Shim Correction cannot be created.");
        correction = null;
        }
      else
        {
        if (calPeak.getPhase().isImaginary())
          {
          Log.logObject("Can't use imaginary CSI to perform Shim Correction.");
          correction = null;
          }
        else
          {
          Log.logObject("Using the spectrum's calibration peak instead.");
          }
        }
      }
    return correction;
    }
  }
