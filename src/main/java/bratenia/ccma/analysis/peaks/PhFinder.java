/*
 * Estimates a sample's pH from a spectrum by locating indicator peaks relative to a calibration
 * standard and turning their chemical shifts into pH through PhIndicator. detectPh runs the three
 * detectors independently and hands their results to choosePh, which returns one of them unchanged
 * or null. Each detector derives the standard's position in points the same way and asks PeakMath
 * for candidate peaks as double[] triples of amplitude, centre in points and width. It then
 * converts the centres to ppm offsets from that standard. The class holds no state, and all tuning
 * values are constants except the DFTMP height multiplier, which is read from Prefs.
 */
package bratenia.ccma.analysis.peaks;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.PhIndicator;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.util.Iterator;
import java.util.List;

public final class PhFinder {

    /**
     * Throwing here keeps the utility class from being instantiated even through reflection.
     */
    private PhFinder() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null when the spectrum is null, when its calibration phase is undefined, or when
     * choosePh finds no usable result. Otherwise it returns the very PhValue object chosen by
     * choosePh, which is why the identity checks below can tell which detector produced it.
     */
    public static final PhValue detectPh(Spectrum2 spectrum) {
        
        // These doubles only feed the log lines; NaN stands for a detector that found nothing.
        double imidazole = Double.NaN;
        double creatinine = Double.NaN;
        double dftmp = Double.NaN;

        PhValue imidazolePh = null;
        PhValue creatininePh = null;
        PhValue dftmpPh = null;
        PhValue spectrumPh = null;

        // The null test must come first so getCalibration is never called on a null spectrum.
        if (spectrum == null || spectrum.getCalibration().getPhase().isUndefined()) {
            Log.logObject("Can't detect pH accurately when there is no CSI.");
        } else {
            imidazolePh = detectImidazolePh(spectrum);
            if (imidazolePh == null) {
                Log.logObject("Couldn't detect pH using IMIDAZOLE.");
            } else {
                imidazole = imidazolePh.getValue();
                Log.logFormat("Found pH of %.2f using IMIDAZOLE.\n", imidazole);
            }

            creatininePh = detectCreatininePh(spectrum);
            if (creatininePh == null) {
                Log.logObject("Couldn't detect pH using CREATININE.");
            } else {
                creatinine = creatininePh.getValue();
                Log.logFormat("Found pH of %.2f using CREATININE.\n", creatinine);
            }

            dftmpPh = detectDftmpPh(spectrum);
            if (dftmpPh == null) {
                Log.logObject("Couldn't detect pH using DFTMP.");
            } else {
                dftmp = dftmpPh.getValue();
                Log.logFormat("Found pH of %.2f using DFTMP.\n", dftmp);
            }

            spectrumPh = choosePh(imidazolePh, creatininePh, dftmpPh);

            if (spectrumPh == null) {
                Log.logObject("Couldn't determine Spectrum pH");
            } else {
                // Stays empty when the DFTMP result was chosen, so only the creatinine and
                // imidazole cases get a suffix in the log.
                String whichModel = "";
                if (spectrumPh == creatininePh) {
                    whichModel = " (using creatinine)";
                } else if (spectrumPh == imidazolePh) {
                    whichModel = " (using imidazole)";
                }
                Log.logFormat("FINAL SPECTRUM PH: %.2f %s\n", spectrumPh.getValue(), whichModel);
            }
        }
        return spectrumPh;
    }

