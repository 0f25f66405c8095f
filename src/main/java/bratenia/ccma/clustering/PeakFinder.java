/*
 * Finds absorption peaks inside one index range of a spectrum. findPeaks turns the double limits
 * into a clamped index range for findPeaksInRegion. That method estimates the noise level and fits
 * one Lorentzian seeded at the region maximum, to judge whether the region is noisy or holds a
 * wide peak. From that it picks a Savitzky-Golay half-window, then reads peaks from runs of
 * negative smoothed second derivative above an intensity cut-off.
 */
package bratenia.ccma.clustering;

import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.noise.NoiseEstimator;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.collect.Lists;

import java.util.List;

final class PeakFinder {

   /**
    * Spectrum, data and limits must be non-null and absorbances null, or IllegalArgumentException
    * is thrown. Limits 2.3 to 7.6 over 100 points become indices 2 to 8 inclusive.
    */
   public List<Peak> findPeaks(final Spectrum spectrum, final
            double[] intensityData, final DoubleRange limits,
            final List<Peak> absorbances, final CancelCheck controller, final ProgressListener listener) {
      if (spectrum != null && intensityData != null && limits != null && absorbances == null) {
         assert spectrum.getPointCount() == intensityData.length;
         final int numPoints = intensityData.length;
         final int fromIndex = (int) Math.floor(limits.lowerValue());
         final int toIndex = (int) Math.ceil(limits.upperValue());
         return findPeaksInRegion(spectrum, 
                  intensityData, new IntegerRange(Math.max(0, fromIndex),
                        Math.min(toIndex, numPoints - 1)), controller, listener);
      }
      throw new IllegalArgumentException();
   }

