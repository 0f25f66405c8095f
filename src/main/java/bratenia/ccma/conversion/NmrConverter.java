/*
 * Turns an NMR source file into a CnxFile wrapped in a ConversionResult. convert opens a
 * SpectrumFile adapter and detects the FileType, then passes both to convertWithAdapters, which
 * drives one Spectrum2 through ordered stages: logging the settings, reading acquisition
 * parameters, loading the FID, sizing the frequency domain, and applying line broadening and
 * imported effects. After that come optional auto-phasing, baseline and shim correction, then CSI
 * calibration, water deletion and pH. Errors collect in one set, and apart from the MHz check each
 * stage runs only while ConversionError.noFatalErrors finds none. Every correction goes through
 * applyEffects, which extends the EffectHistory and recomputes the real data, and the log lines
 * recorded on the way become the stored processing log.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.analysis.peaks.AutoPhaser;
import bratenia.ccma.analysis.peaks.AutoPhaser2;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.analysis.peaks.PhFinder;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.analysis.peaks.WaterRegionFinder;
import bratenia.ccma.model.spectrum.config.peaks.shim.ShimCorrectionFactory;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.log.LogBuffer;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains all of the code which converts NMR data into a Cnx document.
 */
@SuppressWarnings(
    {"PMD.AvoidDuplicateLiterals", "PMD.ExcessiveParameterList", "PMD.ExcessiveClassLength", "PMD.TooManyMethods"}
)
public final class NmrConverter {
    // Built once per class load. It is logged at the start of each conversion and also stored in
    // the CnxDetails header of each successful result.
    private static final String buildInfo = BuildInfo.getFullDescription() + ", build: " + BuildInfo.getBuildNumber();

    /**
     * Static method that will try to convert any type of data into a
     * {@link ConversionResult}.
     */
    public static final ConversionResult convert(Path nmrPath, ConversionSettings conversionSettings) {
        // Guava throws NullPointerException here, so null arguments fail before any file is
        // opened.
        Preconditions.checkNotNull(conversionSettings);
        Preconditions.checkNotNull(nmrPath);
        FxThread.assertThread(false);

        Log.logObject("Trying to create NMRData adapter class...");
        // Either value may come back null; convert does not stop on that, because
        // convertWithAdapters turns a null adapter or type into an error entry in the result.
        SpectrumFile nmrDataAdapter = SpectrumFile.open(nmrPath, conversionSettings);
        FileType fileType = FileType.detect(nmrPath);

        if (nmrDataAdapter != null && fileType != null) {
            Log.logObject("...success! " + fileType.getDescription() + " data is now available for conversion.");
        } else {
            Log.logObject("...failed. Couldn't create adapter for " + nmrPath);
        }

        return convertWithAdapters(nmrPath, conversionSettings, nmrDataAdapter, fileType);
    }