    /**
     * Decides by priority. DFTMP wins whenever its value lies inside the PKA indicator's range.
     * Otherwise, when both pair detectors succeeded, creatinine wins if it reads below the cutoff
     * and imidazole wins if not. Failing that, whichever single pair result exists is used. With
     * cutoff c, creatinine at c - 0.1 beats imidazole, while creatinine exactly at c does not,
     * because the test is strict.
     */
    private static final PhValue choosePh(PhValue imidazole, PhValue creatinine, PhValue dftmp) {
        PhValue result = null;
        // The cutoff is the bottom of the TRIS range, asserted below to equal the top of the BIS
        // range; the assert only runs with assertions enabled.
        double cutoffPh = PhIndicator.TRIS_INDICATOR.getRange().lowerValue();
        assert PhIndicator.BIS_INDICATOR.getRange().upperValue() == cutoffPh;
        if (dftmp != null && PhIndicator.PKA_INDICATOR.getRange().contains(dftmp.getValue())) {
            result = dftmp; //use DFTMP if it's on the scale
        } else if ((imidazole != null) && (creatinine != null)) {
            if (creatinine.getValue() < cutoffPh) {
                result = creatinine; //use creatinine if it's on its scale
            } else {
                result = imidazole; //default to imidazole
            }
        } else if (imidazole != null) {
            // With assertions disabled these checks vanish, and a lone result is returned
            // whichever side of the cutoff it falls on.
            assert imidazole.getValue() >= cutoffPh;
            result = imidazole; //if only one of imidazole and creatinine is available then use it.
        } else if (creatinine != null) {
            assert creatinine.getValue() <= cutoffPh;
            result = creatinine;
        }
        return result;
    }

    /**
     * Searches a fixed ppm window for up to four candidate right peaks at least one noise standard
     * deviation tall. For each candidate, in the order PeakMath returns them, it searches for a
     * left partner between 0.63333 and 1.225 ppm above it, and the first pair whose left/right
     * amplitude ratio is in range wins. Example: a right peak at 7.30 ppm gives a partner window
     * of 7.93333 to 8.525 ppm; amplitudes 20 and 100 give ratio 0.2, inside 0.04 to 0.65, so that
     * pair is converted to pH. Returns null when no pair matches.
     */
    private static final PhValue detectImidazolePh(Spectrum2 spectrum) {
        int maxPeaksToSearch = 4;
        double minThresholdToSearch = 1.0;
        DoubleRange imidazolePhSearchRange = new DoubleRange(7.1, 7.5);
        // The base window of 7.1 to 7.5 ppm is passed through shift(-.2, .2) before searching.
        imidazolePhSearchRange = imidazolePhSearchRange.shift(-.2, .2);

        PhValue ph = null;
        if (spectrum != null) {
            double[] frequencyData = spectrum.getFrequencyData();
            double sampleWidth = spectrum.getSampleWidth();
            double mhz = spectrum.getMagnetFreq();

            if (frequencyData == null) {
                Log.logObject("Warning: frequency data error while finding PH w/Imidazole");
                return null;
            }
            CalibrationPeak cal = spectrum.getCalibration();
            // Converts the phase value at the default pH from ppm to points and adds it to the
            // calibration position. length * mhz / sampleWidth is points per ppm: with 32768
            // points, 400 MHz and a 6400 Hz width that is 2048, so a 0.5 ppm phase value moves the
            // standard by 1024 points.
            double standardPos = cal.getPosition() + cal.getPhase().valueFor(PhValue.DEFAULT) * frequencyData.length * mhz / sampleWidth;

            // Peak height thresholds in all three detectors are multiples of this noise estimate.
            double noiseLevel = PeakMath.estimateNoiseStd(spectrum);
            double minHeight = noiseLevel * minThresholdToSearch;

            Log.logObject("-- Searching for Imidazole...");
            List<double[]> peaks = PeakMath.findProminentPeaksInRange(frequencyData, sampleWidth, mhz, standardPos, imidazolePhSearchRange, maxPeaksToSearch, minHeight, false,
                    false);
            
            
            double[] imidazoleRightData = null;
            double imidazoleRightPos = 0.0;
            
            double[] imidazoleLeftData = null;
            double imidazoleLeftPos = 0.0;

            
            //find imidazole peaks. they come in pairs, so if we find a peak matching one of them
            //first, then another matching the other one second, that's what we're looking for.

            // look through the peaks we found to find the imidazole ones
            for (Iterator i = peaks.iterator(); i.hasNext();) {
                imidazoleRightData = (double[]) i.next();
                // Inverse of the conversion above: a centre 2048 points below standardPos, at 2048
                // points per ppm, lies at +1.0 ppm, so smaller point indices give larger ppm
                // values.
                imidazoleRightPos = (standardPos - imidazoleRightData[1]) * sampleWidth / (frequencyData.length * mhz);

                //find an imidazole neighbor peak somewhere near it
                DoubleRange leftPeakRange = new DoubleRange(imidazolePhWidthLowerBoundNorm + imidazoleRightPos, imidazolePhWidthUpperBoundNorm + imidazoleRightPos);      // 0.63333- 1.225, ppm peaks apart

                // The partner may be weaker than the first peak, so its height floor is only 0.3
                // noise standard deviations.
                double leftPeakMinHeight = noiseLevel * imidazoleLeftPeakSearchPercent;

                List<double[]> nextPeaks = PeakMath.findProminentPeaksInRange(frequencyData, sampleWidth, mhz, standardPos, leftPeakRange, maxPeaksToSearch, leftPeakMinHeight, false, false);

                // look through those to see if one is the neighbor
                for (Iterator j = nextPeaks.iterator(); j.hasNext();) {

                    imidazoleLeftData = (double[]) j.next();
                    imidazoleLeftPos = (standardPos - imidazoleLeftData[1]) * sampleWidth / (frequencyData.length * mhz);

                    // check the amplitude of the pair to see if it's in the right
                    // range (allowing for anomalies here)
                    DoubleRange ampRatioRange = new DoubleRange(imidazolePhAmpRatioLowerBound, imidazolePhAmpRatioUpperBound); // 0.04- 0.65

                    // Partner amplitude over candidate amplitude, so the partner must be the
                    // smaller of the two to pass.
                    double ratio = imidazoleLeftData[0] / imidazoleRightData[0];
                    if (ampRatioRange.contains(ratio)) {
                        Log.logFormat("Found imidazole LEFT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", imidazoleLeftData[0], imidazoleLeftData[1],
                                (standardPos - imidazoleLeftData[1]) * sampleWidth / (frequencyData.length * mhz), imidazoleLeftData[2]);
                        Log.logFormat("Found imidazole RIGHT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", imidazoleRightData[0], imidazoleRightData[1],
                                (standardPos - imidazoleRightData[1]) * sampleWidth / (frequencyData.length * mhz), imidazoleRightData[2]);
                        // Returning here ends both loops at the first accepted pair; later
                        // candidates are never examined.
                        return imidazolePh(imidazoleLeftPos, imidazoleRightPos);
                    }
                }

                // Logged once, after the last candidate fails; an empty candidate list logs
                // nothing here and leaves the message to the caller.
                if (!i.hasNext()) {
                    Log.logObject("Couldn't find imidazole peaks!");
                }
            }
            ph = null;
        }
        return ph;
    }

