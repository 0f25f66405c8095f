/*
 * Reads a legacy CNX zip archive into a Spectrum2 and serves its time-domain (fid) data on demand.
 * The constructor parses the spectrum.stat XML through SpectrumHandler, which fills this.spectrum
 * with metadata, the calibration peak and the effect history. If the archive also has a
 * spectrum.dat text file, a fid is rebuilt from those frequency values and cached in a temp file.
 * Otherwise the fid is later read from the archive's fid.dat. loadSpectrum reads the fid from
 * whichever source applies, repairs an ill-formed fid, and returns a copy of the spectrum holding
 * it; release deletes the temp file.
 */
package bratenia.ccma.cnxfile2;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.utils.DateUtils;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ParseError;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;
import bratenia.utils.persist.TagHandler;
import bratenia.utils.persist.ZipArchive;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;

// Finds spectrum fid data and adds it to a spectrum
final class SpectrumInfo implements LegacyCnxFile.Releasable {
    /**
     * The archive holder; its getFile() is asked for the ZipArchive in the constructor and again
     * each time a stream is opened, and that archive may be null.
     */
    private final LegacyCnxFile cnxFile;
    /**
     * Filled in by SpectrumHandler while spectrum.stat is parsed. loadSpectrum hands out copies of
     * it, and release swaps in a fresh empty Spectrum2.
     */
    private Spectrum spectrum = new Spectrum2();

    /**
     * Temp file holding a fid rebuilt from spectrum.dat. storeFid creates it at most once, and
     * openFidStream prefers it over the archive's fid.dat whenever it is set.
     */
    private Path cacheFile = null;
    /**
     * True once a fid is available to loadFid, either written to cacheFile or expected in fid.dat.
     * storeFid refuses any write after it is set, and loadFid refuses to run until it is set.
     */
    private boolean fidSaved = false;

    // Throws IOException if any of the needed data couldn't be read
    protected SpectrumInfo(final LegacyCnxFile cnxFile) throws IOException {
        // Always validates, so a constructed instance has a parsed spectrum, except when the
        // archive is null.
        this(cnxFile, true);
    }

    // The cnxFile is only read when validate is true.
    private SpectrumInfo(final LegacyCnxFile cnxFile, final boolean validate) throws IOException {
        if (cnxFile == null) {
            throw new IllegalArgumentException("SpectrumInfo constructor got null aurgument");
        }
        this.cnxFile = cnxFile;
        // When this archive is null, readCnxFile returns true without setting fidSaved, so a later
        // loadSpectrum throws IllegalStateException from loadFid.
        final ZipArchive archive = this.cnxFile.getFile();
        // Any failed step in readCnxFile, such as a missing spectrum.stat, an XML or number parse
        // error, or empty frequency data, comes out as this one IOException.
        if (validate && !readCnxFile(archive)) { throw new IOException("Couldn't read bad CNXFile"); }
    }

    @Override
    public void release() {
        // Only the file is deleted; cacheFile and fidSaved keep their values, so a later
        // loadSpectrum fails to open the deleted file, logs, and returns null.
        if (this.cacheFile != null) {
            FileUtils.delete(this.cacheFile);
        }
        this.spectrum = new Spectrum2();
    }

    // You can call this as many times as necessary.
    // Since the spectrum doesn't need to hold its fid, 
    // this shouldn't make any change to the spectrum.
    public Spectrum2 loadSpectrum() {
        Spectrum2 loaded = null;
        FxThread.assertThread(false);
        // Throws IllegalStateException, uncaught here, when no fid was ever marked as saved.
        // Returns null when no stream could be opened or reading it failed.
        final Complex[] fid = loadFid();
        if (fid == null) {
            Log.logObject("ERROR: CNXFile missing time domain data!");
        } else {
            final PointData points = PointData.fromPoints(fid);
            // The fid goes only into the copy, so this.spectrum itself never holds fid data.
            loaded = new Spectrum2(this.spectrum);
            loaded.setReadOnlyFid(points);
        }
        return loaded; // May be null
    }