    // Runs the whole pipeline with an adapter and file type that are already resolved. It never
    // returns null: failures end up in the error set of the returned ConversionResult, and the
    // CnxFile in it is null whenever a fatal error was recorded.
    public static final ConversionResult convertWithAdapters(
        Path path,
        ConversionSettings csSettings,
        SpectrumFile nmrDataAdapter,
        FileType fileType) {
        // Variable for result errors
        Set<ConversionError> errors = new HashSet<ConversionError>();

        // Variable for processing recorder
        LogBuffer logBuffer = new LogBuffer(262_144);

        // Variable for spectrum
        Spectrum2 spectrum = new Spectrum2();

        // Missing inputs do not return early. They add the reader's current error, or
        // UNEXPECTED_FAILURE if there is none, and the noFatalErrors guards below then decide
        // which stages are skipped.
        if (path == null || csSettings == null || nmrDataAdapter == null || fileType == null) {
            ConversionError err = SpectrumFile.currentReader();
            errors.add(err == null ? ConversionError.UNEXPECTED_FAILURE : err);
            Log.logObject("Aborting Conversion: missing required data");
        }

        try {
            // Initializing analysis variables
            long start = System.currentTimeMillis();

            // Initialize cnxDocument
            spectrum.setConversionDate(start);

            if (ConversionError.noFatalErrors(errors)) {
                // Write intro to processing log
                Log.logBlankLine();
                // From here until the finally block removes it, every Log line is also captured in
                // logBuffer, which later becomes the processing log stored in the document header.
                Log.addRecorder(logBuffer);
                Log.logObject(StringUtils2.centerWithChar("Starting Conversion", '='));
                Log.logObject(buildInfo);
                Log.logObject("Conversion began at: " + new Date(start));
                Log.logObject("======= Conversion Settings =======");
                Log.logObject("Source File: " + path);
                Log.logObject("Source File Type:          " + fileType.getDescription());
                Log.logObject(
                    "Shape Indicator (CSI):     " +
                        csSettings.getSolution().getValue() +
                        " mM of " +
                        csSettings.getInstrument().getName()
                );
                Log.logObject(
                    "pH:                        " +
                        (csSettings.getPhValue() == null
                            ? "auto"
                            : csSettings.getPhValue().getValue() + " (manual)")
                );
                Log.logObject("pH Uncertainty:            " + csSettings.getPhTolerance());
                // A zero-fill of zero or less means automatic, which matches the doubling rule
                // applied to complex data further down.
                Log.logObject(
                    "Zero-Fill Target:          " + (csSettings.getZeroFill() <= 0
                            ? "auto"
                            : Integer.toString(csSettings.getZeroFill()))
                );
                double threshold = csSettings.getThreshold();
                // A threshold of exactly 0.0 means no line broadening; the same test decides below
                // whether a LineBroadening effect is added.
                Log.logObject("Line Broadening:           " + (threshold == 0.0 ? "none" : (threshold + " Hz")));

                final ConversionSettings.BaselineConfig cfg = csSettings.getBaseline();
                Log.logObject("Auto Baseline Correction:  " + cfg.getType().toString().toLowerCase());
                if (!cfg.getSettings().isEmpty()) {
                    Log.logObject("   Auto BC Settings:       " + cfg.getSettings().toString());
                }
                Log.logObject("Auto Phase Correction:     " + csSettings.isPhaseAdjusted());
                Log.logObject("Auto Phase Correction zero phase only:" + csSettings.isBaselineCorrected());
                double fieldStrengthLimit = csSettings.getMhzLimit();
                // The MHz limit has three meanings: a negative value switches shim correction off,
                // zero keeps the automatic peak width, and a positive value is used as the peak
                // width in Hz.
                Log.logObject(
                    "Auto Shim Correction:      " + (fieldStrengthLimit < 0
                            ? "false"
                            : fieldStrengthLimit == 0 ? "true (width: auto)"
                                : "true (width: " +
                                    fieldStrengthLimit +
                                    " Hz)")
                );
                Log.logObject("Water Deletion:            " + csSettings.isSmoothed());
            }

            // Convert the values into our document
            if (ConversionError.noFatalErrors(errors)) {
                Log.logObject("======= Reading 3rd-party data from Source =======");
                assert nmrDataAdapter != null : "assertion 2";

                // Any missing spectral width or magnet frequency makes readSourceParameters return
                // false, which is reported as UNEXPECTED_FAILURE.
                if (readSourceParameters(spectrum, nmrDataAdapter) == false) {
                    errors.add(ConversionError.UNEXPECTED_FAILURE);
                }
            }

            // This check has no noFatalErrors guard, so it runs even after earlier failures.
            if (spectrum.isMhzWithinLimit() == false) {
                errors.add(ConversionError.MHZ_EXCEEDED);
            }

            if (ConversionError.noFatalErrors(errors)) {
                Complex[] fid = nmrDataAdapter.getTraces();

                // A FID of 128 or fewer complex points is rejected along with a null one.
                if (fid == null || fid.length <= 128) {
                    Log.logObject("ERROR: NMRData provided an invalid fid.");
                    errors.add(ConversionError.UNEXPECTED_FAILURE);
                } else {
                    PointData timeDomain = PointData.fromPoints(fid);
                    spectrum.setTimeDomain(timeDomain);
                    Log.logObject("Time Domain Size:          " + timeDomain.getSize() + " complex points");
                }
            }

            if (ConversionError.noFatalErrors(errors)) {
                // The traces are fetched again rather than reused, and the assert ties their
                // length to the time domain that was just stored.
                Complex[] fid = nmrDataAdapter.getTraces();
                int fidSize = fid.length;

                assert fid.length == spectrum.getReadOnlyFid().getSize();

                final int fFidSize;
                // Worked example for a 3000-point FID: zero-fill 8192 gives 8192, while 0 or 2048
                // (below 3000) both give 6000. Data that is not complex keeps 3000.
                if (nmrDataAdapter.isComplex()) {// zero-fill to the requested size, or to twice the fid length
                    int wantSize = csSettings.getZeroFill();
                    final boolean badSettingsSize = wantSize <= 0 ||
                            wantSize < fidSize;
                    if (badSettingsSize) {
                        wantSize = 2 * fidSize;
                    } else {
                        assert ArrayMath.isPowerOfTwo(wantSize);
                    }

                    fFidSize = wantSize;
                } else {
                    fFidSize = fidSize;
                }

                int frequencySize = fFidSize;
                // The size is rounded up only when it is not a power of two and the FID counts as
                // low noise. For example, 6000 becomes 8192, but a noisy FID stays at 6000.
                if (!ArrayMath.isPowerOfTwo(fFidSize) && FidUtils.isLowNoiseFid(fid)) {
                    frequencySize = ArrayMath.nextPowerOfTwo(fFidSize);
                }

                spectrum.setFrequencyPoints(frequencySize);
                Log.logObject("Frequency Domain Size:     " + frequencySize + " real points");
                assert spectrum.getReadOnlyFid().getSize() <= spectrum.getSweepWidth();
            }

            if (ConversionError.noFatalErrors(errors)) {
                // The real data is cleared after logging the sweep. This makes the first
                // applyEffects call rebuild it from the time domain through the full effect
                // history, instead of taking the incremental applyWithHistory path.
                spectrum.prepareFrequencyDomain(true, true);

                DoubleRange range = spectrum.getVerticalSweep();
                Log.logFormat(
                    "Vertical Sweep (initial):  %.4f to %.4f\n",
                    range.lowerValue(),
                    range.upperValue()
                );
                spectrum.setRealData(null);
            }

            if (ConversionError.noFatalErrors(errors)) {
                // The effects below are appended to the history in list order, so line broadening
                // always comes before the effects imported from the file.
                assert spectrum.getEffectHistory().size() == 0;

                final List<CorrectionFilter> fxs = Lists.newLinkedList();

                // Add line broadening if desired
                double threshold = csSettings.getThreshold();
                if (threshold != 0.0) {
                    fxs.add(new LineBroadening(threshold, spectrum.getSampleRate()));
                }

                // Add effects imported from the source file
                List<CorrectionFilter> importedFxs = nmrDataAdapter.getHeaderEntries();
                if (importedFxs != null && !importedFxs.isEmpty()) {
                    for (CorrectionFilter fx : importedFxs) {
                        fxs.add(fx);
                        Log.logObject("Imported effect:           " + fx.describe());
                    }
                }

                applyEffects(spectrum, fxs.toArray(new CorrectionFilter[0]));
            }

            // Do phase correction if required
            if (ConversionError.noFatalErrors(errors) && csSettings.isPhaseAdjusted()) {
                // A quiet CSI fit runs first because the solvent choice and the phase hint below
                // are read from the spectrum's CSI parameters.
                fitCsiPeak(spectrum, csSettings, nmrDataAdapter, true);

                Phasing phasing;
                String solvent = spectrum.getCsi().getPhase().getName();

                // DSS always tries a hinted phase fit, and TSP does so only when getMhz() is below
                // 50. The inverting auto-phaser is used only if that fit returns a result; every
                // other case uses AutoPhaser.autophase.
                if (
                    "DSS".equalsIgnoreCase(solvent) ||
                        ("TSP".equalsIgnoreCase(solvent) && spectrum.getMhz() < 50)
                ) {
                    double phaseHint = spectrum.getCsi().getCenter();
                    // Find the phase of the csi
                    boolean success = PhaseFitter.fitPhaseWithHint(
                        PeakMath.copyWithBaselineRemoved(spectrum),
                        phaseHint
                    ) != null;
                    if (success) {
                        phasing = AutoPhaser2.autophaseInverting(spectrum, csSettings.isBaselineCorrected());
                    } else {
                        phasing = AutoPhaser.autophase(spectrum, true, csSettings.isBaselineCorrected());
                    }
                } else {
                    phasing = AutoPhaser.autophase(spectrum, true, csSettings.isBaselineCorrected());
                }

                // A failed auto-phase is only logged; it adds no error, so the conversion
                // continues unphased.
                if (phasing != null) {
                    applyEffects(spectrum, phasing);
                } else {
                    Log.logObject("Auto Phasing failed!");
                }
            }

            // Do baseline correction if required
            final ConversionSettings.BaselineConfig cfg = csSettings.getBaseline();
            if (ConversionError.noFatalErrors(errors) && (cfg.getType() != ConversionSettings.BaselineType.NONE)) {
                // The baseline effect is applied only if one is returned and it works in the
                // frequency domain; a time-domain correction is dropped.
                final BaselineCorrection fx = BaselineCorrector.autoBaseline(cfg, spectrum);
                if (fx != null && !fx.isTimeDomain()) {
                    applyEffects(spectrum, fx);
                }
            }

            // Do shim correction if required
            final double fieldStrengthLimitParam = csSettings.getMhzLimit();
            final boolean doShimCorrection = fieldStrengthLimitParam >= 0.0;

            if (ConversionError.noFatalErrors(errors) && doShimCorrection) {
                Log.logObject("======= Performing Shim Correction =======");

                // The CSI is fitted again here because phasing and baseline correction may have
                // changed the peak the shim correction is built from.
                fitCsiPeak(spectrum, csSettings, nmrDataAdapter, true);

                ShimCorrection fx = ShimCorrectionFactory.createShimCorrection(spectrum, true);

                if (fx == null) {
                    Log.logObject("Automatic shim correction aborted.");
                    errors.add(ConversionError.AUTO_SHIM_FAILED);
                } else {
                    if (fieldStrengthLimitParam > 0) {
                        // A positive limit replaces the automatic peak width, after converting it
                        // from Hz into points.
                        fx = fx.setPeakWidth(spectrum.convertSpan(Unit.HZ, Unit.PTS, fieldStrengthLimitParam));
                    }
                    applyEffects(spectrum, fx);

                    // trim Hz to 2 decimal digits to prevent crazy .999999 stuff
                    final double hzUncertainty = (int) (spectrum.convert(
                        Unit.PTS,
                        Unit.HZ,
                        fx.getPeakWidth()
                    ) * 100) /
                        100.0;
                    Log.logObject("Applied shim correction: " + hzUncertainty + "Hz");
                }
            }

            // Calibrate CSI peak
            if (ConversionError.noFatalErrors(errors)) {
                new Spectrum2(
                    spectrum
                ).prepareFrequencyDomain(true, true);

                Log.logObject("======= Calibrating CSI =======");
                // This is the only fit that logs its result. It reports AUTO_CSI_FAILED only when
                // the instrument is not referenced, since a referenced one can go without a fitted
                // CSI.
                boolean fit = fitCsiPeak(spectrum, csSettings, nmrDataAdapter, false);
                if (fit == false && csSettings.getInstrument().isReferenced() == false) {
                    errors.add(ConversionError.AUTO_CSI_FAILED);
                }
            }

            // Delete the water region if requested
            if (ConversionError.noFatalErrors(errors) && csSettings.isSmoothed()) {
                Log.logObject("======= Deleting Water Region =======");
                boolean customCenter = false;

                // When the CSI failed or the instrument is referenced, findRegion is told not to
                // use the CSI and the water is assumed to sit at the spectrum centre.
                if (errors.contains(ConversionError.AUTO_CSI_FAILED) ||
                    csSettings.getInstrument().isReferenced()) {
                    customCenter = true;
                }

                if (customCenter) {
                    Log.logObject("No csi; assuming water is in the spectrum center");
                }

                DoubleRange region = WaterRegionFinder.findRegion(spectrum, !customCenter);
                RegionDeletion deletion = new RegionDeletion(region);

                Log.logFormat(
                    "Deleted water on range %d to %d\n",
                    region.lowerValue().intValue(),
                    region.upperValue().intValue()
                );

                applyEffects(spectrum, deletion);
            }

            // Determine the pH of the spectrum
            if (ConversionError.noFatalErrors(errors)) {
                Log.logObject("======= Finding spectrum pH =======");
                PhValue phValue = csSettings.getPhValue();
                // A null pH in the settings means it must be detected. Both failure paths below
                // fall back to PhValue.DEFAULT and add AUTO_PH_FAILED, so a pH is always set.
                boolean mustAutoDetectPh = phValue == null;

                if (mustAutoDetectPh) {
                    // Only find pH if we succeeded to find CSI.
                    if (errors.contains(ConversionError.AUTO_CSI_FAILED)) {
                        Log.logObject("Can't find pH when CSI couldn't be found");
                        phValue = PhValue.DEFAULT;
                        errors.add(ConversionError.AUTO_PH_FAILED);
                    } else {
                        phValue = PhFinder.detectPh(spectrum);
                        if (phValue == null) {
                            errors.add(ConversionError.AUTO_PH_FAILED);
                            phValue = PhValue.DEFAULT;
                        }
                    }
                } else {
                    Log.logObject("User manually set pH: " + phValue.getValue());
                }

                assert phValue != null;

                spectrum.setPh(phValue);

                double phUncertainty = csSettings.getPhTolerance();
                Log.logObject("pH Uncertainty set to: \u00b1 " + phUncertainty);
                spectrum.setPhUncertainty(phUncertainty);
            }
        } catch (Throwable e) {
            Log.logObjectWithThrowable("Unexpected error while doing conversion!", e);
            errors.add(ConversionError.UNEXPECTED_FAILURE);
        } finally {
            // Remove processing message recorder
            Log.removeRecorder(logBuffer);
        }

        // Update cnxDocument result status and processing log
        CnxDetails header = null;
        // The recorder is already detached at this point, so the closing banner is appended to the
        // buffer directly, and the header exists only for a conversion without fatal errors.
        if (ConversionError.noFatalErrors(errors)) {
            logBuffer.append(StringUtils2.centerWithChar("Finished conversion", '='));
            String processingLog = logBuffer.getContents();
            header = new CnxDetails(
                7,
                buildInfo,
                new Date().getTime(),
                fileType,
                processingLog
            );
        }

        // Write that the conversion has concluded
        String conclusion = ConversionError.noFatalErrors(errors) ? " (SUCCESS)" : " (Failure)";
        Log.logObject(StringUtils2.centerWithChar("Finished conversion" + conclusion, '='));
        Log.logBlankLine();

        // Prepare converted document object.
        final CnxFile converted = ConversionError.noFatalErrors(errors)
            ? new CnxFile(header, spectrum, new MetaProfile())
            : null;

        // Save into results object
        ConversionResult results = new ConversionResult(csSettings, errors, converted);

        return results;
    }