    /**
     * Unlike the imidazole search, the partner window here is absolute (3.0 to 3.16 ppm, passed
     * through shift) rather than relative to the first peak, so the inner search returns the same
     * list for every outer candidate. The first peak needs 0.35 noise standard deviations, the
     * partner 1.0, and the first/partner amplitude ratio must be within 0.05 to 0.85. Example:
     * amplitudes 30 and 60 give 0.5, which is accepted; 90 and 60 give 1.5, which is rejected.
     */
    private static final PhValue detectCreatininePh(Spectrum2 spectrum) {
        int maxPeaksToSearch = 4;
        DoubleRange creatininePhSearchRange = new DoubleRange(creatininePhRangeLowerBound, creatininePhRangeUpperBound);      // 4.042- 4.289, ppm
        creatininePhSearchRange = creatininePhSearchRange.shift(-.2, .2);
        DoubleRange creatininePhWidthRange = new DoubleRange(creatininePhWidthRangeLowerBound, creatininePhWidthRangeUpperBound);      // 3-3.16, ppm
        creatininePhWidthRange = creatininePhWidthRange.shift(-.2, .2);

        PhValue ph = null;
        if (spectrum != null) {
            double[] frequencyData = spectrum.getFrequencyData();
            double sampleWidth = spectrum.getSampleWidth();
            double mhz = spectrum.getMagnetFreq();

            if (frequencyData == null) {
                Log.logObject("Warning: frequency data error while finding PH w/Creatinine");
                return null;
            }
            CalibrationPeak cal = spectrum.getCalibration();
            double standardPos = cal.getPosition() + cal.getPhase().valueFor(PhValue.DEFAULT) * frequencyData.length * mhz / sampleWidth;

            double noiseLevel = PeakMath.estimateNoiseStd(spectrum);
            double minHeight = noiseLevel * creatininePhSearchThreshold;

            Log.logObject("--Searching for Creatinine...");
            List<double[]> peaks = PeakMath.findProminentPeaksInRange(frequencyData, sampleWidth, mhz, standardPos, creatininePhSearchRange, maxPeaksToSearch, minHeight, false,
                    false);

            //find creatinine peaks. they come in pairs, so if we find a peak matching one of them
            //first, then another matching the other one second, that's what we're looking for.

            // look through the peaks we found to find the creatinine ones
            for (Iterator i = peaks.iterator(); i.hasNext();) {
                double[] creatinineLeftData = (double[]) i.next();
                // Same points-to-ppm conversion as in the imidazole search.
                double creatinineLeftPos = (standardPos - creatinineLeftData[1]) * sampleWidth / (frequencyData.length * mhz);

                // now, look for the other peak in its own search range
                double nextPeakMinHeight = noiseLevel * creatininePhSearchNextThreshold;

                List<double[]> nextPeaks = PeakMath.findProminentPeaksInRange(frequencyData, sampleWidth, mhz, standardPos, creatininePhWidthRange, maxPeaksToSearch, nextPeakMinHeight, false, false);

                // look through those to see if one is the neighbor
                for (Iterator j = nextPeaks.iterator(); j.hasNext();) {

                    double[] creatinineRightData = (double[]) j.next();
                    double creatinineRightPos = (standardPos - creatinineRightData[1]) * sampleWidth / (frequencyData.length * mhz);

                    // check the amplitude of the pair to see if it's in the right
                    // range (allowing for anomalies here)
                    DoubleRange ampRatioRange = new DoubleRange(creatininePhAmpRatioLowerBound, creatininePhAmpRatioUpperBound);      // 0.05 - 0.85

                    double ratio = creatinineLeftData[0] / creatinineRightData[0];
                    if (ampRatioRange.contains(ratio)) {
                        Log.logFormat("Found creatinine LEFT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", creatinineLeftData[0], creatinineLeftData[1],
                                (standardPos - creatinineLeftData[1]) * sampleWidth / (frequencyData.length * mhz), creatinineLeftData[2]);
                        Log.logFormat("Found creatinine RIGHT peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", creatinineRightData[0], creatinineRightData[1],
                                (standardPos - creatinineRightData[1]) * sampleWidth / (frequencyData.length * mhz), creatinineRightData[2]);
                        // The left position is the peak from the 4.0 ppm region and the right one
                        // is from the 3.0 ppm region, matching the order creatininePh passes to
                        // the indicator.
                        return creatininePh(creatinineLeftPos, creatinineRightPos);
                    }
                }

                if (!i.hasNext()) {
                    Log.logObject("Couldn't find creatinine peaks");
                }
            }
            ph = null;
        }
        return ph;
    }

