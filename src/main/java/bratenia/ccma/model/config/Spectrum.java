package bratenia.ccma.model.config;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

/**
 * A class that represents one-dimensional NMR data: frequency-domain (processed), time-domain (unprocessed),
 * acquisition and processing parameters, and other auxiliary information.
 *
 * Clients of this class must manage the relationship between frequency-domain and time-domain data.
 */
public abstract class Spectrum {
	/**
	 * Unit-less marker used to indicate which attribute of the spectrum has changed.
	 */
	public enum Attribute {
		COMMENT,
		FREQ_DOMAIN_SIZE,
		PULSE_SEQUENCE,
		NUM_TRANSIENTS,
		TEMPERATURE,
		FIRST_DELAY,
		SPECTRAL_WIDTH,
		VERTICAL_SWEEP,
		MAGNET_FREQ,
		ACQUISITION_DATE,
		CONVERSION_DATE,
		CALIB_PEAK,
		PH,
		PH_UNCERTAINTY,
		EFFECT_HISTORY,
		READ_ONLY_FID
	}

	/**
	 * Listeners for state changes exhibited by a data spectrum.
	 */
	public interface Listener {
		void spectrumChanged(Spectrum spectrum, Object eventId);
	}

	//
	// Attributes
	//

	// Used if no other information is given
	public static final DoubleRange DEFAULT_WINDOW = DoubleRange.INFINITE;

	// Dimension(s) of data -- metadata
	private String comment = ""; // Non-null
	private int freqDomainSize = 1; // Positive

	// Acquisition parameters -- do not assume consuming clients are frequency-domain data
	private String pulseSequence = ""; // Non-null
	private int numTransients = -5001;
	private double temperature = -5003.0;
	private double firstDelay = -5004.0; // aka 'presat' for vNMR
	private double spectralWidth = 1;
	private DoubleRange verticalSweep = DEFAULT_WINDOW;
	private double magnetFreq = 1; // Non-zero
	private long acquisitionDate = -5005L;
	private long conversionDate = -1; // The conversion date is unknown until it gets converted.

	// Metabolite concentration parameters -- in addition to profiled entities, our metadata may change
	private PhValue ph = PhValue.DEFAULT;
	private double phUncertainty = 0.5;
	private CalibrationPeak calibPeak = new CalibrationPeak(
		RefCsiFactory.DEFAULT_REF,
		Concentration.ofMmol(1),
		0,
		1,
		1,
		false);

	// Spectral data
	private PointData readOnlyFid = PointData.ofSize(16000); // arbitrary, but reasonable sized garbage FID
	private EffectHistory effectHistory = new EffectHistory(); // our recipe for how the read-only FID
	// gets processed into the freq-domain data

	// Scale factor
	private double scale = Ranges.XFORM_HALFWINDOW_MIN;

	// Classes that manage listeners
	private final ListenerRegistry<Listener> listeners = new ListenerRegistry<>();

	/**
	 * Construct an empty spectrum representation. Subclasses may wish to do more work in their constructors,
	 * such as scheduling work on a thread to construct dependent entities.
	 */
	Spectrum() { }

	/**
	 * Duplicating constructor.
	 *
	 * @param source - Spectrum to be duplicated
	 */
	Spectrum(Spectrum source) {
		// The null check runs only after the setter calls would have failed, so a null source
		// raises this exception before any field is copied.
		if (source == null) {
			throw new IllegalArgumentException();
		}

		// Ordered somewhat arbitrarily
		setMagnetFreq(source.getMagnetFreq());
		setSpectralWidth(source.getSpectralWidth());
		setVerticalSweep(source.getVerticalSweep());
		setCalibPeak(source.getCalibPeak());
		setAcquisitionDate(source.getAcquisitionDate());
		setConversionDate(source.getConversionDate());
		setPh(source.getPh());
		setPhUncertainty(source.getPhUncertainty());
		setComment(source.getComment());
		setFreqDomainSize(source.getFreqDomainSize());
		setPulseSequence(source.getPulseSequence());
		setNumTransients(source.getNumTransients());
		setTemperature(source.getTemperature());
		setFirstDelay(source.getFirstDelay());
		// The effect history is copied so edits to the duplicate's recipe do not reach the source;
		// the read-only FID below is shared by reference.
		setEffectHistory(new EffectHistory(source.getEffectHistory()));
		setReadOnlyFid(source.getReadOnlyFid());
		// Scale has no change event and no lock, so copying it notifies nobody.
		setScale(source.getScale());
	}

	/**
	 * Get the comment associated with this data spectrum.
	 *
	 * @return Comment
	 */
	public String getComment() {
		synchronized (this) {
			return comment;
		}
	}

