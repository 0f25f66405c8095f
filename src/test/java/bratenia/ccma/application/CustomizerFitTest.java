/*
 * Builds a synthetic Bruker experiment, converts it to a .cnx file, and drives the Customizer on
 * it. writeSpectrum simulates a free-induction decay of a doublet and a reference line, then
 * converts it with the bruker1r defaults. One test lays the spectrum under the new compound, drags
 * a region with a real mouse robot, and generates a cluster there. It then checks that the
 * cluster's peaks are listed, perturbs them, runs Optimize Peaks, and steps Undo and Redo. The
 * other test fits a window at the very last data points directly through PeakClusters.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.clustering.PeakClusters;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.converter.base.FormatImportSettings;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.peakfit.GenerateClusterAction;
import bratenia.ccma.peakfit.OptimizePeaksAction;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.DoubleRange;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Customizer as a user builds a compound from a spectrum: a converted spectrum (a doublet at 1.48 ppm,
 * J 7 Hz, lines 1.2 Hz wide, at 600.13 MHz) is laid under the new compound, a cluster is generated on the
 * doublet, its peaks are listed when it is selected, and Optimize Peaks fits them to the spectrum.
 */
class CustomizerFitTest
{
    /**
     * Each doublet line lies HALF_J / MHZ ≈ 0.005832 ppm from CENTER, so the lines sit at about
     * 1.474168 and 1.485832 ppm.
     */
    private static final double MHZ = 600.13, CENTER = 1.48, HALF_J = 3.5, WIDTH_HZ = 1.2;

    /**
     * Shared by both tests; each call to writeSpectrum writes the same paths again.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        StartupTest.start();
    }

    /** A Bruker experiment (fid of 32-bit integers, acqus) with the doublet and a DSS line at 0 ppm. */
    private static Path writeSpectrum() throws Exception
    {
        Path exp = Files.createDirectories(dir.resolve("doublet/1"));
        int n = 65536;   // 0 ppm lies past point 32768
        // A Lorentzian line's width at half height is 1 / (π T2) Hz, so t2 ≈ 0.265 s gives the 1.2
        // Hz width that the fit test checks.
        double sw = 7200.0, carrier = 4.7, t2 = 1.0 / (Math.PI * WIDTH_HZ);
        // Each row is {ppm, amplitude}: the doublet lines have amplitude 3 each and the 0 ppm line
        // has amplitude 2.
        double[][] lines = {{CENTER - HALF_J / MHZ, 3}, {CENTER + HALF_J / MHZ, 3}, {0.0, 2}};
        // n complex points, each a real and an imaginary 4-byte int, give 524288 bytes; ByteBuffer
        // writes big-endian by default.
        ByteBuffer buf = ByteBuffer.allocate(n * 2 * 4);
        for (int i = 0; i < n; i++)
        {
            // At i = 0 the real sum can reach (3 + 3 + 2) × 2e6 = 1.6e7, which fits an int. The
            // large scale keeps the loss from truncating to int small.
            double re = 0, im = 0, decay = 2.0e6 * Math.exp(-i / sw / t2);
            for (double[] line : lines)
            {
                // The offset in Hz is (ppm − carrier) × MHz. For 0 ppm this is about −2820.6 Hz
                // and for 1.48 ppm about −1932.4 Hz, both inside ±sw/2 = ±3600 Hz.
                double phase = 2 * Math.PI * (line[0] - carrier) * MHZ * i / sw;
                re += line[1] * decay * Math.cos(phase);
                im += line[1] * decay * Math.sin(phase);
            }
            buf.putInt((int) re);
            buf.putInt((int) im);
        }
        Files.write(exp.resolve("fid"), buf.array());
        // TD is 2n because the fid holds interleaved real and imaginary values. O1 is the carrier
        // in Hz, 4.7 × 600.13 ≈ 2820.6.
        Files.writeString(exp.resolve("acqus"), String.join("\n", "##TITLE= Parameter file", "##$AQ_mod= 3",
                "##$TD= " + 2 * n, "##$SW_h= " + sw, "##$SFO1= " + MHZ, "##$O1= " + carrier * MHZ, "##$BYTORDA= 1",
                "##$DTYPA= 0", "##$DIGMOD= 0", "##$NS= 16", "##$TE= 298.0", "##$PULPROG= <zg30>", "##$D= (0..3)", "0 1.5 0 0", "##END=", ""),
                StandardCharsets.ISO_8859_1);
        Path cnx = dir.resolve("doublet.cnx");
        // With fid false, readDefaults gives no baseline correction, AUTO zero-fill and no
        // auto-phasing, so the simulated phase is kept.
        assertTrue(CnxFiles.writeCnx(cnx, NmrConverter.convert(exp.resolve("fid"),
                new FormatImportSettings("bruker1r", false).readDefaults()).getSpectrum()));
        return cnx;
    }

