/*
 * Exercises the batch convert, batch export and batch process tasks, the trace export and the
 * JCAMP-DX writer against real files in a per-test temporary folder. Each task gets a wizard model
 * built by reflection and runs on the test thread, while a helper thread clicks the results dialog
 * and hands back its text for the assertions. One processor module is started before any test and
 * shared by all of them. Inputs are either synthetic (a generated Bruker FID, a single-peak
 * spectrum) or copies of the bundled welcome spectrum, so the original resource is never changed.
 * Batch-process tests initialize the library database before running.
 */
package bratenia.ccma.batch;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.batchwizard.BatchSettings;
import bratenia.ccma.batchwizard.BatchWizard;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.converter.base.FormatImportSettings;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.experiment.PhMeasurement;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.f.a.a.b.export.ExportTraceCommand;
import bratenia.ccma.f.batchconv.wizard.BatchConversionModel;
import bratenia.ccma.f.batchexport.BatchExportModel;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import static bratenia.ccma.processor.TestProcessor.onFx;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.ui.wizard.StepNavigator;
import bratenia.utils.range.DoubleRange;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.text.Text;
import javafx.stage.Window;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Processor's batch convert, batch process and batch export tasks (refused to the evaluation edition by their wizards, so the
 * tasks are run here with the model their wizards fill), the trace export and the JCAMP-DX writer; the batch process
 * wizard's pH page reads the chosen pH file.
 */
class BatchTasksTest
{
    /**
     * Each test gets its own empty folder, so outputs such as a.jdx or the copied .cnx files never
     * meet those of another test.
     */
    @TempDir
    Path dir;

    /**
     * Every task, command and wizard built by the tests receives this one module.
     */
    private static ProcessorModule processor;

    @BeforeAll
    static void processor() throws Exception
    {
        // Must run before any test, since each one constructs its tasks with this module.
        processor = TestProcessor.start();
    }

    /** Runs the task's work as its wizard would, answering its results dialog; returns the dialog's text. */
    private static String runAndAnswer(Runnable work) throws Exception
    {
        // The future carries the dialog text back and also ends the polling loop, which runs until
        // it is completed, either normally or exceptionally.
        CompletableFuture<String> text = new CompletableFuture<>();
        // The dialog is answered from another thread because work.run() keeps the calling thread
        // busy until the task returns.
        Thread answer = new Thread(() -> {
            while (!text.isDone())
            {
                try
                {
                    // Takes the first showing window with a scene that holds any button. It
                    // gathers every Text node of that window, one per line, and fires only that
                    // first button. If no such window exists, the result is null.
                    String seen = onFx(() -> {
                        for (Window w : Window.getWindows())
                            if (w.isShowing() && w.getScene() != null)
                                for (Node b : w.getScene().getRoot().lookupAll(".button"))
                                {
                                    // The text is collected before fire() is called, while the
                                    // window's content is still in place.
                                    StringBuilder sb = new StringBuilder();
                                    for (Node t : w.getScene().getRoot().lookupAll("Text"))
                                        sb.append(((Text) t).getText()).append('\n');
                                    ((ButtonBase) b).fire();
                                    return sb.toString();
                                }
                        return null;
                    });
                    // A null result means no dialog has appeared yet, so the thread polls again
                    // after 100 ms.
                    if (seen != null) text.complete(seen);
                    else Thread.sleep(100);
                }
                catch (Exception e)
                {
                    // Any failure ends the loop; text.get then rethrows it wrapped in an
                    // ExecutionException.
                    text.completeExceptionally(e);
                }
            }
        });
        // As a daemon, a thread still polling after a timeout cannot keep the JVM alive.
        answer.setDaemon(true);
        answer.start();
        // The task runs to its end on this thread. Afterwards the dialog text is awaited for at
        // most 30 seconds, and a TimeoutException is raised if no dialog was seen.
        work.run();
        return text.get(30, TimeUnit.SECONDS);
    }

