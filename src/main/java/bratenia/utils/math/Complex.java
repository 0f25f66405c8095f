/*
 * Immutable complex number whose constructor accepts only finite parts. Every arithmetic method
 * builds a new instance, so it throws IllegalArgumentException if its result overflows to infinity
 * or becomes NaN.
 */
package bratenia.utils.math;

public final class Complex {

    public static final Complex ZERO = new Complex(0, 0);

    
    private final double real;
    private final double imaginary;
    
    public Complex(double re, double im) {
        if (Double.isInfinite(re) || Double.isInfinite(im)
                || Double.isNaN(re) || Double.isNaN(im))
            throw new IllegalArgumentException();
        real = re;
        imaginary = im;
    }


    public double getReal() {
        return real;
    }
    
    public double getImaginary() {
        return imaginary;
    }

    
    public double abs() {
        return Math.sqrt(real * real + imaginary * imaginary);
    }

    
    /**
     * Math.atan2 takes the quadrant from the signs of both parts and returns an angle in [-π, π].
     */
    public double arg() {
        return Math.atan2(imaginary, real);
    }
    
    
    public Complex multiply(Complex x) {
        double re = real * x.real - imaginary * x.imaginary;
        double im = real * x.imaginary + imaginary * x.real;
        return new Complex(re, im);
    }

    public Complex scale(double x) {
        double re = real * x;
        double im = imaginary * x;
        return new Complex(re, im);
    }

    
    /**
     * Multiplies by the conjugate of z and divides by |z|²: (1+2j)/(1+1j) gives re = 3, im = 1,
     * den = 2, so the result is 1.5+0.5j.
     */
    public Complex divide(Complex z) {
        // Because == treats 0.0 and -0.0 as equal, this check catches every zero divisor, whatever
        // the signs of its parts.
        if (z.equals(ZERO))
            throw new IllegalArgumentException("Bad divisor");
        double re = real * z.real + imaginary * z.imaginary;
        double im = imaginary * z.real - real * z.imaginary;
        double den = z.real * z.real + z.imaginary * z.imaginary;
        return new Complex(re / den, im / den); 
    }
    

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Complex) {
            Complex z = (Complex)o;
            // Exact comparison with no tolerance, so values that differ only by rounding are
            // unequal.
            result = real == z.real && imaginary == z.imaginary;
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        return (int)(real * 100000) + (int)(imaginary * 100);
    }

    @Override
    public String toString() {
        return "[" + real + "r + " + imaginary + "j]";
    }
}
