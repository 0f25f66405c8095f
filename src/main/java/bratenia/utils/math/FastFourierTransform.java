package bratenia.utils.math;

import bratenia.utils.fxthread.FxThread;
import com.google.common.base.Preconditions;

/**
 * <p>
 * Computes the discrete Fourier transform (DFT) of the given complex vector, storing the result back
 * into the vector. The vector can have any length.
 * </p>
 */
public final class FastFourierTransform {

    /*
     * Computes the discrete Fourier transform (DFT) of the given complex
     * vector, storing the result back into the vector. The vector can have any
     * length. This is a wrapper function.
     */
    public static void forward(Complex[] vec) {
        FxThread.assertThread(false);
        Preconditions.checkArgument(vec != null);
        
        // Power-of-two lengths take the direct radix-2 path. Other lengths go through Bluestein,
        // which pads to a larger power of two internally.
        if (ArrayMath.isPowerOfTwo(vec.length))
            forwardRadix2(vec);
        else
            forwardBluestein(vec);
    }


    /*
     * Computes the inverse discrete Fourier transform (IDFT) of the given
     * complex vector, storing the result back into the vector. The vector can
     * have any length. This is a wrapper function. The result is scaled by
     * 1/length.
     */
    public static void inverse(Complex[] vec) {
        FxThread.assertThread(false);
        Preconditions.checkArgument(vec != null);
        
        if (ArrayMath.isPowerOfTwo(vec.length))
            inverseRadix2(vec);
        else
            inverseBluestein(vec);
    }
    

    /*
     * Computes the discrete Fourier transform (DFT) of the given complex
     * vector, storing the result back into the vector.
     * <p>
     * The vector can have any length. This requires the convolution function,
     * which in turn requires the radix-2 FFT function. Uses Bluestein's chirp
     * z-transform algorithm.
     */
    static void forwardBluestein(Complex[] vec) {
        Preconditions.checkArgument(vec != null);
        double[] real = new double[vec.length];
        double[] imag = new double[vec.length];
        
        for (int i = 0; i < vec.length; i++) {
            real[i] = vec[i].getReal();
            imag[i] = vec[i].getImaginary();
        }
    
        // Swapping real and imaginary parts flips the sign of bluesteinFft's exponent. This
        // forward transform therefore uses the same +i exponent as fftRadix2 with inverse=false.
        bluesteinFft(imag, real);
    
        for (int i = 0; i < vec.length; i++)
            vec[i] = new Complex(real[i], imag[i]);
    }


    /*
     * Computes the inverse discrete Fourier transform (IDFT) of the given
     * complex vector, storing the result back into the vector.
     * <p>
     * The vector can have any length. This requires the convolution function.
     * The result is scaled by 1/length.
     */
    static void inverseBluestein(Complex[] vec) {
        Preconditions.checkArgument(vec != null);
        double[] real = new double[vec.length];
        double[] imag = new double[vec.length];

        for (int i = 0; i < vec.length; i++) {
            real[i] = vec[i].getReal();
            imag[i] = vec[i].getImaginary();
        }
        
        // Called unswapped, bluesteinFft uses the -i exponent, the opposite of forwardBluestein.
        // Scaling by 1/length is done in the loop below.
        bluesteinFft(real, imag);
        
        for (int i = 0; i < vec.length; i++)
            vec[i] = new Complex(real[i] / vec.length, imag[i] / vec.length);
    }
    

    /* 
     * Computes the discrete Fourier transform (DFT) of the given complex
     * vector, storing the result back into the vector.
     * <p>
     * The vector's length must be a power of 2. Uses the Cooley-Tukey
     * decimation-in-time radix-2 algorithm.
     */
    static void forwardRadix2(Complex[] vec) {
        Preconditions.checkArgument(vec != null);
        Preconditions.checkArgument(ArrayMath.isPowerOfTwo(vec.length), "Length must be power of 2");
        double[] real = new double[vec.length];
        double[] imag = new double[vec.length];

        for (int i = 0; i < vec.length; i++) {
            real[i] = vec[i].getReal();
            imag[i] = vec[i].getImaginary();
        }

        fftRadix2(real, imag, /*inverse=*/false);

        for (int i = 0; i < vec.length; i++)
            vec[i] = new Complex(real[i], imag[i]);
    }