    /**
     * Looks for a single peak between 0.1898 and 0.2206 ppm, with no shift applied, whose height
     * is at least the configured multiple of the noise estimate, and converts its ppm position to
     * pH. Returns null when the data is missing or no peak qualifies.
     */
    private static final PhValue detectDftmpPh(Spectrum2 spectrum) {
        DoubleRange dftmpPhSearchRange = new DoubleRange(dftmpPhRangeLowerBound, dftmpPhRangeUpperBound);
        double minThresholdToSearch = Prefs.getDouble("platform.phfinder.dftmp.minpeakheight.si");

        PhValue ph = null;
        if (spectrum != null) {
            double[] frequencyData = spectrum.getFrequencyData();
            double sampleWidth = spectrum.getSampleWidth();
            double mhz = spectrum.getMagnetFreq();

            if (frequencyData == null) {
                Log.logObject("Warning: frequency data error while finding PH w/DFTMP");
                return null;
            }

            CalibrationPeak cal = spectrum.getCalibration();
            double standardPos = cal.getPosition() + cal.getPhase().valueFor(PhValue.DEFAULT) * frequencyData.length * mhz / sampleWidth;

            double noiseLevel = PeakMath.estimateNoiseStd(spectrum);
            double minHeight = noiseLevel * minThresholdToSearch;

            Log.logObject("--Searching for DFTMP...");
            // Asking for one peak means get(0) below is the only candidate considered.
            List<double[]> peaks = PeakMath.findProminentPeaksInRange(frequencyData, sampleWidth, mhz, standardPos, dftmpPhSearchRange, 1, minHeight, false, false);

            //Find a peak and return the result

            if (!peaks.isEmpty()) {
                double[] peak = peaks.get(0);
                double pkPos = (standardPos - peak[1]) * sampleWidth / (frequencyData.length * mhz);
                Log.logFormat("Found DFTMP peak: A = %f, C = %.1f (%.5f ppm), W = %.2f\n", peak[0], peak[1], pkPos, peak[2]);
                ph = dftmpPh(pkPos);
            }
        }
        return ph;
    }

