package bratenia.ccma.model.config;

/**
 * A processed one-dimensional NMR spectrum: a data spectrum with the unit conversions of
 * {@link Spectrum}.
 */
public class Spectrum2 extends DataSpectrum {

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

	/** @see #withFrequency(double) */
	public static Spectrum2 forFrequency(double mhz) {
		return withFrequency(mhz);
	}

	/** @see #withFrequency(double) */
	public static Spectrum2 create(double mhz) {
		return withFrequency(mhz);
	}

	/** @see #withFrequency(double) */
	public static Spectrum2 createDefault(double mhz) {
		return withFrequency(mhz);
	}
}