    /*
     * Computes the inverse discrete Fourier transform (IDFT) of the given
     * complex vector, storing the result back into the vector.
     * <p>
     * The vector's length must be a power of 2. Uses the Cooley-Tukey
     * decimation-in-time radix-2 algorithm. The result is scaled by 1/length.
     */
    static void inverseRadix2(Complex[] vec) {
        Preconditions.checkArgument(vec != null);
        Preconditions.checkArgument(ArrayMath.isPowerOfTwo(vec.length), "Length must be power of 2");
        double[] real = new double[vec.length];
        double[] imag = new double[vec.length];

        for (int i = 0; i < vec.length; i++) {
            real[i] = vec[i].getReal();
            imag[i] = vec[i].getImaginary();
        }

        // fftRadix2 already scales by 1/length, so unlike inverseBluestein no division follows.
        fftRadix2(real, imag, /*inverse=*/true);

        for (int i = 0; i < vec.length; i++)
            vec[i] = new Complex(real[i], imag[i]);
    }



    /* 
     * Computes the discrete Fourier transform (DFT) or inverse transform for the given
     * complex vector, storing the result back into the vector. The vector's length must
     * be a power of 2. Uses the Cooley-Tukey decimation-in-time radix-2 algorithm. The
     * inverse transform is scaled by 1/length.
     */
    private static void fftRadix2(double[] re, double[] im, boolean inverse) {
        // length of given polynomial(including padding)
        int n = re.length; 
    
        // Bit-reversal permutation
        int k = 0;
        // i and k advance in steps of two over 0..2n, so element indices are i/2 and k/2. k tracks
        // the bit-reversed counterpart of i. Swapping only when k > i exchanges each pair once.
        for (int i = 0; i < 2 * n; i = i + 2) {
            
            if (k > i) {
                // swap real values
                double tmp1 = re[k / 2];
                re[k / 2] = re[i / 2];
                re[i / 2] = tmp1;
                
                // swap imaginary values
                double tmp2 = im[k / 2];
                im[k / 2] = im[i / 2];
                im[i / 2] = tmp2;
            }
           
            // This adds one to k in reversed bit order: it clears the high set bits that carry,
            // then sets the next one.
            int j = n;
            while (j >= 2 && k > j - 1) {
                k = k - j;
                j = j >> 1;
            }
            
            k = k + j;
        }
        
        // Compute the DFT of the reordered data
    	double direction = inverse ? -2.0 : 2.0;
        // Sign +2 gives twiddles e^{+2πi/length} for the forward transform, and -2 gives the
        // conjugate for the inverse.
        double theta = Math.PI * direction;
    
        for (int length = 2; length <= n; length *= 2) {
            double wlen = theta / length;
            // Cosine of the twiddle step
            double wlen_real = Math.cos(wlen);  
            // Sine of the twiddle step
            double wlen_image = Math.sin(wlen);
            
            for (int i = 0; i < n; i = i + length) {
                
                double w_real = 1.0;
                double w_image = 0.0;
    
                // Butterflies of this block
                for (int m = 0; m < length / 2; m = m + 1) {
                    
                    double tmp1 = w_real * re[i + m + length / 2] - w_image * im[i + m + length / 2];
                    double tmp2 = w_real * im[i + m + length / 2] + w_image * re[i + m + length / 2];
                    re[i + m + length / 2] = re[i + m] - tmp1;
                    im[i + m + length / 2] = im[i + m] - tmp2;
                    re[i + m] = re[i + m] + tmp1;
                    im[i + m] = im[i + m] + tmp2;
                    // Rotates w by one twiddle step per butterfly instead of calling cos and sin
                    // each time. Rounding error accumulates over length/2 steps.
                    double next_w_real = w_real * wlen_real - w_image * wlen_image;
                    w_image = w_real * wlen_image + w_image * wlen_real;
                    w_real = next_w_real;
                }
            }
        }
        
        // Only the inverse is scaled, by 1/n.
        if (inverse) { // inverse
            for (int i = 0; i < re.length; i++) {
                re[i] /= re.length;
                im[i] /= re.length;
            }
        }
    }
    
          
    /*
    * Computes the discrete Fourier transform (DFT) of the given complex vector, storing the
    * result back into the vector. The vector can have any length. This requires the convolution
    * function, which in turn requires the radix-2 FFT function. Uses Bluestein's chirp z-transform
    * algorithm.
    */
    private static void bluesteinFft(double[] real, double[] imag) {
        Preconditions.checkArgument(real.length == imag.length, "Mismatched lengths");
        int n = real.length;
        // This bound keeps n * 2 + 1 and the shifted result within int range. m is a power of two
        // above 2n. For example, n = 5 gives highestOneBit(11) = 8, so m = 16, enough for the 2n -
        // 1 chirp taps without wraparound.
        Preconditions.checkArgument(n < 0x20000000, "Array too large");
        int m = Integer.highestOneBit(n * 2 + 1) << 1;
        
        // Trigonometric tables
        double[] cosTable = new double[n];
        double[] sinTable = new double[n];
        
        for (int i = 0; i < n; i++) {
            // The chirp angle π·i²/n repeats every 2n in i², so reducing mod 2n keeps π·j/n within
            // [0, 2π).
            int j = (int)((long)i * i % (n * 2)); // Use long arithmetic to avoid overflow
            cosTable[i] =  Math.cos(Math.PI * j / n);
            sinTable[i] =  Math.sin(Math.PI * j / n);
        }
        
        // Temporary vectors and preprocessing
        double[] aReal = new double[m];
        double[] aImag = new double[m];
            
        for (int i = 0; i < n; i++) {
            // Multiplies each input by the conjugate chirp e^{-iπ·j/n}.
            aReal[i] =  real[i] * cosTable[i] + imag[i] * sinTable[i];
            aImag[i] = -real[i] * sinTable[i] + imag[i] * cosTable[i];
        }
        
        double[] bReal = new double[m];
        double[] bImag = new double[m];
        
        bReal[0] = cosTable[0];
        bImag[0] = sinTable[0];
        
        // The chirp is symmetric in i, so negative indices are stored at m - i, where the circular
        // convolution wraps them. Entries between n and m - n stay zero.
        for (int i = 1; i < n; i++) {
            bReal[i] = bReal[m - i] = cosTable[i];
            bImag[i] = bImag[m - i] = sinTable[i];  
        }
        
        double[] cReal = new double[m];
        double[] cImag = new double[m];
        
        //Convolution
        circularConvolve(aReal, aImag, bReal, bImag, cReal, cImag);
        
        // Postprocessing
        for (int i = 0; i < n; i++) {
            // Applies the same conjugate chirp to the convolution output.
            real[i] =  cReal[i] * cosTable[i] + cImag[i] * sinTable[i];
            imag[i] = -cReal[i] * sinTable[i] + cImag[i] * cosTable[i];
        }
    }
        
        
    /*
     * Computes the discrete Fourier transform (DFT) of the given complex vector, storing the
     * result back into the vector. The vector's length must be a power of 2. Uses the
     * Cooley-Tukey decimation-in-time radix-2 algorithm. 
    */
    private static void fftInPlace(double[] real, double[] imag) {
        Preconditions.checkArgument(real.length == imag.length, "Mismatched lengths");
        int n = real.length;
        // logN = floor(log2 n). The check accepts only exact powers of two; for example, n = 12
        // gives logN 3, and 8 ≠ 12.
        int logN = 31 - Integer.numberOfLeadingZeros(n);
        Preconditions.checkArgument((1 << logN) == n, "Length is not a power of 2");
        
        // Precompute cos(2*i*PI/n) and sin(2*i*PI/n) tables
        double[] cosTable = new double[n / 2];
        double[] sinTable = new double[n / 2];
        
        // Only half a turn of twiddles is needed, indexed with stride n/size at each stage.
        for (int i = 0; i < n / 2; i++) {
            cosTable[i] = Math.cos(2 * Math.PI * i / n);
            sinTable[i] = Math.sin(2 * Math.PI * i / n);
        }
        
        // Bit-reversed addressing permutation. The value that is in the array index j will change places with the index formed
    	// by reversing the bits of j. Therefore, it goes through indices 0 to n - 1 and reverse their bits to check whether it is 
    	// smaller or bigger than the current index (to avoid duplicate swapping).
        for (int i = 0; i < n; i++) {
        	// Reverse all 32 bits, then shift back so only the low logN bits remain.
            int j = Integer.reverse(i) >>> (32 - logN);
            
            if (j > i) {
                // Swap values
                double temp = real[i];
                real[i] = real[j];
                real[j] = temp;
                temp = imag[i];
                imag[i] = imag[j];
                imag[j] = temp;
            }
        }
        
        // Cooley-Tukey decimation-in-time radix-2 FFT
        for (int size = 2; size <= n; size *= 2) {
            int halfsize = size / 2;
            int tableStep = n / size;
            
            for (int i = 0; i < n; i += size) {
                for (int j = i, k = 0; j < i + halfsize; j++, k += tableStep) {
                    // Multiplies by cos - i·sin, so this transform uses the -i exponent.
                    double tmp_real = real[j + halfsize] * cosTable[k] + imag[j + halfsize] * sinTable[k];
                    double tmp_imag = -real[j + halfsize] * sinTable[k] + imag[j + halfsize] * cosTable[k];
                    real[j + halfsize] = real[j] - tmp_real;
                    imag[j + halfsize] = imag[j] - tmp_imag;
                    real[j] += tmp_real;
                    imag[j] += tmp_imag;
                }
            }
            if (size == n) { // Prevent overflow in 'size *= 2' the last iteration.
                break;
            }
        }
    }
    
       
    /*
    * Computes the circular convolution of the given complex vectors. Each vector's length must be the same.
    */
    private static void circularConvolve(double[] xReal, double[] xImag, double[] yReal, double[] yImag, double[] outReal, double[] outImag) {
        Preconditions.checkArgument((xReal.length == xImag.length) ||
        		(xReal.length == yReal.length) ||
        		(yReal.length == yImag.length) ||
        		(xReal.length == outReal.length) ||
        		(outReal.length == outImag.length), "Mismatched lengths");
        
        int n = xReal.length;
        // Inputs are cloned so the caller's arrays stay untouched. Only outReal and outImag are
        // written.
        xReal = xReal.clone();
        xImag = xImag.clone();
        yReal = yReal.clone();
        yImag = yImag.clone();
        
        fftInPlace(xReal, xImag);
        fftInPlace(yReal, yImag);
        
        for (int i = 0; i < n; i++) {
            double temp = xReal[i] * yReal[i] - xImag[i] * yImag[i];
            xImag[i] = xImag[i] * yReal[i] + xReal[i] * yImag[i];
            xReal[i] = temp;
        }
        
        // Swapping real and imaginary parts turns the forward transform into an inverse one
        fftInPlace(xImag, xReal);
        
        for (int i = 0; i < n; i++) {
            outReal[i] = xReal[i] / n;
            outImag[i] = xImag[i] / n;
        }
    }
}