    // FID gets stored in a cache (temp) file.
    private boolean storeFid(final Complex[] fid) {
        FxThread.assertThread(false);
        if (this.fidSaved) { throw new UnsupportedOperationException(
                "You can't change the fid after it has been set!"); }
        // A fid must have at least 1024 points; shorter or null arrays are rejected before
        // anything is written.
        if ((fid == null) || (fid.length < 1024)) { throw new IllegalArgumentException(
                "Given fid is a bad length."); }
        boolean stored = false;
        try {
            // create temp file
            if (this.cacheFile == null) {
                // Created on the first call only. Files.newOutputStream below truncates it when it
                // already exists.
                this.cacheFile = FileUtils.createTempFile("cnxcache");
            }

            // write data to cacheFile
            final OutputStream stream = Files.newOutputStream(this.cacheFile);
            final OutputStream buffered = new BufferedOutputStream(stream);
            // The success flag from FidUtils.writeFid decides fidSaved below; an IOException skips
            // to the catch and leaves both stored and fidSaved false.
            stored = FidUtils.writeFid(buffered, fid);
            buffered.close();
            // The frequency-domain size is raised even when writeFid reported failure. For
            // example, with a size of 2048 and a 3000-point fid, it becomes
            // ArrayMath.nextPowerOfTwo(3000).
            if (this.spectrum.getFreqDomainSize() < fid.length) {
                this.spectrum.setFreqDomainSize(ArrayMath.nextPowerOfTwo(fid.length));
            }
            if (stored) {
                this.fidSaved = true;
            }
        } catch (final java.io.IOException ex) {
            Log.logObjectWithThrowable("ERROR: can't store FID data in temp file: ", ex);
        }
        return stored;
    }

    private Complex[] loadFid() {
        if (!this.fidSaved) { throw new IllegalStateException("Can't load fid when no fid has been saved!"); }
        // Returns null, already logged, when neither the cache file nor fid.dat can be opened.
        final InputStream stream = openFidStream();
        Complex[] fid = null;
        if (stream == null) {
            Log.logObject("ERROR: CNXFile appears to be missing time domain data");
        } else {
            fid = readFid(stream);
        }
        if (fid != null) {
            // Only a non-null fid is passed on, since fixBackwardFid asserts that its result is
            // not null.
            fid = fixBackwardFid(fid);
        }
        return fid;
    }

    /**
     * Parses spectrum.stat, then looks for spectrum.dat, and decides where the fid will come from.
     * Returns false on the first failure and skips every later step.
     */
    private boolean readCnxFile(final ZipArchive archive) {
        FxThread.assertThread(false);
        boolean ok = true;
        if (archive == null) { return true; }
        ZipEntry entry = null;
        if (ok) {
            // Without spectrum.stat nothing can be read, so the method fails at once.
            entry = archive.findEntry("spectrum.stat");
            if (entry == null) {
                Log.logObject("ERROR: couldn't find stream: spectrum.stat");
                ok = false;
            }
        }
        if (ok) {
            SAXParserFactory factory;
            try {
                final InputStream stream = archive.openEntry(entry);
                factory = SAXParserFactory.newInstance();
                // keep external entities and DTDs from being loaded
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                final SAXParser saxParser = factory.newSAXParser();
                // SpectrumHandler writes straight into this.spectrum. Its SAXParseExceptions and
                // any NumberFormatException thrown while parsing values are all caught below and
                // turn the result false.
                saxParser.parse(stream, new SpectrumHandler());
                stream.close();
            } catch (final Exception e) {
                Log.printThrowable(e);
                ok = false;
            }
        }
        if (ok) {
            // without spectrum.dat the fid is read from fid.dat later on
            final InputStream stream = openSpectrumStream();
            if (stream != null) {
                final double[] values = readSpectrumData(stream);
                if ((values == null) || (values.length == 0)) {
                    Log.logObject("ERROR: spectrum has empty frequency array");
                    ok = false;
                } else {
                    // Reconstruct the FID data from the freq data

                    final Complex[] fid = FidUtils.fidFromSignal(values);
                    Log.logObject("CNXFILE: old file, reconstructing FID data");
                    // The boolean result is ignored. A rebuilt fid shorter than 1024 points makes
                    // storeFid throw IllegalArgumentException, which is not caught here.
                    storeFid(fid);
                    assert this.fidSaved;
                    // append a default phasing effect
                    final Phasing phasing = new Phasing();
                    // The default Phasing is appended after any effects already parsed from
                    // spectrum.stat.
                    final EffectHistory history = EffectHistory.append(this.spectrum.getEffectHistory(), phasing);
                    this.spectrum.setEffectHistory(history);
                }
            } else {
                // Nothing is cached, so cacheFile stays null and openFidStream will fall back to
                // the archive's fid.dat entry.
                this.fidSaved = true;
            }
        }
        return ok;
    }