    /** Builds a wizard model (package-private constructor and setters) as the wizard's steps fill it. */
    private static <M> M model(Class<M> type, Object... nameValues) throws Exception
    {
        // The model type needs a no-argument constructor, which may be non-public.
        Constructor<M> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        M model = ctor.newInstance();
        // nameValues holds name and value pairs. Every declared one-parameter method of that name
        // receives the value, so overloads are all called. Inherited methods are not searched, and
        // a name that matches nothing is silently skipped.
        for (int i = 0; i < nameValues.length; i += 2)
            for (Method m : type.getDeclaredMethods())
                if (m.getName().equals(nameValues[i]) && m.getParameterCount() == 1)
                {
                    m.setAccessible(true);
                    m.invoke(model, nameValues[i + 1]);
                }
        return model;
    }

    /** A Bruker experiment (one decaying tone); acquisition mode 0 is one the converter refuses. */
    private Path bruker(String name, int aqMod) throws Exception
    {
        // The name may include subfolders such as "s/1"; createDirectories makes the whole chain.
        Path exp = Files.createDirectories(dir.resolve(name));
        int points = 512;
        // 512 complex points, each stored as two 4-byte ints (real, imaginary), make 4096 bytes.
        ByteBuffer buf = ByteBuffer.allocate(points * 2 * 4);
        for (int i = 0; i < points; i++)
        {
            // The tone advances 0.13 cycle per point and decays with a time constant of 100
            // points; at i = 100 its amplitude is 1e6·e⁻¹ ≈ 367879.
            double a = 2 * Math.PI * 0.13 * i, e = 1.0e6 * Math.exp(-i / 100.0);
            // ByteBuffer writes big-endian unless told otherwise.
            buf.putInt((int) (e * Math.cos(a))).putInt((int) (e * Math.sin(a)));
        }
        Files.write(exp.resolve("fid"), buf.array());
        // TD counts real and imaginary values separately, so 512 points give 1024.
        Files.writeString(exp.resolve("acqus"), String.join("\n", "##TITLE= Parameter file", "##$AQ_mod= " + aqMod,
                "##$TD= " + (points * 2), "##$SW_h= 1200.5", "##$SFO1= 60.03", "##$O1= 280.0", "##$BYTORDA= 1",
                "##$DTYPA= 0", "##$DIGMOD= 0", "##$NS= 16", "##$TE= 298.0", "##$PULPROG= <zg30>", "##$D= (0..3)", "0 1.5 0 0", "##END=", ""),
                StandardCharsets.ISO_8859_1);
        // The fid file itself is returned, not its experiment folder.
        return exp.resolve("fid");
    }

    /**
     * A 256-point Lorentzian of height 1000 and half-width 3 points is centred at index 100 (index
     * 103 gives 1000/(1+1) = 500), and index 100 is then overwritten with peak. Any peak above
     * 1000 therefore becomes the spectrum's maximum.
     */
    private static Spectrum2 spectrum(double peak)
    {
        Spectrum2 sp = Spectrum2.forRange(400, new DoubleRange(0, 10));
        sp.setFreqDomainSize(256);
        double[] data = new double[256];
        for (int i = 0; i < data.length; i++) data[i] = 1000.0 / (1 + Math.pow((i - 100) / 3.0, 2));
        data[100] = peak;
        sp.setFrequencyData(data);
        sp.setNumTransients(16);
        sp.setTemperature(298.0);
        sp.setFirstDelay(1.0);
        sp.setConversionDate(System.currentTimeMillis());
        return sp;
    }

    @Test
    void batchConvertReportsTheInputThatFailedToConvert() throws Exception
    {
        assertFalse(Activation.getInstance().isProcessorBatchImport());   // the wizard is refused: that stays
        // Only the second experiment uses the refused acquisition mode 0, so exactly one of the
        // two inputs should fail.
        Path good = bruker("s/1", 3), broken = bruker("s/2", 0);
        ConversionSettings settings = new FormatImportSettings("bruker1r", false).readDefaults();
        // With output next to the source, the converted file lands where InPlaceOutputPathMapper
        // maps the input, which is where the final assertion reads it.
        BatchConversionModel model = model(BatchConversionModel.class, "setChosenFiles", new Path[] { dir },
                "setSourceSpectraMap", Map.of(FileType.BRUKER_FID, List.of(good, broken)),
                "setFileType", FileType.BRUKER_FID, "setConversion", settings, "setOutputNextToSource", true);

        String summary = runAndAnswer(() -> new BatchConvertTask(processor).runTask(model, ProgressHandle.EMPTY));

        assertTrue(summary.contains("1 of 2 spectra were converted"), summary);
        // A non-null read shows that the good input was converted and written in place.
        assertNotNull(CnxFiles.readCnx(new BatchConvertTask.InPlaceOutputPathMapper().mapOutput(good)));
    }

