package bratenia.ccma.model.config;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.utils.expression.Expression;
import bratenia.utils.math.Complex;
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
	public final void registerListener(Listener listener, Object... types) {
		listeners.addListener(false, listener, types);
	}

	/**
	 * Remove a listener.
	 *
	 * @param listener Listener
	 * @param types Types
	 */
	public final void unregisterListener(Listener listener, Object... types) {
		// A null listener is ignored rather than rejected.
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

	//
	// Data, kept by the subclasses
	//

	/**
	 * @return the processed (frequency domain) data, one value per point; null before it is
	 *         computed
	 */
	public abstract double[] getFrequencyData();

	/**
	 * @param frequencyData the processed (frequency domain) data, one value per point, or null
	 */
	public abstract void setFrequencyData(double[] frequencyData);

	/**
	 * @return the time domain data; null before it is computed
	 */
	public abstract Complex[] getTimeData();

	/**
	 * Refreshes the time and frequency domain data from the read-only FID and the effect history.
	 *
	 * @param time update the time domain data if true
	 * @param freq update the frequency domain data if true
	 */
	public abstract void updateData(boolean time, boolean freq);

	//
	// Chemical shift axis
	//
	// A position is given in data points (Unit.PTS), in ppm or in Hz. Points run from 0 to
	// size - 1; ppm decrease as the point index grows. The point of the calibration (CSI) peak is
	// at the chemical shift of its indicator. Along the intensity axis a value is given in raw
	// data points (UnitSystem.PTS), in standardized intensity (UnitSystem.SI: the raw height of
	// one mM of the CSI) or in normalized intensity (UnitSystem.NI: the raw height of the CSI
	// peak).
	//

	/**
	 * @return the number of data points
	 */
	public int getPointCount() {
		return getFreqDomainSize();
	}

	/** @return the width of the spectrum along its chemical shift axis, in data points */
	public int getWidth() {
		return getPointCount();
	}

	/** @see #getPointCount() */
	public int getSize() {
		return getPointCount();
	}

	/** @see #getPointCount() */
	public int size() {
		return getPointCount();
	}

	/** @see #getPointCount() */
	public int getLength() {
		return getPointCount();
	}

	/** @see #getPointCount() */
	public int length() {
		return getPointCount();
	}

	/** @see #getPointCount() */
	public int pointCount() {
		return getPointCount();
	}

	/**
	 * @return the range of point indices, from 0 to size - 1
	 */
	public IntegerRange getPointRange() {
		return getIndexRange();
	}

	/**
	 * @return the range of point positions, from 0 to size - 1
	 */
	public DoubleRange getDataRange() {
		return new DoubleRange(0.0, getPointCount() - 1.0);
	}

	/** @see #getMagnetFreq() */
	public double getFrequency() {
		return getMagnetFreq();
	}

	/** @see #getMagnetFreq() */
	public double getMagnetFrequency() {
		return getMagnetFreq();
	}

	/** @see #getMagnetFreq() */
	public double getMhz() {
		return getMagnetFreq();
	}

	/** @see #getMagnetFreq() */
	public double getFieldStrength() {
		return getMagnetFreq();
	}

	/** @see #getMagnetFreq() */
	public double getSpectrometerFrequency() {
		return getMagnetFreq();
	}

	/** @see #getMagnetFreq() */
	public double getObservationFrequency() {
		return getMagnetFreq();
	}

	/** @see #getMagnetFreq() */
	public double getObserveFrequency() {
		return getMagnetFreq();
	}

	/** @see #setMagnetFreq(double) */
	public void setMagnetFrequency(double mhz) {
		setMagnetFreq(mhz);
	}

	/** @see #isMagnetSupported() */
	public boolean isMhzAllowed() {
		return isMagnetSupported();
	}

	/** @see #isMagnetSupported() */
	public boolean isMhzWithinLimit() {
		return isMagnetSupported();
	}

	/** @see #isMagnetSupported() */
	public boolean isWithinMhzLimit() {
		return isMagnetSupported();
	}

	/** @see #isMagnetSupported() */
	public boolean isFrequencyAllowed() {
		return isMagnetSupported();
	}

	/** @see #isMagnetSupported() */
	public boolean isWithinFrequencyLimit() {
		return isMagnetSupported();
	}

	/** @see #isMagnetSupported() */
	public boolean hasValidFrequency() {
		return isMagnetSupported();
	}

	/** @see #getSpectralWidth() */
	public double getSweepWidth() {
		return getSpectralWidth();
	}

	/** @see #getSpectralWidth() */
	public double getSpectralWidthHz() {
		return getSpectralWidth();
	}

	/** @see #getSpectralWidth() */
	public double getSampleRate() {
		return getSpectralWidth();
	}

	/** @see #getSpectralWidth() */
	public double getSampleWidth() {
		return getSpectralWidth();
	}

	/** @see #getSpectralWidth() */
	public double getDomain() {
		return getSpectralWidth();
	}

	/**
	 * @return data points per standard width (the "ppsw" of a compound's expressions)
	 */
	public double getPpsw() {
		return getStandardWidth();
	}

	/** @return data points per standardized intensity (the "ppsi" of a compound's expressions) */
	public double getPpsi() {
		return getPtsPerSi();
	}

	/**
	 * @return data points per Hz (the "pphz" of a compound's expressions)
	 */
	public double getPphz() {
		return getPtsPerHz();
	}

	/** @return data points per ppm (the "ppppm" of a compound's expressions) */
	public double getPpppm() {
		return getPointsPerPpm();
	}

	/**
	 * @return data points per ppm
	 */
	public double getPointsPerPpm() {
		return getPointCount() * getMagnetFreq() / getSpectralWidth();
	}

	/** @see #getPointsPerPpm() */
	public double getPointsPerPPM() {
		return getPointsPerPpm();
	}

	/** @see #getPointsPerPpm() */
	public double getPointsPerUnit() {
		return getPointsPerPpm();
	}

	/**
	 * @return ppm per data point
	 */
	public double getPpmPerPoint() {
		return 1.0 / getPointsPerPpm();
	}

	/** @see #getPpmPerPoint() */
	public double getPointSpacing() {
		return getPpmPerPoint();
	}

	/** @see #getPtsPerSi() */
	public double getPointsPerSi() {
		return getPtsPerSi();
	}

	/**
	 * @return data points per Hz
	 */
	public double getPtsPerHz() {
		return getPointCount() / getSpectralWidth();
	}

	/** @see #getPtsPerHz() */
	public double getPointsPerHz() {
		return getPtsPerHz();
	}

	/** @see #getPointsPerPpm() */
	public double getPtsPerPpm() {
		return getPointsPerPpm();
	}

	/** @see #getPtsPerHz() */
	public double getHzToPts() {
		return getPtsPerHz();
	}

	/** Widths are given in Hz: this is the factor that turns them into data points. */
	public double getWidthScale() {
		return getPtsPerHz();
	}

	/** @see #getWidthScale() */
	public double getWidthFactor() {
		return getWidthScale();
	}

	/** @see #getWidthScale() */
	public double getLineWidthScale() {
		return getWidthScale();
	}

	/** @see #getWidthScale() */
	public double getPeakWidthScale() {
		return getWidthScale();
	}

	/** @see #getWidthScale() */
	public double getScaleFactor() {
		return getWidthScale();
	}

	/** Shifts are given in ppm: this is the factor that turns them into data points. */
	public double getShiftScale() {
		return getPointsPerPpm();
	}

	/**
	 * @return data points per second of acquisition time
	 */
	public double getSecToPts() {
		return getSpectralWidth();
	}

	/**
	 * @return the position, in data points, of 0 ppm
	 */
	public double getOrigin() {
		final CalibrationPeak calibration = getCalibPeak();
		return calibration.getPosition() + calibration.getPhase().valueAt(getPh()) * getPointsPerPpm();
	}

	/** @see #getOrigin() */
	public double getOffset() {
		return getOrigin();
	}

	/** @see #getOrigin() */
	public double getReferencePosition() {
		return getOrigin();
	}

	/**
	 * @return the chemical shift, in ppm, of the first data point
	 */
	public double getOffsetPpm() {
		return getOrigin() * getPpmPerPoint();
	}

	/** @see #getOrigin() */
	public double getOffsetPts() {
		return getOrigin();
	}

	/** @see #getOffsetPpm() */
	public double getReferenceOffset() {
		return getOffsetPpm();
	}

	/**
	 * @return the position, in data points, of the CSI peak
	 */
	public double getDssCenter() {
		return getCalibPeak().getPosition();
	}

	/**
	 * Converts a position along the chemical shift axis.
	 *
	 * @param from unit of the value
	 * @param to unit wanted
	 * @param value position in the unit {@code from}
	 * @return the position in the unit {@code to}
	 */
	public double convert(Unit from, Unit to, double value) {
		Preconditions.checkNotNull(from);
		Preconditions.checkNotNull(to);
		if (from == to) {
			return value;
		}
		final double ppm;
		switch (from) {
			case PTS:
				ppm = (getOrigin() - value) * getPpmPerPoint();
				break;
			case HZ:
				ppm = value / getMagnetFreq();
				break;
			default:
				ppm = value;
				break;
		}
		switch (to) {
			case PTS:
				return getOrigin() - ppm * getPointsPerPpm();
			case HZ:
				return ppm * getMagnetFreq();
			default:
				return ppm;
		}
	}

	/** @see #convert(Unit, Unit, double) */
	public Double convert(Unit from, Unit to, Double value) {
		return (value == null) ? null : convert(from, to, value.doubleValue());
	}

	/** @see #convert(Unit, Unit, double) */
	public double convert(Unit from, Unit to, int value) {
		return convert(from, to, (double) value);
	}

	/**
	 * Converts an expression of a position; a null expression stays null.
	 *
	 * @see #convert(Unit, Unit, double)
	 */
	public Expression convert(Unit from, Unit to, Expression value) {
		if (value == null) {
			return null;
		}
		return (from == to) ? value : Expression.fromNumber(convert(from, to, value.evaluateConstant()));
	}

	/**
	 * Converts a range of positions; the ends are swapped where the conversion reverses them.
	 *
	 * @see #convert(Unit, Unit, double)
	 */
	public DoubleRange convert(Unit from, Unit to, DoubleRange range) {
		if (range == null || from == to) {
			return range;
		}
		final double a = convert(from, to, range.lowerValue().doubleValue());
		final double b = convert(from, to, range.upperValue().doubleValue());
		return new DoubleRange(Math.min(a, b), Math.max(a, b));
	}

	/** @see #convert(Unit, Unit, DoubleRange) */
	public DoubleRange convertRange(Unit from, Unit to, DoubleRange range) {
		return convert(from, to, range);
	}

	/** @see #convert(Unit, Unit, DoubleRange) */
	public DoubleRange convertRange(Unit from, Unit to, Object range) {
		return convert(from, to, (DoubleRange) range);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertX(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, Double) */
	public Double convertX(Unit from, Unit to, Double value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertPosition(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertPosition(Unit from, Unit to, Integer value) {
		return convert(from, to, value.doubleValue());
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertTo(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertTo(Unit from, Unit to, int value) {
		return convert(from, to, (double) value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertFrom(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertUnits(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** A shift is a distance (e.g. a transform in ppm): @see #convertWidth(Unit, Unit, double) */
	public double convertShift(Unit from, Unit to, double value) {
		return convertWidth(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertAxis(Unit from, Unit to, int value) {
		return convert(from, to, (double) value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertXScale(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** A distance, as its callers pass (a region's length, a tolerance): @see #convertWidth(Unit, Unit, double) */
	public double convertInverse(Unit from, Unit to, double value) {
		return convertWidth(from, to, value);
	}

	/** @see #convert(Unit, Unit, Expression) */
	public Expression convertUnit(Unit from, Unit to, Expression value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertUnit(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/**
	 * @return the chemical shift, in ppm, of a data point
	 */
	public double pointToPpm(double point) {
		return convert(Unit.PTS, Unit.PPM, point);
	}

	/** @see #pointToPpm(double) */
	public double toPpm(double point) {
		return pointToPpm(point);
	}

	/** @see #pointToPpm(double) */
	public double toShift(int point) {
		return pointToPpm(point);
	}

	/** @see #pointToPpm(double) */
	public double indexToValue(int point) {
		return pointToPpm(point);
	}

	/** @see #pointToPpm(double) */
	public double getPpm(double point) {
		return pointToPpm(point);
	}

	/**
	 * @return the data point at a chemical shift given in ppm
	 */
	public double ppmToPoints(double ppm) {
		return convert(Unit.PPM, Unit.PTS, ppm);
	}

	/** @see #ppmToPoints(double) */
	public double ppmToPoint(Double ppm) {
		return ppmToPoints(ppm);
	}

	/** @see #ppmToPoints(double) */
	public double toPoint(double ppm) {
		return ppmToPoints(ppm);
	}

	/**
	 * @return the index of the data point nearest to the chemical shift, in ppm, clamped to the
	 *         data
	 */
	public int indexOf(double ppm) {
		final long index = Math.round(ppmToPoints(ppm));
		return (int) Math.max(0, Math.min(getPointCount() - 1, index));
	}

	/**
	 * @return a chemical shift, in ppm, as a fraction of the data: 0 at the first point, 1 at
	 *         the last, clamped to the data
	 */
	public double toRelativeX(double ppm) {
		final double point = Math.max(0, Math.min(getPointCount() - 1, ppmToPoints(ppm)));
		return point / (getPointCount() - 1.0);
	}

	/**
	 * Converts a distance (such as a width or a coupling) along the chemical shift axis.
	 *
	 * @param from unit of the distance
	 * @param to unit wanted
	 * @param distance distance in the unit {@code from}
	 * @return the distance in the unit {@code to}
	 */
	public double convertWidth(Unit from, Unit to, double distance) {
		return distance * pointsPer(from) / pointsPer(to);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double rescale(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double convertSpacing(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double convertOffset(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double convertDelta(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double convertDistance(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double convertXDistance(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double convertScale(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/** @see #convertWidth(Unit, Unit, double) */
	public double convertSpan(Unit from, Unit to, double distance) {
		return convertWidth(from, to, distance);
	}

	/**
	 * @return the number of data points in one of the unit
	 */
	private double pointsPer(Unit unit) {
		switch (unit) {
			case PPM:
				return getPointsPerPpm();
			case HZ:
				return getPtsPerHz();
			default:
				return 1.0;
		}
	}

	//
	// Intensity axis
	//

	/**
	 * @return raw data points per unit of standardized intensity: the CSI peak height per mM of
	 *         CSI
	 */
	public double getPtsPerSi() {
		final CalibrationPeak calibration = getCalibPeak();
		return calibration.getHeight() / calibration.getCompound().getValue();
	}

	/** @see #getPtsPerSi() */
	public double getSiConversionFactor() {
		return getPtsPerSi();
	}

	/** @see #getPtsPerSi() */
	public double getStandardIntensity() {
		return getPtsPerSi();
	}

	/** @see #getPtsPerSi() */
	public double getIntensityScale() {
		return getPtsPerSi();
	}

	/** @see #getPtsPerSi() */
	public double getStepFactor() {
		return getPtsPerSi();
	}

	/** @see #getPtsPerSi() */
	public double getHeightScale() {
		return getPtsPerSi();
	}

	/**
	 * @return raw data points per unit of normalized intensity: the CSI peak height
	 */
	public double getPtsPerNi() {
		return getCalibPeak().getHeight();
	}

	/** @see #getPtsPerNi() */
	public double getNiConversionFactor() {
		return getPtsPerNi();
	}

	/**
	 * @return the width of the CSI peak in data points
	 */
	public double getStandardWidth() {
		return convertWidth(Unit.HZ, Unit.PTS, getCalibPeak().getWidth());
	}

	/**
	 * @return the area, in raw data points, of one mM of CSI
	 */
	public double getStandardArea() {
		return RangeFactory.peakArea(getPtsPerSi(), getStandardWidth());
	}

	/** @see #getStandardArea() */
	public double getAreaNormalization() {
		return getStandardArea();
	}

	/** @see #getStandardArea() */
	public double getNormalization() {
		return getStandardArea();
	}

	/**
	 * Converts a value along the intensity axis.
	 *
	 * @param from unit system of the value
	 * @param to unit system wanted
	 * @param value value in the unit system {@code from}
	 * @return the value in the unit system {@code to}
	 */
	public double convert(UnitSystem from, UnitSystem to, double value) {
		return (from == to) ? value : value * pointsPer(from) / pointsPer(to);
	}

	/** @see #convert(UnitSystem, UnitSystem, double) */
	public double convertSystem(UnitSystem from, UnitSystem to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(UnitSystem, UnitSystem, double) */
	public double convertY(UnitSystem from, UnitSystem to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(UnitSystem, UnitSystem, double) */
	public double convertYScale(UnitSystem from, UnitSystem to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(UnitSystem, UnitSystem, double) */
	public double convertYDistance(UnitSystem from, UnitSystem to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(UnitSystem, UnitSystem, double) */
	public double convertScale(UnitSystem from, UnitSystem to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(UnitSystem, UnitSystem, double) */
	public double rescale(UnitSystem from, UnitSystem to, double value) {
		return convert(from, to, value);
	}

	/**
	 * @return the number of raw data points in one of the unit system
	 */
	private double pointsPer(UnitSystem system) {
		switch (system) {
			case SI:
				return getPtsPerSi();
			case NI:
				return getPtsPerNi();
			default:
				return 1.0;
		}
	}

	//
	// Data
	//

	/**
	 * @return the processed (frequency domain) data, one value per point; null before it is
	 *         computed
	 */
	public double[] getData() {
		return getFrequencyData();
	}

	/** @see #getData() */
	public double[] getValues() {
		return getData();
	}

	/** @see #getData() */
	public double[] getIntensities() {
		return getData();
	}

	/** @see #getData() */
	public double[] getYValues() {
		return getData();
	}

	/** @see #getData() */
	public double[] getRealData() {
		return getData();
	}

	/** @see #getData() */
	public double[] getFrequencyDomain() {
		return getData();
	}

	/** @see #getData() */
	public double[] getProfile() {
		return getData();
	}

	/**
	 * @return the range of the processed data values, from the lowest to the highest; [0, 0]
	 *         while there is no data
	 */
	public DoubleRange getRange() {
		final double[] data = getData();
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		if (data != null) {
			for (final double value : data) {
				if (!Double.isNaN(value)) {
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			}
		}
		return (min > max) ? new DoubleRange(0.0, 0.0) : new DoubleRange(min, max);
	}

	/**
	 * Converts a position on another spectrum's chemical shift axis to this spectrum's, through
	 * ppm.
	 *
	 * @param unit unit of the value and of the result
	 * @param other the spectrum the value belongs to
	 * @param value position on {@code other}'s axis
	 * @return the same position on this spectrum's axis
	 */
	public double convert(Unit unit, Spectrum other, double value) {
		return convert(Unit.PPM, unit, other.convert(unit, Unit.PPM, value));
	}

	/**
	 * Converts an intensity of another spectrum to this spectrum's, through standardized
	 * intensity.
	 *
	 * @param system unit system of the value and of the result
	 * @param other the spectrum the value belongs to
	 * @param value intensity of {@code other}
	 * @return the same intensity for this spectrum
	 */
	public double convert(UnitSystem system, Spectrum other, double value) {
		return convert(UnitSystem.SI, system, other.convert(system, UnitSystem.SI, value));
	}

	/**
	 * @return true if there are no points of a data set (a duplicate of a data set has them before
	 *         its processed data are computed)
	 */
	public boolean isEmpty() {
		return getPointCount() <= 1;
	}

	/**
	 * Sets the processed (frequency domain) data.
	 *
	 * @param data one value per point, or null
	 */
	public void setData(double[] data) {
		setFrequencyData(data);
	}

	/** @see #setData(double[]) */
	public void setValues(double[] data) {
		setData(data);
	}

	/** @see #setData(double[]) */
	public void setRealData(double[] data) {
		setData(data);
	}

	/** @see #setData(double[]) */
	public void setFrequencyDomain(double[] data) {
		setData(data);
	}

	/**
	 * @return the sum of the processed data
	 */
	public double getTotalIntensity() {
		double total = 0.0;
		final double[] data = getData();
		if (data != null) {
			for (double value : data) {
				total += value;
			}
		}
		return total;
	}

	/**
	 * @return the time domain data; null before it is computed
	 */
	public Complex[] getTimeDomain() {
		return getTimeData();
	}

	/** @see #getTimeDomain() */
	public Complex[] getTimeComplex() {
		return getTimeDomain();
	}

	/** @see #getTimeDomain() */
	public Complex[] getComplexData() {
		return getTimeDomain();
	}


	/** @see #getReadOnlyFid() */
	public PointData getFid() {
		return getReadOnlyFid();
	}

	/** @see #getReadOnlyFid() */
	public PointData getPoints() {
		return getReadOnlyFid();
	}

	/** @see #setReadOnlyFid(PointData) */
	public void setTimeDomain(PointData fid) {
		setReadOnlyFid(fid);
	}

	/** @see #setReadOnlyFid(PointData) */
	public void setPoints(PointData fid) {
		setReadOnlyFid(fid);
	}

	/** @see #setReadOnlyFid(PointData) */
	public void setPointData(PointData fid) {
		setReadOnlyFid(fid);
	}

	/** @see #setReadOnlyFid(PointData) */
	public void setFidData(PointData fid) {
		setReadOnlyFid(fid);
	}

	/** @see #setFreqDomainSize(int) */
	public void setFrequencyPoints(int size) {
		setFreqDomainSize(size);
	}

	/** @see #updateData(boolean, boolean) */
	public void update(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void load(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void prepare(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void recompute(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void initValues(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void initialize(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void normalize(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void configure(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void process(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void fit(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void markChanged(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #updateData(boolean, boolean) */
	public void prepareFrequencyDomain(boolean time, boolean freq) {
		updateData(time, freq);
	}

	/** @see #getEffectHistory() */
	public EffectHistory getEffects() {
		return getEffectHistory();
	}


	/** @see #getEffectHistory() */
	public EffectHistory getPipeline() {
		return getEffectHistory();
	}

	/** @see #setEffectHistory(EffectHistory) */
	public void setEffects(EffectHistory effects) {
		setEffectHistory(effects);
	}

	//
	// Sample and calibration
	//

	/** @see #getComment() */
	public String getName() {
		return getComment();
	}

	/** @see #setComment(String) */
	public void setName(String name) {
		setComment(name);
	}

	/** @see #getComment() */
	public String getSampleName() {
		return getComment();
	}

	/** @see #setComment(String) */
	public void setSampleName(String name) {
		setComment(name);
	}

	/** @see #getNumTransients() */
	public int getTransients() {
		return getNumTransients();
	}

	/** @see #setNumTransients(int) */
	public void setTransients(int transients) {
		setNumTransients(transients);
	}

	/** @see #setTemperature(double) */
	public void setAcquisitionTemp(double temperature) {
		setTemperature(temperature);
	}


	/** @see #setConversionDate(long) */
	public void setTimestamp(long date) {
		setConversionDate(date);
	}

	/** @see #getPh() */
	public PhValue getPhValue() {
		return getPh();
	}

	/** @see #getPh() */
	public PhValue getAcquisitionPh() {
		return getPh();
	}

	/** @see #getPh() */
	public PhValue getPhTarget() {
		return getPh();
	}

	/** @see #setPh(PhValue) */
	public void setPhValue(PhValue ph) {
		setPh(ph);
	}

	/** @see #setPh(PhValue) */
	public void setPhTarget(PhValue ph) {
		setPh(ph);
	}

	/** @see #getPhUncertainty() */
	public double getPhDelta() {
		return getPhUncertainty();
	}

	/** @see #getPhUncertainty() */
	public double getAcquisitionPhUncertainty() {
		return getPhUncertainty();
	}

	/** The smallest half window, in ppm, of a cluster's transform (preference platform.library.xform.halfwindow.min). */
	private double minHalfWindow = Ranges.XFORM_HALFWINDOW_MIN;

	/** @return the smallest half window, in ppm, of a cluster's transform (the model parameter minxform) */
	public double getMinXform() {
		return minHalfWindow;
	}

	/** @see #setMinHalfWindow(double) */
	public void setHalfWindowMin(double value) {
		setMinHalfWindow(value);
	}

	/** @param value the smallest half window, in ppm, of a cluster's transform */
	public void setMinHalfWindow(double value) {
		minHalfWindow = value;
	}

	/** @see #getCalibPeak() */
	public CalibrationPeak getCalibration() {
		return getCalibPeak();
	}

	/** @see #getCalibPeak() */
	public CalibrationPeak getCalibrationPeak() {
		return getCalibPeak();
	}

	/** @see #getCalibPeak() */
	public CalibrationPeak getCsiInfo() {
		return getCalibPeak();
	}

	/** @see #getCalibPeak() */
	public CalibrationPeak getCsi() {
		return getCalibPeak();
	}

	/** @see #getCalibPeak() */
	public CalibrationPeak getPeak() {
		return getCalibPeak();
	}

	/** @see #getCalibPeak() */
	public CalibrationPeak getReferencePeak() {
		return getCalibPeak();
	}

	/** @see #setCalibPeak(CalibrationPeak) */
	public void setCalibration(CalibrationPeak peak) {
		setCalibPeak(peak);
	}

	/** @see #setCalibPeak(CalibrationPeak) */
	public void setCsi(CalibrationPeak peak) {
		setCalibPeak(peak);
	}

	/** @see #setCalibPeak(CalibrationPeak) */
	public void setCalibrationPeak(CalibrationPeak peak) {
		setCalibPeak(peak);
	}

	/** @see #setCalibPeak(CalibrationPeak) */
	public void setPeak(CalibrationPeak peak) {
		setCalibPeak(peak);
	}

	/**
	 * The line shape of the spectrum is the shape of its calibration (CSI) peak: its width is the
	 * line width that the peaks of the spectrum are drawn and fitted with.
	 *
	 * @see #getCalibPeak()
	 */
	public CalibrationPeak getPeakShape() {
		return getCalibPeak();
	}

	/** @see #setCalibPeak(CalibrationPeak) */
	public void setPeakShape(CalibrationPeak shape) {
		setCalibPeak(shape);
	}

	/** The CSI parameters of the spectrum: its calibration peak. @see #getCalibPeak() */
	public CalibrationPeak getCsiParams() {
		return getCalibPeak();
	}

	/** @see #setCalibPeak(CalibrationPeak) */
	public void setCsiParams(CalibrationPeak params) {
		setCalibPeak(params);
	}

	/**
	 * The acquisition parameters (spectral width, frequency, transients...) are held by the
	 * spectrum itself.
	 *
	 * @return this spectrum, as the holder of its acquisition parameters
	 */
	public Spectrum getParameters() {
		return this;
	}

	//
	// Listeners
	//

	/**
	 * Registers a listener for the given attributes.
	 *
	 * @see #registerListener(Listener, Object...)
	 */
	public void addListener(Listener listener, Object... attributes) {
		registerListener(listener, attributes);
	}

	/**
	 * Unregisters a listener from every attribute.
	 *
	 * @see #unregisterListener(Listener, Object...)
	 */
	public void removeListener(Listener listener) {
		unregisterListener(listener, Attribute.values());
		unregisterListener(listener, DataSpectrum.DataType.values());
	}
}