    /**
     * Returns a stream over the cached fid when cacheFile is set, otherwise over the archive's
     * fid.dat entry, or null with a logged error. The caller owns and must close the stream.
     */
    private InputStream openFidStream() {
        InputStream stream = null;
        if (this.cacheFile != null) {
            try {
                final InputStream stream1 = Files.newInputStream(this.cacheFile);
                stream = new BufferedInputStream(stream1);
            } catch (final java.io.IOException ex) {
                Log.logObjectWithThrowable("ERROR: couldn't read cached time domain data:", ex);
                stream = null;
            }
        } else {
            final ZipArchive archive = this.cnxFile.getFile();
            if (archive != null) {
                ZipEntry entry = null;
                // A missing entry is not logged here; only the general message below reports it.
                entry = archive.findEntry("fid.dat");
                if (entry != null) {
                    try {
                        stream = archive.openEntry(entry);
                    } catch (final java.io.IOException e) {
                        Log.logObjectWithThrowable("ERROR: Couldn't read time domain data", e);
                    }
                }
            }
        }
        if (stream == null) {
            Log.logObject("ERROR: unable to find CNXFile's fid input stream!");
        }
        return stream;
    }

    private Complex[] readFid(final InputStream stream) {
        // The stream is closed even when FidUtils.readFid fails, because closing does not depend
        // on the value it returns.
        Complex[] fid = FidUtils.readFid(stream);
        try {
            stream.close();
        } catch (final IOException e) {
            Log.logObjectWithThrowable("ERROR: problem closing FID input stream:", e);
            // A failed close throws away a fid that was already read, so the caller sees the same
            // null as for a failed read.
            fid = null;
        }
        return fid;
    }

    /**
     * Returns null when there is no archive or no spectrum.dat entry, which readCnxFile takes to
     * mean that fid.dat should be used. An entry that cannot be opened is logged and also gives
     * null.
     */
    private InputStream openSpectrumStream() {
        InputStream stream = null;
        final ZipArchive archive = this.cnxFile.getFile();
        if (archive != null) {
            ZipEntry entry = null;
            entry = archive.findEntry("spectrum.dat");
            if (entry != null) {
                try {
                    stream = archive.openEntry(entry);
                } catch (final java.io.IOException e) {
                    Log.logObjectWithThrowable("ERROR: Couldn't read frequency domain data", e);
                }
            }
        }
        return stream;
    }