    @Test
    void batchExportWritesIntoTheChosenFolder() throws Exception
    {
        Path source = dir.resolve("in/a.cnx"), out = Files.createDirectories(dir.resolve("out"));
        Files.createDirectories(source.getParent());
        // writeCnx reports success as a boolean, and the test stops here if writing failed.
        assertTrue(CnxFiles.writeCnx(source, new CnxFile(new CnxDetails(), spectrum(1000), new MetaProfile())));
        // Output next to the source is turned off, so the export must go to out and never into in,
        // as the two assertions check.
        BatchExportModel model = model(BatchExportModel.class, "setCnxFiles", Set.of(source),
                "setOutputNextToSrc", false, "setOutputDir", out);

        String summary = runAndAnswer(() -> new BatchExportTask(processor, BatchExportTask.ExportFormat.JCAMP)
                .runTask(model, ProgressHandle.EMPTY));

        // The exported name keeps the source's base name with a .jdx extension.
        assertTrue(Files.exists(out.resolve("a.jdx")), summary);
        assertFalse(Files.exists(dir.resolve("in/a.jdx")));
    }

    @Test
    void textTraceExportKeepsEveryPoint() throws Exception
    {
        Path csv = dir.resolve("trace.txt");
        ExportOptions options = new ExportOptions(ExportOptions.ExportFormat.CSV, ExportOptions.AxisUnit.PTS,
                ExportOptions.IntensityMode.STD);
        // With a points axis, each of the 256 points gives one line and there is no header; x is
        // the point index written as a double, so the last line starts with "255.0,".
        new ExportTraceCommand(processor, spectrum(1000), csv, false, options).run();

        List<String> lines = Files.readAllLines(csv);
        assertEquals(256, lines.size());
        assertTrue(lines.get(255).startsWith("255.0,"), lines.get(255));
    }

    @Test
    void traceExportKeepsItsOptionsWhenOthersAreMade() throws Exception
    {
        Path csv = dir.resolve("own.txt");
        ExportOptions options = new ExportOptions(ExportOptions.ExportFormat.CSV, ExportOptions.AxisUnit.PTS,
                ExportOptions.IntensityMode.STD);
        // This second instance is only built, never passed on; the assertion shows the command
        // still writes with the first one's CSV and points settings.
        new ExportOptions();   // as the Processor's Export Trace action makes its own (binary, ppm)
        new ExportTraceCommand(processor, spectrum(1000), csv, false, options).run();

        assertTrue(Files.readAllLines(csv).get(255).startsWith("255.0,"), "the text trace in points");
    }

    @Test
    void standardIntensityTraceReadsTheCsiAtItsConcentration() throws Exception
    {
        Path csv = dir.resolve("std.txt");
        // The welcome spectrum is read through a path relative to the working directory.
        Spectrum2 sp = new Spectrum2(CnxFiles.readSpectrum(Path.of("resources/welcome/processor.cnx")));
        sp.configure(false, true);
        new ExportTraceCommand(processor, sp, csv, false, new ExportOptions(ExportOptions.ExportFormat.CSV,
                ExportOptions.AxisUnit.PPM, ExportOptions.IntensityMode.STD)).run();

        // Rows within ±0.05 ppm of zero are kept and the largest intensity among them is taken;
        // getAsDouble throws if no row falls in that window.
        double csi = Files.readAllLines(csv).stream().map(l -> l.split(","))
                .filter(xy -> Math.abs(Double.parseDouble(xy[0])) < 0.05).mapToDouble(xy -> Double.parseDouble(xy[1])).max().getAsDouble();
        assertEquals(0.5, csi, 0.01, "the CSI peak of 0.5 mM, in standardized intensity");
    }

