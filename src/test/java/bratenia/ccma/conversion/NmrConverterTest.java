/*
 * Builds small NMR data sets byte by byte in a temporary folder (Bruker fid with acqus and 1r with
 * procs, Agilent fid with procpar, JCAMP-DX text, JEOL and NMRPipe binaries) and passes them to
 * NmrConverter.convert or SpectrumFile.open. The tests check the FileType detected, the
 * acquisition values read back and the effects the conversion puts in the effect history. Settings
 * start from FormatImportSettings.readDefaults and are rebuilt through the ConversionSettings
 * constructor or withParameter to change one option. One synthetic sample, four singlets at known
 * ppm, is written in each format by writeSampleInEachFormat, and assertLinesAtTheirPpm finds its
 * peaks after prepareFrequencyDomain.
 */
package bratenia.ccma.conversion;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.batch.BatchConvertTask;
import bratenia.ccma.batch.JcampExporter;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.converter.base.FormatImportSettings;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening raw spectra through the converter the processor's open task calls, and the CNX round trip. */
class NmrConverterTest
{
    /**
     * JUnit gives each test method a fresh folder, so experiment names need to be unique only
     * within one test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();
    }

    /** Settings as the import dialog gives them by default (no auto phasing or baseline correction). */
    private static ConversionSettings defaults()
    {
        // The "bruker1r" key with false; the tests that want automatic phasing use "brukerfid"
        // with true instead.
        return new FormatImportSettings("bruker1r", false).readDefaults();
    }

    /** Writes a Bruker experiment: fid (32-bit big-endian integers, one decaying tone) and acqus. */
    private Path writeBruker(String name, int aqMod) throws IOException
    {
        // 1024 complex points, each two 4-byte integers, so the buffer holds 8192 bytes in
        // ByteBuffer's default big-endian order.
        Path exp = Files.createDirectories(dir.resolve(name));
        int points = 1024;
        ByteBuffer buf = ByteBuffer.allocate(points * 2 * 4);
        for (int i = 0; i < points; i++)
        {
            // A tone at 0.13 cycles per point decaying with a time constant of 150 points; the
            // start amplitude of 1e6 fits an int.
            double a = 2 * Math.PI * 0.13 * i, e = 1.0e6 * Math.exp(-i / 150.0);
            buf.putInt((int) (e * Math.cos(a)));
            buf.putInt((int) (e * Math.sin(a)));
        }
        Files.write(exp.resolve("fid"), buf.array());
        // TD counts real and imaginary values together (2048), while the converted FID is expected
        // to hold 1024 points; AQ_mod comes from the caller, where 3 converts and 0 makes the
        // conversion fail.
        String acqus = String.join("\n",
                "##TITLE= Parameter file",
                "##$AQ_mod= " + aqMod,
                "##$TD= " + (points * 2),
                "##$SW_h= 1200.5",
                "##$SFO1= 60.03",
                "##$O1= 280.0",
                "##$BYTORDA= 1",
                "##$DTYPA= 0",
                "##$DIGMOD= 0",
                "##$NS= 16",
                "##$TE= 298.0",
                "##$PULPROG= <zg30>",
                "##$D= (0..3)",
                "0 1.5 0 0",
                "##END=", "");
        Files.writeString(exp.resolve("acqus"), acqus, StandardCharsets.ISO_8859_1);
        return exp.resolve("fid");
    }

    @Test
    void brukerFidIsConvertedAndSurvivesACnxRoundTrip() throws IOException
    {
        Path fid = writeBruker("1", 3);
        assertEquals(FileType.BRUKER_FID, FileType.detect(fid));

        ConversionResult result = NmrConverter.convert(fid, defaults());
        assertTrue(ConversionError.noFatalErrors(result.getErrors()), "errors: " + result.getErrors());
        CnxFile cnx = result.getSpectrum();
        assertNotNull(cnx);
        Spectrum spec = cnx.getSpectrum();
        // Each expected value is the one written into acqus: SW_h, SFO1, NS, and PULPROG without
        // its angle brackets.
        assertEquals(1200.5, spec.getSpectralWidth(), 1e-9);
        assertEquals(60.03, spec.getMagnetFreq(), 1e-9);
        assertEquals(16, spec.getTransients());
        assertEquals("zg30", spec.getPulseSequence());
        assertEquals(1024, spec.getReadOnlyFid().getSize());
        assertEquals(FileType.BRUKER_FID, cnx.getDetails().getType());

        // Saving from the processor (SaveCnxTask) needs PROCESSOR_SAVE, which the evaluation edition lacks.
        assertFalse(Activation.getInstance().hasFeature(LicenseFeature.PROCESSOR_SAVE));
        // The CNX format itself (as written by conversion and read back by the open task) round-trips.
        Path out = dir.resolve("out/saved.cnx");
        // The out subfolder is never created by the test, so writeCnx must create parent folders
        // for this call to succeed.
        assertTrue(CnxFiles.writeCnx(out, cnx));
        CnxFile reopened = CnxFiles.readCnx(out);
        assertNotNull(reopened, "saved CNX could not be re-opened");
        assertEquals(1200.5, reopened.getSpectrum().getSpectralWidth(), 1e-9);
        assertEquals(60.03, reopened.getSpectrum().getMagnetFreq(), 1e-9);
        assertEquals(1024, reopened.getSpectrum().getReadOnlyFid().getSize());
        assertEquals(FileType.BRUKER_FID, reopened.getDetails().getType());
    }