    /**
     * Reads one number per line, for up to freqDomainSize lines. Returns null on a bad number or
     * an I/O error, and an empty array when the size is 0, which readCnxFile rejects.
     */
    private double[] readSpectrumData(final InputStream stream) {
        InputStreamReader reader = null;
        BufferedReader bufReader = null;
        final int N = this.spectrum.getFreqDomainSize();
        reader = new InputStreamReader(stream);
        bufReader = new BufferedReader(reader);
        // Slots that are never filled stay 0.0, so a short file gives a padded array instead of a
        // failure.
        double[] values = new double[N];
        try {
            for (int i = 0; i < N; ++i) {
                // Stops when the reader has no more buffered input. The values already read are
                // kept and the rest stay zero.
                if (!bufReader.ready()) {
                    Log.logObject("There are supposed to be " + N + " points in the spectrum data file.  Only found " + (i - 1));
                    break;
                }
                try {
                    final String line = bufReader.readLine();
                    // A null line at end of stream leaves that slot at 0.0.
                    if (line != null) {
                        // A line holding only "-" counts as 0. For example, the lines "1.5", "-",
                        // "2" give 1.5, 0.0, 2.0.
                        if ("-".equals(line.trim())) {
                            values[i] = 0;
                        } else {
                            values[i] = Double.parseDouble(line);
                        }
                    }
                } catch (final NumberFormatException ex) {
                    Log.logObjectWithThrowable("ERROR: spectrum data cannot be parsed", ex);
                    // A single unparsable line throws away the whole array.
                    values = null;
                    break;
                }
            }
        } catch (final java.io.IOException ex2) {
            Log.logObjectWithThrowable("ERROR: reading in Spectrum Data from CNXFile", ex2);
            values = null;
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (final Throwable t) {
                Log.printThrowable(t);
            }
        }
        return values;
    }

    /**
     * Returns the fid unchanged unless FidUtils.isIllFormed flags it. In that case it changes
     * this.spectrum's effect history as well as the returned data.
     */
    private final Complex[] fixBackwardFid(final Complex[] fid) {
        Complex[] fixed = fid;
        if (FidUtils.isIllFormed(fid)) {
            // bug 2099: backward fid.

            // Reverse the sign of the first phasing effect we come across, 
            // pad the fid to the frequency domain size
            // and rework the fid data
            final EffectHistory history = this.spectrum.getEffectHistory();
            final List<CorrectionFilter> list = Lists.newLinkedList();
            boolean fixed2a = false;
            for (final CorrectionFilter filter : history) {
                // Only the first Phasing found is replaced; for example, Phasing(30, -5) becomes
                // Phasing(-30, 5), and every other filter is copied through in order.
                if ((fixed2a == false) && (filter instanceof Phasing)) {
                    final Phasing phasing = (Phasing) filter;
                    list.add(new Phasing(-1.0 * phasing.getPhase0(), -1.0 * phasing.getPhase1()));
                    fixed2a = true;
                } else {
                    list.add(filter);
                }
            }
            // Each filter is either copied or replaced one for one, so the new history has the
            // same length as the old one.
            assert list.size() == history.size();
            final EffectHistory fixedHistory = new EffectHistory(
                    list.toArray(new CorrectionFilter[list.size()]));
            this.spectrum.setEffectHistory(fixedHistory);
            final int freqSize = this.spectrum.getFreqDomainSize();
            // The fid is only ever padded up to the frequency-domain size, never cut down; a fid
            // that is already long enough is used as it is.
            if ((fid != null) && (fid.length < freqSize)) {
                fixed = FidUtils.padFid(fid, freqSize);
            }
            // fixed is either the original fid or its padded copy at this point, and the
            // phase-rotated result is rebuilt through FidUtils.fidFromSignal.
            fixed = FidUtils.fidFromSignal(FidUtils.rotatePhase(fixed));
            Log.logObject("CNXFILE: fixed backward fid (bug 2099)");
        }
        assert fixed != null;
        return fixed;
    }

    private static final boolean hasValidSize(final Spectrum spectrum) {
        // Sizes of 0 or 1, and any negative size, are rejected; the caller turns a false result
        // into a SAXParseException that aborts parsing.
        if (spectrum.getFreqDomainSize() <= 1) {
            Log.logObject("Bad CNXFile, doesn't contain proper frequency domain size");
            return false;
        }
        return true;
    }