    @Test
    void clusterGeneratedOnALaidSpectrumIsListedAndFitted() throws Exception
    {
        Path cnx = writeSpectrum();
        StartupTest.open(LauncherService.getInstance().getActions().customizerAction, ModuleId.CUSTOMIZER);
        CustomizerController customizer = (CustomizerController) LauncherService.getInstance().getModules(ModuleId.CUSTOMIZER).get(0);
        OverlayLinesCustomizer store = customizer.getDocumentStore();
        // Dismisses whichever startup dialog appears first, No or OK, with 60 as the wait limit.
        StartupTest.waitFor(() -> StartupTest.clickButton(MessageDialog.noButtonName) || StartupTest.clickButton(MessageDialog.okButtonName), 60);
        StartupTest.waitFor(() -> store.getDataset() != null, 60);
        Compound compound = store.getDataset();

        // invokeAndWait returns only after the overlay task has run, so the frequency dialog it
        // raises can be answered next.
        customizer.getLifecycleRegistry().invokeAndWait(new SpectrumOverlayTask(customizer, cnx));
        // a new compound is at 800 MHz: the laid spectrum's frequency differs, and No keeps the compound as it is
        StartupTest.waitFor(() -> StartupTest.clickButton(MessageDialog.noButtonName), 60);
        assertEquals(1, store.overlays().size());
        assertTrue(store.getLegend().hasChildren(OverlayCommand.OVERLAY_CATEGORY), "the laid spectrum is in the legend");

        // Select Regions, then a drag on the graph by the mouse leaves a selected region.
        StartupTest.onFx(() -> store.setRegionMode(true));
        Point2D[] at = new Point2D[1];
        StartupTest.onFx(() -> {
            Rectangle2D b = customizer.getGraphCanvas().getContentBounds();
            // The point is 40% across the graph's content and halfway down, in screen coordinates,
            // because Robot moves the real pointer.
            at[0] = customizer.getGraphCanvas().localToScreen(b.getMinX() + b.getWidth() * 0.4, b.getMinY() + b.getHeight() / 2);
        });
        StartupTest.onFx(() -> new Robot().mouseMove(at[0]));
        StartupTest.onFx(() -> new Robot().mousePress(MouseButton.PRIMARY));
        // Six moves of 10 pixels with 100 ms pauses make a 60-pixel drag, so it is seen as a drag
        // and not a click.
        for (int dx = 10; dx <= 60; dx += 10)
        {
            Thread.sleep(100);
            Point2D to = at[0].add(dx, 0);
            StartupTest.onFx(() -> new Robot().mouseMove(to));
        }
        StartupTest.onFx(() -> new Robot().mouseRelease(MouseButton.PRIMARY));
        Thread.sleep(500);
        // An empty FX step runs after the events the release queued, so the check below reads
        // their result.
        StartupTest.onFx(() -> {});
        assertTrue(store.selectedRegionIn(Unit.PTS) != null && !store.isRegionMode(), "the dragged region is kept");

        StartupTest.onFx(() -> {
            store.setLeftItem(OverlayLinesCustomizer.SelectionMode2.CLUSTER);
            // The region runs 0.02 ppm either side of CENTER, 1.46 to 1.50 ppm, and covers both
            // doublet lines.
            store.setSelectedRegion(new DoubleRange(CENTER + 0.02, CENTER - 0.02), Unit.PPM);
        });
        customizer.execute(new GenerateClusterAction(customizer));
        // If the OK of an error dialog is clicked instead, no cluster exists and the assertion
        // below fails with its message.
        StartupTest.waitFor(() -> compound.getClusterCount() == 1 || StartupTest.clickButton(MessageDialog.okButtonName), 60);   // Region Too Wide
        StartupTest.onFx(() -> {});   // the cluster and its peaks are added in one FX step: read them after it
        assertEquals(1, compound.getClusterCount(), "a region of 0.04 ppm is not too wide");
        int peaks = compound.getPeakCount(0);
        assertTrue(peaks >= 2, "peaks generated: " + peaks);

        Set<CellIndex> cells = new TreeSet<>();
        for (int p = 0; p < peaks; p++) cells.add(new CellIndex(0, p));
        // Starts at −1, so a missing peak list fails the comparison instead of matching a count.
        AtomicInteger listed = new AtomicInteger(-1);
        StartupTest.onFx(() -> store.setSelection(Set.of(0), cells));
        StartupTest.onFx(() -> {
            // Only a list whose first item is a CellIndex is taken as the peak list; its size is
            // the number of peaks shown.
            for (Node node : customizer.getWindow().getScene().getRoot().lookupAll(".list-view"))
                if (node instanceof ListView<?> list && !list.getItems().isEmpty() && list.getItems().get(0) instanceof CellIndex)
                    listed.set(list.getItems().size());
        });
        assertEquals(peaks, listed.get(), "the peak list shows the selected cluster's peaks");

        // Moved off and widened, the peaks are fitted back to the doublet, below the cluster's window, which the fit
        // widens to take the centre in.
        StartupTest.onFx(() -> {
            for (CellIndex cell : cells)
            {
                // Every peak moves 0.002 ppm up and gets width 1.0, so the fit has to move and
                // narrow them back.
                compound.setCenterExpression(cell, Expression.fromNumber(compound.positionValue(cell) + 0.002));
                compound.setWidthExpression(cell, Expression.fromNumber(1.0));
            }
            // The window's lower end sits 0.001 ppm under the moved centre, so a centre fitted
            // about 0.002 ppm lower falls below the window.
            compound.setLowerBoundExpression(0, Expression.fromNumber(compound.getPeakValue(0) - 0.001));
            compound.setUpperBoundExpression(0, Expression.fromNumber(compound.getPeakValue(0) + 0.02));
        });
        // The window and positions before the fit, kept to check that Undo restores them exactly.
        DoubleRange window = compound.getPeakBounds(0);
        double[] before = new double[peaks];
        for (int p = 0; p < peaks; p++) before[p] = compound.positionValue(0, p);
        customizer.getLifecycleRegistry().invokeAndWait(new OptimizePeaksAction(customizer));
        Spectrum2 spectrum = store.overlays().getSpectrum(store.overlays().ids().first());
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (int p = 0; p < peaks; p++)
        {
            low = Math.min(low, compound.positionValue(0, p));
            high = Math.max(high, compound.positionValue(0, p));
            // The fitted width, converted to Hz through the spectrum's getPpsw and getPtsPerHz,
            // must be within 0.1 of the simulated 1.2 Hz.
            assertEquals(WIDTH_HZ, compound.widthValue(0, p) * spectrum.getPpsw() / spectrum.getPtsPerHz(), 0.1);
        }
        // The tolerance of 0.0005 ppm is about 0.3 Hz at 600.13 MHz.
        assertEquals(CENTER - HALF_J / MHZ, low, 0.0005);
        assertEquals(CENTER + HALF_J / MHZ, high, 0.0005);
        // The fit widened the window so that its lower end is exactly the new centre.
        assertEquals(compound.getPeakValue(0), compound.getPeakBounds(0).lowerValue(), 1e-9);

        // Undo puts each peak and the window back as they were, Redo sets the fit again.
        customizer.getLifecycleRegistry().undo();
        assertEquals(peaks, compound.getPeakCount(0));
        assertEquals(window, compound.getPeakBounds(0));
        for (int p = 0; p < peaks; p++)
        {
            assertEquals(before[p], compound.positionValue(0, p), 1e-9);
            // Undo also brings back the width of 1.0 set before the fit.
            assertEquals(1.0, compound.widthValue(0, p), 1e-9);
        }
        customizer.getLifecycleRegistry().redo();
        double redone = Double.MAX_VALUE;
        for (int p = 0; p < peaks; p++) redone = Math.min(redone, compound.positionValue(0, p));
        // Redo gives back exactly the fitted lowest position, to within 1e-9.
        assertEquals(low, redone, 1e-9);
        assertEquals(compound.getPeakValue(0), compound.getPeakBounds(0).lowerValue(), 1e-9);
    }

    /** A window at the spectrum's last points, whose edge falls half a point past the data, is fitted like any other. */
    @Test
    void refiningAWindowAtTheSpectrumEdgeFitsItsPeak() throws Exception
    {
        Spectrum2 spectrum = new Spectrum2(CnxFiles.readSpectrum(writeSpectrum()));
        spectrum.prepare(false, true);
        double[] data = spectrum.getData();
        int n = data.length;
        // Point n − 0.5 is half a point past the last index n − 1, so the window's edge lies
        // outside the data.
        DoubleRange window = new DoubleRange(spectrum.convert(Unit.PTS, Unit.PPM, n - 0.5), spectrum.convert(Unit.PTS, Unit.PPM, n - 60.0));
        // The seed peak sits 30 points from the end with its height clamped to zero or more, so a
        // negative data value never makes a negative amplitude.
        List<Peak> seed = List.of(Peak.of(Math.max(0, data[n - 30]), n - 30, spectrum.getStandardWidth()));

        List<Peak> fit = PeakClusters.refineClusters(spectrum, data, window, seed, null, null);
        // A null result would mean the edge window could not be fitted.
        assertNotNull(fit, "the fit of a window at the edge");
        assertEquals(1, fit.size());
    }
}
