package bratenia.ccma.model.math;

import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;
import bratenia.utils.math.FastFourierTransform;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static helpers for converting between real spectra and complex FIDs, phasing them and moving
 * them to and from binary streams. All array methods work on whole arrays and several change their
 * input in place.
 */
final public class FidUtils {
    /**
     * Non-public constructor to prevent instantiation
     */
    private FidUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * This method performs the Hilbert transform on a data set to produce an analytic FID.
     * <p/>
     * Assume the input data is the real part of an analytic function. Transform into F(time-domain) to F(frequency-domain). This puts the negative
     * frequencies in the first half of the data and the positive ones in the second half. To get the analytic function, we set the negative frequencies
     * to zero and double the positive ones. The result, F(analytic frequency domain), is the Fourier Transform of some other data set: the data set whose
     * real part was the original input. Converting F(analytic frequency domain) to F(analytic time-domain) gives us the desired analytic FID: one whose
     * real and imaginary parts are both FIDs.
     * @param indata  Input FID; assumed to represent the real part of an analytic function.
     * @param noImag  If true, suppress final step, whose result is the imaginary part of the analytic function.
     * @return unless noImag is set, data whose imaginary part is the input data set and whose real part is its negated Hilbert transform
     */
    final public static Complex[] toAnalyticFid(double[] indata, boolean noImag) {
        Preconditions.checkArgument(indata != null);
        int npts = indata.length;
        Complex[] data = new Complex[npts];
        for(int i = 0; i < npts; i++) {
            data[i] = new Complex(indata[i], 0.0);
        }

        // FFT
        FastFourierTransform.forward(data);

        // Zero out the negative frequencies and double the positive ones.
        int NyqPt = npts / 2;
        // Index 0 (DC) and the Nyquist index are left unscaled. Indices above NyqPt are doubled
        // and those below are zeroed, which matches the layout Fft.transform is taken to produce.
        // For npts = 8, NyqPt = 4: indices 5..7 are doubled and 1..3 are zeroed.
        for(int i = npts-1; i >= 0; --i) {
            if(i == 0 || i == NyqPt) {
                continue;
            } else if(i > NyqPt) {
                data[i] = data[i].scale(2.0);
            } else {
                data[i] = Complex.ZERO;
            }
        }

        // Reverse Fft
        FastFourierTransform.inverse(data);

        // Negated imaginary part becomes the real part, the input becomes the imaginary part.

        if(noImag == false) {
            // The real part becomes the negated imaginary result and the untouched input becomes
            // the imaginary part. When noImag is true this step is skipped, so the caller gets the
            // raw inverse transform.
            for(int i = 0; i < npts; i++) {
                double imag = data[i].getImaginary() * (-1.0);
                data[i] = new Complex(imag, indata[i]);
            }
        }
        return data;
    }

    /**
     * Splits the incoming FID into real and imaginary parts, producing what can be
     * thought of as a frequency spectrum. If the "keep" boolean is true, then the
     * operation happens in place on the incoming array. If it is false this operation
     * is done on a copy of the incoming array, thus leaving the original data intact.
     * @param cdata complex FID
     * @param keep true to do in-place, false to not affect input array
     * @param real Returned real part (must be non-null and currently the same length as the incoming FID)
     * @param imag Same as "real" but imaginary part.
     */
    final public static void splitComplex(Complex[] cdata , boolean keep , double[] real, double[] imag) {

        // Re-arrage incoming data in an array to do calculations on
        Preconditions.checkArgument(cdata != null);
        // At least two points are needed so the half-length swap and the rotation below cover
        // distinct indices.
        Preconditions.checkArgument(cdata.length >= 2);
        Preconditions.checkArgument(real != null);
        Preconditions.checkArgument(imag != null);

        int npts = cdata.length;

        // Both output arrays must already have the FID length. They are filled by index, never
        // resized.
        if((real.length != npts) || (imag.length != npts)) {
            throw new IllegalArgumentException("Phase component lengths do not match FID");
        }

        // FFT work must not run on the FX thread.
        FxThread.assertThread(false);

        Complex[] spec;
        // With keep set, the transform below overwrites cdata itself. Otherwise a shallow copy is
        // taken. Only the array is copied, which is enough because each slot is reassigned rather
        // than mutated.
        if(keep) {
            spec = cdata;
        }
        else {
            spec = new Complex[cdata.length];
            System.arraycopy(cdata, 0, spec, 0, cdata.length);
        }

        FastFourierTransform.forward(spec);

        int mid = cdata.length / 2;
        Complex temp;

        // Reverses the spectrum end for end. For npts = 4 the order 0,1,2,3 becomes 3,2,1,0.
        for(int i = 0; i < mid; i++) {
            temp = spec[i];
            spec[i] = spec[npts - 1 - i];
            spec[npts - 1 - i] = temp;
        }

        // Rotates the reversed spectrum by mid + 1 while splitting it into real and imaginary
        // parts. For npts = 4, mid = 2, so source index 0 lands at 3 and index 1 lands at 0.
        for(int i = 0; i < cdata.length; i++) {
            int destIdx = (i + mid + 1)%npts;
            real[destIdx] = spec[i].getReal();
            imag[destIdx] = spec[i].getImaginary();
        }

    }

