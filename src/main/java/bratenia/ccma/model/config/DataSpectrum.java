package bratenia.ccma.model.config;

import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;

/**
 * Represents a 1-D NMR set of data that retains its reference to the original data.
 */
public abstract class DataSpectrum extends Spectrum {
	//
	// Inner types
	//

	/**
	 * String identifying data type that has changed.
	 */
	public enum DataType {
		FREQ_DATA,
		TIME_DATA,
	}

	//
	// Attributes
	//

	// Spectral data - the real/imaginary freq data
	private double[] frequencyData = null;

	// Spectral data - the complex time domain data (ie, the FID)
	private Complex[] timeData = null;

	/**
	 * Construct a data spectrum with default values.
	 */
	DataSpectrum() {

	}

	/**
	 * Construct a data spectrum that is a duplicate of the given instance from which to copy values.
	 *
	 * @param source Data spectrum to be duplicated
	 */
	DataSpectrum(Spectrum source) {
		super(source);

		// This check is never reached for null because the superclass constructor throws first.
		if (source == null) {
			throw new IllegalArgumentException();
		}

		// Derived data is not copied; the caller must run updateData on the duplicate to rebuild
		// it.
		frequencyData = null;
		timeData = null;
	}

	//
	// Accessors: data methods
	//

	/**
	 * Returns the processed frequency domain data generated from the most recent execution of 'updateData'.
	 *
	 * @return Real and imaginary values (may be null)
	 */
	public double[] getFrequencyData() {
		synchronized (this) {
			// Cannot assert non-null, as there is up-front work needed to compute this data
			return frequencyData;
		}
	}

	/**
	 * Sets the frequency domain data, updates the vertical sweep to match it and notifies listeners.
	 *
	 * @param frequencyData NMR spectral data (may be null)
	 */
	public void setFrequencyData(double[] frequencyData) {
		DoubleRange vertSweep = null;

		boolean changed;
		synchronized (this) {
			changed = this.frequencyData != frequencyData;
			if (changed) {
				if (frequencyData == null) {
					vertSweep = new DoubleRange(0, 1);
				} else {
					// Sweep is computed inside the lock so it matches the array being stored.
					vertSweep = PeakMath.computeMinMax(frequencyData, -1, -1);
				}
				this.frequencyData = frequencyData;
			}
		}

		if (changed) {
			// The vertical sweep event fires before the frequency data event, so listeners of the
			// data see the new sweep already set.
			setVerticalSweep(vertSweep);
			notifyFreqDataChanged();
		}
	}

	/**
	 * The processed data that a duplicate does not copy, for handing to one with
	 * {@link #setDefaults(double[])} so that it can be analysed like this spectrum.
	 *
	 * @return the frequency domain data (may be null)
	 * @see #getFrequencyData()
	 */
	public double[] getDefaults() {
		return getFrequencyData();
	}

	/** @see #setFrequencyData(double[]) */
	public void setDefaults(double[] frequencyData) {
		setFrequencyData(frequencyData);
	}

	/**
	 * Notifies listeners that frequency domain data has changed.
	 */
	public void notifyFreqDataChanged() {
		fireSpectrumChanged(DataType.FREQ_DATA);
	}

	/**
	 * Returns the most recently set time domain data. This data should have effects applied before it is converted
	 * to frequency domain and used in analysis.
	 *
	 * @return Complex number array (may be null)
	 */
	public Complex[] getTimeData() {
		synchronized (this) {
			// Cannot assert non-null, as there is up-front work needed to compute this data
			return timeData;
		}
	}

	/**
	 * Sets the time domain data; the caller is responsible for performing the transformation into the freq domain
	 * using the current effects.
	 *
	 * @param timeData Complex data
	 */
	public void setTimeData(Complex[] timeData) {
		boolean changed;
		synchronized (this) {
			changed = this.timeData != timeData;
			if (changed) {
				this.timeData = timeData;
			}
		}

		if (changed) {
			notifyTimeDataChanged();
		}
	}

	/**
	 * Notifies listeners that time domain data has changed.
	 */
	public void notifyTimeDataChanged() {
		fireSpectrumChanged(DataType.TIME_DATA);
	}

	/**
	 * Refresh the time and frequency domain data of this data spectrum from the read-only FID and the
	 * effect history.
	 *
	 * @param time Update time data if true
	 * @param freq Update frequency data if true
	 */
	public void updateData(boolean time, boolean freq) {
		Complex[] complexData = null;
		if (time || freq) {
			complexData = getReadOnlyFid().getPoints();
			int size = getFreqDomainSize();
			// A FID longer than the frequency domain is neither padded nor trimmed, so with
			// assertions off it passes through at full length.
			assert size >= complexData.length; // we should have no more points than out frequency-domain
			if (size > complexData.length) {
				// The FID is shorter than the frequency domain, so it is padded to the frequency-domain size
				complexData = FidUtils.padFid(complexData, size);
			}
			// Normalization works in place on the array, which is a copy from getPoints or a
			// padded array.
			FidUtils.normalizeFid(complexData);
		}

		double[] freqData = null;
		if (freq) {
			// The frequency-domain data is produced by applying the ordered chain of effects
			// to the zero-filled time-domain data.
			freqData = getEffectHistory().apply(complexData);
			assert freqData.length == getFreqDomainSize();
		}

		if (time) {
			setTimeData(complexData);
		} else {
			// A flag set to false clears that data to null rather than leaving the previous
			// result.
			setTimeData((Complex[]) null);
		}

		if (freq) {
			setFrequencyData(freqData);
		} else {
			setFrequencyData((double[]) null);
		}
	}
}