    // Reads the parameters in a fixed order. A missing spectral width or magnet frequency sets
    // success to false, and each later step is guarded by it, so nothing after the first failure
    // is read. Every other missing value is replaced by its own negative sentinel, or an empty
    // string, and still stored, so it never causes a failure.
    private static final boolean readSourceParameters(Spectrum2 target, SpectrumFile source) {
        boolean success = true;
        if (target == null) {
            throw new IllegalArgumentException();
        }

        if (success) {
            final double specWidth = source.getSweepWidth();
            if (specWidth <= -1) {
                success = false;
                Log.logObject("ERROR: couldn't obtain Spectral Width.");
            } else {
                target.setSpectralWidth(specWidth);
                Log.logObject("Spectral Width:            " + specWidth);
            }
        }

        if (success) {
            final double magnetFreq = source.getObservationFrequency();
            if (magnetFreq <= -1) {
                success = false;
                Log.logObject("ERROR: couldn't obtain Magnet Frequency.");
            } else {
                target.setMagnetFrequency(magnetFreq);
                Log.logObject("Magnet Frequency:          " + magnetFreq);
            }
        }

        if (success) {
            long acquisitionDate = source.getAcquisitionDate();
            if (acquisitionDate == -1) {
                acquisitionDate = -5005;// long can't be NaN
                Log.logObject("Acquisition Date:          NOT FOUND");
            } else {
                Log.logObject(
                    "Acquisition Date:          " +
                        new Date(
                            acquisitionDate
                        )
                );
            }

            target.setAcquisitionDate(acquisitionDate);
        }

        if (success) {
            String pulseSequence = source.getPulseSequence();
            // The placeholder is detected by reference, and the pulse sequence is stored as an
            // empty string when it matches.
            if (pulseSequence == SpectrumFile.PLACEHOLDER) {
                pulseSequence = "";
                Log.logObject("Pulse Sequence:            NOT FOUND");
            } else {
                Log.logObject("Pulse Sequence:            " + pulseSequence);
            }

            target.setPulseSequence(pulseSequence);
        }

        if (success) {
            int numTransients = source.getTransients();
            if (numTransients <= -1) {
                numTransients = -5001;// cannot have NaN
                Log.logObject("# of Transients:           NOT FOUND");
            } else {
                Log.logObject("# of Transients:           " + numTransients);
            }

            target.setTransients(numTransients);
        }

        if (success) {
            double acquisitionTemp = source.getAcquisitionTemp();
            if (acquisitionTemp <= -1.0) {
                acquisitionTemp = -5003;// cannot have NaN
                Log.logObject("Acquisition Temp:          NOT FOUND");
            } else {
                Log.logObject("Acquisition Temp:          " + acquisitionTemp);
            }

            target.setAcquisitionTemp(acquisitionTemp);
        }

        if (success) {
            double firstDelay = source.getFirstDelay();
            if (firstDelay <= -1.0) {
                firstDelay = -5004;// cannot have NaN
                Log.logObject("First delay:               NOT FOUND");
            } else {
                Log.logObject("First delay:               " + firstDelay);
            }

            target.setFirstDelay(firstDelay);
        }

        if (success) {
            String sampleName = source.getTitle();
            // A null title is stored as an empty sample name.
            target.setSampleName(sampleName == null ? "" : sampleName);
        }

        return success;
    }