    /**
     * SAX callback handler that writes everything it reads into the enclosing this.spectrum. It
     * builds effects in effectBuilder from attribute and text callbacks, and builds reference CSIs
     * from a preset or from separately parsed parts.
     */
    private class SpectrumHandler extends TagHandler {
        /**
         * Preset reference CSIs, one of which is chosen by the numeric value of a uniqueID tag.
         */
        public final RefCsi dssCsi = RefCsiFactory.create("DSS", // name 
                Concentration.ofMmol(0.500), // defining concentration in mM
                Expression.parse("0"), // default peak location in ppm
                Expression.parse("1"), // default peak height, Si
                Expression.parse("1")); // default peak width, Sw
        /**
         * The peak-location expression depends on the variable ph, unlike DSS, whose location is
         * the constant 0.
         */
        public final RefCsi tspCsi = RefCsiFactory.create("TSP", Concentration.ofMmol(0.500),
                Expression.parse("(0.0030-(0.019/(1+(10^(5-ph)))))"),
                Expression.parse("1"),
                Expression.parse("1"));
        /**
         * The formate and fumarate presets use identical concentration, location, height and width
         * values.
         */
        public final RefCsi formateCsi = RefCsiFactory.create("Formate", Concentration.ofMmol(9.993000030517578),
                Expression.parse("8.23509 + pow(10,-3.5644)/(pow(10,-ph) + pow(10,-3.5644))*0.20938"),
                Expression.parse("1.7695"),
                Expression.parse("0.9432"));
        public final RefCsi fumarateCsi = RefCsiFactory.create("Fumarate", Concentration.ofMmol(9.993000030517578),
                Expression.parse("8.23509 + pow(10,-3.5644)/(pow(10,-ph) + pow(10,-3.5644))*0.20938"),
                Expression.parse("1.7695"),
                Expression.parse("0.9432"));
        /**
         * Collects effect settings across many tags. It is cleared after each history is built, so
         * settings parsed before one history do not leak into the next.
         */
        private EffectHistoryBuilder effectBuilder = new EffectHistoryBuilder();
        // These variables are for building reference csis
        private int refVersion = -1;
        private String refName = null;
        private double definingConcMM = 0.0;
        private Expression mainLocation = null;
        private Expression mainHeight = null;
        private Expression mainWidth = null;

        @Override
        public void onEndTag(final String tag) {
            if ("effectHistory".equals(tag)) {
                // Tells the builder that the history it is collecting should be ordered; this
                // happens only for the effectHistory tag.
                this.effectBuilder.setOrdered(true);
            }
        }