    private static final PhValue imidazolePh(double leftPos, double rightPos) {
        // The array order, left then right, is the order in which the indicator receives the two
        // shifts.
        return PhIndicator.TRIS_INDICATOR.phFromPeaks(new double[]{leftPos, rightPos}); //there are two of them to match against
    }

    private static final PhValue creatininePh(double leftPos, double rightPos) {
        return PhIndicator.BIS_INDICATOR.phFromPeaks(new double[]{leftPos, rightPos}); //there are two of them to match against
    }
    
    /**
     * The single shift is the only value the PKA indicator matches against.
     */
    private static final PhValue dftmpPh(double containing) {
        return PhIndicator.PKA_INDICATOR.phFromPeaks(new double[]{containing});
    }

    //Imidazole
    private static final double imidazolePhWidthLowerBoundNorm = 0.63333;   // 0.63333- 1.225, ppm peaks apart
    /**
     * Added to the right peak's ppm position to bound the partner window.
     */
    private static final double imidazolePhWidthUpperBoundNorm = 1.225;
    /**
     * Multiplier of the noise standard deviation that sets the imidazole partner's minimum height.
     */
    private static final double imidazoleLeftPeakSearchPercent = 0.3;
    /**
     * Bounds for the left/right amplitude ratio of an accepted imidazole pair.
     */
    private static final double imidazolePhAmpRatioLowerBound = 0.04;       // 0.04- 0.65
    private static final double imidazolePhAmpRatioUpperBound = 0.65;
    
    //Creatinine
    private static final double creatininePhRangeLowerBound = 4.042;        // 4.042- 4.289, ppm
    private static final double creatininePhRangeUpperBound = 4.289;        
    /**
     * Absolute ppm window for the creatinine partner peak, not an offset from the first peak.
     */
    private static final double creatininePhWidthRangeLowerBound = 3.0;     // 3- 3.16, ppm
    private static final double creatininePhWidthRangeUpperBound = 3.16;     
    /**
     * A float literal widened to double, so the stored value is the float nearest 0.35 rather than
     * the double 0.35.
     */
    private static final double creatininePhSearchThreshold = 0.35f;
    /**
     * Multiplier that sets the creatinine partner peak's minimum height.
     */
    private static final double creatininePhSearchNextThreshold = 1.0;
    private static final double creatininePhAmpRatioLowerBound = 0.05;       // 0.05- 0.85
    private static final double creatininePhAmpRatioUpperBound = 0.85;
    
    //DFTMP
    private static final double dftmpPhRangeLowerBound = 0.1898;
    /**
     * Together with the lower bound, the absolute ppm window searched for the DFTMP peak.
     */
    private static final double dftmpPhRangeUpperBound = 0.2206;
}
