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
}