    /**
     * For each index i of the arrays, applies the phase correction represented by the input Phasing object
     * to the the real and imaginary values at that index and stores it in the corresponding index in the "out"
     * array.
     * @param ph where ph0 and ph1 are the "extrapolated to the origin" phase correction components for
     * the phase ramp that will be applied in the frequency domain. For usage example, see {@link #rotatePhase(Complex[])}
     * @param real non-null
     * @param imag non-null
     * @param out non-null and same length as input real and imaginary arrays.
     */
    final public static void applyPhaseRamp(Phasing ph, double[] real, double[] imag, double[] out) {

        Preconditions.checkArgument(real != null);
        Preconditions.checkArgument(imag != null);
        Preconditions.checkArgument(out != null);
        // imag is not length-checked. It must be at least as long as out, or the loop throws.
        Preconditions.checkArgument(out.length == real.length);

        int npts = out.length;
        // The ramp is measured from the last index, so the first-order term is largest at index 0
        // and zero at npts - 1.
        double center = npts - 1;

        double phasebuf1, phasebuf2, angle0, angle1;

        double ph0 = ph.getPhase0();
        double ph1 = ph.getPhase1();

        for (int i = 0; i < npts; i++) {
            // Angle = ph0 + |i - (npts-1)| * ph1 / npts. For npts = 4 and ph1 = 1, index 0 gets
            // ph0 + 0.75. The output keeps only the real part of the rotated point.
            double angle = ph0 + (Math.abs(i - center) * ph1/npts);
            angle0 = Math.cos(angle);
            angle1 = Math.sin(angle);
            phasebuf1 = real[i];
            phasebuf2 = imag[i];
            out[i] = phasebuf1 * angle0 + phasebuf2 * angle1;
        }

    }

    /**
     * Get the complex phase applied by the input phase parameters at the given data value
     * @param ph phase parameters to apply
     * @param real an array of points in the real portion of the spectrum
     * @param imag an array of points in the imaginary portion of the spectrum
     * @param i the index to calculate the phased value for
     * @return a real valued point at the index in the array
     */
    final public static double phaseRampAt(Phasing ph, double[] real, double[] imag, int i) {
        // This computes the same ramp as applyPhaseRamp for a single index. It does no argument
        // checks, so i must be a valid index into both arrays.
        int npts = real.length;
        double center = npts - 1;

        double ph0 = ph.getPhase0();
        double ph1 = ph.getPhase1();
        double angle = ph0 + (Math.abs(i - center) * ph1/npts);
        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);

        double phasebuf1 = real[i];
        double phasebuf2 = imag[i];