   /**
    * Both region ends are inclusive and clamped to the data array.
    */
   private final List<Peak> findPeaksInRegion(final Spectrum spectrum,
            final double[] data, final 
            IntegerRange region, final CancelCheck controller, final ProgressListener listener) {
      if (spectrum != null && region != null) {
         final double stdWidth = spectrum.getStandardWidth();
         final double pointsPerHz = spectrum.getPointsPerHz();
         final List<Peak> absorbances = Lists.newArrayList();
         final int lbIndex = Math.max(0, region.getLower().intValue());
         final int ubIndex = Math.min(data.length - 1, region.getUpper().intValue());
         final int length = ubIndex - lbIndex + 1;
         Log.debug(true, "points per Hz " + pointsPerHz);
         Log.debug(true, "stdwidth " + stdWidth);
         Log.debug(true, "region= [" + lbIndex + ", " + ubIndex + "]+ length= " + length);
         final double[] regionData = new double[length];
         for (int i = 0; i < length; ++i) {
            regionData[i] = data[i + lbIndex];
         }
         final double area = NoiseEstimator.computeResidualArea(spectrum, 1024);
         Log.debug(true, "noise level in the spectrum is " + area);
         // maxIntensity starts at zero, so a region with no positive value seeds the fit at the
         // region's first point.
         double sumIntensity = 0D, sumSqIntensity = 0D, maxIntensity = 0D;
         int maxIndex = 0;
         for (int i = 0; i < length; ++i) {
            sumIntensity += regionData[i];
            sumSqIntensity += regionData[i] * regionData[i];
            if (regionData[i] > maxIntensity) {
               maxIntensity = regionData[i];
               maxIndex = i;
            }
         }
         // share of the region's total intensity that is explained by the noise level
         final double noisePercent = 100.0 * (1.0 - (sumIntensity - area * length) / sumIntensity);
         Log.debug(true, "noise percentage " + noisePercent);
         // The percentage reduces to 100*area*length/sum: area 2, 100 points and total 2000 give
         // 10, above 5, so the region counts as noisy.
         final boolean isNoisy = noisePercent > 5.0;
         if (isNoisy) {
            Log.debug(true, "noisy region");
         }
         // Points below this are skipped later; area 2 and maximum 4000 give max(10, 20) = 20.
         final double intenCutOff = Math.max(5.0 * area, maxIntensity * 0.005);
         Log.logObject("intensity cut-off= " + intenCutOff);
         final PeakFitter iSF = new PeakFitter(false);
         // Expresses the 55 Hz ceiling, also used when accepting peaks below, in multiples of the
         // standard width.
         final double wLimit = 55.0 * spectrum.getPointsPerHz() / spectrum.getStandardWidth();
         iSF.setWidthMultiplier(wLimit);
         final List<Peak> newPeak = Lists.newArrayList();
         newPeak.add(Peak.create(maxIntensity, maxIndex + lbIndex, 5.0 * stdWidth));
         final List<Peak> fitted = iSF.fitPeaks(spectrum, data, region.toDoubleRange(), newPeak, controller, listener);
         // If the fitter returns null, the seed peak is used unchanged.
         final List<Peak> oldPeak = fitted == null ? newPeak : fitted;
         if (fitted == null) {
            Log.debug(true, "failure of individual peak fitting! using the seed peak");
         } else {
            Log.debug(true, "got one peak back: " + oldPeak.get(0).toString());
         }
         final double[] lsFit = new double[length];
         final double height = oldPeak.get(0).height;
         final double center = oldPeak.get(0).center;
         final double width = oldPeak.get(0).width;
         final double w2 = width * width;
         double chiSq = 0D;
         // compare the region against the single fitted Lorentzian
         for (int i = 0; i < lsFit.length; ++i) {
            final double shift = i + lbIndex - center;
            // Lorentzian with full width at half maximum equal to width: shift 0 gives height,
            // shift width/2 gives height/2.
            lsFit[i] = height * w2 / (4.0 * shift * shift + w2);
            final double dp = lsFit[i] - regionData[i];
            chiSq += dp * dp;
         }
         // Normalising by the summed squared intensities makes chiSq relative, so below 0.05 the
         // single Lorentzian explains the region well.
         chiSq /= sumSqIntensity;
         Log.debug(true, "chiSquare= " + chiSq);
         final boolean isWide = (chiSq < 0.05) && (oldPeak.get(0).width / pointsPerHz > 3.0);
         if (isWide) {
            Log.debug(true, "Detected a wide peak with width= " + width + "pts (" + width / pointsPerHz + " Hz)");
         }
         // Truncated to int, the factor is the filter half-window: 5 points by default, 5 per Hz
         // when wide, 10 per Hz when noisy, noise winning. At 0.8 points per Hz a noisy region
         // gives half-window 8, a 17-point window.
         double factor = 5.0;
         if (isNoisy) {
            factor = 10.0 * pointsPerHz;
         } else if (isWide) {
            factor = 5.0 * pointsPerHz;
         }
         Log.debug(true, "smoothing factor for 2nd derivative= " + factor);
         final double[] dataForDeriv = SavitzkyGolay.smooth(regionData, (int) factor, 3, 2);
         int streak = 0;
         int aStartIndex = 0;
         // a run of at least 4 points with negative 2nd derivative above the cut-off marks a peak
         for (int i = 0; i < dataForDeriv.length; ++i) {
            // A point below the cut-off ends the run without a peak; a run still open at the
            // region's end also adds none.
            if (regionData[i] < intenCutOff) {
               streak = 0;
               continue;
            }
            if (dataForDeriv[i] < 0.0) {
               if (streak == 0) {
                  aStartIndex = i;
               }
               ++streak;
            } else {
               if (streak >= 4) {
                  double intensityAtCenter = 0.0;
                  double centerValue = 0.0;
                  // The midpoint is the default centre; the scan moves it to the most negative
                  // second derivative in the run.
                  double newCenterIndex = aStartIndex + (int) (0.5 * (i - aStartIndex)) + lbIndex;
                  for (int j = aStartIndex; j <= i; ++j) {
                     if (dataForDeriv[j] < centerValue) {
                        intensityAtCenter = regionData[j];
                        centerValue = dataForDeriv[j];
                        newCenterIndex = j + lbIndex;
                     }
                  }
                  double newWidth = stdWidth;
                  if (centerValue >= 0.0) {
                     if (isWide) {
                        newWidth = 5.0 * stdWidth;
                     }
                  } else {
                     // A Lorentzian's second derivative at its centre is -8*height/width², so
                     // intensity 100 and d2 = -2 give 20 points, 40 Hz at 0.5 points per Hz, under
                     // the 55 Hz limit.
                     newWidth = Math.sqrt(-8.0 * intensityAtCenter / centerValue);
                  }
                  if (newWidth / pointsPerHz < 55.0) {
                     Log.debug(true,
                              "   created a peak with a=" + intensityAtCenter + " c=" + newCenterIndex + " w=" + 2.0 * stdWidth);
                     // The estimate only decides acceptance; the stored peak gets twice the
                     // standard width and a full-spectrum centre index.
                     absorbances.add(Peak.create(intensityAtCenter, newCenterIndex, 2.0 * stdWidth));
                  } else {
                     Log.debug(true,
                              "   DID NOT created a peak with a=" + intensityAtCenter + " c=" + newCenterIndex + " w=" + newWidth);
                  }
               }
               streak = 0;
            }
         }
         Log.debug(true, "found " + absorbances.size() + " peaks by 2nd derivative");
         return absorbances;
      }
      throw new IllegalArgumentException();
   }
}