	/**
	 * Set the comment.
	 *
	 * @param comment Comment (non-null)
	 */
	public void setComment(String comment) {
		Preconditions.checkNotNull(comment);

		// The change test and the write happen under the lock, but the event fires outside it so
		// listeners can call back into this spectrum without holding its monitor.
		boolean changed;
		synchronized (this) {
			changed = !comment.equals(this.comment);
			if (changed) {
				// Interning lets equal comments from many spectra share one string instance.
				this.comment = comment.intern();
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.COMMENT);
		}
	}

	/**
	 * Return number of elements in frequency domain for this spectrum.
	 *
	 * @return Size of frequency domain (positive)
	 */
	public int getFreqDomainSize() {
		synchronized (this) {
			return freqDomainSize;
		}
	}

	/**
	 * Set the frequency domain size (the size of an array of samples in the frequncy domain representation of the NMR
	 * spectrum). The time domain samples may be different.
	 *
	 * @param size Frequency domain size (positive)
	 */
	public void setFreqDomainSize(int size) {
		// Size must stay positive because getIndexRange builds the range from 0 to size - 1; zero
		// would give an empty range ending at -1.
		Preconditions.checkArgument(size > 0);

		boolean changed;
		synchronized (this) {
			changed = size != this.freqDomainSize;
			if (changed) {
				this.freqDomainSize = size;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.FREQ_DOMAIN_SIZE);
		}
	}

	/**
	 * Get the pulse sequence name for this data spectrum.
	 *
	 * @return Pulse Sequence name (non-null)
	 */
	public String getPulseSequence() {
		synchronized (this) {
			return pulseSequence;
		}
	}

	/**
	 * Set the pulse sequence name.
	 *
	 * @param pulseSequence Pulse Sequence name (non-null)
	 */
	public void setPulseSequence(String pulseSequence) {
		Preconditions.checkNotNull(pulseSequence);

		boolean changed;
		synchronized (this) {
			changed = !pulseSequence.equals(this.pulseSequence);
			if (changed) {
				this.pulseSequence = pulseSequence.intern();
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.PULSE_SEQUENCE);
		}
	}

	/**
	 * Get the number of transients for this data spectrum.
	 *
	 * @return Number of transients (positive, or sentinel)
	 */
	public int getNumTransients() {
		synchronized (this) {
			return numTransients;
		}
	}

	/**
	 * Set the number of transients for the data spectrum.
	 *
	 * @param transients Number of transients. If this number is zero or less, the value will be set to sentinel.
	 */
	public void setNumTransients(int transients) {
		// Zero and negative counts collapse to one sentinel, so setting -3 after -7 fires no
		// event.
		if (transients <= 0) {
			transients = -5001;
		}

		boolean changed;
		synchronized (this) {
			changed = transients != numTransients;
			if (changed) {
				numTransients = transients;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.NUM_TRANSIENTS);
		}
	}

	/**
	 * Get the temperature at which the data spectrum was acquired.
	 *
	 * @return Temperature (Kelvin) (non-negative, or sentinel)
	 */
	public double getTemperature() {
		synchronized (this) {
			return temperature;
		}
	}

	/**
	 * Set the temperature at which the spectrum was collected.
	 *
	 * @param temperature Temperature. If this value is negative, the value will be set to sentinel.
	 */
	public void setTemperature(double temperature) {
		// Only negative values are mapped to the sentinel; zero is kept as a real temperature,
		// unlike first delay.
		if (temperature < 0) {
			temperature = -5003.0;
		}

		boolean changed;
		synchronized (this) {
			changed = this.temperature != temperature;
			if (changed) {
				this.temperature = temperature;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.TEMPERATURE);
		}
	}

	/**
	 * Get the first delay between pulse and first acquired point.
	 *
	 * @return First delay
	 */
	public double getFirstDelay() {
		synchronized (this) {
			return firstDelay;
		}
	}

	/**
	 * Set the first delay between pulse and first acquired point.
	 *
	 * @param firstDelay First Delay. If this value is zero or less, the value will be set to sentinel.
	 */
	public void setFirstDelay(double firstDelay) {
		// Zero is treated as unknown here, so both 0 and -2 store the sentinel.
		if (firstDelay <= 0) {
			firstDelay = -5004.0;
		}

		boolean changed;
		synchronized (this) {
			changed = firstDelay != this.firstDelay;
			if (changed) {
				this.firstDelay = firstDelay;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.FIRST_DELAY);
		}
	}

	/**
	 * Get spectral width for this spectrum.
	 *
	 * @return Spectral Width (Hz) (positive)
	 */
	public double getSpectralWidth() {
		synchronized (this) {
			return spectralWidth;
		}
	}

