/*
 * Holds the library-wide acquisition metadata read from the library info section: identity, build
 * date, pulse sequence, spectrometer frequency, temperature, timing, pH ranges and a free-form
 * comment. A new object starts with sentinel defaults (negative numbers, null references, zero
 * frequency), and isValid treats any required field still at its sentinel as missing. Typed
 * setters reject out-of-range, NaN or infinite values. Each String overload parses its text and
 * reports a parse failure as IllegalArgumentException, so parse errors and range errors surface
 * the same way.
 */
package bratenia.ccma.library;

import bratenia.ccma.experiment.PhValue;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import proguard.annotation.KeepPublicClassMembers;

/**
 *
 * LibraryData encapsulates the data that is read from the LibraryInfo portion of the library file.
 *
 *
 */
@KeepPublicClassMembers
public final class LibraryData {

    private long       libraryId;
    private String     displayName;
    private long       buildDate;
    private PulseSequence pulseSequence;
    private double     spectrometerFrequency;
    private double     temperatureKelvin;
    private double     acquisitionTime;
    private double     preacquisitionDelay;
    private String     comment;
    /**
     * Required for validity; isValid compares it by identity against the null sentinel.
     */
    private DoubleRange phRange;
    // defaults to (4,9) independently of phRange
    private DoubleRange transformablePhRange;

    /**
     * These values mark a field as never set, and isValid compares against them; every setter
     * rejects its field's sentinel, so a field that has been set can't look unset.
     */
    private static final double DEFAULT_TEMPERATURE_KELVIN = -1;
    private static final double DEFAULT_ACQUISITION_TIME = -1;
    private static final double DEFAULT_PRE_ACQUISITION_DELAY = -1;
    private static final long DEFAULT_LIBRARY_ID = -1;
    private static final String DEFAULT_NAME = null;
    private static final DoubleRange DEFAULT_PH_RANGE = null;
    private static final long DEFAULT_BUILD_DATE = -1;
    private static final PulseSequence DEFAULT_PULSE_SEQUENCE = null;

    /**
     * Unlike phRange, the transformable range starts as a usable (4, 9) range rather than a
     * sentinel, and its setter refuses null, so it is never missing.
     */
    private static final DoubleRange DEFAULT_TRANSFORMABLE_PH_RANGE = new DoubleRange(4, 9);

    /**
     * Creates a valid LibraryData object filled with fake values.
     */
    public static LibraryData createFakeInstance() {
        // Sets every field that isValid requires; the comment stays empty and the transformable
        // range keeps its (4, 9) default.
        final LibraryData data = new LibraryData();

        data.setSpectrometerFrequency(600);
        data.setPulseSequence(PulseSequence.NOESY);
        data.setTemperatureKelvin(300);
        data.setAcquisitionTime(1.0);
        data.setPreacquisitionDelay(1.0);
        data.setPHRange(new DoubleRange(6, 6));
        // The current epoch time in milliseconds is always above 0, so it passes both the setter
        // and the isValid build date check.
        data.setBuildDate(System.currentTimeMillis());
        data.setLibraryID(1337);
        data.setDisplayName("Fake Library");

        assert data.isValid();
        return data;
    }

    /**
     * Every required field starts at its sentinel and the spectrometer frequency at 0, so a fresh
     * object fails isValid until all required setters have been called; the comment starts empty
     * rather than null.
     */
    public LibraryData() {
        this.libraryId = DEFAULT_LIBRARY_ID;
        this.displayName = DEFAULT_NAME;
        this.buildDate = DEFAULT_BUILD_DATE;

        this.phRange = DEFAULT_PH_RANGE;
        this.transformablePhRange = DEFAULT_TRANSFORMABLE_PH_RANGE;

        this.pulseSequence = DEFAULT_PULSE_SEQUENCE;
        this.temperatureKelvin = DEFAULT_TEMPERATURE_KELVIN;
        this.preacquisitionDelay = DEFAULT_PRE_ACQUISITION_DELAY;
        this.acquisitionTime = DEFAULT_ACQUISITION_TIME;
        this.spectrometerFrequency = 0;

        this.comment = "";

    }

