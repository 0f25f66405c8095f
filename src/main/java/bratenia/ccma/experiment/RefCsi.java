package bratenia.ccma.experiment;

import bratenia.ccma.dualist.Labeled;
import bratenia.utils.expression.Expression;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * An immutable chemical shift indicator (CSI) definition: the reference compound that a spectrum
 * is calibrated against, its concentration and the model of its reference peak. The position
 * (ppm), the height and the width (Hz) of the peak are expressions, which may depend on the pH
 * ({@code ph}) and on the spectrometer frequency ({@code mhz}).
 */
public final class RefCsi implements Labeled {

    /** Name of the pH variable of the expressions. */
    public static final String PH = "ph";

    /** Name of the spectrometer frequency (MHz) variable of the expressions. */
    public static final String MHZ = "mhz";

    /**
     * Names of the line-shape variables that a fit model may use besides the pH and the
     * frequency: points per Hz and points per sweep width. A model that names both scales the
     * peak by them.
     */
    public static final String PPHZ = "pphz";
    public static final String PPSW = "ppsw";

    private final String name;
    private final Concentration concentration;
    private final Expression frequency;
    private final Expression intensity;
    private final Expression width;
    private final boolean imaginary;

    /**
     * Use {@link RefCsiFactory#create} to obtain instances.
     *
     * @param name name of the indicator
     * @param concentration defining concentration of the indicator
     * @param frequency position of the reference peak, in ppm
     * @param intensity height of the reference peak
     * @param width width of the reference peak, in Hz
     * @param imaginary whether this indicator has no physical reference peak
     */
    RefCsi(String name, Concentration concentration, Expression frequency, Expression intensity, Expression width, boolean imaginary) {
        // The constructor does not look up known indicators. Instances made here or by the with
        // methods may equal a known one without being it, and isNone tests identity.
        this.name = Preconditions.checkNotNull(name);
        this.concentration = Preconditions.checkNotNull(concentration);
        this.frequency = Preconditions.checkNotNull(frequency);
        this.intensity = Preconditions.checkNotNull(intensity);
        this.width = Preconditions.checkNotNull(width);
        this.imaginary = imaginary;
    }

    public String getName() {
        return name;
    }

    /** @see #getName() */
    @Override
    public String getLabel() {
        return name;
    }

    public Concentration getConcentration() {
        return concentration;
    }

    /**
     * @return the expression of the position of the reference peak, in ppm
     */
    public Expression getFrequency() {
        return frequency;
    }

    /**
     * @return the expression of the height of the reference peak
     */
    public Expression getIntensity() {
        return intensity;
    }

    /**
     * @return the expression of the width of the reference peak, in Hz
     */
    public Expression getWidth() {
        return width;
    }

    /** @see #getFrequency() */
    public Expression getLocation() {
        return getFrequency();
    }

    /** @see #getIntensity() */
    public Expression getHeight() {
        return getIntensity();
    }

    /**
     * @return a copy of this indicator with another position expression
     */
    public RefCsi withFrequency(Expression value) {
        return new RefCsi(name, concentration, value, intensity, width, imaginary);
    }

    /**
     * @return a copy of this indicator with another height expression
     */
    public RefCsi withIntensity(Expression value) {
        return new RefCsi(name, concentration, frequency, value, width, imaginary);
    }

    /**
     * @return a copy of this indicator with another width expression
     */
    public RefCsi withWidth(Expression value) {
        return new RefCsi(name, concentration, frequency, intensity, value, imaginary);
    }

    /**
     * @return the position, in ppm, of the reference peak at the pH
     */
    public double valueAt(PhValue ph) {
        // Only the pH variable is bound, so a position expression that also names mhz gets no
        // value for it here; toPpm binds both.
        return frequency.evaluate(PH, ph.getValue());
    }

    /** @see #valueAt(PhValue) */
    public double centerAt(PhValue ph) {
        return valueAt(ph);
    }

    /** @see #valueAt(PhValue) */
    public double valueFor(PhValue ph) {
        return valueAt(ph);
    }

    /** @see #valueAt(PhValue) */
    public double getPosition(PhValue ph) {
        return valueAt(ph);
    }

    /** @see #valueAt(PhValue) */
    public double computePpm(PhValue ph) {
        return valueAt(ph);
    }

    /**
     * @return the width, in Hz, of the reference peak at the pH and spectrometer frequency
     */
    public double valueAt(PhValue ph, double mhz) {
        // This overload gives the width, not the position: the two-argument valueAt and its
        // aliases evaluate the width expression.
        return width.evaluate(PH, ph.getValue(), MHZ, mhz);
    }

    /** @see #valueAt(PhValue, double) */
    public double widthAt(PhValue ph, double mhz) {
        return valueAt(ph, mhz);
    }

    /**
     * @param concentration the concentration of the indicator, or null for its defining one
     * @return the height of the reference peak at the pH, spectrometer frequency and
     *         concentration
     */
    public double valueAt(PhValue ph, double mhz, Concentration concentration) {
        // The three-argument valueAt gives the height, scaled to the concentration; the
        // four-argument one gives the width again.
        final double height = intensity.evaluate(PH, ph.getValue(), MHZ, mhz);
        return atConcentration(height, concentration);
    }

    /**
     * @return the width, in Hz, of the reference peak at the pH, spectrometer frequency and
     *         line-shape values
     */
    public double valueAt(PhValue ph, double mhz, double pphz, double ppsw) {
        // This gives the width with the line-shape variables pphz and ppsw bound as well, for
        // models that name them.
        return width.evaluate(PH, ph.getValue(), MHZ, mhz, PPHZ, pphz, PPSW, ppsw);
    }

