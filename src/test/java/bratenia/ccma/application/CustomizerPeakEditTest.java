package bratenia.ccma.application;

import bratenia.ccma.adjust.AdjustPeakCentersCommand;
import bratenia.ccma.adjust.AdjustPeakAmplitudesCommand;
import bratenia.ccma.adjust.AutoAdjustCommand;
import bratenia.ccma.adjust.TransformAction;
import bratenia.ccma.a.c.c.cursor.CrosshairClickHandle;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.file.ImportCompoundFileTask;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.peakfit.GenerateClusterAction;
import bratenia.ccma.peakfit.OptimizePeaksAction;
import bratenia.ccma.peakfit.SensitivityUndoTask;
import bratenia.ccma.rangefield.ExpressionField;
import bratenia.ccma.simulation.reader.SpectrumReader;
import bratenia.ccma.undo.AddPeakCommand;
import bratenia.ccma.undo.ManageClusterIdsCommand;
import bratenia.ccma.undo.RemovePeaksCommand;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.range.DoubleRange;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Window;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Customizer, the welcome alanine (a doublet at 1.464 and 1.476 ppm, 1.5 SI, and a quartet at 3.77 ppm): editing
 * the two peaks of the doublet moves and scales both, and pH Sensitivities' Accept sets the centres on the fitted
 * curve; Undo and Redo step each. A drag keeps the transform windows, the Area is the heights times the widths, the
 * drawn spectrum follows an edit, and an import regenerates the heights.
 */
class CustomizerPeakEditTest
{
    @TempDir
    static Path dir;

    private static CustomizerController customizer;
    private static OverlayLinesCustomizer store;

    @BeforeAll
    static void start() throws Exception
    {
        StartupTest.start();
        StartupTest.open(LauncherService.getInstance().getActions().customizerAction, ModuleId.CUSTOMIZER);
        customizer = (CustomizerController) LauncherService.getInstance().getModules(ModuleId.CUSTOMIZER).get(0);
        store = customizer.getDocumentStore();
        StartupTest.waitFor(() -> StartupTest.clickButton(MessageDialog.noButtonName) || StartupTest.clickButton(MessageDialog.okButtonName), 60);
    }

    private static Compound open() throws Exception
    {
        Compound compound = (Compound) new CompoundFormat().read(Path.of("resources/welcome/compound.xcpd"));
        store.setDataset(compound);
        StartupTest.waitFor(() -> store.getSpectrum() != null && store.getDataset() == compound, 60);
        StartupTest.onFx(() -> store.setSelection(Set.of(0), Set.of(new CellIndex(0, 0), new CellIndex(0, 1))));
        return compound;
    }