    public LibraryData(final LibraryData pData) {
        if (pData == null) {
            throw new IllegalArgumentException("received null argument");
        }
        // Copies field by field; the range objects and pulse sequence are shared with the source
        // rather than duplicated.
        this.libraryId = pData.libraryId;
        this.spectrometerFrequency = pData.spectrometerFrequency;
        this.pulseSequence = pData.pulseSequence;
        this.temperatureKelvin = pData.temperatureKelvin;
        this.acquisitionTime = pData.acquisitionTime;
        this.preacquisitionDelay = pData.preacquisitionDelay;
        this.phRange = pData.phRange;
        this.transformablePhRange = pData.transformablePhRange;
        this.buildDate = pData.buildDate;
        this.displayName = pData.displayName;
        this.comment = pData.comment;
    }

    public boolean isValid() {
        // Doesn't stop at the first problem: every missing field is logged, and the combined
        // result is returned at the end.
        boolean result = true;
        if (this.spectrometerFrequency <= 0) {
            Log.logObject(" * missing spectrometer frequency");
            result = false;
        }

        if (this.pulseSequence == DEFAULT_PULSE_SEQUENCE) {
            Log.logObject(" * missing pulse sequence ");
            result = false;
        }

        // The -1 sentinel stands for unset; a stored temperature can't come from
        // setTemperatureKelvin unless it is above 0.
        if (this.temperatureKelvin <= DEFAULT_TEMPERATURE_KELVIN) {
            Log.logObject(" * missing temperature value ");
            result = false;
        }

        if (this.acquisitionTime <= DEFAULT_ACQUISITION_TIME) {
            Log.logObject(" * missing aquisition time");
            result = false;
        }

        if (this.preacquisitionDelay <= DEFAULT_PRE_ACQUISITION_DELAY) {
            Log.logObject(" * missing preacquisition delay");
            result = false;
        }

        if (this.phRange == DEFAULT_PH_RANGE) {
            Log.logObject(" * missing legal ph range");
            result = false;
        }

        // only logged, doesn't make the data invalid
        if (this.transformablePhRange == DEFAULT_PH_RANGE) {
            Log.logObject(" * missing legal transformable ph range");
        }

        if (this.buildDate <= DEFAULT_BUILD_DATE) {
            Log.logObject(" * missing legal build date");
            result = false;
        }

        if (this.libraryId <= DEFAULT_LIBRARY_ID) {
            Log.logObject(" * missing library id");
            result = false;
        }

        if (this.displayName == DEFAULT_NAME) {
            Log.logObject(" * missing legal display name");
            result = false;
        }

        return result;
    }

    /**
     * @return spectrometerFrequency spectrometerFrequency of the Library
     */
    public double getSpectrometerFrequency() {
        return spectrometerFrequency;
    }

    /**
     * Set the spectrometerFrequency.
     *
     * @param spectrometerFrequency the spectrometerFrequency to set
     */
    public void setSpectrometerFrequency(final double spectrometerFrequency) {
        // Zero is rejected along with negatives, matching isValid's <= 0 test for a missing
        // frequency.
        if (spectrometerFrequency <= 0 || Double.isInfinite(spectrometerFrequency)
                || Double.isNaN(spectrometerFrequency)) {
            throw new IllegalArgumentException("illegal spectrometer freq: "
                    + spectrometerFrequency);
        }
        this.spectrometerFrequency = spectrometerFrequency;
    }

    public void setSpectrometerFrequency(final String pValue) {
        try {
            // Routes through the numeric setter so the range checks apply; that setter's
            // IllegalArgumentException passes through unchanged, because only
            // NumberFormatException is caught.
            setSpectrometerFrequency(Double.parseDouble(pValue));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException(
                    "couldn't parse spectrometer freq: " + pValue);
        }
    }

    /**
     * @return pulseSequence pulseSequence of the Library
     */
    public PulseSequence getPulseSequence() {
        return pulseSequence;
    }

    /**
     * Set the pulseSequence.
     *
     * @param pPulseSequence the pulseSequence to set
     */
    public void setPulseSequence(final PulseSequence pPulseSequence) {
        if (pPulseSequence == null) {
            throw new IllegalArgumentException("can't set null pulse sequence");
        }
        this.pulseSequence = pPulseSequence;
    }