        @Override
        public void onAttribute(final String tag, final String name, final String value) throws SAXParseException {
            boolean error = false;
            // Sends each known tag/attribute pair to an effectBuilder setter. A bad number throws
            // NumberFormatException, which aborts the parse. Unknown pairs are only logged.
            if ("exponentialFidWeighting".equals(tag)) {
                if ("broadeningHz".equals(name)) {
                    this.effectBuilder.setExpFidwValue(Double.parseDouble(value));
                } else {
                    error = true;
                }
            } else if ("exponential".equals(tag)) {
                // Unlike exponentialFidWeighting, any other attribute on this tag is ignored
                // without a log message.
                if ("broadeningHz".equals(name)) {
                    this.effectBuilder.setExpFidwValue(Double.parseDouble(value));
                }
            } else if ("waterDeletion".equals(tag)) {
                if ("fromPoint".equals(name)) {
                    this.effectBuilder.setWaterDeletionStart((Double.parseDouble(value)));
                } else if ("toPoint".equals(name)) {
                    this.effectBuilder.setWaterDeletionEnd((Double.parseDouble(value)));
                } else {
                    error = true;
                }
            } else if ("driftCorrection".equals(tag)) {
                if ("leftX".equals(name)) {
                    // The left and right X/Y values map to the builder's A, B, C and D values, in
                    // that order.
                    this.effectBuilder.setDcA((Double.parseDouble(value)));
                } else if ("leftY".equals(name)) {
                    this.effectBuilder.setDcB((Double.parseDouble(value)));
                } else if ("rightX".equals(name)) {
                    this.effectBuilder.setDcC((Double.parseDouble(value)));
                } else if ("rightY".equals(name)) {
                    this.effectBuilder.setDcD((Double.parseDouble(value)));
                } else if ("useDriftCorrection".equals(name)) {
                    this.effectBuilder.setDcEnabled(Boolean.parseBoolean(value));
                } else {
                    error = true;
                }
            } else if ("knot".equals(tag)) {
                // Each knot attribute appends one coordinate, so X and Y values pair up by their
                // order of arrival.
                if ("xPts".equals(name)) {
                    this.effectBuilder.addBcX((Double.parseDouble(value)));
                } else if ("yPts".equals(name)) {
                    this.effectBuilder.addBcY((Double.parseDouble(value)));
                } else {
                    error = true;
                }
            } else if ("refDeconvolution".equals(tag)) {
                if ("use".equals(name)) {
                    this.effectBuilder.setRdEnabled((Boolean.parseBoolean(value)));
                } else if ("centerPts".equals(name)) {
                    this.effectBuilder.setRdA(Double.parseDouble(value));
                } else if ("widthPts".equals(name)) {
                    this.effectBuilder.setRdC(Double.parseDouble(value));
                } else if ("heightPts".equals(name)) {
                    this.effectBuilder.setRdD(Double.parseDouble(value));
                } else if ("regionOffsetPts".equals(name)) {
                    this.effectBuilder.setRdB(Double.parseDouble(value));
                } else if ("useSatellites".equals(name)) {
                    this.effectBuilder.setRdFlag(Boolean.parseBoolean(value));
                } else if ("satelliteOffsetPts".equals(name)) {
                    this.effectBuilder.setRdE(Double.parseDouble(value));
                } else {
                    error = true;
                }
            } else if (!CnxTags.isKnown(tag)) {
                error = true;
            }
            if (error) {
                Log.logObject("Unexpected CNXFile tag/attribute: " + tag + "/" + name);
            }
        }