    @Test
    void batchAutoCalibrationGivesTheCsiTheFittedHeightPositionAndWidth() throws Exception
    {
        assertFalse(Activation.getInstance().isProcessorBatchProcess());   // the wizard is refused: that stays
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());   // the batch refreshes the file's profiles
        Path cnx = Files.copy(Path.of("resources/welcome/processor.cnx"), dir.resolve("processor.cnx"));
        Spectrum2 before = new Spectrum2(CnxFiles.readSpectrum(cnx));
        before.update(true, true);
        // As the assertions below read it, fit[0] is the height, fit[1] the position and fit[2]
        // the width.
        double[] fit = PhaseFitter.fitPhaseWithHint(before, Double.NaN);   // as the Processor's Find CSI reads it
        // Only the third argument is set here. In the later tests the sixth carries a width in Hz
        // and the fourth a ppm shift.
        Constructor<BatchSettings.CsiSettings> csi = BatchSettings.CsiSettings.class.getDeclaredConstructor(RefCsi.class,
                Double.class, Boolean.class, Double.class, Double.class, Double.class, boolean.class);
        csi.setAccessible(true);
        BatchSettings settings = model(BatchSettings.class, "setCnxFiles", Set.of(cnx), "setProcessingSteps",
                List.of(BatchSettings.Step.CHANGE_CSI), "setCsiSettings", csi.newInstance(null, null, true, null, null, null, false));

        String summary = runAndAnswer(() -> new BatchProcessCommand(processor).runTask(settings, ProgressHandle.EMPTY));