    // Stores the settings' solution and reference CSI on the spectrum, then fits the CSI peak and
    // writes amplitude, center and width back as area[0], area[1] and area[2]. It returns true
    // only for a real fit, not for an estimate. The quiet flag only suppresses logging; it does
    // not change the result.
    private static final boolean fitCsiPeak(
        Spectrum2 spectrum,
        ConversionSettings csSettings,
        SpectrumFile source,
        boolean quiet) {
        RefCsi csi = csSettings.getInstrument();

        spectrum.setCsiParams(spectrum.getCsiParams().withSolution(csSettings.getSolution()).withRefCsi(csi));

        boolean fitSuccess = false;
        double[] area = null;

        double scale = source.getScale();
        // A scale of Double.MAX_VALUE means the source gives no zero position, and the hint
        // becomes NaN. Otherwise, for example, a scale of 0.5 with 8192 points gives a zero
        // position of 4096.
        double zeroHz = scale == Double.MAX_VALUE
                ? Double.NaN
                : scale * spectrum.getPointCount();

        // Attempt to fit CSI peak
        area = PhaseFitter.fitPhaseWithHint(spectrum, zeroHz);
        fitSuccess = area != null;

        if (!quiet) {
            Log.logObject("Obtained " + csi.getName() + " peak shape via " + (fitSuccess ? "AUTOFIT" : "APPROXIMATION"));
        }

        if (!fitSuccess) {
            // Getting area did not succeed: try to approximate it
            area = PhaseFitter.initialEstimate(spectrum, csi.isReferenced());
            // The estimate may be changed in place before the center override below. Both changes
            // reach the spectrum through the setCsiParams call at the end.
            forceImaginaryCsiHeight(area, csSettings); // modify CNX height when guessing area

            // If the source data provides a center for the CSI peak, it can override
            // the center determined in the previous step.
            if (scale != Double.MAX_VALUE) {
                // When the source gives a position, it overrides the estimated center: the CSI's
                // ppm distance in points is subtracted from the zero position.
                area[1] = zeroHz - spectrum.convertSpan(Unit.PPM, Unit.PTS, csi.toPpm(spectrum.getObservationFrequency()));
                if (!quiet) {
                    // The ratio is logged as a whole percentage: a scale of 0.5 is shown as 50%.
                    Log.logObject("Used zeroHzRatio (" + ((int) (scale * 100)) + "%) to determine CSI peak center.");
                }
            }
        }

        if (!quiet) {
            Log.logFormat(
                "Set CSI peak center: A = %f, C = %.1f,  W = %.2f\n",
                area[0],
                area[1],
                area[2]
            );
        }

        spectrum.setCsiParams(spectrum.getCsiParams().withAmplitude(area[0]).withCenter(area[1]).withWidth(area[2]));

        return fitSuccess;
    }