    @Test
    void brukerReverseOptionAndLineBroadeningEnterTheEffectHistory() throws IOException
    {
        Path fid = writeBruker("2", 3);
        ConversionSettings base = defaults();
        // Copies the defaults' instrument, solution, pH values, zero fill and baseline, passes
        // false for both flags and 2.0 in the slot that yields the Line Broadening effect, and
        // adds the reverse option by parameter key.
        ConversionSettings settings = new ConversionSettings(base.getInstrument(), base.getSolution(), base.getPhValue(),
                base.getPhTolerance(), base.getZeroFill(), false, false, base.getBaseline(), -1.0, 2.0, false, null)
                .withParameter("bruker.fid.data.import.reverse", "true");
        ConversionResult result = NmrConverter.convert(fid, settings);
        CnxFile cnx = result.getSpectrum();
        assertNotNull(cnx, "errors: " + result.getErrors());
        var effects = cnx.getSpectrum().getEffectHistory().getEffects();
        // Exactly two effects, line broadening first and the reversal after it.
        assertEquals(2, effects.size(), effects.toString());
        assertTrue(effects.get(0).describe().contains("Line Broadening"), effects.toString());
        assertEquals(new ReverseSpectrum(), effects.get(1));
    }

    @Test
    void unsupportedBrukerAcquisitionModeFailsTheConversion() throws IOException
    {
        // AQ_mod 0 is refused by the converter: UNEXPECTED_FAILURE is reported and no spectrum is
        // produced.
        Path fid = writeBruker("3", 0);
        ConversionResult result = NmrConverter.convert(fid, defaults());
        assertFalse(ConversionError.noFatalErrors(result.getErrors()));
        assertTrue(result.getErrors().contains(ConversionError.UNEXPECTED_FAILURE));
        assertNull(result.getSpectrum());
    }

    @Test
    void fidWithoutAcqusIsNotRecognized() throws IOException
    {
        Path exp = Files.createDirectories(dir.resolve("bare"));
        // 4096 zero bytes named fid with no acqus beside it.
        Path fid = Files.write(exp.resolve("fid"), new byte[4096]);
        assertEquals(FileType.UNKNOWN, FileType.detect(fid));
        ConversionResult result = NmrConverter.convert(fid, defaults());
        assertNull(result.getSpectrum());
        assertFalse(ConversionError.noFatalErrors(result.getErrors()));
    }

    @Test
    void jcampXyDataSpectrumIsOpened() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // XYDATA in (X++(Y..Y)) form: each data line starts with its x value followed by eight y
        // values.
        sb.append("##TITLE= tiny\n##JCAMP-DX= 5.01\n##DATA TYPE= NMR SPECTRUM\n##DATA CLASS= XYDATA\n");
        sb.append("##.OBSERVE FREQUENCY= 60.0\n##.OBSERVE NUCLEUS= ^1H\n##XUNITS= HZ\n##YUNITS= ARBITRARY UNITS\n");
        int n = 512;
        // 512 points spaced 1200/512 = 2.34375 Hz apart from 600 Hz downward, so LASTX is 600 −
        // 2.34375 × 511 = −597.65625 Hz and the sweep width comes to 1200 Hz.
        sb.append("##FIRSTX= 600.0\n##LASTX= ").append(600.0 - 1200.0 * (n - 1) / n).append('\n');
        sb.append("##XFACTOR= 1.0\n##YFACTOR= 1.0\n##NPOINTS= ").append(n).append('\n');
        sb.append("##XYDATA= (X++(Y..Y))\n");
        for (int i = 0; i < n; i += 8)
        {
            sb.append(600.0 - 1200.0 * i / n);
            // A Lorentzian of height 1000 centred on point 200 with a half width of 3 points.
            for (int k = i; k < i + 8; k++) sb.append(' ').append((int) (1000.0 / (1 + Math.pow((k - 200) / 3.0, 2))));
            sb.append('\n');
        }
        sb.append("##END=\n");
        Path jdx = dir.resolve("tiny.jdx");
        Files.writeString(jdx, sb.toString(), StandardCharsets.ISO_8859_1);

