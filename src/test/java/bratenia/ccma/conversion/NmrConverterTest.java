package bratenia.ccma.conversion;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.converter.base.FormatImportSettings;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.ccma.model.config.Spectrum;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening raw spectra through the converter the processor's open task calls, and the CNX round trip. */
class NmrConverterTest
{
    @TempDir
    Path dir;

    /** Settings as the import dialog gives them by default (no auto phasing or baseline correction). */
    private static ConversionSettings defaults()
    {
        return new FormatImportSettings("bruker1r", false).readDefaults();
    }

    /** Writes a Bruker experiment: fid (32-bit big-endian integers, one decaying tone) and acqus. */
    private Path writeBruker(String name, int aqMod) throws IOException
    {
        Path exp = Files.createDirectories(dir.resolve(name));
        int points = 1024;
        ByteBuffer buf = ByteBuffer.allocate(points * 2 * 4);
        for (int i = 0; i < points; i++)
        {
            double a = 2 * Math.PI * 0.13 * i, e = 1.0e6 * Math.exp(-i / 150.0);
            buf.putInt((int) (e * Math.cos(a)));
            buf.putInt((int) (e * Math.sin(a)));
        }
        Files.write(exp.resolve("fid"), buf.array());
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
        assertEquals(1200.5, spec.getSpectralWidth(), 1e-9);
        assertEquals(60.03, spec.getMagnetFreq(), 1e-9);
        assertEquals(16, spec.getTransients());
        assertEquals("zg30", spec.getPulseSequence());
        assertEquals(1024, spec.getReadOnlyFid().getSize());
        assertEquals(FileType.BRUKER_FID, cnx.getDetails().getType());

        Path out = dir.resolve("out/saved.cnx");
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
        ConversionSettings settings = new ConversionSettings(base.getInstrument(), base.getSolution(), base.getPhValue(),
                base.getPhTolerance(), base.getZeroFill(), false, false, base.getBaseline(), -1.0, 2.0, false, null)
                .withParameter("bruker.fid.data.import.reverse", "true");
        ConversionResult result = NmrConverter.convert(fid, settings);
        CnxFile cnx = result.getSpectrum();
        assertNotNull(cnx, "errors: " + result.getErrors());
        var effects = cnx.getSpectrum().getEffectHistory().getEffects();
        assertEquals(2, effects.size(), effects.toString());
        assertTrue(effects.get(0).describe().contains("Line Broadening"), effects.toString());
        assertEquals(new ReverseSpectrum(), effects.get(1));
    }

    @Test
    void unsupportedBrukerAcquisitionModeFailsTheConversion() throws IOException
    {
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
        sb.append("##TITLE= tiny\n##JCAMP-DX= 5.01\n##DATA TYPE= NMR SPECTRUM\n##DATA CLASS= XYDATA\n");
        sb.append("##.OBSERVE FREQUENCY= 60.0\n##.OBSERVE NUCLEUS= ^1H\n##XUNITS= HZ\n##YUNITS= ARBITRARY UNITS\n");
        int n = 512;
        sb.append("##FIRSTX= 600.0\n##LASTX= ").append(600.0 - 1200.0 * (n - 1) / n).append('\n');
        sb.append("##XFACTOR= 1.0\n##YFACTOR= 1.0\n##NPOINTS= ").append(n).append('\n');
        sb.append("##XYDATA= (X++(Y..Y))\n");
        for (int i = 0; i < n; i += 8)
        {
            sb.append(600.0 - 1200.0 * i / n);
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
}