    /** The dialog's nodes of a type, in the windows other than the Customizer's. */
    private static <T> List<T> inDialogs(Class<T> type)
    {
        List<T> found = new ArrayList<>();
        try
        {
            StartupTest.onFx(() -> {
                for (Window window : Window.getWindows())
                    if (window.isShowing() && window != customizer.getWindow() && window.getScene() != null)
                        for (Node node : window.getScene().getRoot().lookupAll("*"))
                            if (type.isInstance(node)) found.add(type.cast(node));
            });
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** Presses a dialog's button once it is enabled. */
    private static void press(String text) throws Exception
    {
        StartupTest.waitFor(() -> inDialogs(Button.class).stream().anyMatch(b -> text.equals(b.getText()) && !b.isDisabled()), 60);
        Button button = inDialogs(Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
        StartupTest.onFx(button::fire);
    }

    /** The Selection panel's Area, as it shows it. */
    private static String area()
    {
        String[] text = {""};
        try
        {
            StartupTest.onFx(() -> {
                for (Node node : customizer.getWindow().getScene().getRoot().lookupAll(".label"))
                    if (node instanceof Label label && "Area:".equals(label.getText()))
                        for (Node cell : ((GridPane) label.getParent()).getChildren())
                            if (GridPane.getRowIndex(cell) == 3 && GridPane.getColumnIndex(cell) == 1)
                                text[0] = ((Label) cell).getText();
            });
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return text[0];
    }

    private static void assertDoublet(Compound compound, double low, double high, double height)
    {
        assertEquals(low, compound.positionValue(0, 0), 1e-6);
        assertEquals(high, compound.positionValue(0, 1), 1e-6);
        assertEquals(height, compound.heightValue(0, 0), 1e-3);
        assertEquals(height, compound.heightValue(0, 1), 1e-3);
    }

    @Test
    void editingTwoPeaksMovesAndScalesBoth() throws Exception
    {
        Compound compound = open();
        customizer.execute(new AutoAdjustCommand(customizer));
        StartupTest.waitFor(() -> inDialogs(ExpressionField.class).size() == 3, 60);
        List<ExpressionField> fields = inDialogs(ExpressionField.class);   // the group's centre, amplitude, width
        StartupTest.onFx(() -> {
            fields.get(0).setText("1.5");
            fields.get(1).setText(Double.toString(fields.get(1).parseText().evaluateConstant() / 2));
        });
        press(MessageDialog.okButtonName);
        StartupTest.waitFor(() -> Math.abs(compound.heightValue(0, 1) - 0.75) < 1e-3, 60);
        assertDoublet(compound, 1.494, 1.506, 0.75);

        for (int i = 0; i < 3; i++) customizer.getLifecycleRegistry().undo();   // width, amplitude, centre
        assertDoublet(compound, 1.464, 1.476, 1.5);
        for (int i = 0; i < 3; i++) customizer.getLifecycleRegistry().redo();
        assertDoublet(compound, 1.494, 1.506, 0.75);
    }

    @Test
    void phSensitivitiesAcceptSetsTheCentresOnTheCurve() throws Exception
    {
        // Data points: the compound at pH 4, 7 and 10, its centres moved by +0.04, +0.02 and -0.04 ppm.
        double[] ph = {4, 7, 10}, shift = {0.04, 0.02, -0.04};
        for (int k = 0; k < 3; k++)
            writePoint(dir.resolve("ph" + k + ".xcpd"), ph[k], shift[k]);
        Compound compound = open();
        assertEquals(7.0, store.getSpectrum().getPh().getValue(), 1e-9);

        FileField files = openDataPoints();
        choose(files, dir);
        press(MessageDialog.okButtonName);
        press("Optimize");
        press("Accept");
        StartupTest.waitFor(() -> Math.abs(compound.positionValue(0, 0) - 1.464) > 0.01, 60);
        assertDoublet(compound, 1.484, 1.496, 1.5);     // on the curve through the pH 7 point, heights kept
        assertTrue(SpectrumUtils.hasPhaseOnly(compound, 0), "the navigator marks the cluster pH sensitive");

        customizer.getLifecycleRegistry().undo();
        assertDoublet(compound, 1.464, 1.476, 1.5);
        customizer.getLifecycleRegistry().redo();
        assertDoublet(compound, 1.484, 1.496, 1.5);
    }

    /** The welcome alanine at one pH, its centres moved by the shift, written as the file. */
    private static void writePoint(Path file, double ph, double shift) throws Exception
    {
        Compound point = (Compound) new CompoundFormat().read(Path.of("resources/welcome/compound.xcpd"));
        point.setRange(new DoubleRange(ph, ph));
        for (int c = 0; c < point.getClusterCount(); c++)
            for (int p = 0; p < point.getPeakCount(c); p++)
                point.setCenterExpression(new CellIndex(c, p), Expression.fromNumber(point.positionValue(c, p) + shift));
        Files.createDirectories(file.getParent());
        assertTrue(new CompoundFormat().export(point, file));
    }

    /** Opens pH Sensitivities and its Data Points dialog; gives the dialog's file field. */
    private static FileField openDataPoints() throws Exception
    {
        customizer.execute(new SensitivityUndoTask(customizer));
        press("Data Points...");
        StartupTest.waitFor(() -> inDialogs(FileField.class).size() == 1, 60);
        return inDialogs(FileField.class).get(0);
    }

    /** Adds the folder to the file field's selection, as Choose a Folder does. */
    private static void choose(FileField files, Path folder) throws Exception
    {
        StartupTest.onFx(() -> {
            files.getPathsSnapshot().clear();
            files.getPathsSnapshot().add(folder);
            files.getSelectedPaths().add(folder);
            Event.fireEvent(files, new ActionEvent());
        });
    }

    /**
     * pH Data Points: a folder whose second file has no single pH is refused, and the data point of its first file
     * is not counted or used with a folder chosen after it.
     */
    @Test
    void phDataPointsOfARefusedFolderAreNotKept(@TempDir Path points) throws Exception
    {
        for (double ph : new double[] {4, 7, 10})
            writePoint(points.resolve("a/ph" + (int) ph + ".xcpd"), ph, 0);
        writePoint(points.resolve("b/1.xcpd"), 12, 0);
        Files.copy(Path.of("resources/welcome/compound.xcpd"), points.resolve("b/2.xcpd"));   // valid from pH 0 to 14
        writePoint(points.resolve("c/ph13.xcpd"), 13, 0);
        open();

        FileField files = openDataPoints();
        choose(files, points.resolve("a"));
        StartupTest.waitFor(() -> status().equals("3 compound files are chosen."), 60);
        choose(files, points.resolve("b"));
        pressInTheDialogShowing("has no valid pH value", MessageDialog.okButtonName);
        StartupTest.waitFor(() -> files.getSelectedPaths().size() == 1, 60);   // the refused folder is taken off
        Thread.sleep(1000);   // and the status follows
        String afterRefused = status();
        choose(files, points.resolve("c"));
        StartupTest.waitFor(() -> !status().equals(afterRefused), 60);
        String afterNext = status();
        pressInTheDialogShowing(" chosen.", "Cancel");
        press("Cancel");
        assertEquals("3 compound files are chosen.", afterRefused);
        assertEquals("4 compound files are chosen.", afterNext, "pH 4, 7, 10 and 13");
    }

    /** Presses the button of the dialog that shows the text, once it shows. */
    private static void pressInTheDialogShowing(String text, String button) throws Exception
    {
        StartupTest.waitFor(() -> inDialogs(Text.class).stream().anyMatch(t -> t.getText() != null && t.getText().contains(text)), 60);
        StartupTest.onFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookupAll("*").stream()
                        .anyMatch(n -> n instanceof Text t && t.getText() != null && t.getText().contains(text)))
                .flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                .filter(n -> n instanceof Button b && button.equals(b.getText())).map(Button.class::cast)
                .findFirst().get().fire());   // fired once the windows are looked through, as it closes one
    }

    /** The Data Points dialog's status line. */
    private static String status()
    {
        return inDialogs(Label.class).stream().map(Label::getText).filter(t -> t != null && t.endsWith(" chosen.")).findFirst().orElse("");
    }

    /** The same in a locale that writes decimal commas: the curve's expressions are still written with points. */
    @Test
    void phSensitivitiesAcceptSetsTheCentresInACommaLocale() throws Exception
    {
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try
        {
            phSensitivitiesAcceptSetsTheCentresOnTheCurve();
        }
        finally
        {
            Locale.setDefault(was);
        }
    }

    /** pH Sensitivities' legend gives the transform window's step as the spectrum's pH uncertainty. */
    @Test
    void phSensitivitiesLegendGivesThePhUncertaintyAsTheStep() throws Exception
    {
        open();
        store.getSpectrum().setPhUncertainty(0.25);
        customizer.execute(new SensitivityUndoTask(customizer));
        StartupTest.waitFor(() -> inDialogs(Label.class).stream().anyMatch(l -> l.getText().startsWith("Transform window")), 60);
        String legend = inDialogs(Label.class).stream().map(Label::getText).filter(t -> t.startsWith("Transform window")).findFirst().get();
        press("Cancel");
        assertEquals("Transform window (step 0.25)", legend);
    }

    /** Manage Cluster IDs lists each cluster by its ID, centre and peaks, and a moved one by its old ID too. */
    @Test
    void manageClusterIdsListsTheClusters() throws Exception
    {
        Compound compound = open();
        customizer.execute(new ManageClusterIdsCommand(customizer));
        StartupTest.waitFor(() -> inDialogs(Label.class).stream().filter(l -> l.getText() != null && l.getText().startsWith("Cluster")).count() == 2, 60);
        @SuppressWarnings("unchecked") ListView<Integer> list = inDialogs(ListView.class).get(0);
        StartupTest.onFx(() -> list.getItems().setAll(1, 0));   // as a drag of the second cluster to the top
        StartupTest.onFx(list::layout);
        List<String> cells = inDialogs(Label.class).stream().map(Label::getText).filter(t -> t != null && t.startsWith("Cluster ")).toList();
        press(MessageDialog.okButtonName);
        StartupTest.waitFor(() -> compound.getPeakCount(0) == 4, 60);
        assertEquals(List.of("Cluster 0: 3.77000 ppm, peaks: 4 (was 1)", "Cluster 1: 1.47000 ppm, peaks: 2 (was 0)"), cells);
    }

    /** Dragging the doublet (as the graph's peak marker does) by 0.01 ppm, within its transform window (ppm around the
     * cluster), moves it by the distance dragged and leaves every window as it was. */
    @Test
    void draggingPeaksInsideTheirWindowKeepsTheWindows() throws Exception
    {
        Compound compound = open();
        List<DoubleRange> windows = List.of(compound.getPeakBounds(0), compound.getPeakBounds(1));
        Spectrum2 spectrum = store.getSpectrum();
        Point2D from = new Point2D(spectrum.convert(Unit.PPM, Unit.PTS, 1.464), 0);
        Point2D to = new Point2D(spectrum.convert(Unit.PPM, Unit.PTS, 1.474), 0);
        customizer.getLifecycleRegistry().invokeAndWait(AdjustPeakCentersCommand.createFromRange(customizer,
                Set.of(new CellIndex(0, 0), new CellIndex(0, 1)), from, to, true));
        assertDoublet(compound, 1.474, 1.486, 1.5);
        assertEquals(windows, List.of(compound.getPeakBounds(0), compound.getPeakBounds(1)));
    }

    /** The Selection panel's Area of the selected doublet is its peaks' heights times their widths, in areas of the
     * spectrum's 1 mM calibration line. */
    @Test
    void areaIsTheHeightsTimesTheWidths() throws Exception
    {
        Compound compound = open();
        StartupTest.waitFor(() -> !area().isEmpty(), 60);
        assertEquals(2 * compound.heightValue(0, 0) * compound.widthValue(0, 0), Double.parseDouble(area()), 1e-3);
    }

    /** A compound imported for a spectrum (ImportCompoundFileTask regenerates it, here for the default 800 MHz) keeps
     * its centres on a spectrum of another line width, where its heights make up for the widths. */
    @Test
    void importRegeneratesHeightsNotCentres()
    {
        Compound compound = (Compound) new CompoundFormat().read(Path.of("resources/welcome/compound.xcpd"));
        compound.setWidthExpression(new CellIndex(0, 0), Expression.fromNumber(2.0));
        SpectrumUtils.regenerateExpressions(Spectrum2.withFrequency(800.0), compound);
        compound.setSpectrum(new Spectrum2(CnxFiles.readSpectrum(Path.of("resources/welcome/overlay.cnx"))));
        assertEquals(1.464, compound.positionValue(0, 0), 1e-9);
        assertEquals(3.0, compound.heightValue(0, 0) * compound.widthValue(0, 0), 1e-6);
    }

    /** Without an overlay the Customizer draws the compound on a spectrum of its own, which follows an edit. */
    @Test
    void spectrumFollowsAnEdit() throws Exception
    {
        open();
        customizer.getLifecycleRegistry().invokeAndWait(AdjustPeakCentersCommand.createFromCenters(customizer,
                Map.<CellIndex, Object>of(new CellIndex(0, 0), 2.494, new CellIndex(0, 1), 2.506)));
        Spectrum2 spectrum = store.getSpectrum();
        double[] data = spectrum.getFrequencyData();
        int top = 0;
        for (int i = 0; i < data.length; i++) if (data[i] > data[top]) top = i;
        assertEquals(2.5, spectrum.convert(Unit.PTS, Unit.PPM, top), 0.01, "tallest line");
    }

    /** The doublet at zero, raised by the height nudge (SliderAction's AdjustPeakAmplitudesCommand.createFromRatios), rises by the nudge. */
    @Test
    void doubletAtZeroRisesByTheNudge() throws Exception
    {
        Compound compound = open();
        Set<CellIndex> doublet = Set.of(new CellIndex(0, 0), new CellIndex(0, 1));
        customizer.getLifecycleRegistry().invokeAndWait(AdjustPeakAmplitudesCommand.createFromAmplitudes(customizer, Map.of(new CellIndex(0, 0), 0.0, new CellIndex(0, 1), 0.0)));
        assertEquals(0.0, compound.heightValue(0, 0), 1e-9);

        customizer.getLifecycleRegistry().invokeAndWait(AdjustPeakAmplitudesCommand.createFromRatios(customizer, SpectrumUtils.normalizedWeights(compound, doublet), 0.5, true));

        assertEquals(0.5, new PeakListBuilder(compound, store.getSpectrum(), doublet, false).getHeight(), 1e-3);   // not the upper limit, 5000
    }

    /** Add Peaks: a click at 2.5 ppm and 0.6 SI (OverlayPane) adds a peak centred there with that amplitude. */
    @Test
    void addPeakTakesTheClickedCentreAndAmplitude() throws Exception
    {
        Compound compound = open();
        customizer.getLifecycleRegistry().invokeAndWait(new AddPeakCommand(customizer, -1, 2.5, 0.6));
        assertEquals(2.5, compound.positionValue(2, 0), 1e-9);
        assertEquals(0.6, compound.heightValue(2, 0), 1e-6);
    }

    /** Add Peaks into the doublet (window 1.45-1.49 ppm) at 1.6123457 ppm moves its centre above the window; the window
     * widens to take the centre in. */
    @Test
    void addingAPeakBeyondTheWindowWidensItOverTheCentre() throws Exception
    {
        Compound compound = open();
        customizer.getLifecycleRegistry().invokeAndWait(new AddPeakCommand(customizer, 0, 1.6123457, 0.6));
        assertTrue(compound.getPeakBounds(0).contains(compound.getPeakValue(0)),
                compound.getPeakBounds(0) + " holds " + compound.getPeakValue(0));
    }

    /** Add Peaks: a click with the shortcut key held (OverlayPane) adds the peak to the selected doublet, one without
     * it a cluster of its own; Undo removes that cluster (the drawn spectrum follows), then the doublet's new peak.
     * Remove Peaks of the whole doublet, and its Undo, put it back beside the quartet. */
    @Test
    void addPeaksWithTheShortcutJoinsTheSelectedClusterAndWholeClustersAreRemovedAndPutBack() throws Exception
    {
        Compound compound = open();
        store.setAddingMode(true);
        Rectangle[] hit = {null};
        StartupTest.onFx(() -> customizer.getWindow().getScene().getRoot().lookupAll("*").stream()
                .filter(CrosshairClickHandle.class::isInstance).flatMap(n -> ((Parent) n).getChildrenUnmodifiable().stream())
                .filter(Rectangle.class::isInstance).forEach(r -> hit[0] = (Rectangle) r));
        for (boolean shortcut : new boolean[] {true, false})
            StartupTest.onFx(() -> {
                Point2D at = hit[0].localToScene(hit[0].getX() + hit[0].getWidth() * (shortcut ? 0.5 : 0.7), hit[0].getY() + hit[0].getHeight() / 4);
                Event.fireEvent(hit[0], new MouseEvent(MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY,
                        1, false, shortcut, false, shortcut, false, false, false, false, false, true, null));
            });
        StartupTest.waitFor(() -> compound.getClusterCount() == 3 && compound.getPeakCount(2) == 1, 60);
        store.setAddingMode(false);
        assertEquals(3, compound.getPeakCount(0));
        int at = (int) Math.round(store.getSpectrum().convert(Unit.PPM, Unit.PTS, compound.positionValue(2, 0)));
        StartupTest.waitFor(() -> store.getSpectrum().getFrequencyData()[at] > 0.1, 60);

        customizer.getLifecycleRegistry().undo();
        StartupTest.waitFor(() -> store.getSpectrum().getFrequencyData()[at] < 0.01, 60);
        customizer.getLifecycleRegistry().undo();
        assertEquals(2, compound.getClusterCount());
        assertDoublet(compound, 1.464, 1.476, 1.5);
        assertTrue(customizer.getLifecycleRegistry().getUndoHistory().getRedoCommand() != null, "the history is kept");

        StartupTest.onFx(() -> store.setSelection(Set.of(0), Set.of(new CellIndex(0, 0), new CellIndex(0, 1))));
        customizer.getLifecycleRegistry().invokeAndWait(RemovePeaksCommand.createAllPeaks(customizer));
        assertEquals(1, compound.getClusterCount());
        customizer.getLifecycleRegistry().undo();   // the doublet back before the quartet, which stays
        assertEquals(2, compound.getClusterCount());
        assertDoublet(compound, 1.464, 1.476, 1.5);
    }

    /** Remove Peaks with no peak selected does nothing, and the history (here an Add Peaks) is kept. */
    @Test
    void removingPeaksWithNoneSelectedKeepsTheHistory() throws Exception
    {
        open();
        customizer.getLifecycleRegistry().invokeAndWait(new AddPeakCommand(customizer, -1, 2.5, 0.6));
        StartupTest.onFx(() -> store.setSelection(Set.of(), Set.of()));
        customizer.getLifecycleRegistry().invokeAndWait(RemovePeaksCommand.createAllPeaks(customizer));
        assertTrue(customizer.getLifecycleRegistry().getUndoHistory().getUndoCommand() instanceof AddPeakCommand, "the history is kept");
    }

    /** Dragging the doublet's window edge at 1.49 ppm to 1.50 ppm in two steps (ClusterRangeLine passes the data
     * points dragged and which end) moves that end of the window (1.45-1.49 ppm) only; one named Undo puts it back. */
    @Test
    void draggingAWindowEdgeMovesThatEnd() throws Exception
    {
        Compound compound = open();
        Spectrum2 spectrum = store.getSpectrum();
        double from = spectrum.convert(Unit.PPM, Unit.PTS, 1.49), to = spectrum.convert(Unit.PPM, Unit.PTS, 1.50);
        boolean atLow = from < spectrum.convert(Unit.PPM, Unit.PTS, 1.45);
        DoubleRange before = compound.getPeakBounds(0);
        customizer.getLifecycleRegistry().invokeAndWait(TransformAction.ofRange(customizer, (to - from) / 2, atLow, true));
        customizer.getLifecycleRegistry().invokeAndWait(TransformAction.ofRange(customizer, (to - from) / 2, atLow, false));
        assertEquals(1.45, compound.getPeakBounds(0).lowerValue(), 1e-4);
        assertEquals(1.50, compound.getPeakBounds(0).upperValue(), 1e-4);

        BackgroundTask<?> step = (BackgroundTask<?>) customizer.getLifecycleRegistry().getUndoHistory().getUndoCommand();
        assertEquals(CustomizerMessages.adjustTransformWindowsUndoMenuName$, step.getUndoName());
        customizer.getLifecycleRegistry().undo();
        assertEquals(before, compound.getPeakBounds(0));
    }

    /** Simulating the alanine (600.13 MHz) at 800 MHz, as the Library Manager's export does, draws the doublet
     * together about its centre (J stays 7.2 Hz) and keeps its heights. */
    @Test
    void simulatingAtAnotherFrequencyMovesTheCentres()
    {
        Compound compound = (Compound) new CompoundFormat().read(Path.of("resources/welcome/compound.xcpd"));
        SpectrumUtils.simulateAtFrequency(compound, 800.0);
        compound.setSpectrum(Spectrum2.withFrequency(800.0));
        double half = 0.006 * 600.13 / 800.0;
        assertDoublet(compound, 1.47 - half, 1.47 + half, 1.5);
    }

    /** File > Import of the welcome simulation in the default environment (ImportCompoundFileTask: SpectrumReader,
     * then the regenerated expressions at 800 MHz) gives a cluster per spin definition: the methyl doublet 7.2 Hz
     * apart about 1.47 ppm, three protons high, at the standard width. */
    @Test
    void importingASimulationGivesItsMultiplets()
    {
        Spectrum2 environment = Spectrum2.withFrequency(800.0);
        Compound compound = new SpectrumReader().readSpectrum(Path.of("resources/welcome/simulation.xss"), environment);
        SpectrumUtils.regenerateExpressions(environment, compound);
        assertEquals(3, compound.getClusterCount());
        assertEquals(1.47 - 3.6 / 800.0, compound.positionValue(0, 0), 1e-6);
        assertEquals(1.47 + 3.6 / 800.0, compound.positionValue(0, 1), 1e-6);
        assertEquals(3.0, compound.heightValue(0, 0) + compound.heightValue(0, 1), 1e-6);
        assertEquals(1.0, compound.widthValue(0, 0), 1e-6);
    }

    /** Optimize Peaks on the quartet generated from overlay.cnx, whose narrow lines are fitted each in a range of its
     * own, keeps the fit (an undo step) rather than reporting that the peaks could not be optimized. */
    @Test
    void optimizingAGeneratedQuartetKeepsTheFit() throws Exception
    {
        Compound compound = open();
        customizer.getLifecycleRegistry().invokeAndWait(new SpectrumOverlayTask(customizer, Path.of("resources/welcome/overlay.cnx")));
        try
        {
            StartupTest.onFx(() -> store.setSelection(Set.of(1), Set.of(new CellIndex(1, 0), new CellIndex(1, 1), new CellIndex(1, 2), new CellIndex(1, 3))));
            customizer.getLifecycleRegistry().invokeAndWait(RemovePeaksCommand.createAllPeaks(customizer));
            StartupTest.onFx(() -> {
                store.setLeftItem(OverlayLinesCustomizer.SelectionMode2.CLUSTER);
                store.setSelectedRegion(new DoubleRange(3.84, 3.70), Unit.PPM);
            });
            customizer.getLifecycleRegistry().invokeAndWait(new GenerateClusterAction(customizer));
            assertEquals(4, compound.getPeakCount(1));
            customizer.execute(new OptimizePeaksAction(customizer));
            StartupTest.waitFor(() -> customizer.getLifecycleRegistry().getUndoHistory().getUndoCommand() instanceof OptimizePeaksAction
                    || StartupTest.clickButton(MessageDialog.okButtonName), 60);   // Optimization Failed
            assertTrue(customizer.getLifecycleRegistry().getUndoHistory().getUndoCommand() instanceof OptimizePeaksAction, "the fit is kept");
        }
        finally
        {
            StartupTest.onFx(() -> store.overlays().removeAll());   // the other tests draw the compound alone
        }
    }

    /** File > Import of an album (.cca) over overlay.cnx (600.13 MHz), as ImportCompoundFileTask runs it: the album
     * holds the alanine methyl cluster at 1.47 ppm (window 1.45-1.49 ppm) with the given J splits, as its template and
     * its one pH level, which the import makes the open compound at the spectrum's frequency. */
    private static Compound importAlbum(String splits) throws Exception
    {
        String cluster = "<pHData pHID='1'><pH>7.0</pH><cluster clusterID='0'><clusterCenterPPM>1.47</clusterCenterPPM>"
                + "<heightAsPercentageOfDSS>1</heightAsPercentageOfDSS><widthAsPercentageOfDSS>1</widthAsPercentageOfDSS>"
                + "<transformWindow minValuePpm='1.45' maxValuePpm='1.49'/>" + splits + "</cluster></pHData>";
        Path album = Files.createTempFile(dir, "alanine", ".cca");
        try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = Files.newOutputStream(album))
        {
            for (String[] stream : new String[][] {{"version", "<version><albumFormatVersion>2</albumFormatVersion></version>"},
                    {"profile", "<profile ccid='1'><name>Alanine</name></profile>"}, {"template", cluster}, {"1", cluster}})
                fs.createDocument(new ByteArrayInputStream(("<album xmlns='bratenia:oddjob:album:2'>" + stream[1] + "</album>")
                        .getBytes(StandardCharsets.UTF_8)), stream[0]);
            fs.writeFilesystem(out);
        }
        Compound before = store.getDataset();
        customizer.execute(new ImportCompoundFileTask(customizer, new CompoundOptions(album)));
        StartupTest.waitFor(() -> {
            StartupTest.clickButton(MessageDialog.noButtonName);   // Save Changes? of the compound open before
            return inDialogs(FileField.class).size() == 1;
        }, 60);
        FileField spectrum = inDialogs(FileField.class).get(0);
        List<String> choices = inDialogs(RadioButton.class).stream().map(RadioButton::getText).toList();
        StartupTest.onFx(() -> {
            spectrum.getSelectedPaths().add(Path.of("resources/welcome/overlay.cnx"));
            Event.fireEvent(spectrum, new ActionEvent());
        });
        press(MessageDialog.okButtonName);
        StartupTest.waitFor(() -> StartupTest.clickButton(MessageDialog.okButtonName)   // Cannot Open ends the task
                || store.getDataset() != before && store.getDataset() != null && store.getDataset().getClusterCount() == 1, 60);
        customizer.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });   // the overlay queued
        StartupTest.onFx(() -> store.overlays().removeAll());   // the other tests draw the compound alone
        assertEquals(600.13, store.getDataset().getSpectrumFrequency(), 1e-9);
        assertEquals(List.of("Those of a spectrum file (.cnx):", "The default conditions"), choices);
        return store.getDataset();
    }

    /** A singlet album's peak lands at its cluster's 1.47 ppm. */
    @Test
    void importingASingletAlbumPutsItsPeakAtTheAlbumsPpm() throws Exception
    {
        Compound compound = importAlbum("");
        assertEquals(1, compound.getPeakCount(0));
        assertEquals(1.47, compound.positionValue(0, 0), 1e-9);
    }

    /** A doublet album (J 7.2 Hz) opens with its two peaks 7.2 Hz apart about 1.47 ppm at the spectrum's 600.13 MHz. */
    @Test
    void importingADoubletAlbumSplitsItsPeaksByTheJ() throws Exception
    {
        Compound compound = importAlbum("<clusterSplitting><split level='0'><jcoupling>0</jcoupling><splittingFactor>1</splittingFactor>"
                + "</split><split level='1'><jcoupling>7.2</jcoupling><splittingFactor>2</splittingFactor></split></clusterSplitting>");
        assertEquals(2, compound.getPeakCount(0));
        assertEquals(1.47 + 3.6 / 600.13, compound.positionValue(0, 0), 1e-9);
        assertEquals(1.47 - 3.6 / 600.13, compound.positionValue(0, 1), 1e-9);
    }
}