    /**
     * @param concentration the concentration of the indicator, or null for its defining one
     * @return the height of the reference peak at the pH, spectrometer frequency, concentration
     *         and line-shape values
     */
    public double valueAt(PhValue ph, double mhz, Concentration concentration, double pphz, double ppsw) {
        final double height = intensity.evaluate(PH, ph.getValue(), MHZ, mhz, PPHZ, pphz, PPSW, ppsw);
        return atConcentration(height, concentration);
    }

    /** Scales a height at the defining concentration to the given one (null: the defining one). */
    private double atConcentration(double height, Concentration concentration) {
        // Heights scale linearly with concentration: a defining 0.5 mM and a given 1.0 mM double
        // the height. A zero defining concentration leaves the height unscaled rather than
        // dividing by zero.
        final double defining = this.concentration.getValue();
        return (concentration == null || defining == 0.0) ? height : height * concentration.getValue() / defining;
    }

    /** @see #valueAt(PhValue, double) */
    public double computeBaseValue(PhValue ph, double mhz) {
        return valueAt(ph, mhz);
    }

    /** @see #valueAt(PhValue, double, Concentration) */
    public double computeValue(PhValue ph, double mhz, Concentration concentration) {
        return valueAt(ph, mhz, concentration);
    }

    /** @see #valueAt(PhValue, double, double, double) */
    public double computeValueScaled(PhValue ph, double mhz, double pphz, double ppsw) {
        return valueAt(ph, mhz, pphz, ppsw);
    }

    /** @see #valueAt(PhValue, double, Concentration, double, double) */
    public double computeValueWithCorrection(PhValue ph, double mhz, Concentration concentration, double pphz, double ppsw) {
        return valueAt(ph, mhz, concentration, pphz, ppsw);
    }

    /**
     * @return the variables of the height expression
     */
    public ModelInfo getValueInfo() {
        return new ModelInfo(intensity.getVariables());
    }

    /**
     * @return the variables of the width (Hz) expression
     */
    public ModelInfo getFrequencyInfo() {
        return new ModelInfo(width.getVariables());
    }

    /**
     * @return the variables of the peak model: those of its height and width expressions
     */
    public ModelInfo getFitModel() {
        // The TreeSet drops names shared by both expressions and sorts the result.
        final Set<String> names = new TreeSet<>(Arrays.asList(intensity.getVariables()));
        names.addAll(Arrays.asList(width.getVariables()));
        return new ModelInfo(names.toArray(new String[0]));
    }

    /**
     * The variable names that a part of the peak model depends on, such as {@link #PPHZ} and
     * {@link #PPSW}.
     */
    public static final class ModelInfo {
        private final String[] names;

        ModelInfo(String[] names) {
            // Names are copied on the way in and out, so neither the caller's array nor the
            // returned one can change the stored names.
            this.names = names.clone();
        }

        /** @return the variable names */
        public String[] getNames() {
            return names.clone();
        }

        /** @see #getNames() */
        public String[] getTags() {
            return getNames();
        }
    }

    /** @see #valueAt(PhValue, double, Concentration) */
    public double heightAt(PhValue ph, double mhz, Concentration concentration) {
        return valueAt(ph, mhz, concentration);
    }

    /** @see #valueAt(PhValue, double, Concentration) */
    public double getIntensity(PhValue ph, double mhz, Concentration concentration) {
        return valueAt(ph, mhz, concentration);
    }

    /**
     * @return the position of the reference peak at the default pH, in Hz at the spectrometer
     *         frequency
     */
    public double convert(double mhz) {
        // Position in ppm times spectrometer MHz gives Hz: 1.5 ppm at 600 MHz is 900 Hz. Unlike
        // toPpm, this evaluates the position without mhz.
        return valueAt(PhValue.DEFAULT) * mhz;
    }

    /**
     * @return the position, in ppm, of the reference peak at the default pH and the spectrometer
     *         frequency (MHz)
     */
    public double toPpm(double mhz) {
        return frequency.evaluate(PH, PhValue.DEFAULT.getValue(), MHZ, mhz);
    }

    /**
     * @return true if this indicator has no physical reference peak
     */
    public boolean isImaginary() {
        return imaginary;
    }

    /**
     * @return true if the spectrum is referenced by something outside the sample, not by a peak
     */
    public boolean isExternal() {
        // isImaginary, isExternal and isReferenced all report the same flag.
        return imaginary;
    }

    /**
     * @return true if the spectrum is referenced by the instrument, not by a peak in the sample
     */
    public boolean isReferenced() {
        return imaginary;
    }

    /**
     * @return true if the height of the reference peak gives concentrations
     */
    public boolean supportsCsiHeight() {
        // A height says nothing about concentration when there is no physical peak or the defining
        // concentration is zero.
        return !imaginary && !concentration.isZero();
    }

    /**
     * @return true if this is the indicator that stands for "no CSI"
     */
    public boolean isNone() {
        // This tests identity, not equals, so an indicator equal to NONE that was made outside the
        // factory is not none.
        return this == RefCsiFactory.NONE;
    }

    /** @see #isNone() */
    public boolean isEmpty() {
        return isNone();
    }

    /** @see #isNone() */
    public boolean isUndefined() {
        return isNone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RefCsi)) {
            return false;
        }
        final RefCsi that = (RefCsi) o;
        // Every field takes part, imaginary included, so two indicators that differ only in that
        // flag are distinct known entries.
        return name.equals(that.name) && concentration.equals(that.concentration) && frequency.equals(that.frequency)
            && intensity.equals(that.intensity) && width.equals(that.width) && imaginary == that.imaginary;
    }

    @Override
    public int hashCode() {
        // This hashes the same fields as equals.
        return Objects.hash(name, concentration, frequency, intensity, width, imaginary);
    }

    @Override
    public String toString() {
        return name;
    }
}