    // Replaces an estimated positive CSI amplitude with the height from the
    // "bratenia.imaginary.csi.height.pts" extra parameter when the estimate is close to it. Does
    // nothing when the array is null, the amplitude is zero or less, or the parameter is missing.
    private static void forceImaginaryCsiHeight(double[] area, ConversionSettings settings) {
        // Guava throws NullPointerException for null settings.
        Preconditions.checkNotNull(settings);

        boolean height = area != null && area[0] > 0.0;
        boolean extras = settings != null && settings.getExtraParams()
            .containsKey(
                "bratenia.imaginary.csi.height.pts"
            );
        boolean mustConfigureHeight = height && extras;

        if (mustConfigureHeight == false) {
            return;
        }

        // Reached only when the parameter is present. Guava then throws IllegalArgumentException
        // unless the instrument is referenced.
        Preconditions.checkArgument(settings.getInstrument().isReferenced());

        double newHeight = -1.0;
        final String paramValue = settings.getExtraParams()
            .get(
                "bratenia.imaginary.csi.height.pts"
            );

        try {
            newHeight = Double.parseDouble(paramValue);
        } catch (NumberFormatException ex) {
            // An unparsable value is rethrown unchecked; inside convertWithAdapters this ends as
            // UNEXPECTED_FAILURE.
            throw new RuntimeException(ex);
        }

        assert newHeight > 0.0;

        // Tolerate heights within a factor of 100.1 of the configured one
        final DoubleRange range = new DoubleRange(newHeight * 100.1, newHeight / 100.1);

        // The amplitude is replaced only when DoubleRange.contains accepts it and it differs from
        // the configured height, so an unchanged value is not logged.
        if (range.contains(area[0]) && area[0] != newHeight) {
            area[0] = newHeight;
            Log.logObject("Imaginary CSI Height was FORCED to: " + newHeight);
        }
    }

