package bratenia.ccma.model.config;

import bratenia.ccma.application.preferences.SimulatorPreferences;
import bratenia.utils.range.DoubleRange;

/**
 * A processed one-dimensional NMR spectrum: a data spectrum with the unit conversions of
 * {@link Spectrum}.
 */
public class Spectrum2 extends DataSpectrum {

	/** The number of points of a spectrum made for a simulation or a compound without data. */
	private static final int DEFAULT_POINTS = 131072;

	/**
	 * The chemical shift window, in ppm, of a spectrum made for a simulation or a compound
	 * without data: the initial zoom of the modules that draw on one (the Spin Simulator's and
	 * the Customizer's defaults are the same).
	 */
	private static final DoubleRange DEFAULT_WINDOW = new DoubleRange(SimulatorPreferences.DEFAULT_INITIAL_ZOOM_RIGHT,
			SimulatorPreferences.DEFAULT_INITIAL_ZOOM_LEFT);

	/**
	 * Constructs a spectrum with default values.
	 */
	public Spectrum2() {
		super();
	}

	/**
	 * Constructs a spectrum that duplicates the given one.
	 *
	 * @param source spectrum to duplicate
	 */
	public Spectrum2(Spectrum source) {
		super(source);
		// Only another Spectrum2 passes its flag on. A plain Spectrum gives false, so getScale
		// falls back to getWidthScale. withoutDataSet is not copied, so a copy of a forFrequency
		// spectrum is not empty through that flag.
		scaleSet = source instanceof Spectrum2 && ((Spectrum2) source).scaleSet;
	}

	/** Whether a caller gave this spectrum its own scale (the simulator, the bin builder). */
	private boolean scaleSet;

	/** Whether this spectrum was made without a data set ({@link #forFrequency(double)}), for lines to be drawn on. */
	private boolean withoutDataSet;

	/** @return true also for a spectrum made without a data set, whatever lines are drawn on it */
	@Override
	public boolean isEmpty() {
		return withoutDataSet || super.isEmpty();
	}

	/**
	 * @return the scale set with {@link #setScale(double)}, else the points per Hz, with which
	 *         PeakListBuilder turns the library's line widths (Hz) into points
	 */
	@Override
	public double getScale() {
		// Until setScale is called, the stored scale is ignored.
		return scaleSet ? super.getScale() : getWidthScale();
	}

	@Override
	public void setScale(double scale) {
		super.setScale(scale);
		scaleSet = true;
	}

	/**
	 * @param mhz the spectrometer frequency, in MHz
	 * @return a spectrum with default values and the given spectrometer frequency
	 */
	public static Spectrum2 withFrequency(double mhz) {
		final Spectrum2 spectrum = new Spectrum2();
		spectrum.setMagnetFreq(mhz);
		return spectrum;
	}

	/**
	 * @param mhz the spectrometer frequency, in MHz
	 * @return a spectrum with default values, the given spectrometer frequency and the number of
	 *         points of a spectrum made for a simulation or a compound, over the default window,
	 *         its first point at the window's upper end
	 */
	public static Spectrum2 forFrequency(double mhz) {
		final Spectrum2 spectrum = withFrequency(mhz);
		// cover reads getPointsPerPpm, so the point count is set first.
		spectrum.setFrequencyPoints(DEFAULT_POINTS);
		spectrum.withoutDataSet = true;
		spectrum.cover(DEFAULT_WINDOW);
		return spectrum;
	}

	/** @see #withFrequency(double) */
	public static Spectrum2 create(double mhz) {
		return withFrequency(mhz);
	}

	/** @see #forFrequency(double) */
	public static Spectrum2 createDefault(double mhz) {
		return forFrequency(mhz);
	}

	/**
	 * @param mhz the spectrometer frequency, in MHz
	 * @param ppmRange the chemical shift range, in ppm, that the spectrum's points span
	 * @return a spectrum as {@link #forFrequency(double)} whose spectral width covers
	 *         {@code ppmRange}, its first point at the range's upper end
	 */
	public static Spectrum2 forRange(double mhz, DoubleRange ppmRange) {
		final Spectrum2 spectrum = forFrequency(mhz);
		// forFrequency has already covered DEFAULT_WINDOW. With a zero-length ppmRange, that
		// window's spectral width stays, and only the calibration moves to ppmRange's upper bound.
		spectrum.cover(ppmRange);
		return spectrum;
	}

	/** Spreads the points over a chemical shift range, in ppm, the first point at its upper end. */
	private void cover(DoubleRange ppmRange) {
		// A range of no length keeps the spectral width, which must stay positive.
		if (ppmRange.length() > 0) {
			// Hz = ppm times MHz. For example, 12 ppm at 400 MHz gives 4800 Hz.
			setSpectralWidth(ppmRange.length() * getMagnetFreq());
		}
		// ppm decrease as the point index grows, so 0 ppm lies upper * points-per-ppm points in;
		// the calibration peak is moved so that getOrigin() lands there.
		final CalibrationPeak calibration = getCalibPeak();
		final double shift = calibration.getPhase().valueAt(getPh());
		// For example, an upper bound of 10 ppm, a calibration shift of 0 and 100 points per ppm
		// give position 1000.
		setCalibPeak(calibration.withPosition((ppmRange.upperBound().doubleValue() - shift) * getPointsPerPpm()));
	}

	/** @see #forRange(double, DoubleRange) */
	public static Spectrum2 createWithRange(double mhz, DoubleRange ppmRange) {
		return forRange(mhz, ppmRange);
	}
}