	/**
	 * Set the spectral width for this data spectrum.  This value makes sense for unit-less frequency data
	 *     (like processed spectra), the value's interpretation is not rigid.
	 *
	 * @param spectralWidth Spectral Width for this spectrum (positive)
	 */
	public void setSpectralWidth(double spectralWidth) {
		// Spectral width must be positive; it is the numerator of getResolution.
		Preconditions.checkArgument(spectralWidth > 0);

		boolean changed;
		synchronized (this) {
			changed = spectralWidth != this.spectralWidth;
			if (changed) {
				this.spectralWidth = spectralWidth;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.SPECTRAL_WIDTH);
		}
	}

	/**
	 * Return frequency over which this spectrum is defined.
	 *
	 * @return Resolution for this spectrum
	 */
	public double getResolution() {
		// Both values come from separate locked reads, so a concurrent change can pair a new width
		// with an old frequency. With 6000 Hz and 600 MHz the result is 10.
		return getSpectralWidth() / getMagnetFreq();
	}

	/**
	 * Get vertical sweep for this spectrum. That is, the range that must be scrollable to view the
	 * entire spectral range.
	 *
	 * @return Vertical Sweep range
	 */
	public DoubleRange getVerticalSweep() {
		synchronized (this) {
			return verticalSweep;
		}
	}

	/**
	 * Set vertical sweep range for this spectrum.
	 *
	 * @param verticalSweep Vertical Sweep range (non-null)
	 */
	protected void setVerticalSweep(DoubleRange verticalSweep) {
		Preconditions.checkNotNull(verticalSweep);

		boolean changed;
		synchronized (this) {
			changed = !verticalSweep.equals(this.verticalSweep);
			if (changed) {
				this.verticalSweep = verticalSweep;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.VERTICAL_SWEEP);
		}
	}

	/**
	 * Returns the range of valid indices. This range can change depending on the size of the spectrum.
	 *
	 * @return Range (non-null)
	 */
	public IntegerRange getIndexRange() {
		// For a size of 16384 the valid indices run from 0 to 16383.
		return new IntegerRange(0, getFreqDomainSize() - 1);
	}

	/**
	 * Return magnet frequency of this spectrum in MHz.
	 *
	 * @return Magnet frequency (MHz)
	 */
	public double getMagnetFreq() {
		synchronized (this) {
			return magnetFreq;
		}
	}

	/**
	 * Get whether or not this magnet frequency is supported
	 * @return flag indicating whether this is supported
	 */
	public boolean isMagnetSupported() {
		synchronized (this) {
			// Supported unless benchtop restriction is active and the frequency exceeds 150 MHz;
			// 150 itself is still supported.
			return !(Activation.getInstance().isBenchtopRestricted() && magnetFreq > 150.0);
		}
	}

	/**
	 * Set magnet frequency of this spectrum in MHz.
	 *
	 * @param magnetFreq Magnet Frequency (MHz) (positive)
	 */
	public void setMagnetFreq(double magnetFreq) {
		// Magnet frequency must be positive because getResolution divides by it.
		Preconditions.checkArgument(magnetFreq > 0);

		boolean changed;
		synchronized (this) {
			changed = this.magnetFreq != magnetFreq;
			if (changed) {
				this.magnetFreq = magnetFreq;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.MAGNET_FREQ);
		}
	}

	/**
	 * Get the system date representing when the data spectrum was acquired.
	 *
	 * @return Acquired date
	 */
	public long getAcquisitionDate() {
		synchronized (this) {
			return acquisitionDate;
		}
	}

	/**
	 * Set the date represented by 'acquisitionDate' attribute.
	 *
	 * @param date System date
	 */
	public void setAcquisitionDate(long date) {
		// Any long is accepted, including the sentinel used as the default.
		boolean changed;
		synchronized (this) {
			changed = date != acquisitionDate;
			if (changed) {
				acquisitionDate = date;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.ACQUISITION_DATE);
		}
	}

	/**
	 * Get the system date representing when the data spectrum was converted from its source format.
	 *
	 * @return Conversion date
	 */
	public long getConversionDate() {
		synchronized (this) {
			return conversionDate;
		}
	}

	/**
	 * Set the date represented by 'conversionDate' attribute.
	 *
	 * @param date System date
	 */
	public void setConversionDate(long date) {
		boolean changed;
		synchronized (this) {
			changed = date != conversionDate;
			if (changed) {
				conversionDate = date;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.CONVERSION_DATE);
		}
	}

	/**
	 * Get the pH value at which this spectrum is configured at.
	 *
	 * @return PH Value
	 */
	public PhValue getPh() {
		synchronized (this) {
			return ph;
		}
	}