    // Adds the effects to the spectrum's history and recomputes the real data, then stores both.
    // It requires a time domain and throws IllegalArgumentException without one.
    private static void applyEffects(Spectrum2 spectrum, CorrectionFilter... newEffects) {
        if (spectrum == null || newEffects == null) {
            throw new IllegalArgumentException();
        }

        Complex[] timeDomain = spectrum.getTimeComplex();
        if (timeDomain == null) {
            throw new IllegalArgumentException("Time domain must be set!");
        }

        EffectHistory oldHistory = spectrum.getEffectHistory();
        // The history returned by append is kept separately, so the previous history is still
        // available for the compatibility check and for applyWithHistory.
        EffectHistory newHistory = oldHistory;
        for (CorrectionFilter fx : newEffects) {
            newHistory = EffectHistory.append(newHistory, fx);
        }

        // Apply changes to frequency domain
        final double[] result;
        double[] frequencyDomain = spectrum.getRealData();
        // With no real data, the whole new history is applied to the time domain. Otherwise
        // applyWithHistory works from the existing frequency data and the previous history.
        if (frequencyDomain == null) {
            assert timeDomain != null;
            result = newHistory.apply(timeDomain);
        } else {
            assert newHistory.isCompatibleWith(oldHistory);
            result = newHistory.applyWithHistory(oldHistory, frequencyDomain);
        }

        // Save results
        spectrum.setEffects(newHistory);
        spectrum.setRealData(result);
    }
}