    public void setPulseSequence(final String pValue) {
        // If PulseSequence.parse yields null for the text, the null check in the typed setter
        // rejects it.
        setPulseSequence(PulseSequence.parse(pValue));
    }

    /**
     * @return temperatureKelvin temperatureKelvin of the Library
     */
    public double getTemperatureKelvin() {
        return temperatureKelvin;
    }

    /**
     * Set the temperatureKelvin.
     *
     * @param temperatureKelvin the temperatureKelvin to set
     */
    public void setTemperatureKelvin(final double temperatureKelvin) {
        // Kelvin must be strictly positive: 300 passes, while 0 and -1 are rejected.
        if (temperatureKelvin <= 0 || Double.isInfinite(temperatureKelvin)
                || Double.isNaN(temperatureKelvin)) {
            throw new IllegalArgumentException(
                    "illegal temperature found: " + temperatureKelvin);
        }
        this.temperatureKelvin = temperatureKelvin;
    }

    public void setTemperatureKelvin(final String pValue) {
        try {
            setTemperatureKelvin(Double.parseDouble(pValue));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException("couldn't parse temperature: "
                    + pValue);
        }
    }

    /**
     * @return buildDate buildDate of the Library
     */
    public long getBuildDate() {
        return buildDate;
    }

    /**
     * Set the buildDate.
     *
     * @param buildDate the buildDate to set
     */
    public void setBuildDate(final long buildDate) {
        // Same <= 0 rule as isValid's sentinel check, so any stored date counts as present.
        if (buildDate <= 0) {
            throw new IllegalArgumentException("buildDate is <= 0: "
                    + buildDate);
        }
        this.buildDate = buildDate;
    }

    public void setBuildDate(final String pValue) {
        try {
            setBuildDate(Long.parseLong(pValue));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException("couldn't parse builddate: "
                    + pValue);
        }
    }

    /**
     * @return libraryId libraryId of the Library
     */
    public long getLibraryID() {
        // Calling this before an id is set (still -1) fails when assertions are enabled; toString
        // and toDebugString call it too.
        assert libraryId >= 0;
        return libraryId;
    }

    /**
     * Set the libraryId.
     *
     * @param libraryId the libraryId to set
     */
    public void setLibraryID(final long libraryId) {
        // Only ids above 0 are accepted, e.g. 1337 as in the fake instance.
        if (libraryId <= 0) {
            throw new IllegalArgumentException("library id <= 0: " + libraryId);
        }
        this.libraryId = libraryId;
    }

    public void setLibraryID(final String pValue) {
        try {
            setLibraryID(Long.parseLong(pValue));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException(
                    "couldn't parse library id: " + pValue);
        }
    }

    /**
     * @return displayName displayName of the Library
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set the displayName.
     *
     * @param displayName the displayName to set
     */
    public void setDisplayName(final String displayName) {
        // Whitespace-only names are rejected, but an accepted name is stored untrimmed, so " Lib "
        // keeps its spaces.
        if (displayName == null || "".equals(displayName.trim())) {
            throw new IllegalArgumentException("can't use empty display name");
        }
        this.displayName = displayName;
    }

    public DoubleRange getPHRange() {
        return phRange;
    }

    public void setPHRange(final DoubleRange pPhRange) {
        // Besides being non-null, the range must satisfy PhValue.RANGE.isValidRange, the same rule
        // used for the transformable range.
        if (pPhRange == null || !PhValue.RANGE.isValidRange(pPhRange)) {
            throw new IllegalArgumentException("can't set bad ph range: " + pPhRange);
        }
        this.phRange = pPhRange;
    }

    public void setPHRange(final String pPhRangeLow, final String pPhRangeHigh) {
        try {
            // Both bounds are parsed before any range is built, so one bad bound leaves the
            // previous range in place.
            final double left = Double.parseDouble(pPhRangeLow);
            final double right = Double.parseDouble(pPhRangeHigh);
            setPHRange(new DoubleRange(left, right));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException(
                    "can't parse ph values: " + pPhRangeLow
                            + " to "
                            + pPhRangeHigh);
        }
    }