        Spectrum2 after = new Spectrum2(CnxFiles.readSpectrum(cnx));
        CalibrationPeak peak = after.getCsi();
        // Height is compared with a relative tolerance of 1e-6·height, while position and width
        // use an absolute 1e-6.
        assertEquals(fit[0], peak.getHeight(), 1e-6 * fit[0], summary);
        assertEquals(fit[1], peak.getPosition(), 1e-6);
        assertEquals(fit[2], peak.getWidth(), 1e-6);
        after.update(true, true);
        // The intensity at the rounded CSI position, divided by points per SI, must match the
        // compound's value within 2%.
        assertEquals(peak.getCompound().getValue(), after.getFrequencyData()[(int) Math.round(peak.getPosition())] / after.getPtsPerSi(),
                0.02 * peak.getCompound().getValue(), "the DSS at its concentration, in standardized intensity");
    }

    @Test
    void batchShimCorrectionTakesTheTargetLineWidthInHz() throws Exception
    {
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());   // the batch refreshes the file's profiles
        Path cnx = Files.copy(Path.of("resources/welcome/processor.cnx"), dir.resolve("shim.cnx"));
        // The 1.2 is passed as a plain number; the assertion below shows it is read as Hz.
        BatchSettings settings = model(BatchSettings.class, "setCnxFiles", Set.of(cnx), "setProcessingSteps",
                List.of(BatchSettings.Step.AUTO_SHIM_CORRECTION), "setAutoShimCorrection", 1.2);

        String summary = runAndAnswer(() -> new BatchProcessCommand(processor).runTask(settings, ProgressHandle.EMPTY));

        Spectrum2 after = new Spectrum2(CnxFiles.readSpectrum(cnx));
        // If no ShimCorrection is in the effect history, the test fails with the dialog text as
        // its message.
        ShimCorrection shim = (ShimCorrection) after.getEffectHistory().stream().filter(e -> e instanceof ShimCorrection)
                .findFirst().orElseThrow(() -> new AssertionError(summary));
        assertEquals(after.convertSpan(Unit.HZ, Unit.PTS, 1.2), shim.getPeakWidth(), 1e-9, "the 1.2 Hz target line width, in points");
    }

    @Test
    void batchCsiStepSetsTheWidthGivenInHz() throws Exception
    {
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());   // the batch refreshes the file's profiles
        Path cnx = Files.copy(Path.of("resources/welcome/processor.cnx"), dir.resolve("width.cnx"));
        Constructor<BatchSettings.CsiSettings> csi = BatchSettings.CsiSettings.class.getDeclaredConstructor(RefCsi.class,
                Double.class, Boolean.class, Double.class, Double.class, Double.class, boolean.class);
        csi.setAccessible(true);
        BatchSettings settings = model(BatchSettings.class, "setCnxFiles", Set.of(cnx), "setProcessingSteps",
                List.of(BatchSettings.Step.CHANGE_CSI), "setCsiSettings", csi.newInstance(null, null, false, null, null, 2.0, false));

        String summary = runAndAnswer(() -> new BatchProcessCommand(processor).runTask(settings, ProgressHandle.EMPTY));

        Spectrum2 after = new Spectrum2(CnxFiles.readSpectrum(cnx));
        // The stored width is in points and is converted back to Hz for the comparison.
        assertEquals(2.0, after.convertSpan(Unit.PTS, Unit.HZ, after.getCsi().getWidth()), 1e-6, summary);
    }

    @Test
    void batchCsiStepMovesTheCsiToTheLocationGivenInPpm() throws Exception
    {
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());   // the batch refreshes the file's profiles
        Path cnx = Files.copy(Path.of("resources/welcome/processor.cnx"), dir.resolve("location.cnx"));
        Spectrum2 before = new Spectrum2(CnxFiles.readSpectrum(cnx));
        Constructor<BatchSettings.CsiSettings> csi = BatchSettings.CsiSettings.class.getDeclaredConstructor(RefCsi.class,
                Double.class, Boolean.class, Double.class, Double.class, Double.class, boolean.class);
        csi.setAccessible(true);
        BatchSettings settings = model(BatchSettings.class, "setCnxFiles", Set.of(cnx), "setProcessingSteps",
                List.of(BatchSettings.Step.CHANGE_CSI), "setCsiSettings", csi.newInstance(null, null, false, 0.02, null, null, false));

        String summary = runAndAnswer(() -> new BatchProcessCommand(processor).runTask(settings, ProgressHandle.EMPTY));

        // Expected position = old position minus 0.02 ppm expressed in points, so a positive ppm
        // value lowers the point index.
        double moved = before.getCsi().getPosition() - before.convertSpan(Unit.PPM, Unit.PTS, 0.02);
        assertEquals(moved, new Spectrum2(CnxFiles.readSpectrum(cnx)).getCsi().getPosition(), 1e-6, summary);
    }

    @Test
    void jcampMaxYIsTheSpectrumsMaximum() throws Exception
    {
        StringWriter jcamp = new StringWriter();
        // The 5e9 peak at index 100 exceeds the Lorentzian's 1000 everywhere else. MAXY must
        // therefore be 5e9, written as a plain integer rather than in exponent form.
        JcampExporter.writeJcamp(jcamp, spectrum(5.0e9), dir.resolve("big.cnx"));
        // On failure, up to the first 900 characters of the output are shown.
        assertTrue(jcamp.toString().contains("##MAXY= 5000000000"), jcamp.toString().substring(0, Math.min(900, jcamp.toString().length())));
    }

    @Test
    void phPageReadsTheChosenFile() throws Exception
    {
        // The workbook has a header row (Name, pH) and one data row mapping "a" to 7.2.
        Path xlsx = dir.resolve("ph.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx))
        {
            Sheet sheet = book.createSheet();
            Row header = sheet.createRow(0), row = sheet.createRow(1);
            header.createCell(0).setCellValue("Name");
            header.createCell(1).setCellValue("pH");
            row.createCell(0).setCellValue("a");
            row.createCell(1).setCellValue(7.2);
            book.write(out);
        }
        BatchWizard wizard = new BatchWizard(processor);
        // getStep and the page's fileChooser field are private, so both are opened by reflection.
        // The page is found by its step id "pHSettingsStep".
        Method step = StepNavigator.class.getDeclaredMethod("getStep", String.class);
        Field chooser = Class.forName("bratenia.ccma.batchwizard.PhSettingsStep").getDeclaredField("fileChooser");
        step.setAccessible(true);
        chooser.setAccessible(true);
        FileField field = (FileField) chooser.get(step.invoke(wizard.getStepper(), "pHSettingsStep"));

        onFx(() -> {   // the user picks the pH file in the page's file field
            // The path is added and an ActionEvent is fired on the field itself, as happens when a
            // user picks a file.
            field.getSelectedPaths().add(xlsx);
            field.fireEvent(new ActionEvent(field, field));
            return null;
        });
        // The file is read asynchronously, so this polls up to 200 × 50 ms (10 s) until the
        // parameters are no longer null.
        for (int i = 0; i < 200 && wizard.getModel().getPhSettings().getParameters() == null; i++)
            Thread.sleep(50);
        // One row gives a single entry: the name mapped to a measurement with pH 7.2 and null for
        // the second value.
        assertEquals(Map.of("a", new PhMeasurement(new PhValue(7.2), null)), wizard.getModel().getPhSettings().getParameters());
    }
}
