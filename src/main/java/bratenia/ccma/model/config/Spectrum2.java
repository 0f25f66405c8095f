package bratenia.ccma.model.config;

import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.utils.expression.Expression;
import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

/**
 * A processed one-dimensional NMR spectrum: a data spectrum with the unit conversions that
 * fitting and display need.
 * <p>
 * Along the chemical shift axis a position is given in data points ({@link Unit#PTS}), in ppm or
 * in Hz. Points run from 0 to {@code size - 1}; ppm decrease as the point index grows. The point
 * of the calibration (CSI) peak is at the chemical shift of its indicator. Along the intensity
 * axis a value is given in raw data points ({@link UnitSystem#PTS}), in standardized intensity
 * ({@link UnitSystem#SI}: the raw height of one mM of the CSI) or in normalized intensity
 * ({@link UnitSystem#NI}: the raw height of the CSI peak).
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

	//
	// Chemical shift axis
	//

	/**
	 * @return the number of data points
	 */
	public int getPointCount() {
		return getFreqDomainSize();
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
	 * @return the spectral width in ppm
	 */
	public double getPpsw() {
		return getResolution();
	}

	/** @see #getPointCount() */
	public double getPpsi() {
		return getPointCount();
	}

	/**
	 * @return Hz per data point
	 */
	public double getPphz() {
		return getSpectralWidth() / getPointCount();
	}

	/** @see #getMagnetFreq() */
	public double getPpppm() {
		return getMagnetFreq();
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

	/** @see #getPpmPerPoint() */
	public double pointWidth() {
		return getPpmPerPoint();
	}

	/**
	 * @return data points per Hz
	 */
	public double getPtsPerHz() {
		return getPointCount() / getSpectralWidth();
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
	 * @return the acquisition time in seconds: the number of points over the spectral width
	 */
	public double getScanTime() {
		return getPointCount() / getSpectralWidth();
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
		return calibration.getPosition() + calibration.getPhase().getCenter() * getPointsPerPpm();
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

	/** @see #getOffsetPpm() */
	public double getPpmOffset() {
		return getOffsetPpm();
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

	/** @see #convert(Unit, Unit, double) */
	public double convertShift(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertAxis(Unit from, Unit to, int value) {
		return convert(from, to, (double) value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertXScale(Unit from, Unit to, double value) {
		return convert(from, to, value);
	}

	/** @see #convert(Unit, Unit, double) */
	public double convertInverse(Unit from, Unit to, double value) {
		return convert(from, to, value);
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
	 * @return a position in data points as a fraction of the data: 0 at the first point, 1 at
	 *         the last
	 */
	public double toRelativeX(double point) {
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
	 * @return true if there is no processed data
	 */
	public boolean isEmpty() {
		final double[] data = getData();
		return data == null || data.length == 0;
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

	/** @see #getTimeDomain() */
	public Complex[] getTimeDomainData() {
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
	public EffectHistory getProcessing() {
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

	/** @see #setAcquisitionDate(long) */
	public void setStartTime(long date) {
		setAcquisitionDate(date);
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
	public PhValue getPhase() {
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
	public double getPhaseDelta() {
		return getPhUncertainty();
	}

	/** @see #getScale() */
	public double getMinXform() {
		return getScale();
	}

	/** @see #setScale(double) */
	public void setHalfWindowMin(double value) {
		setScale(value);
	}

	/** @see #setScale(double) */
	public void setMinHalfWindow(double value) {
		setScale(value);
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

	//
	// Listeners
	//

	/**
	 * Registers a listener for the given attributes.
	 *
	 * @see #notifyListener(Listener, Object...)
	 */
	public void addListener(Listener listener, Object... attributes) {
		notifyListener(listener, attributes);
	}

	/**
	 * Unregisters a listener from every attribute.
	 *
	 * @see #notifyListenerIfPresent(Listener, Object...)
	 */
	public void removeListener(Listener listener) {
		notifyListenerIfPresent(listener, Attribute.values());
		notifyListenerIfPresent(listener, DataSpectrum.DataType.values());
	}
}