        return phasebuf1 * cosAngle + phasebuf2 * sinAngle;
    }

    /**
     * Returns the real spectrum of a FID after applying the default phasing to it. The input FID
     * is left unchanged.
     * @param incoming non-null and at least length 2 FID
     * @return A real valued array of points representing the rotated FID that is the same length
     * as the input FID
     */
    final public static double[] rotatePhase(Complex[] incoming) {

        Preconditions.checkArgument(incoming != null);
        Preconditions.checkArgument( incoming.length >= 2);

        int npts = incoming.length;
        double[] real = new double[ npts ];
        double[] imag = new double[ npts ];
        // keep = false, so the caller's FID is not transformed in place.
        splitComplex(incoming, false, real, imag);
        double[] rotated = new double[ npts ];

        // Uses the default-constructed Phasing, whatever phases it holds.
        Phasing correction = new Phasing();
        applyPhaseRamp( correction, real, imag, rotated);

        real = null;
        imag = null;

        return rotated;
    }

    /**
     * Populate the {@link Spectrum2} input so that is has a raw, real data signal plus its analytical counterpart
     * @param spectrum A non-null spectrum instance to populate
     * @param indata  The real data to populate in the spectrum instance
     */
    public static void populateFidModel(Spectrum2 spectrum, double[] indata) {
        // The effect history is cleared because the FID is rebuilt from scratch and earlier
        // effects no longer apply to it.
        spectrum.setRealData(indata);
        spectrum.setFidData(PointData.fromPoints(fidFromSignal(indata)));
        spectrum.setEffectHistory((EffectHistory) null);
        spectrum.markChanged(true, true);
    }

    /**
     * Transform a spectrum intensity signal into a complex FID. The signal is reordered, turned into its
     * analytic counterpart (see {@link #toAnalyticFid(double[], boolean)}), and the inverse transform is applied.
     * @param indata non-null and at least length 2
     * @return a non null complex valued FID generated from the input signal
     */
    final public static Complex[] fidFromSignal(double[] indata) {

        Preconditions.checkArgument(indata != null);
        Preconditions.checkArgument(indata.length >= 2);

        // Rotate the signal by half its length plus one
        double[] ordered = new double[indata.length];
        int center = indata.length / 2;
        for(int i = 0; i < indata.length; i++) {
            // This is the inverse of the rotation in splitComplex. For length 4, center = 2, so
            // ordered[0] = indata[3].
            ordered[i] = indata[(i + center + 1) % indata.length];
        }
        // Reverse the first half against the second
        int middle = ordered.length / 2;
        double temp;
        // Undoes the end-for-end reversal done in splitComplex, restoring FFT order before the
        // analytic step.
        for(int i = 0; i < middle; i++) {
            temp = ordered[i];
            ordered[i] = ordered[ordered.length - 1 - i];
            ordered[ordered.length - 1 - i] = temp;
        }
        // noImag = true keeps the complex analytic spectrum instead of the real/imaginary swap.
        // The inverse transform below then yields the FID.
        Complex[] data = toAnalyticFid(ordered, true);

        FastFourierTransform.inverse(data);
        // This check only runs when assertions are enabled.
        assert isIllFormed(data) == false : "generated ill formed fid";

        return data;
    }

    /**
     * Test if this FID is ill formed, that is, if the real part of the first half
     * varies less than that of the second half.
     *
     * @param fidData the complex points in the fid.
     * @return boolean
     *         true if the first half varies less than the second half
     *         false otherwise
     */
    final public static boolean isIllFormed(Complex[] fidData) {
        Preconditions.checkArgument(fidData != null);
        Preconditions.checkArgument(fidData.length >= 2);

        int midpoint = fidData.length / 2;
        // For odd lengths the last point is left out of both halves.
        double[] front = new double[midpoint];
        double[] back = new double[midpoint];
        for (int i = 0; i < midpoint; i++) {
            front[i] = fidData[i].getReal();
            back[i] = fidData[midpoint + i].getReal();
        }
        // Taken over indices 0..midpoint-1 of each half.
        double frontStdDev = ArrayMath.stdDev(front, 0, midpoint - 1);
        double backStdDev = ArrayMath.stdDev(back, 0, midpoint - 1);

        return frontStdDev < backStdDev;
    }

    /**
     * Test if this FID is low in noise, that is, if the mean magnitude of a tenth of the points near
     * the end of the FID is below 5% of the mean magnitude of as many points near its start.
     *
     * @param fidData the complex points in the fid, at least 128.
     * @return boolean
     *         true if FID is clean
     *         false otherwise
     */
    final public static boolean isLowNoiseFid(Complex[] fidData) {
        Preconditions.checkArgument(fidData != null);
        Preconditions.checkArgument(fidData.length >= 128);

        int lowNoiseAutoBaselineCheck = 5;
        int lowNoiseAutoBaselinePointsCheck = 10;

        // An ill-formed FID is reversed so that its large end comes first before the two ends are
        // compared.
        if (isIllFormed(fidData)) {
            Complex[] flippedFidData = new Complex[fidData.length];

            for (int i = 0; i < flippedFidData.length; i++) {
                flippedFidData[i] = fidData[fidData.length - 1 - i];
            }
            fidData = flippedFidData;
        }

        // About a tenth of the points, rounded. For 128 points this gives 13.
        int pntsToCheck = (int) Math.round((double) fidData.length / (double) lowNoiseAutoBaselinePointsCheck);

        // Begin and End pt positions for edge calculations
        int beginPt = 0, endPt = fidData.length - 1;

        double threshold = 0.0D;
        double front = 0.0D, back = 0.0D;

        for (int i = 0 ; i < fidData.length / 2; i++) {
            front += Math.abs(fidData[i].getReal());
        }

        // Integer division sets the divisor. For odd lengths one point of each half is not summed,
        // and the middle point is never counted.
        front /= fidData.length / 2;

        for (int i = fidData.length / 2 + 1; i < fidData.length; i++) {
            back += Math.abs(fidData[i].getReal());
        }

        back /= fidData.length / 2;

        // A zero back average or a front/back ratio above 10000 is treated as a large spike. Only
        // points above 150 times the back average then count, and the end search starts from the
        // middle.
        if (back == 0 || front / back > 10000) {
            // big spike: only points above a threshold count and the search
            // for the end starts at the middle
            threshold = back * 150;
            endPt = fidData.length / 2;
        }

        // Scans backward for the last point above the threshold. If none is found, endPt ends at
        // -1 and is clamped to 0 below.
        for (; endPt >= 0; endPt--) {
            if (Math.abs(fidData[endPt].getReal()) > threshold) {
                break;
            }
        }

        // make sure we have enough points to work with
        endPt = Math.max(0, endPt - pntsToCheck);

        for (; beginPt < fidData.length; beginPt++) {
            if (Math.abs(fidData[beginPt].getReal()) > threshold) {
                break;
            }
        }

        // make sure we have enough points to work with, moving back from end
        beginPt = Math.min(beginPt, fidData.length - 1 - pntsToCheck);

        double[] beginningOfFid = new double[pntsToCheck];
        double[] endOfFid = new double[pntsToCheck];

        for (int j = 0; j < pntsToCheck; j++) {
            beginningOfFid[j] = Math.abs(fidData[j + beginPt].getReal());
            endOfFid[j] = Math.abs(fidData[j + endPt].getReal());
        }

        double beginningAvg = ArrayMath.mean(beginningOfFid);
        double endAvg = ArrayMath.mean(endOfFid);

        // A silent start gives no meaningful ratio, so it is reported as not low-noise.
        if (beginningAvg == 0.0D) {
            // avoid dividing by 0
            return false;
        }

        // Low noise means the end average is below 5% of the start average.
        return (endAvg / beginningAvg) < ((double) lowNoiseAutoBaselineCheck / 100.0D);
    }

    /**
     * Replaces a FID with the one regenerated from its phased real spectrum
     * (see {@link #rotatePhase(Complex[])} and {@link #fidFromSignal(double[])}).
     * @param fid  A non-null, at least 2 value FID
     *
     * Side effect: updates input param value with the result
     */
    final public static void normalizeFid( Complex[] fid ) {
        Preconditions.checkArgument(fid != null);
        Preconditions.checkArgument(fid.length >= 2);
        // This overwrites the caller's array with a FID rebuilt from its default-phased real
        // spectrum.
        FxThread.assertThread(false);
        Complex[] newdata = fidFromSignal(rotatePhase(fid));
        // This assumes fidFromSignal returns the same length as its input, which holds because
        // each step preserves length.
        System.arraycopy(newdata, 0 , fid, 0, fid.length);
    }

    /**
     * Take a FID that has a complex data array that needs zero padding, i.e. padding to increase the number of points
     * currently in the data array to a new number of points that is greater than the current
     * @param fidToPad A non-null FID with at least 2 data points
     * @param padToNum A number of points to pad to that is greater than the current number of data points
     */
    final public static Complex[] padFid(Complex[] fidToPad, int padToNum) {
        Preconditions.checkArgument(fidToPad != null);
        Preconditions.checkArgument(fidToPad.length >= 2);
        // Padding to an equal or smaller size is rejected here, so the null return below is never
        // reached.
        Preconditions.checkArgument(padToNum > fidToPad.length);

        FxThread.assertThread(false);

        Complex[] paddedFid = null;
        if(padToNum > fidToPad.length) {
            paddedFid = new Complex[padToNum];
            for (int i = 0; i < paddedFid.length; i++) {
                if (i < fidToPad.length) {
                    // Existing points are shared with the input, not copied. New tail points use
                    // Complex.ZERO.
                    paddedFid[i] = fidToPad[i];
                } else {
                    paddedFid[i] = Complex.ZERO;
                }
            }
        }
        return paddedFid;
    }

    /**
     * Take a FID that has a complex data array and shift it the given number of hertz in the SW
     * @param fidToShift A non-null FID with at least 2 data points
     * @param deltaHz A delta in Hz to move the FID off origin
     */
    final public static void shiftFid(Complex[] fidToShift, double deltaHz) {
        // Works in place on the time-domain points.
        // Shift phases n*(phi)/N on the FID, which moves its spectrum by deltaHz bins
        double angle = deltaHz * Math.PI * 2.0;
        Complex phi;
        for(int i = 0; i < fidToShift.length; i++) {
            // Per-point phase = 2*pi*deltaHz*i/N. For N = 8 and deltaHz = 1, point 2 gets +pi/2.
            double dphi = angle * ((double) i / ((double) fidToShift.length));
            phi = new Complex(Math.cos(dphi), Math.sin(dphi));
            fidToShift[i] = fidToShift[i].multiply(phi);
        }
    }

    /**
     * Add user defined linewidth.
     * Uses a negative exponential (i.e., a decaying exponential)
     * to "apodize" the input signal
     * @param indata      The input signal to be apodized (note that apodize() actually changes indata)
     * @param swhz        The spectral width of the signal, must be positive
     * @param linewidthhz Desired width at half-height of the broadened peaks, not negative
     *
     * Side effect: Update the input array with the processed result
     */
    public static void applyDecay(Complex[] indata, double swhz, double linewidthhz) {
        Preconditions.checkNotNull(indata);
        Preconditions.checkArgument(swhz > 0);
        Preconditions.checkArgument(linewidthhz >= 0); // 0 means no width will be added

        if(linewidthhz > 0) {
            int npts = indata.length;
            // exponent factor applied per point: -pi * linewidth / SW
            double expArg = -Math.PI * linewidthhz * (1.0 / swhz);
            for(int i = 0; i < npts; i++) {
                Complex apodized = indata[i].scale(Math.exp(expArg * i));
                indata[i] = apodized;
            }
        }
    }

    /**
     * writes the FID values to the output stream as binary data.
     * @param out non-null output stream
     * @param fid non-null FID data
     * @return true if the write was successful, false otherwise
     */
    final public static boolean writeFid(OutputStream out, Complex[] fid) {
        boolean success = true;
        try {
            // Each point becomes two big-endian floats: real, then imaginary. Doubles are
            // narrowed, which loses precision. The stream is flushed but never closed, so closing
            // it stays with the caller.
            DataOutputStream data = new DataOutputStream(out);
            for(Complex c : fid) {
                data.writeFloat((float) c.getReal());
                data.writeFloat((float) c.getImaginary());
            }
            data.flush();
        } catch (IOException ioex) {
            Log.logObjectWithThrowable("ERROR: problem encountered writing FID to stream",ioex);
            success = false;
        }

        return success;
    }

    /**
     * reads the FID values from the input stream an array of complex points
     * @param in non-null input stream
     * @return non-null array of complex data representing the FID, null in case of error
     */
    final public static Complex[] readFid(InputStream in) {


        ArrayList<Complex> fidData = Lists.newArrayList();

        try {

            int real = 0;
            int imaginary = 0;

            // numBytes of real + numBytes of imaginary
            byte[] buffer = new byte[Float.BYTES * 2];

            int index = 0;
            int byteRead;
            // Reads one byte at a time. Wrapping in a buffered stream is left to the caller.
            while((byteRead = in.read()) != -1) {
                buffer[index++] = (byte) byteRead;

                // hit the max
                if(index == buffer.length) {

                    // Builds each float from big-endian bytes, which matches the DataOutputStream
                    // layout written by writeFid.
                    real = (0xff & buffer[3]);
                    real |= (0xff & buffer[2]) << 8;
                    real |= (0xff & buffer[1]) << 16;
                    real |= (0xff & buffer[0]) << 24;

                    imaginary = (0xff & buffer[7]);
                    imaginary |= (0xff & buffer[6]) << 8;
                    imaginary |= (0xff & buffer[5]) << 16;
                    imaginary |= (0xff & buffer[4]) << 24;

                    fidData.add(new Complex(Float.intBitsToFloat(real), Float.intBitsToFloat(imaginary)));

                    // Reset the index for the next point
                    index = 0;
                }
            }

            // corrupt state, bad length from the byte stream
            if ( index != 0 ) {
                Log.logObject("ERROR: corrupt fid length in CNXFile");
                return null;
            }
        } catch(IOException ioex) {
            Log.logObjectWithThrowable("ERROR: couldn't read time domain data from stream:", ioex);
            // Returns null on error, so callers must check the result.
            return null;
        }

        return fidData.toArray( new Complex[ fidData.size() ]);
    }
}