	/**
	 * Set the acquisition pH.
	 *
	 * @param ph Acquisition pH
	 */
	public void setPh(PhValue ph) {
		Preconditions.checkNotNull(ph);

		boolean changed;
		synchronized (this) {
			changed = !ph.equals(this.ph);
			if (changed) {
				this.ph = ph;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.PH);
		}
	}

	/**
	 * Get the pH uncertainty value at which this spectrum is configured at.
	 *
	 * @return PH uncertainty
	 */
	public double getPhUncertainty() {
		synchronized (this) {
			return phUncertainty;
		}
	}

	/**
	 * Set the acquisition pH uncertainty.
	 *
	 * @param uncertainty Acquisition pH uncertainty (non-negative)
	 */
	public void setPhUncertainty(double uncertainty) {
		// Zero uncertainty is allowed; only negative values are rejected.
		Preconditions.checkArgument(uncertainty >= 0);

		boolean changed;
		synchronized (this) {
			changed = phUncertainty != uncertainty;
			if (changed) {
				phUncertainty = uncertainty;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.PH_UNCERTAINTY);
		}
	}

	/**
	 * Get the data spectrum's calibration peak.
	 *
	 * @return Calibration Peak
	 */
	public CalibrationPeak getCalibPeak() {
		synchronized (this) {
			return calibPeak;
		}
	}

	/**
	 * Set the calibration peak for this data set.
	 *
	 * @param calibPeak Calibration Peak
	 */
	public void setCalibPeak(CalibrationPeak calibPeak) {
		Preconditions.checkNotNull(calibPeak);

		boolean changed;
		synchronized (this) {
			changed = !calibPeak.equals(this.calibPeak);
			if (changed) {
				this.calibPeak = calibPeak;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.CALIB_PEAK);
		}
	}

	/**
	 * For spectra with read-only FIDs, return the ordered list of how the FID gets processed into the frequency-domain
	 * data.
	 *
	 * @return History (never null)
	 */
	public EffectHistory getEffectHistory() {
		synchronized (this) {
			return effectHistory;
		}
	}

	/**
	 * Set the effect history.
	 *
	 * @param recipe Effect history (optionally null)
	 */
	public void setEffectHistory(EffectHistory recipe) {
		// Null is replaced by an empty history so getEffectHistory never returns null.
		if (recipe == null) {
			recipe = new EffectHistory();
		}

		boolean changed;
		synchronized (this) {
			// Equality, not identity, decides the change, so an equal but distinct history is not
			// stored and fires nothing.
			changed = !effectHistory.equals(recipe);
			if (changed) {
				effectHistory = recipe;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.EFFECT_HISTORY);
		}
	}

	/**
	 * Return the read-only (aka, unprocessed) FID.
	 *
	 * @return Read-only FID (never null)
	 */
	public PointData getReadOnlyFid() {
		synchronized (this) {
			return readOnlyFid;
		}
	}

	/**
	 * Set the read-only FID.
	 *
	 * @param fid Read-only FID (non-null)
	 */
	public void setReadOnlyFid(PointData fid) {
		Preconditions.checkNotNull(fid);

		boolean changed;
		synchronized (this) {
			// Identity, not equality, decides the change: an equal but distinct FID is still
			// stored and fires an event.
			changed = readOnlyFid != fid;
			if (changed) {
				readOnlyFid = fid;
			}
		}

		if (changed) {
			fireSpectrumChanged(Attribute.READ_ONLY_FID);
		}
	}

	/**
	 * Add a listener.
	 *
	 * @param listener Listener
	 * @param types Types
	 */
	public final void notifyListener(Listener listener, Object... types) {
		// Despite its name this registers the listener for the given event types.
		listeners.addListener(false, listener, types);
	}

	/**
	 * Remove a listener.
	 *
	 * @param listener Listener
	 * @param types Types
	 */
	public final void notifyListenerIfPresent(Listener listener, Object... types) {
		// Despite its name this unregisters the listener; a null listener is ignored rather than
		// rejected.
		if (listener != null) {
			listeners.removeListener(listener, types);
		}
	}

	/**
	 * Return a list of attached listeners.
	 *
	 * @return Listeners
	 */
	public final ListenerRegistry<Listener> getListeners() {
		return listeners;
	}

	/**
	 * Helper method that fires the change to all listeners.
	 *
	 * @param eventId Unit-less marker indicating some facet of the model has changed
	 */
	protected void fireSpectrumChanged(Object eventId) {
		Preconditions.checkNotNull(eventId);
		// Each listener receives this spectrum and the event marker, which is either an Attribute
		// or a subclass marker such as DataSpectrum.DataType.
		listeners.fireFor(eventId, (listener) -> listener.spectrumChanged(this, eventId));
	}

	/**
	 * Scale is read and written without the lock and fires no event, unlike the other attributes.
	 */
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}
}