        assertEquals(FileType.JCAMP, FileType.detect(jdx));
        SpectrumFile file = SpectrumFile.open(jdx, defaults());
        assertNotNull(file);
        assertEquals(60.0, file.getObservationFrequency(), 1e-9);
        assertEquals(1200.0, file.getSweepWidth(), 1e-6);
    }

    /** A JCAMP file with more points than declared, whose overflowing line ends in a DIF token before another line, opens. */
    @Test
    void jcampWithMorePointsThanDeclaredAfterADifLineIsOpened() throws IOException
    {
        StringBuilder sb = new StringBuilder("##TITLE= over\n##JCAMP-DX= 5.01\n##DATA TYPE= NMR SPECTRUM\n##DATA CLASS= XYDATA\n");
        sb.append("##.OBSERVE FREQUENCY= 60.0\n##.OBSERVE NUCLEUS= ^1H\n##XUNITS= HZ\n##YUNITS= ARBITRARY UNITS\n");
        int n = 512;
        sb.append("##FIRSTX= 600.0\n##LASTX= ").append(600.0 - 1200.0 * (n - 1) / n).append('\n');
        sb.append("##XFACTOR= 1.0\n##YFACTOR= 1.0\n##NPOINTS= ").append(n).append("\n##XYDATA= (X++(Y..Y))\n");
        // 64 lines of eight values cover exactly the 512 declared points.
        for (int i = 0; i < n; i += 8)
            sb.append(600.0 - 1200.0 * i / n).append(" 1 2 3 4 5 6 7 8\n");
        // The line at x = −600 Hz starts at point 512, past the declared count, and the next line
        // adds two more values; the reader must accept them and still report the 1200 Hz width.
        sb.append(600.0 - 1200.0 * n / n).append(" 0 5J\n");   // two points too many, the last a DIF
        sb.append(600.0 - 1200.0 * (n + 3) / n).append(" 6 7\n##END=\n");
        Path jdx = Files.writeString(dir.resolve("over.jdx"), sb.toString(), StandardCharsets.ISO_8859_1);

        SpectrumFile file = SpectrumFile.open(jdx, defaults());
        assertNotNull(file);
        assertEquals(1200.0, file.getSweepWidth(), 1e-6);
    }

    @Test
    void batchConversionIsRefusedInEvaluationAndMapsTwoExperimentsToDistinctFiles() throws IOException
    {
        // BatchConvertTask.isLicensed asks for this feature; the evaluation edition lacks it.
        assertFalse(Activation.getInstance().isProcessorBatchImport());

        // Both experiments end in a file named fid under the same parent, so a mapping by file
        // name alone would give both the same output.
        Path a = writeBruker("sample/1", 3);
        Path b = writeBruker("sample/2", 3);
        Path outDir = Files.createDirectories(dir.resolve("converted"));
        BatchConvertTask.OutputPathMapper mapper = new BatchConvertTask.DistinctOutputPathMapper(List.of(a, b), outDir);
        Path da = mapper.mapOutput(a), db = mapper.mapOutput(b);
        assertNotEquals(da, db);
        for (Path d : List.of(da, db))
        {
            assertEquals(outDir, d.getParent());
            assertTrue(d.getFileName().toString().endsWith(".cnx"), d.toString());
        }
        // Only the extension of the in-place output is checked.
        Path inPlace = new BatchConvertTask.InPlaceOutputPathMapper().mapOutput(a);
        assertTrue(inPlace.getFileName().toString().endsWith(".cnx"), inPlace.toString());
    }

    /** Agilent/Varian experiment: fid (file header, one block header, 32-bit integers) and procpar. */
    private Path writeAgilent(String name) throws IOException
    {
        Path exp = Files.createDirectories(dir.resolve(name));
        int points = 1024;
        // A 32-byte file header, one 28-byte block header, then 1024 complex points of two 4-byte
        // integers.
        ByteBuffer buf = ByteBuffer.allocate(32 + 28 + points * 2 * 4);
        // Absolute puts leave the position at 0; the header gets 2048 values of 4 bytes, 8192
        // bytes of data and, at offset 28, the count of one block header, the slot the two-header
        // test below sets to 2.
        buf.putInt(0, 1).putInt(4, 1).putInt(8, points * 2).putInt(12, 4).putInt(16, points * 2 * 4).putInt(28, 1);
        buf.putShort(34, (short) 5); // data present, integer, time domain
        // Data starts right after both headers: 32 + 28 = 60.
        buf.position(60);
        for (int i = 0; i < points; i++)
        {
            double a = 2 * Math.PI * 0.2 * i, e = 1.0e6 * Math.exp(-i / 150.0);
            buf.putInt((int) (e * Math.cos(a)));
            buf.putInt((int) (e * Math.sin(a)));
        }
        Files.write(exp.resolve("fid"), buf.array());
        // Each parameter takes three lines: its descriptor, "1 value", and "0"; sw, sfrq, nt and
        // seqfil come back in the asserts, and rp of 90 degrees becomes the π/2 zero-order phase
        // when phasing is asked for.
        String procpar = String.join("\n",
                "lb 1 1 1e9 -1e9 0 2 1 0 1 64", "1 0", "0",
                "sw 1 1 1e9 0 0 2 1 0 1 64", "1 1500", "0",
                "sfrq 1 1 1e9 0 0 2 1 0 1 64", "1 60.03", "0",
                "nt 7 1 1e9 1 1 2 1 0 1 64", "1 32", "0",
                "temp 1 1 1e9 -1e9 0 2 1 0 1 64", "1 25", "0",
                "rp 1 1 1e9 -1e9 0 2 1 0 1 64", "1 90", "0",
                "lp 1 1 1e9 -1e9 0 2 1 0 1 64", "1 0", "0",
                "seqfil 2 2 64 0 0 2 1 0 1 64", "1 \"s2pul\"", "0", "");
        Files.writeString(exp.resolve("procpar"), procpar, StandardCharsets.ISO_8859_1);
        return exp.resolve("fid");
    }

    @Test
    void agilentFidIsConvertedWithItsVnmrPhasingWhenAsked() throws IOException
    {
        Path fid = writeAgilent("a.fid");
        assertEquals(FileType.AGILENT_FID, FileType.detect(fid));

        ConversionResult plain = NmrConverter.convert(fid, defaults());
        assertNotNull(plain.getSpectrum(), "errors: " + plain.getErrors());
        Spectrum spec = plain.getSpectrum().getSpectrum();
        assertEquals(1500.0, spec.getSpectralWidth(), 1e-9);
        assertEquals(60.03, spec.getMagnetFreq(), 1e-9);
        assertEquals(32, spec.getTransients());
        assertEquals("s2pul", spec.getPulseSequence());
        // Without the phasing option the conversion adds no effect at all.
        assertEquals(0, spec.getEffectHistory().size());

        ConversionResult phased = NmrConverter.convert(fid, defaults().withParameter("agilent.fid.data.import.phasing", "true"));
        assertNotNull(phased.getSpectrum(), "errors: " + phased.getErrors());
        var effects = phased.getSpectrum().getSpectrum().getEffectHistory().getEffects();
        assertEquals(1, effects.size(), effects.toString());
        assertEquals(Math.PI / 2, ((Phasing) effects.get(0)).getZeroOrder(), 1e-9);
    }

    @Test
    void vnmrPhasingTogetherWithAutoPhasingIsRefused() throws IOException
    {
        Path fid = writeAgilent("b.fid");
        ConversionSettings d = defaults();
        // Like the defaults, but true in the sixth slot, the automatic phasing that the Agilent
        // phasing parameter may not be combined with.
        ConversionSettings both = new ConversionSettings(d.getInstrument(), d.getSolution(), d.getPhValue(), d.getPhTolerance(),
                d.getZeroFill(), true, false, d.getBaseline(), -1.0, 0.0, false, null)
                .withParameter("agilent.fid.data.import.phasing", "true");
        ConversionResult result = NmrConverter.convert(fid, both);
        assertNull(result.getSpectrum());
        assertTrue(result.getErrors().contains(ConversionError.UNEXPECTED_FAILURE));
    }

    @Test
    void nmrPipeFidIsConverted() throws IOException
    {
        int n = 1024;
        // A 2048-byte header followed by n real floats and then n imaginary floats, as two blocks,
        // not interleaved.
        ByteBuffer buf = ByteBuffer.allocate(2048 + 2 * n * 4);
        // Header slots are written by absolute float index; the 1800 and 60 written here are the
        // spectral width and magnet frequency asserted below, and slot 99 holds n.
        buf.putFloat(2 * 4, 2.345f).putFloat(9 * 4, 1f).putFloat(56 * 4, 0f).putFloat(99 * 4, n)
           .putFloat(100 * 4, 1800f).putFloat(119 * 4, 60.0f).putFloat(220 * 4, 0f);
        buf.position(2048);
        for (int i = 0; i < n; i++) buf.putFloat((float) (1000 * Math.exp(-i / 150.0) * Math.cos(0.9 * i)));
        for (int i = 0; i < n; i++) buf.putFloat((float) (1000 * Math.exp(-i / 150.0) * Math.sin(0.9 * i)));
        Path fid = dir.resolve("test.fid");
        Files.write(fid, buf.array());

        assertEquals(FileType.NMRPIPE_FID, FileType.detect(fid));
        ConversionResult result = NmrConverter.convert(fid, defaults());
        assertNotNull(result.getSpectrum(), "errors: " + result.getErrors());
        Spectrum spec = result.getSpectrum().getSpectrum();
        assertEquals(1800.0, spec.getSpectralWidth(), 1e-3);
        assertEquals(60.0, spec.getMagnetFreq(), 1e-3);
        assertEquals(n, spec.getReadOnlyFid().getSize());
    }

    @Test
    void jcampExportOfAConvertedSpectrumOpensAgain() throws IOException
    {
        ConversionResult converted = NmrConverter.convert(writeBruker("4", 3), defaults());
        assertNotNull(converted.getSpectrum(), "errors: " + converted.getErrors());
        Spectrum2 spectrum = new Spectrum2(converted.getSpectrum().getSpectrum());
        Path jdx = dir.resolve("export.jdx");
        try (Writer w = Files.newBufferedWriter(jdx, StandardCharsets.UTF_8))
        {
            // The .cnx path given as the third argument names the export, which is why the title
            // reads "export".
            JcampExporter.writeJcamp(w, spectrum, dir.resolve("export.cnx"));
        }
        String text = Files.readString(jdx);
        assertTrue(text.startsWith("##TITLE= export"), text.substring(0, Math.min(80, text.length())));
        assertTrue(text.contains("##NPOINTS= " + spectrum.getData().length));
        // The exporter ends lines with CRLF, and each line must stay below 80 characters.
        for (String line : text.split("\r\n")) assertTrue(line.length() < 80, "line too long: " + line);

        assertEquals(FileType.JCAMP, FileType.detect(jdx));
        ConversionResult reopened = NmrConverter.convert(jdx, defaults());
        assertNotNull(reopened.getSpectrum(), "errors: " + reopened.getErrors());
        assertEquals(60.03, reopened.getSpectrum().getSpectrum().getMagnetFreq(), 1e-6);
        // Tolerance of 0.1 % of 1200.5 Hz, about 1.2 Hz.
        assertEquals(1200.5, reopened.getSpectrum().getSpectrum().getSpectralWidth(), 1200.5 * 1e-3);
    }

    // A 400.13 MHz proton sample, 6000 Hz wide around a 4.7 ppm carrier, singlets at 0 (DSS), 1.2, 3.5 and 7.3 ppm.
    private static final double SF = 400.13, SW = 6000, CARRIER = 4.7, LEFT = CARRIER + SW / 2 / SF;
    /**
     * Highest ppm first: the order in which assertLinesAtTheirPpm meets the peaks when it scans
     * points from left to right.
     */
    private static final double[] LINES = { 7.3, 3.5, 1.2, 0.0 };
    /**
     * 8192 complex FID points; the processed spectrum has twice as many points, 16384, spaced
     * 6000/16384 ≈ 0.366 Hz apart.
     */
    private static final int TD = 8192, SI = 16384;

    /** FID with noise; sign +1 is the Bruker convention, -1 the Agilent, NMRPipe and JEOL one (their readers conjugate only Bruker). */
    private static double[][] fid(double sign, int td, double sf, double sw)
    {
        double[][] d = new double[2][td];
        // Fixed seeds keep the noise, and so each test's peak positions, the same on every run.
        Random rnd = new Random(1);
        for (int n = 0; n < td; n++)
        {
            d[0][n] = 2e4 * rnd.nextGaussian();
            d[1][n] = 2e4 * rnd.nextGaussian();
            for (double p : LINES)
            {
                // exp(−πt) gives each line a 1 Hz width; its offset is (p − 4.7) ppm × sf Hz, e.g.
                // (7.3 − 4.7) × 400.13 ≈ 1040.3 Hz, and sign picks the direction of rotation.
                double t = n / sw, e = 1e6 * Math.exp(-t * Math.PI), a = sign * 2 * Math.PI * (p - CARRIER) * sf * t;
                d[0][n] += e * Math.cos(a);
                d[1][n] += e * Math.sin(a);
            }
        }
        return d;
    }

    /** Processed real spectrum with noise, from the highest to the lowest ppm. */
    private static double[] spectrum()
    {
        double[] r = new double[SI];
        Random rnd = new Random(2);
        for (int k = 0; k < SI; k++)
        {
            r[k] = 1e3 * rnd.nextGaussian();
            // Point k lies at LEFT − k·SW/SF/SI ppm, with LEFT = 4.7 + 3000/400.13 ≈ 12.198 ppm;
            // the Lorentzian half width of 0.5 Hz matches the 1 Hz lines of the FID.
            for (double p : LINES) r[k] += 1e6 / (1 + Math.pow((LEFT - k * SW / SF / SI - p) * SF / 0.5, 2));
        }
        return r;
    }

    private static String procpar(String... nameValue)
    {
        // Always starts with lb 0, then one three-line entry per name and value pair; an odd count
        // of arguments runs past the array.
        StringBuilder sb = new StringBuilder("lb 1 1 1e9 -1e9 0 2 1 0 1 64\n1 0\n0\n");
        for (int i = 0; i < nameValue.length; i += 2) sb.append(nameValue[i]).append(" 1 1 1e9 -1e9 0 2 1 0 1 64\n1 ").append(nameValue[i + 1]).append("\n0\n");
        return sb.toString();
    }

    private static ByteBuffer pipeHeader(int size, float ftFlag)
    {
        ByteBuffer buf = ByteBuffer.allocate(2048 + size * 4);
        // ftFlag 0 marks the time-domain file, whose point count is size/2 because real and
        // imaginary values sit in separate blocks; 1 gives the full size for the processed file.
        buf.putFloat(2 * 4, 2.345f).putFloat(9 * 4, 1f).putFloat(56 * 4, ftFlag).putFloat(99 * 4, ftFlag == 0 ? size / 2 : size)
           .putFloat(100 * 4, (float) SW).putFloat(101 * 4, (float) ((CARRIER - SW / 2 / SF) * SF)).putFloat(119 * 4, (float) SF).putFloat(220 * 4, ftFlag);
        buf.position(2048);
        return buf;
    }

    private Path jeol(String name, boolean fid, double[][] f, double[] r) throws IOException
    {
        // Data begins at byte 1296 as 8-byte doubles, two sections (real then imaginary) for an
        // FID and one for a processed spectrum; ps is where the block after the data starts.
        int n = fid ? TD : SI, sections = fid ? 2 : 1, ps = 1296 + n * 8 * sections;
        ByteBuffer buf = ByteBuffer.allocate(ps + 16 + 64);
        buf.put("JEOL.NMR".getBytes(StandardCharsets.US_ASCII)).put(12, (byte) 1).put(24, (byte) (fid ? 3 : 1)).put(33, (byte) (fid ? 28 : 26));
        // For the FID the x range runs from 0 to (n − 1)/SW seconds; for the processed spectrum
        // from LEFT down to one point short of LEFT − SW/SF ppm.
        buf.putInt(176, n).putInt(240, n - 1).putDouble(272, fid ? 0 : LEFT).putDouble(336, fid ? (n - 1) / SW : LEFT - SW / SF * (n - 1) / n);
        // The block after the data records the carrier of 4.7 ppm as a double and, a few bytes on,
        // the name X_OFFSET.
        buf.putDouble(1064, SF).putInt(1212, ps).putInt(1284, 1296).putInt(ps, 64).putDouble(ps + 32, CARRIER).putInt(ps + 48, 2);
        buf.put(ps + 52, "X_OFFSET".getBytes(StandardCharsets.US_ASCII));
        buf.position(1296);
        for (double[] values : fid ? f : new double[][] { r }) for (double v : values) buf.putDouble(v);
        return Files.write(dir.resolve(name), buf.array());
    }

    /** Writes the sample as a Bruker experiment (acqus and fid) of td complex points, with a zero-order phase error in degrees. */
    private Path bruker(String name, int td, double sf, double sw, double phase) throws IOException
    {
        double[][] f = fid(1, td, sf, sw);
        // Each complex point is multiplied by e^(iφ): the real part becomes c·re − s·im and the
        // imaginary part s·re + c·im.
        double c = Math.cos(Math.toRadians(phase)), s = Math.sin(Math.toRadians(phase));
        Path exp = Files.createDirectories(dir.resolve(name));
        ByteBuffer buf = ByteBuffer.allocate(td * 8);
        for (int n = 0; n < td; n++) buf.putInt((int) (c * f[0][n] - s * f[1][n])).putInt((int) (s * f[0][n] + c * f[1][n]));
        // SFO1 and O1 put the carrier at 4.7 ppm: at 400.13 MHz, O1 is 4.7 × 400.13 ≈ 1880.6 Hz.
        Files.writeString(exp.resolve("acqus"), String.join("\n", "##$AQ_mod= 3", "##$TD= " + 2 * td, "##$SW_h= " + sw, "##$SFO1= " + sf * (1 + CARRIER * 1e-6),
                "##$O1= " + CARRIER * sf, "##$BYTORDA= 1", "##$DTYPA= 0", "##$DIGMOD= 0", "##END=", ""));
        return Files.write(exp.resolve("fid"), buf.array());
    }

    /** Asserts that the converted spectrum shows the sample's lines, and only them, at their ppm. */
    private static void assertLinesAtTheirPpm(Path file, ConversionResult result)
    {
        assertNotNull(result.getSpectrum(), file + ": " + result.getErrors());
        Spectrum2 spectrum = new Spectrum2(result.getSpectrum().getSpectrum());
        // The spectrum must be in the frequency domain before its points are searched.
        spectrum.prepareFrequencyDomain(true, true);
        double[] y = spectrum.getData();
        double max = Arrays.stream(y).max().getAsDouble();
        List<Double> found = new ArrayList<>();
        for (int i = 1; i < y.length - 1; i++)
            if (y[i] > 0.2 * max && y[i] >= y[i - 1] && y[i] > y[i + 1]) found.add(spectrum.convert(Unit.PTS, Unit.PPM, (double) i));
        assertEquals(LINES.length, found.size(), file + ": " + found);
        // 0.005 ppm is 2 Hz at 400.13 MHz, about five points of the 0.366 Hz grid.
        for (int i = 0; i < LINES.length; i++) assertEquals(LINES[i], found.get(i), 0.005, file + ": " + found);
    }

    /** Writes the sample in each format the converters read. */
    private List<Path> writeSampleInEachFormat() throws IOException
    {
        List<Path> files = new ArrayList<>();
        // The Agilent, JEOL and NMRPipe files get the opposite rotation to the Bruker FID, sign
        // −1.
        double[][] other = fid(-1, TD, SF, SW);
        double[] r = spectrum();
        // Files are added in a fixed order that the list of types in the test below must match.
        files.add(bruker("s/1", TD, SF, SW, 0));
        Path pdata = Files.createDirectories(dir.resolve("s/1/pdata/1"));
        ByteBuffer buf = ByteBuffer.allocate(SI * 4);
        for (double v : r) buf.putInt((int) v);
        // OFFSET is the ppm of the first point, LEFT, so the 1r points line up with those of
        // spectrum().
        Files.writeString(pdata.resolve("procs"), String.join("\n", "##$SI= " + SI, "##$SF= " + SF, "##$SW_p= " + SW, "##$OFFSET= " + LEFT,
                "##$BYTORDP= 1", "##$DTYPP= 0", "##$NC_proc= 0", "##END=", ""));
        files.add(Files.write(pdata.resolve("1r"), buf.array()));

        Path agilent = Files.createDirectories(dir.resolve("v.fid"));
        buf = ByteBuffer.allocate(60 + TD * 8).putInt(0, 1).putInt(4, 1).putInt(8, TD * 2).putInt(12, 4).putInt(16, TD * 8).putInt(28, 1).putShort(34, (short) 5);
        buf.position(60);
        for (int n = 0; n < TD; n++) buf.putInt((int) other[0][n]).putInt((int) other[1][n]);
        // rfl = 3000 − 4.7 × 400.13 ≈ 1119.4 Hz with rfp 0 places the carrier at 4.7 ppm.
        Files.writeString(agilent.resolve("procpar"), procpar("sw", "" + SW, "sfrq", "" + SF, "rfl", "" + (SW / 2 - CARRIER * SF), "rfp", "0"));
        files.add(Files.write(agilent.resolve("fid"), buf.array()));

        StringBuilder jdx = new StringBuilder("##TITLE= s\n##JCAMP-DX= 5.01\n##DATA TYPE= NMR SPECTRUM\n##.OBSERVE FREQUENCY= " + SF + "\n##XUNITS= HZ\n");
        // X runs in Hz from LEFT·SF downward, 16384 points; SI divides by 8, so every data line is
        // full.
        jdx.append("##FIRSTX= ").append(LEFT * SF).append("\n##LASTX= ").append(LEFT * SF - SW * (SI - 1) / SI).append("\n##XFACTOR= 1\n##YFACTOR= 1\n");
        jdx.append("##NPOINTS= ").append(SI).append("\n##XYDATA= (X++(Y..Y))\n");
        for (int i = 0; i < SI; i += 8)
        {
            jdx.append(LEFT * SF - SW * i / SI);
            for (int k = i; k < i + 8; k++) jdx.append(' ').append((long) r[k]);
            jdx.append('\n');
        }
        files.add(Files.writeString(dir.resolve("s.jdx"), jdx.append("##END=\n").toString()));

        files.add(jeol("f.jdf", true, other, r));
        files.add(jeol("p.jdf", false, other, r));

        // 2 × TD floats: the real block and then the imaginary block of the sign −1 FID.
        buf = pipeHeader(2 * TD, 0);
        for (double[] block : other) for (double v : block) buf.putFloat((float) v);
        files.add(Files.write(dir.resolve("s.fid"), buf.array()));
        buf = pipeHeader(SI, 1);
        for (double v : r) buf.putFloat((float) v);
        files.add(Files.write(dir.resolve("s.ft2"), buf.array()));
        return files;
    }

    /** An Agilent fid written little-endian, and one with two block headers, show the sample's lines at their ppm. */
    @Test
    void agilentFidInLittleEndianOrWithTwoBlockHeadersShowsItsLines() throws IOException
    {
        double[][] f = fid(-1, TD, SF, SW);
        ConversionSettings settings = new FormatImportSettings("brukerfid", true).readDefaults();
        for (int headers : new int[] {1, 2})
        {
            // 60 bytes before the data with one block header, 88 with two; only the one-header
            // file is written little-endian.
            int start = 32 + 28 * headers;
            Path exp = Files.createDirectories(dir.resolve("h" + headers + ".fid"));
            ByteBuffer buf = ByteBuffer.allocate(start + TD * 8).order(headers == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            buf.putInt(0, 1).putInt(4, 1).putInt(8, TD * 2).putInt(12, 4).putInt(16, TD * 8).putInt(28, headers).putShort(34, (short) 5);
            buf.position(start);
            for (int n = 0; n < TD; n++) buf.putInt((int) f[0][n]).putInt((int) f[1][n]);
            Files.writeString(exp.resolve("procpar"), procpar("sw", "" + SW, "sfrq", "" + SF, "rfl", "" + (SW / 2 - CARRIER * SF), "rfp", "0"));
            Path file = Files.write(exp.resolve("fid"), buf.array());
            assertLinesAtTheirPpm(file, NmrConverter.convert(file, settings));
        }
    }

    @Test
    void eachFormatOpensWithAutoPhasingAndDssWithItsLinesAtTheirPpm() throws IOException
    {
        // The defaults of an FID import: automatic phasing, automatic baseline correction, DSS.
        ConversionSettings settings = new FormatImportSettings("brukerfid", true).readDefaults();
        assertTrue(settings.isPhaseAdjusted());
        assertEquals("DSS", settings.getInstrument().getName());
        List<FileType> types = new ArrayList<>();
        for (Path file : writeSampleInEachFormat())
        {
            types.add(FileType.detect(file));
            assertLinesAtTheirPpm(file, NmrConverter.convert(file, settings));
        }
        assertEquals(List.of(FileType.BRUKER_FID, FileType.BRUKER_1R, FileType.AGILENT_FID, FileType.JCAMP, FileType.JEOL_FID,
                FileType.JEOL_PROC, FileType.NMRPIPE_FID, FileType.NMRPIPE_FT2), types);

        // Keeps the FID import's settings but turns the last flag on, which brings ShimCorrection
        // and RegionDeletion into the effect history.
        ConversionSettings shimAndWater = new ConversionSettings(settings.getInstrument(), settings.getSolution(), settings.getPhValue(),
                settings.getPhTolerance(), settings.getZeroFill(), true, false, settings.getBaseline(), 0.0, 0.0, true, null);
        ConversionResult result = NmrConverter.convert(dir.resolve("s/1/fid"), shimAndWater);
        assertNotNull(result.getSpectrum(), "errors: " + result.getErrors());
        var effects = result.getSpectrum().getSpectrum().getEffectHistory().getEffects();
        assertTrue(effects.stream().anyMatch(ShimCorrection.class::isInstance), effects.toString());
        assertTrue(effects.stream().anyMatch(RegionDeletion.class::isInstance), effects.toString());
    }

    /** A Bruker FID and its 1r of one sample, whose DSS lies in the last fifth of the points, show the DSS at one intensity, its concentration. */
    @Test
    void aFidAndItsProcessedSpectrumShowTheDssAtOneIntensity() throws IOException
    {
        // All formats are written, but only the Bruker FID and its 1r are converted.
        writeSampleInEachFormat();
        for (String file : new String[] {"s/1/fid", "s/1/pdata/1/1r"})
        {
            ConversionResult result = NmrConverter.convert(dir.resolve(file), defaults());
            assertFalse(result.getErrors().contains(ConversionError.AUTO_CSI_FAILED), file + ": " + result.getErrors());
            Spectrum2 spectrum = new Spectrum2(result.getSpectrum().getSpectrum());
            spectrum.prepareFrequencyDomain(true, true);
            int dss = (int) Math.round(spectrum.convert(Unit.PPM, Unit.PTS, 0.0));
            // The maximum of the eleven points dss−5 to dss+5, divided by getPtsPerSi, must be 0.5
            // within 0.025 for both files.
            assertEquals(0.5, Arrays.stream(spectrum.getData(), dss - 5, dss + 6).max().getAsDouble() / spectrum.getPtsPerSi(), 0.025, file);
        }
    }

    @Test
    void aBrukerFidOf64kPointsOpensWithAutoPhasingAndDss() throws IOException
    {
        // 600 MHz, 12 ppm, 32768 complex points: a spectrum of 65536 points, phased around the DSS line.
        Path fid = bruker("big/1", 32768, 600.13, 12 * 600.13, 0);
        ConversionResult result = NmrConverter.convert(fid, new FormatImportSettings("brukerfid", true).readDefaults());
        assertLinesAtTheirPpm(fid, result);
        var effects = result.getSpectrum().getSpectrum().getEffectHistory().getEffects();
        assertTrue(effects.stream().anyMatch(Phasing.class::isInstance), effects.toString());
    }

    @Test
    void whittakerSplineBaselineIsApplied() throws IOException
    {
        // The break point count is the preset times 0.004 per Hz of the spectral width: 2 * 0.004 * 6000 Hz.
        ConversionSettings d = new FormatImportSettings("brukerfid", true).readDefaults();
        ConversionSettings whittaker = new ConversionSettings(d.getInstrument(), d.getSolution(), d.getPhValue(), d.getPhTolerance(),
                d.getZeroFill(), true, false, new ConversionSettings.BaselineConfig(ConversionSettings.BaselineType.WHITTAKER_SPLINE),
                -1.0, 0.0, false, null);
        ConversionResult result = NmrConverter.convert(bruker("wh/1", TD, SF, SW, 0), whittaker);
        assertNotNull(result.getSpectrum(), "errors: " + result.getErrors());
        BaselineCorrection baseline = result.getSpectrum().getSpectrum().getEffectHistory().getEffects().stream()
                .filter(BaselineCorrection.class::isInstance).map(BaselineCorrection.class::cast).findFirst().orElseThrow();
        assertEquals(ConversionSettings.BaselineType.WHITTAKER_SPLINE, baseline.getInterpolation().getType());
        assertTrue(baseline.pointCount() >= 48, "break points: " + baseline.pointCount());
    }

    /** A CMX baseline with no windows (sparse break points) on a spectrum shorter than 5000 points ends and is applied. */
    @Test
    void cmxBaselineWithoutWindowsOnAShortSpectrumEnds() throws IOException
    {
        ConversionSettings d = new FormatImportSettings("brukerfid", true).readDefaults();
        ConversionSettings cmx = new ConversionSettings(d.getInstrument(), d.getSolution(), d.getPhValue(), d.getPhTolerance(),
                d.getZeroFill(), true, false,
                new ConversionSettings.BaselineConfig(ConversionSettings.BaselineType.CMX_SPLINE, Map.of("spline.num.bp.windows", 0)),
                -1.0, 0.0, false, null);
        // 1024 complex points keep the spectrum below the 5000 points the test is about.
        Path fid = bruker("cmx/1", 1024, SF, SW, 0);
        // The conversion runs in another thread and is aborted after 60 seconds, so a break-point
        // search that never ends fails the test instead of hanging it.
        ConversionResult result = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> NmrConverter.convert(fid, cmx));
        assertNotNull(result.getSpectrum(), "errors: " + result.getErrors());
        Spectrum spectrum = result.getSpectrum().getSpectrum();
        assertTrue(spectrum.getPointCount() < 5000, "points: " + spectrum.getPointCount());
        BaselineCorrection baseline = spectrum.getEffectHistory().getEffects().stream()
                .filter(BaselineCorrection.class::isInstance).map(BaselineCorrection.class::cast).findFirst().orElseThrow();
        assertEquals(ConversionSettings.BaselineType.CMX_SPLINE, baseline.getInterpolation().getType());
        assertTrue(baseline.pointCount() > 0, "break points: " + baseline.pointCount());
    }

    /** Automatic phasing (the default of an FID import) undoes a zero-order phase error of the FID at each line, within 2 degrees. */
    @Test
    void autoPhasingUndoesAZeroOrderPhaseError() throws IOException
    {
        for (double error : new double[] {0, 45, -60})
        {
            // bruker() turns the FID by +error degrees, so the fitted correction must be −error at
            // each line within 2 degrees.
            Path fid = bruker("ph" + error + "/1", TD, 600.13, 12 * 600.13, error);
            ConversionResult result = NmrConverter.convert(fid, new FormatImportSettings("brukerfid", true).readDefaults());
            assertNotNull(result.getSpectrum(), "errors: " + result.getErrors());
            Spectrum spectrum = result.getSpectrum().getSpectrum();
            Phasing phasing = (Phasing) spectrum.getEffectHistory().getEffects().stream().filter(Phasing.class::isInstance).findFirst().orElseThrow();
            int n = spectrum.getPointCount();
            for (double ppm : LINES)   // the phase that FidUtils.applyPhaseRamp turns the line's point by
            {
                double phase = phasing.getPhase0() + (n - 1 - spectrum.convert(Unit.PPM, Unit.PTS, ppm)) * phasing.getPhase1() / n;
                assertEquals(-error, Math.toDegrees(phase), 2, error + " degrees, line at " + ppm);
            }
        }
    }

    /** Find CSI (PhaseFitter.fitPhaseWithHint) finds the DSS line also after a line broadening of 2 Hz. */
    @Test
    void csiIsFoundAfterALineBroadening() throws IOException
    {
        ConversionResult result = NmrConverter.convert(bruker("lb/1", TD, 600.13, 12 * 600.13, 0), new FormatImportSettings("brukerfid", true).readDefaults());
        Spectrum2 spectrum = new Spectrum2(result.getSpectrum().getSpectrum());
        // The 2 Hz broadening is appended to the history the conversion left before the spectrum
        // is turned into the frequency domain.
        spectrum.setEffectHistory(EffectHistory.append(spectrum.getEffectHistory(), new LineBroadening(2.0, spectrum.getSpectralWidth())));
        spectrum.prepareFrequencyDomain(true, true);
        double[] csi = PhaseFitter.fitPhaseWithHint(spectrum, Double.NaN);
        assertNotNull(csi, "the CSI was not found");
        // csi[1] is a point index; converted to ppm it must land on the DSS line at 0 within 0.005
        // ppm.
        assertEquals(0.0, spectrum.convert(Unit.PTS, Unit.PPM, csi[1]), 0.005);
    }
}
