/*
 * Writes small .cnx profiles to a temporary directory and runs TableExporter.export on them, using
 * area settings built by a helper. export returns the set of input files that failed: the set is
 * empty on success and holds the unreadable file otherwise, and null comes back when the target
 * can't be written. Output is read back with POI for XLSX, and as text lines for CSV and TSV. The
 * match factor test imports the 600 MHz reference pack to get Formate and builds its profile on a
 * sample spectrum.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.export.pdata.wizard.BatchExportSettings.ExportType;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.export.table.TableExporter;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.range.DoubleRange;
import com.google.common.collect.ImmutableSet;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import bratenia.ccma.application.activation.EvaluationActivation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profiler batch export of profile tables through TableExporter (the export wizard's last step): XLSX read back
 * with POI, CSV and TSV as text; a file that is no profile is reported as failed.
 */
class TableExportTest
{
    @TempDir
    Path dir;

    @BeforeAll
    static void toolkit() throws Exception
    {
        EvaluationActivation.ensure();   // the program's classes read the licence
        FxToolkit.start();
        assertTrue(MetaCompoundManager.initialize());
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());
    }

    private Path profile(String name)
    {
        // A flat spectrum of 256 ones over 0 to 10 ppm at 400 MHz, with the acquisition fields
        // filled in.
        Spectrum2 sp = Spectrum2.forRange(400, new DoubleRange(0, 10));
        sp.setFreqDomainSize(256);
        double[] data = new double[256];
        Arrays.fill(data, 1.0);
        sp.setFrequencyData(data);
        sp.setNumTransients(16);
        sp.setTemperature(298.0);
        sp.setFirstDelay(1.0);
        sp.setConversionDate(System.currentTimeMillis());
        Path file = dir.resolve(name);
        // The profile is saved with blank details and an empty meta profile.
        assertTrue(CnxFiles.writeCnx(file, new CnxFile(new CnxDetails(), sp, new MetaProfile())));
        return file;
    }

    /**
     * Exports areas for the given files to the target, with setExportAllMetaprofiles turned off.
     */
    private BatchExportSettings settings(Path target, Path... files)
    {
        BatchExportSettings s = new BatchExportSettings();
        s.setExportType(ExportType.AREAS);
        s.setExportFiles(files);
        s.setTargetFile(target);
        s.setExportAllMetaprofiles(false);
        return s;
    }

    @Test
    void profilesExportAsXlsxTable() throws Exception
    {
        Path target = dir.resolve("table.xlsx");
        ImmutableSet<Path> failed = TableExporter.export(settings(target, profile("a.cnx"), profile("b.cnx")), ProgressHandle.EMPTY);

        assertNotNull(failed);
        assertTrue(failed.isEmpty());
        List<String> firstColumn = new ArrayList<>();
        // Try-with-resources closes both the workbook and the stream.
        try (InputStream in = Files.newInputStream(target); Workbook book = WorkbookFactory.create(in))
        {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet)
                firstColumn.add(row.getCell(0) == null ? "" : row.getCell(0).getStringCellValue());
        }
        // Row 0 holds the header and row 2 the Sample label; the profiles follow in the order
        // given, on rows 3 and 4.
        assertEquals("Type", firstColumn.get(0));
        assertEquals("Sample", firstColumn.get(2));
        assertTrue(firstColumn.get(3).endsWith("a.cnx"), firstColumn.toString());
        assertTrue(firstColumn.get(4).endsWith("b.cnx"), firstColumn.toString());
    }

    @Test
    void csvAndTsvFollowTheTargetExtensionAndBadFileIsReported() throws Exception
    {
        // writeString returns the path of a file whose text is not a profile.
        Path notAProfile = Files.writeString(dir.resolve("c.cnx"), "not a profile");
        Path csv = dir.resolve("table.csv");
        Path tsv = dir.resolve("table.tsv");

        // Only the bad file is reported, and the CSV is still written for a.cnx.
        assertEquals(ImmutableSet.of(notAProfile), TableExporter.export(settings(csv, profile("a.cnx"), notAProfile), ProgressHandle.EMPTY));
        assertTrue(TableExporter.export(settings(tsv, profile("b.cnx")), ProgressHandle.EMPTY).isEmpty());

        List<String> csvLines = Files.readAllLines(csv);
        // Quotes and a leading byte order mark are removed, so the check sees only the separator,
        // which follows the target's extension.
        assertTrue(csvLines.get(0).replace("\"", "").replace("\uFEFF", "").startsWith("Type,"), csvLines.get(0));
        // The bad file adds no row, which leaves four non-blank lines.
        assertEquals(4, csvLines.stream().filter(l -> !l.isBlank()).count(), csvLines.toString());
        assertTrue(Files.readAllLines(tsv).get(0).replace("\"", "").replace("\uFEFF", "").startsWith("Type\t"));
    }

    /** The match factor column is the compound's fit quality, not the signal-to-noise ratio of the S/N column. */
    @Test
    void matchFactorsAreNotTheSignalToNoiseRatio() throws Exception
    {
        assertTrue(ReferencePacks.importReferencePacks(null, null, Set.of(600)));
        Compound formate = new FxSupplier<Compound>()
        {
            @Override
            protected Compound compute()
            {
                // Looked up on the FX thread; orElseThrow fails the test if the pack has no
                // Formate.
                return LibraryDatabase.getCompounds().findKeys(LibraryDatabase.getCompoundSets().getProfiledCompoundSet(600), false)
                        .stream().filter(k -> k.getName().equals("Formate")).findFirst().orElseThrow();
            }
        }.evaluate();
        // The path is relative, so it resolves against the working directory of the test run.
        CnxFile sample = CnxFiles.readCnx(Path.of("resources/welcome/profiler.cnx"));
        MetaProfile mp = new MetaProfile();
        mp.setConc(formate, Concentration.ofMmol(1.0));
        Path file = dir.resolve("f.cnx");
        assertTrue(CnxFiles.writeCnx(file, new CnxFile(sample.getDetails(), sample.getSpectrum(), mp)));

        double[] values = new double[2];
        ExportType[] types = {ExportType.MATCHED_FACTORS, ExportType.SNR};
        for (int i = 0; i < 2; i++)
        {
            // The file is named after the export type, so the two runs don't overwrite each other.
            Path csv = dir.resolve(types[i] + ".csv");
            BatchExportSettings s = settings(csv, file);
            s.setExportType(types[i]);
            assertTrue(TableExporter.export(s, ProgressHandle.EMPTY).isEmpty());
            String row = Files.readAllLines(csv).stream().filter(l -> l.contains("f.cnx")).findFirst().orElseThrow();
            // Takes the text after "f.cnx," (6 characters) and strips quotes and commas. For
            // example, f.cnx,"0.93" gives 0.93.
            values[i] = Double.parseDouble(row.substring(row.indexOf("f.cnx,") + 6).replaceAll("[\",]", ""));
        }
        // The two values must differ by more than 0.01.
        assertNotEquals(values[1], values[0], 0.01);
    }

    @Test
    void unwritableTargetGivesNull()
    {
        // The parent directory doesn't exist, so the target can't be created and export returns
        // null.
        Path target = dir.resolve("missing-dir").resolve("table.csv");
        assertEquals(null, TableExporter.export(settings(target, profile("a.cnx")), ProgressHandle.EMPTY));
    }
}