        @Override
        public void onText(final String tag, String text) throws SAXParseException {
            if ("comment".equals(tag)) {
                SpectrumInfo.this.spectrum.setComment(text);
            } else if ("description".equals(tag)) {
                // The description is placed in front of any comment already set, with no separator
                // between the two.
                SpectrumInfo.this.spectrum.setComment(text + SpectrumInfo.this.spectrum.getComment());
            } else if ("freqDomainSize".equals(tag) || "numberOfPoints".equals(tag)) {
                // Parsed as a double and then cut to an int, so "2048.0" gives 2048 and "2048.9"
                // also gives 2048.
                SpectrumInfo.this.spectrum.setFreqDomainSize((int) (double) (Double.valueOf(text)));
            } else if ("pulseSequence".equals(tag)) {
                SpectrumInfo.this.spectrum.setPulseSequence(text);
            } else if ("numberOfTransients".equals(tag)) {
                SpectrumInfo.this.spectrum.setNumTransients(Integer.parseInt(text));
            } else if ("temperatureKelvin".equals(tag)) {
                SpectrumInfo.this.spectrum.setTemperature(Double.parseDouble(text));
            } else if ("firstDelay".equals(tag)) {
                SpectrumInfo.this.spectrum.setFirstDelay(Double.parseDouble(text));
            } else if ("phasing".equals(tag)) {
                // nothing to do
            } else if ("zeroPhase".equals(tag)) {
                // Only stored here; a Phasing effect is added when firstPhase arrives, so
                // zeroPhase has to come before it.
                this.effectBuilder.setPhasingAmount(Double.parseDouble(text));
            } else if ("firstPhase".equals(tag)) {
                this.effectBuilder.setPhasingOffset(Double.parseDouble(text));
                this.effectBuilder.addPhasingEffect();
            } else if ("spectralWidth".equals(tag)) {
                SpectrumInfo.this.spectrum.setSpectralWidth(Double.parseDouble(text));
            } else if ("spectrometerFrequency".equals(tag)) {
                SpectrumInfo.this.spectrum.setMagnetFreq(Double.parseDouble(text));
            } else if ("productionDate".equals(tag)) {
                // A date that cannot be parsed leaves the acquisition date unchanged instead of
                // failing.
                final Long millis = DateUtils.parseTimeMillis(text);
                if (millis != null) {
                    SpectrumInfo.this.spectrum.setAcquisitionDate(millis);
                }
            } else if ("ph".equals(tag)) {
                final PhValue ph = PhValue.parse(text.trim());
                SpectrumInfo.this.spectrum.setPh(ph);
            } else if ("uniqueID".equals(tag)) {
                // A non-numeric value throws NumberFormatException. Only the listed values select
                // a preset; any other value aborts the whole parse.
                final long parseLong = Long.parseLong(text);
                final RefCsi csi;
                if (parseLong == 210) {
                    csi = this.dssCsi;
                } else if (parseLong == 190) {
                    csi = this.tspCsi;
                } else if (parseLong == 32) {
                    csi = this.formateCsi;
                } else if (parseLong == 32) {
                    csi = this.fumarateCsi;
                } else {
                    throw new SAXParseException("Couldn't parse CSI.  Is it debug-only?", null);
                }
                SpectrumInfo.this.spectrum.setCalibPeak(SpectrumInfo.this.spectrum.getCalibPeak().withCsi(csi));
            } else if ("referenceCSI".equals(tag)) {
                // The parts must have been parsed before this tag's text arrives; refVersion is
                // only checked here and is never used otherwise.
                assert this.refName != null && this.definingConcMM != 0.0 && this.refVersion != -1
                        && this.mainLocation != null && this.mainHeight != null && this.mainWidth != null;
                final RefCsi refCsi = RefCsiFactory.create(this.refName,
                        Concentration.ofMmol(this.definingConcMM),
                        this.mainLocation, this.mainHeight, this.mainWidth);
                // The calibration peak is updated through its with-methods and the result is set
                // back, here and for each calibration field below.
                SpectrumInfo.this.spectrum.setCalibPeak(SpectrumInfo.this.spectrum.getCalibPeak()
                        .withCsi(refCsi));
            } else if ("refVersion".equals(tag)) {
                this.refVersion = Integer.parseInt(text);
            } else if ("refName".equals(tag)) {
                this.refName = text;
            } else if ("definingConcMM".equals(tag)) {
                this.definingConcMM = Double.parseDouble(text);
            } else if ("mainLocationPpm".equals(tag)) {
                // Expression.parse fills errors[0] when it returns null, so the log message can
                // give the reason for the failure.
                final ParseError[] errors = new ParseError[1];
                this.mainLocation = Expression.parse(text, errors);
                if (this.mainLocation == null) {
                    Log.logObject("Can't compile expression (" + errors[0] + "): " + text);
                    throw new SAXParseException("Bad CSI location: " + text, null);
                }
            } else if ("mainHeightSi".equals(tag)) {
                final ParseError[] errors = new ParseError[1];
                this.mainHeight = Expression.parse(text, errors);
                if (this.mainHeight == null) {
                    Log.logObject("Can't compile expression (" + errors[0] + "): " + text);
                    throw new SAXParseException("Bad CSI height: " + text, null);
                }
            } else if ("mainWidthSw".equals(tag)) {
                final ParseError[] errors = new ParseError[1];
                this.mainWidth = Expression.parse(text, errors);
                if (this.mainWidth == null) {
                    Log.logObject("Can't compile expression (" + errors[0] + "): " + text);
                    throw new SAXParseException("Bad CSI width: " + text, null);
                }
            } else if ("pixelLocation".equals(tag)) {
                SpectrumInfo.this.spectrum.setCalibPeak(SpectrumInfo.this.spectrum.getCalibPeak()
                        .withPixelLocation(Double.parseDouble(text)));
            } else if ("height".equals(tag)) {
                SpectrumInfo.this.spectrum.setCalibPeak(SpectrumInfo.this.spectrum.getCalibPeak()
                        .withHeight(Double.parseDouble(text)));
            } else if ("width".equals(tag)) {
                SpectrumInfo.this.spectrum.setCalibPeak(SpectrumInfo.this.spectrum.getCalibPeak()
                        .withWidth(Double.parseDouble(text)));
            } else if ("concentrationMMol".equals(tag)) {
                SpectrumInfo.this.spectrum.setCalibPeak(SpectrumInfo.this.spectrum.getCalibPeak()
                        .withConcentration(Concentration.ofMmol(Double.parseDouble(text))));
            } else if ("exponential".equals(tag)) {
                // Uses the spectral width that has been parsed so far, so spectralWidth must come
                // before this tag in the XML for its value to be used.
                this.effectBuilder.addExpFidwEffect(SpectrumInfo.this.spectrum.getSpectralWidth());
            } else if ("exponentialFidWeighting".equals(tag)) {
                this.effectBuilder.addExpFidwEffect(SpectrumInfo.this.spectrum.getSpectralWidth());
            } else if ("waterDeletion".equals(tag)) {
                this.effectBuilder.addWaterDeletionEffect();
            } else if ("chemicalShiftIndicator".equals(tag)) {
                // Don't do anything with this ATM
            } else if ("knot".equals(tag)) {
                // Don't do anything with this ATM
            } else if ("effectHistory".equals(tag)) {
                // Replaces any effect history set earlier, such as one from an earlier
                // effectHistory tag.
                final EffectHistory history = this.effectBuilder.buildHistory();
                if (history == null) { throw new SAXParseException("couldn't load effecthistory", null); }
                SpectrumInfo.this.spectrum.setEffectHistory(history);
                this.effectBuilder.clear();
            } else if ("spectrumStats".equals(tag)) {
                // Picks up effects that were parsed outside an effectHistory tag. Setting them
                // fails when an effect history has already been set, and the size check then
                // rejects unusable files.
                final EffectHistory history = this.effectBuilder.buildHistory();
                if (history == null) { throw new SAXParseException("couldn't load effecthistory", null); }
                if (history.size() > 0) {
                    if (SpectrumInfo.this.spectrum.getEffectHistory().size() != 0) { throw new SAXParseException(
                            "Can't set TWO effect histories!", null); }
                    SpectrumInfo.this.spectrum.setEffectHistory(history);
                    this.effectBuilder.clear();
                }
                if (!hasValidSize(SpectrumInfo.this.spectrum)) { throw new SAXParseException("Unloadable CNXFile!", null); }
            } else if ("driftCorrection".equals(tag)) {
                this.effectBuilder.addDcEffect();
            } else if ("baselineCorrection".equals(tag)) {
                this.effectBuilder.addBcEffect();
            } else if ("refDeconvolution".equals(tag)) {
                this.effectBuilder.addRdEffect();
            } else if ("reverseSpectrum".equals(tag)) {
                // applies an Empty effect
                this.effectBuilder.addEmptyEffect();
            } else if (!CnxTags.isKnown(tag)) {
                // Unknown tags are only logged, and parsing goes on.
                Log.logObject("Unexpected CNXFile tag: " + tag);
            }
        }
    }
}