    public DoubleRange getTransformablePhRange() {
        return transformablePhRange;
    }

    public void setTransformablePhRange(final DoubleRange pTransformablePhRange) {
        if (pTransformablePhRange == null || !PhValue.RANGE.isValidRange(pTransformablePhRange)) {
            throw new IllegalArgumentException(
                    "can't set bad ph range:" + pTransformablePhRange);
        }
        this.transformablePhRange = pTransformablePhRange;
    }

    public void setTransformablePhRange(final String pPhRangeLow, final String pPhRangeHigh) {
        try {
            final double left = Double.parseDouble(pPhRangeLow);
            final double right = Double.parseDouble(pPhRangeHigh);
            // Same parse-then-validate order as setPHRange; a failure on either bound leaves the
            // current transformable range unchanged.
            setTransformablePhRange(new DoubleRange(left, right));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException(
                    "can't parse transformable ph values: " + pPhRangeLow
                            + " to "
                            + pPhRangeHigh);
        }
    }

    public double getAcquisitionTime() {
        return acquisitionTime;
    }

    public void setAcquisitionTime(final double acquisitionTime) {
        // Zero is allowed here, unlike for temperature and frequency; isValid only treats the -1
        // sentinel as missing.
        if (acquisitionTime < 0 || Double.isInfinite(acquisitionTime)
                || Double.isNaN(acquisitionTime)) {
            throw new IllegalArgumentException(
                    "got bad acquisition time: " + acquisitionTime);
        }
        this.acquisitionTime = acquisitionTime;
    }

    public void setAcquisitionTime(final String pValue) {
        try {
            setAcquisitionTime(Double.parseDouble(pValue));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException(
                    "couldn't parse acquisition time: " + pValue);
        }
    }

    public double getPreacquisitionDelay() {
        return preacquisitionDelay;
    }

    public void setPreacquisitionDelay(final double preacquisitionDelay) {
        // Same rule as acquisition time: 0 and above are accepted, and negatives, NaN and
        // infinities throw.
        if (preacquisitionDelay < 0 || Double.isInfinite(preacquisitionDelay)
                || Double.isNaN(preacquisitionDelay)) {
            throw new IllegalArgumentException(
                    "got bad preacq delay: " + preacquisitionDelay);
        }
        this.preacquisitionDelay = preacquisitionDelay;
    }

    public void setPreacquisitionDelay(final String pValue) {
        try {
            setPreacquisitionDelay(Double.parseDouble(pValue));
        }
        catch (final NumberFormatException e) {
            throw new IllegalArgumentException(
                    "couldn't parse preacquisition delay: " + pValue);
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        // Null is refused so the comment stays a non-null string; empty is allowed and is the
        // default.
        if (comment == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.comment = comment;
    }

    @Override
    public String toString() {
        // For the fake instance this gives "[libraryData: Fake Library (1337) ]".
        return StringUtils2.format(
                "[libraryData: %s (%d) ]",
                getDisplayName(), Long.valueOf(getLibraryID()));
    }

    public String toDebugString() {
        // Builds a multi-line dump with one field per line, framed by
        // StringUtils2.centerWithDashes lines; the delay line joins preacquisition delay and
        // acquisition time with "+", e.g. 1.0+1.0.
        final StringBuffer result = new StringBuffer();

        result.append("\n" + StringUtils2.centerWithDashes(" LIBRARY DATA "));
        result.append("\nname: " + getDisplayName() + " (id: "
                + getLibraryID() + ")\n");
        result.append("build date: " + getBuildDate() + "\n");
        result.append("pulse sequence: " + getPulseSequence() + "\n");
        result.append("spec freq: " + getSpectrometerFrequency() + "\n");
        result.append("ph: " + getPHRange() + "\n");
        result.append("transformable ph range: " + getTransformablePhRange()
                + "\n");
        result.append("temp: " + getTemperatureKelvin() + "\n");
        result.append("delay: " + getPreacquisitionDelay() + "+"
                + getAcquisitionTime() + "\n");
        result.append("comment: " + getComment() + "\n");

        result.append(StringUtils2.centerWithDashes(null));
        return result.toString();
    }

}
