package bratenia.ccma.profiler;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.adjust.command.PhOptimizeTask;
import bratenia.ccma.adjust.command.TransformAdjustCommand;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.batch.fitting.ExportCompoundTableTask;
import bratenia.ccma.batch.fitting.RestoreSelectionTask;
import bratenia.ccma.batch.fitting.SpectralBinningTask;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ProfiledCompound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.fit.ops.AutofitTask;
import bratenia.ccma.graph.zoom.GraphMirror;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.fit.ops.LinearFitCommand;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.table.ColumnHeaderBar;
import bratenia.ccma.tasks.RangeUpdateTask;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.profiler.overlay.FileSelector;
import bratenia.ccma.ui.action.tasks.ConfidenceIntervalTask;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Profiler hand edits and refits on the welcome spectrum (resources/welcome/profiler.cnx) with the
 * 600 MHz reference pack, in a Profiler window as the program opens it.
 */
public class ProfilerEditsTest
{
    private static ProfilerWindow window;
    private static Map<String, Compound> pack;

    /** A shown Profiler window on the welcome spectrum, its table listing the 600 MHz pack's four compounds. */
    public static ProfilerWindow openWelcomeProfile() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());
        TestProcessor.onFx(() -> null);   // the library starts its sets on the FX thread first
        PackFiles.readEntries(Paths.get("resources/packs/600")).forEach(c -> LibraryDatabase.getInstance().addCompound(c, null));
        while (LauncherService.getInstance().getActions() == null)
            Thread.sleep(50);
        ProfilerWindow window = TestProcessor.onFx(ProfilerWindow::new);
        TestProcessor.onFx(() -> { window.getStage().show(); return null; });
        MetaCompoundManager.initialize();
        window.invokeAndWait(new OpenProfileCommand(window, new CompSelectionOptions(Paths.get("resources/welcome/profiler.cnx"))));
        TestProcessor.onFx(() -> { window.getModel().setActiveCsets(Set.<CompoundSet>of(new ProfiledCompound(600, null))); return null; });
        for (int i = 0; i < 100 && window.getCompoundTable().getItems().size() < 4; i++)
            Thread.sleep(50);
        return window;
    }

    @BeforeAll
    static void profiler() throws Exception
    {
        window = openWelcomeProfile();
        // the compound table's rows, selected as the user selects them; the selection loads them
        pack = TestProcessor.onFx(() -> {
            window.getCompoundTable().getSelectionModel().selectAll();
            return window.getCompoundTable().getItems().stream().collect(Collectors.toMap(BaseCompound::getName, c -> (Compound) c.getCompound()));
        });
        for (int i = 0; i < 200 && pack.values().stream().anyMatch(c -> window.getModel().getCompoundModel().getEntry(c) == null); i++)
            Thread.sleep(50);
    }

    /** Each test starts once the edits and Undos of the one before have ended: the window is unlocked when the repository has rebuilt its sum. */
    @BeforeEach
    void settled() throws Exception
    {
        window.invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        for (int i = 0; i < 200 && !TestProcessor.onFx(() -> window.getModel().isEnabled()); i++)
            Thread.sleep(50);
    }

    private static double concentration(String name)
    {
        return window.getModel().getMetaProfile().getConcentration(pack.get(name)).getValue();
    }

    private static Map<String, Double> concentrations(String... names)
    {
        return Stream.of(names).collect(Collectors.toMap(name -> name, ProfilerEditsTest::concentration));
    }

    /** Quick fits (LinearFitCommand) in a row, one after an Undo, and auto-fits after them give the concentrations of one fit. */
    @Test
    void refitsGiveTheConcentrationsOfOneFit() throws Exception
    {
        Set<Compound> fitted = Set.of(pack.get("Alanine"), pack.get("DSS"), pack.get("Formate"));
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(fitted); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        Map<String, Double> once = concentrations("Alanine", "DSS", "Formate");
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        Map<String, Double> twice = concentrations("Alanine", "DSS", "Formate");
        window.getCommandInvoker().undo();
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        Map<String, Double> afterUndo = concentrations("Alanine", "DSS", "Formate");
        for (String name : once.keySet())
        {
            assertEquals(once.get(name), twice.get(name), 0.01 * once.get(name), name);
            assertEquals(once.get(name), afterUndo.get(name), 0.01 * once.get(name), name);
        }
        // Auto-fit (AutofitTask, which also moves the clusters) after them, twice
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Alanine"))); return null; });
        window.invokeAndWait(AutofitTask.create(window));
        double autofit = concentration("Alanine");
        window.invokeAndWait(AutofitTask.create(window));
        assertEquals(once.get("Alanine"), autofit, 0.1 * autofit);
        assertEquals(autofit, concentration("Alanine"), 0.01 * autofit);
    }

    /** A quick fit that includes Alanine with a concentration set by hand (fixed: equal bounds) keeps it and fits Formate as alone. */
    @Test
    void fitKeepsAConcentrationSetByHand() throws Exception
    {
        Compound alanine = pack.get("Alanine");
        Compound formate = pack.get("Formate");
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(formate)); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        double alone = concentration("Formate");
        window.invokeAndWait(ConcentrationCommand.createForConcentration(window, formate, Concentration.ofMmol(0.2, true), true));
        window.invokeAndWait(ConcentrationCommand.createForConcentration(window, alanine, Concentration.ofMmol(1.5), true));
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(alanine, formate)); return null; });

        window.invokeAndWait(LinearFitCommand.createWithOptions(window));

        assertEquals(1.5, concentration("Alanine"), 1e-9);
        assertEquals(alone, concentration("Formate"), 0.01 * alone);
        for (int i = 0; i < 4; i++)
        {
            window.getCommandInvoker().undo();
            assertLoaderHoldsTheSum();   // as the user, who undoes again once the sum is rebuilt and the window unlocked
        }
    }

    /** Types the text and Enter into the field; answers the text it shows then. */
    private static String enter(ValidatedTextField<?> field, String text) throws Exception
    {
        return TestProcessor.onFx(() -> {
            field.setText(text);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return field.getText();
        });
    }

    /** A concentration typed in the table's cell (ConcentrationCell's editor) is applied and undone; "abc" is refused. */
    @Test
    void concentrationTypedInTheTableIsAppliedAndUndone() throws Exception
    {
        double before = concentration("Alanine");
        Callable<ValidatedTextField<?>> startEdit = () -> TestProcessor.onFx(() -> {
            TableView<BaseCompound> table = window.getCompoundTable();
            TableColumn<BaseCompound, ?> column = window.getCompoundTable().getColumn(ComparisonColumn.CONCENTRATION);
            // a double-click on the cell starts its edit as this does
            for (int row = 0; row < table.getItems().size(); row++)
                if (table.getItems().get(row).getName().equals("Alanine"))
                    table.edit(row, column);
            table.layout();
            return (ValidatedTextField<?>) table.lookupAll(".table-cell").stream()
                    .filter(cell -> ((TableCell<?, ?>) cell).isEditing()).findFirst().get()
                    .lookup(".text-field");
        });
        ValidatedTextField<?> editor = startEdit.call();

        String shown = editor.getText();
        assertEquals(shown, enter(editor, "abc"));   // refused: the value stays
        // Enter gives the focus back to the table, and the cell leaves editing mode
        for (int i = 0; i < 100 && TestProcessor.onFx(() -> window.getCompoundTable().getEditingCell()) != null; i++)
            Thread.sleep(50);
        assertNull(TestProcessor.onFx(() -> window.getCompoundTable().getEditingCell()));
        enter(startEdit.call(), "2.5");
        for (int i = 0; i < 100 && concentration("Alanine") != 2.5; i++)   // the cell executes its command later
            Thread.sleep(50);
        assertEquals(2.5, concentration("Alanine"), 1e-9);
        // the command is in the undo history once the window's invoker has run the next command
        window.invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        window.getCommandInvoker().undo();
        assertEquals(before, concentration("Alanine"), 1e-9);
    }

    /** A cluster dragged (TransformAdjustCommand.forDragRange, as the axis triangle drags it) moves by the drag's distance. */
    @Test
    void draggedClusterMovesByTheDragDistance() throws Exception
    {
        ClusterKey cluster = new ClusterKey(pack.get("Alanine"), 0);
        double before = window.getModel().getMetaProfile().getFactor(cluster).getValue();
        double points = window.getModel().getSpectrum().convertDelta(Unit.PPM, Unit.PTS, 0.1);

        window.invokeAndWait(TransformAdjustCommand.forDragRange(window, Set.of(cluster), new Point2D(1000, 0), new Point2D(1000 + points, 0), true));

        // the points run against the ppm axis
        assertEquals(before - 0.1, window.getModel().getMetaProfile().getFactor(cluster).getValue(), 1e-6);
        window.getCommandInvoker().undo();
    }

    /** After a cluster drag, the axis triangle's red line (ClusterAxisTriangles) runs back to where the cluster was: it is as long as the drag. */
    @Test
    void draggedClusterLineRunsBackToItsPlace() throws Exception
    {
        Compound alanine = pack.get("Alanine");
        ClusterKey cluster = new ClusterKey(alanine, 0);
        window.invokeAndWait(ConcentrationCommand.createForConcentration(window, alanine, Concentration.ofMmol(1.0), true));
        TestProcessor.onFx(() -> {
            window.getModel().setSelectedCompounds(Set.of(alanine));
            window.getModel().setSelectedClusters(Set.of(cluster));
            return null;
        });
        double points = window.getModel().getSpectrum().convertDelta(Unit.PPM, Unit.PTS, 0.1);
        window.invokeAndWait(TransformAdjustCommand.forDragRange(window, Set.of(cluster), new Point2D(1000, 0), new Point2D(1000 + points, 0), true));

        AbstractRuler triangles = TestProcessor.onFx(() -> (AbstractRuler) window.getProfilerView().lookup("#cluster-axis-triangles"));
        double drag = TestProcessor.onFx(() -> Math.abs(triangles.getView().toBaseCoordinate(1000 + points, true) - triangles.getView().toBaseCoordinate(1000, true)));
        double line = 0;
        for (int i = 0; i < 100 && Math.abs(line - drag) > 2; i++)   // the ruler lays its markers out later
        {
            Thread.sleep(50);
            line = TestProcessor.onFx(() -> triangles.getChildrenUnmodifiable().stream()
                    .filter(n -> n instanceof Line && n.isVisible() && ((Line) n).getStartY() == ((Line) n).getEndY())
                    .mapToDouble(n -> Math.abs(((Line) n).getEndX() - ((Line) n).getStartX())).max().orElse(0));
        }
        assertEquals(drag, line, 2);
        window.getCommandInvoker().undo();
        window.getCommandInvoker().undo();
    }

    /** The concentration handle dragged up from an unknown concentration by the height of 1 mM gives 1 mM, not the upper limit. */
    @Test
    void concentrationHandleRisesFromUnknown() throws Exception
    {
        Compound alanine = pack.get("Alanine");
        window.invokeAndWait(ConcentrationCommand.createForConcentration(window, alanine, Concentration.ofMmol(1.0), true));
        double height = new PeakListBuilder(window.getModel().getCompoundModel().getEntry(alanine), null, window).getBaseline();
        window.invokeAndWait(ConcentrationCommand.createForConcentration(window, alanine, Concentration.UNDEFINED, true));
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(alanine)); return null; });

        window.invokeAndWait(ConcentrationCommand.createScaled(window, alanine, height, true));

        assertEquals(1.0, concentration("Alanine"), 1e-6);
        for (int i = 0; i < 3; i++)
            window.getCommandInvoker().undo();
    }

    /** The repository's loader, whose sum Snap on Subtraction Line and the info lines read, is the profile's after a quick fit and after its Undo. */
    @Test
    void loaderHoldsTheSumAfterFitAndUndo() throws Exception
    {
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("DSS"), pack.get("Formate"))); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        assertLoaderHoldsTheSum();
        window.getCommandInvoker().undo();
        assertLoaderHoldsTheSum();
    }

    private static void assertLoaderHoldsTheSum() throws Exception
    {
        double[] sum = new PeakOverlapTracker(window.getModel().getSpectrum(), window.getModel().getMetaProfile(), true).getValues();
        double tolerance = 1e-6 * Arrays.stream(sum).max().getAsDouble();
        // the repository rebuilds the sum of several compounds in the background, the window locked till it ends
        double[][] loader = {null};
        for (int i = 0; i < 100 && (loader[0] == null || IntStream.range(0, sum.length).anyMatch(k -> Math.abs(sum[k] - loader[0][k]) > tolerance)); i++)
        {
            Thread.sleep(50);
            loader[0] = TestProcessor.onFx(() -> window.getRepository().getOverlapTracker().getValues().clone());
        }
        for (int i = 0; i < 100 && !TestProcessor.onFx(() -> window.getModel().isEnabled()); i++)
            Thread.sleep(50);
        assertArrayEquals(sum, loader[0], tolerance);
    }

    /** With transforms enforced, a cluster dragged beyond its transform window (the pack's 1.45 to 1.49 ppm) stops at its edge. */
    @Test
    void enforcedDragStopsAtTheTransformWindow() throws Exception
    {
        ClusterKey cluster = new ClusterKey(pack.get("Alanine"), 0);
        double before = window.getModel().getMetaProfile().getFactor(cluster).getValue();
        double points = window.getModel().getSpectrum().convertDelta(Unit.PPM, Unit.PTS, 0.1);
        window.getModel().setEnforceTransforms(true);

        window.invokeAndWait(TransformAdjustCommand.forDragRange(window, Set.of(cluster), new Point2D(1000, 0), new Point2D(1000 + points, 0), true));

        window.getModel().setEnforceTransforms(false);
        assertEquals(-0.02, window.getModel().getMetaProfile().getFactor(cluster).getValue(), 1e-6);
        window.getCommandInvoker().undo();
        assertEquals(before, window.getModel().getMetaProfile().getFactor(cluster).getValue(), 1e-9);
    }

    /** With a region over the fitted Formate peak selected, the info line's sum line area is its share of the spectrum's area there, not 0%. */
    @Test
    void sumLineAreaIsItsShareOfTheRegion() throws Exception
    {
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Formate"))); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        TestProcessor.onFx(() -> { window.getModel().setSelectedRegion(new DoubleRange(8.6, 8.3), Unit.PPM); return null; });
        Pattern sumLine = Pattern.compile("Sum line area: .*\\(\\s*(\\d+)%");
        Matcher percent = sumLine.matcher("");
        for (int i = 0; i < 100 && !percent.find(); i++)   // the info lines are laid out later
        {
            Thread.sleep(50);
            percent = sumLine.matcher(TestProcessor.onFx(() -> window.getProfilerView().lookupAll("Text").stream()
                    .map(t -> ((Text) t).getText()).collect(Collectors.joining("\n"))));
        }
        double shown = Double.parseDouble(percent.group(1));
        TestProcessor.onFx(() -> { window.getModel().setSelectedRegion(null, null); return null; });
        window.getCommandInvoker().undo();
        assertTrue(shown > 50 && shown <= 110, shown + "%");
    }

    /** The concentration handle (ConcentrationCommand.createScaled) dragged up by the compound's height doubles its concentration. */
    @Test
    void concentrationHandleScalesTheConcentration() throws Exception
    {
        Compound alanine = pack.get("Alanine");
        window.invokeAndWait(ConcentrationCommand.createForConcentration(window, alanine, Concentration.ofMmol(1.0), true));
        Compound entry = window.getModel().getCompoundModel().getEntry(alanine);
        // the handle is the single selected compound's; it scales the selected clusters' line, here all of them
        TestProcessor.onFx(() -> {
            window.getModel().setSelectedCompounds(Set.of(alanine));
            window.getModel().setSelectedClusters(IntStream.range(0, entry.getClusterCount()).mapToObj(n -> new ClusterKey(alanine, n)).collect(Collectors.toSet()));
            return null;
        });
        double height = new PeakListBuilder(entry, null, window).getBaseline();

        window.invokeAndWait(ConcentrationCommand.createScaled(window, alanine, height, true));

        assertEquals(2.0, concentration("Alanine"), 1e-6);
        window.getCommandInvoker().undo();
        window.getCommandInvoker().undo();
    }

    /** Calibrate pH (PhOptimizeTask) from pH 7 to 7.2 keeps the spectrum's pH uncertainty, and so does its Undo, which keeps the compound sets ticked and the table filled. */
    @Test
    void calibratedPhKeepsItsUncertainty() throws Exception
    {
        double uncertainty = window.getModel().getSpectrum().getPhUncertainty();
        CompletableFuture<Void> calibrate = CompletableFuture.runAsync(() -> window.invokeAndWait(new PhOptimizeTask(window)));
        TestProcessor.press(window.getStage(), MessageDialog.okButtonName);   // the pack gives no pH to propose
        ValidatedTextField<?> ph = null;
        for (int i = 0; i < 100 && ph == null; i++, Thread.sleep(50))
            ph = TestProcessor.onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w != window.getStage())
                    .map(w -> (ValidatedTextField<?>) w.getScene().getRoot().lookup(".text-field")).filter(f -> f != null).findFirst().orElse(null));
        ValidatedTextField<?> field = ph;
        TestProcessor.onFx(() -> { field.setText("7.2"); return null; });
        TestProcessor.press(window.getStage(), MessageDialog.okButtonName);
        calibrate.get(60, TimeUnit.SECONDS);

        assertEquals(7.2, window.getModel().getSpectrum().getPhValue().getValue(), 1e-9);
        assertEquals(uncertainty, window.getModel().getSpectrum().getPhUncertainty(), 1e-9);
        window.getCommandInvoker().undo();
        assertEquals(7.0, window.getModel().getSpectrum().getPhValue().getValue(), 1e-9);
        assertEquals(uncertainty, window.getModel().getSpectrum().getPhUncertainty(), 1e-9);
        assertEquals(4, TestProcessor.onFx(() -> window.getCompoundTable().getItems().size()));
        TestProcessor.onFx(() -> { window.getCompoundTable().getSelectionModel().selectAll(); return null; });
    }

    /** A right-click on each cell of a compound row shows the row's menu (CompoundsMenu), as one right of the last column does. */
    @Test
    void rightClickOnARowCellShowsTheRowMenu() throws Exception
    {
        List<String> shown = TestProcessor.onFx(() -> {
            TableRow<?> row = (TableRow<?>) window.getCompoundTable().lookupAll(".table-row-cell").stream().filter(r -> ((TableRow<?>) r).getItem() != null).findFirst().get();
            List<String> firstItems = new ArrayList<>();
            for (Node cell : row.lookupAll(".table-cell"))
            {
                Bounds at = cell.localToScreen(cell.getLayoutBounds());
                cell.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 1, 1, at.getMinX() + 1, at.getMinY() + 1, false, null));
                firstItems.add(row.getContextMenu().isShowing() ? row.getContextMenu().getItems().get(0).getText() : "no menu");
                row.getContextMenu().hide();
            }
            return firstItems;
        });
        assertTrue(shown.size() > 3 && shown.stream().allMatch("Snap selection"::equals), shown.toString());
    }

    /** The profile graph draws no buttons over the spectrum and its axis: the zoom actions are the main tool bar's. */
    @Test
    void graphHoldsNoButtons() throws Exception
    {
        assertEquals(List.of(), TestProcessor.onFx(() -> window.getProfilerView().lookupAll(".button").stream()
                .map(n -> ((Labeled) n).getText()).collect(Collectors.toList())));
    }

    /** The legend's panes take their background from the application stylesheet's looked-up light background colour. */
    @Test
    void legendPanesShowTheirBackground() throws Exception
    {
        List<Background> backgrounds = TestProcessor.onFx(() -> window.getStage().getScene().getRoot().lookupAll("*").stream()
                .filter(n -> String.valueOf(n.getStyle()).contains("-fx-background-color: -fx-light-background"))
                .map(n -> ((Region) n).getBackground()).collect(Collectors.toList()));
        assertTrue(!backgrounds.isEmpty() && !backgrounds.contains(null), backgrounds.toString());
    }

    /** The compound table's two concentration columns say which is which, with the unit; the area column names its unit once. */
    @Test
    void concentrationHeadersNameTheirColumns() throws Exception
    {
        assertEquals("Concentration (mM)", TestProcessor.onFx(() -> window.getCompoundTable().getColumn(ComparisonColumn.CONCENTRATION).getText()));
        assertEquals("Max. Concentration (mM)", TestProcessor.onFx(() -> window.getCompoundTable().getColumn(ComparisonColumn.MAXIMUM_CONC).getText()));
        assertEquals("Area (area units)", TestProcessor.onFx(() -> window.getCompoundTable().getColumn(ComparisonColumn.AREA).getText()));
    }

    /** After a fit, with no compound selected, the table's title bar does not tell of compounds updated in the library (none was). */
    @Test
    void fitUpdatesNoCompoundInTheLibrary() throws Exception
    {
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Formate"))); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        TestProcessor.onFx(() -> { window.getCompoundTable().getSelectionModel().clearSelection(); return null; });
        Thread.sleep(200);   // the title bar refreshes later
        String titles = TestProcessor.onFx(() -> window.getStage().getScene().getRoot().lookupAll("StatusPanel").stream()
                .map(p -> ((StatusPanel) p).getText()).collect(Collectors.joining("\n")));
        window.getCommandInvoker().undo();
        TestProcessor.onFx(() -> { window.getCompoundTable().getSelectionModel().selectAll(); return null; });
        assertTrue(!titles.contains("updated in the library"), titles);
    }

    /** Calculate Concentration Confidence Intervals (ConfidenceIntervalTask) after a quick fit gives each fitted compound a standard error, not NaN, and stars those it logs as within 2%. */
    @Test
    void confidenceIntervalsGiveAStandardError() throws Exception
    {
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Alanine"), pack.get("DSS"), pack.get("Formate"))); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Log.addRecorder(log);
        window.invokeAndWait(new ConfidenceIntervalTask(window));
        Log.removeRecorder(log);
        Matcher std = Pattern.compile("(\\w+) conc= .* STD= (\\S+) .* (true|false)").matcher(log.toString());
        for (int found = 0; found < 3; found++)
        {
            assertTrue(std.find(), log.toString());
            assertTrue(Double.parseDouble(std.group(2)) > 0, log.toString());
            assertEquals(Boolean.parseBoolean(std.group(3)), window.getModel().getMetaProfile().getAnnotations(pack.get(std.group(1))).isStarred(), std.group());
        }
        window.getCommandInvoker().undo();
    }

    /** A fitted document, saved as File > Save writes it (FileSelector), opens in a new Profiler window (OpenProfileCommand) with its concentration and the spectrum's reference set ticked. */
    @Test
    void fittedDocumentOpensWithItsConcentration(@TempDir Path dir) throws Exception
    {
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Formate"))); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        Path cnx = dir.resolve("fitted.cnx");
        assertTrue(new FileSelector(window).write(cnx));
        double fitted = concentration("Formate");
        window.getCommandInvoker().undo();
        ProfilerWindow other = TestProcessor.onFx(ProfilerWindow::new);

        // a document that does not open leaves a "Cannot Open" dialog waiting
        CompletableFuture.runAsync(() -> other.invokeAndWait(new OpenProfileCommand(other, new CompSelectionOptions(cnx)))).get(60, TimeUnit.SECONDS);

        assertEquals(fitted, other.getModel().getMetaProfile().getConcentration(pack.get("Formate")).getValue(), 1e-9);
        assertTrue(TestProcessor.onFx(() -> other.getModel().getActiveCsetUuids()).contains(ProfiledCompound.uuidForDevice(600)));
    }

    /** File > Export > Export Compound Table (ExportCompoundTableTask, behind its licence check) writes the header row, then a row for each compound with the table's concentration. */
    @Test
    void exportedCompoundTableHasARowForEachCompound(@TempDir Path dir) throws Exception
    {
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Formate"))); return null; });
        window.invokeAndWait(LinearFitCommand.createWithOptions(window));
        String fitted = String.format("%.4f", concentration("Formate"));
        Path csv = dir.resolve("table.csv");
        Method exportTable = ExportCompoundTableTask.class.getDeclaredMethod("exportTable", Path.class);
        exportTable.setAccessible(true);
        assertTrue((Boolean) exportTable.invoke(new ExportCompoundTableTask(window), csv));
        window.getCommandInvoker().undo();

        List<String> lines = Files.readAllLines(csv);
        assertEquals(5, lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).endsWith("Name,Concentration (mM),Max. Concentration (mM),Status"), lines.get(0));
        assertTrue(lines.contains("No,,No,Formate," + fitted + ",Unknown,"), String.join("\n", lines));
    }

    /** Spectral binning (SpectralBinningTask's run after its licence check and wizard) of the welcome spectrum in 0.5 ppm bins writes its results as XLSX and as tab separated text, each in a file of its own, whose comment lines tell the line, normalization and counts binned; its dialog tells where. */
    @Test
    void spectralBinningWritesItsResultsAsText(@TempDir Path dir) throws Exception
    {
        Constructor<BinningConfig> create = BinningConfig.class.getDeclaredConstructor();
        create.setAccessible(true);
        BinningConfig config = create.newInstance();
        for (Object[] set : new Object[][] { { "setBinnedFiles", Set.class, Set.of(Paths.get("resources/welcome/profiler.cnx")) },
                { "setOutputDir", Path.class, dir }, { "setSizeBins", double.class, 0.5 } })
        {
            Method setter = BinningConfig.class.getDeclaredMethod((String) set[0], (Class<?>) set[1]);
            setter.setAccessible(true);
            setter.invoke(config, set[2]);
        }
        Method runTask = SpectralBinningTask.class.getDeclaredMethod("runTask", BinningConfig.class, ProgressHandle.class);
        runTask.setAccessible(true);
        CompletableFuture<Void> binning = CompletableFuture.runAsync(() -> {
            try { runTask.invoke(new SpectralBinningTask(window), config, ProgressHandle.EMPTY); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        });
        String results = null;   // the results dialog's text
        for (int i = 0; i < 200 && results == null; i++, Thread.sleep(50))
            results = TestProcessor.onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w != window.getStage())
                    .flatMap(w -> w.getScene().getRoot().lookupAll("Text").stream()).map(t -> ((Text) t).getText())
                    .filter(t -> t.contains("binned")).findFirst().orElse(null));
        TestProcessor.press(window.getStage(), MessageDialog.okButtonName);
        binning.get(60, TimeUnit.SECONDS);

        assertEquals("1 of 1 spectra were binned; the results are in binning_results.xlsx. The file is in " + dir.toUri() + ".", results);

        assertTrue(Files.size(dir.resolve("binning_results.xlsx")) > 0);
        List<String> text = Files.readAllLines(dir.resolve("binning_results.tsv"));
        assertEquals(List.of("# Binned line: spectrum, Normalization: standardized", "# Spectra: 1, bins: 21"), text.subList(1, 3));
        assertTrue(text.get(text.size() - 1).matches("profiler\\.cnx(\\t[0-9.]+){21}"), String.join("\n", text));
    }

    /** Tools > Filter Compounds... (RangeUpdateTask) asks for a range, from and to, or a single position, and its choices say so. */
    @Test
    void filterCompoundsDialogNamesItsRangeAndPosition() throws Exception
    {
        CompletableFuture<Void> filter = CompletableFuture.runAsync(() -> window.invokeAndWait(new RangeUpdateTask(window)));
        List<String> choices = List.of();
        for (int i = 0; i < 100 && choices.isEmpty(); i++, Thread.sleep(50))
            choices = TestProcessor.onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w != window.getStage())
                    .flatMap(w -> w.getScene().getRoot().lookupAll(".radio-button").stream()).map(n -> ((Labeled) n).getText())
                    .collect(Collectors.toList()));
        TestProcessor.press(window.getStage(), MessageDialog.cancelButtonName);
        filter.get(60, TimeUnit.SECONDS);

        assertEquals(List.of("Range", "Single position"), choices);
    }

    /** Text typed in the Search field filters the table, whose title "(2 matches)" keeps its width in the bar above the table (not a letter a line). */
    @Test
    void searchTitleKeepsItsWidth() throws Exception
    {
        ColumnHeaderBar bar = window.getProfileChooser();
        StatusPanel title = TestProcessor.onFx(() -> (StatusPanel) bar.lookup("StatusPanel"));
        TestProcessor.onFx(() -> { bar.getSelector().setText("ate"); return null; });
        for (int i = 0; i < 100 && !TestProcessor.onFx(title::getText).contains("matches"); i++)
            Thread.sleep(50);
        double[] widths = TestProcessor.onFx(() -> {
            window.getStage().getScene().getRoot().layout();
            return new double[] { title.getWidth(), title.prefWidth(-1) };
        });
        String shown = TestProcessor.onFx(title::getText);
        TestProcessor.onFx(() -> { bar.getSelector().setText(""); return null; });
        assertEquals("(2 matches)", shown);
        assertTrue(widths[0] >= widths[1] - 0.5, widths[0] + " of " + widths[1]);
    }

    /** The Overview beside the table shows the whole spectrum (GraphMirror's picture) with no region selected. */
    @Test
    void overviewShowsTheSpectrum() throws Exception
    {
        GraphOverview overview = window.getGraphOverview();
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++, Thread.sleep(50))   // the mirror takes its picture a second later
            shown = TestProcessor.onFx(() -> overview.getWidgets().stream().anyMatch(w -> w instanceof GraphMirror
                    && w.isVisible() && ((ImageView) w.lookup("ImageView")).getImage() != null));
        assertTrue(shown);
    }

    /** Edit > Remember Selection keeps the selected compounds in the profile's selection file, which RestoreSelectionTask reads back, and Edit > Restore Selection selects them again. */
    @Test
    void rememberedSelectionIsRestored() throws Exception
    {
        ProfilerMenuController menus = window.getProfilerState();
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Formate"), pack.get("Lactate"))); return null; });
        TestProcessor.onFx(() -> { menus.rememberSelectionAction.fire(); return null; });
        window.invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });

        assertEquals(Set.of("Formate", "Lactate"), RestoreSelectionTask.getSelection().stream().map(Compound::getName).collect(Collectors.toSet()));
        // Edit > Restore Selection selects them again
        TestProcessor.onFx(() -> { window.getModel().setSelectedCompounds(Set.of(pack.get("Alanine"))); return null; });
        TestProcessor.onFx(() -> { menus.restoreSelectionAction.fire(); return null; });
        window.invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        assertEquals(Set.of("Formate", "Lactate"), TestProcessor.onFx(() -> window.getModel().getSelectedCompounds().stream()
                .map(Compound::getName).collect(Collectors.toSet())));
        TestProcessor.onFx(() -> { window.getCompoundTable().getSelectionModel().selectAll(); return null; });
    }

    /** Each compound loaded or dropped by the cache redraws the table, which makes new rows and cells: the ones dropped keep no listener and are not held. */
    @Test
    void cacheNotificationsHoldNoDroppedRows() throws Exception
    {
        java.lang.reflect.Field listeners = window.getModel().getCompoundModel().getClass().getDeclaredField("listeners");
        java.lang.reflect.Field cells = bratenia.ccma.table.AbstractTable.class.getDeclaredField("cells");
        listeners.setAccessible(true);
        cells.setAccessible(true);
        Callable<List<Integer>> sizes = () -> { window.getCompoundTable().layout();
            return List.of(((Set<?>) listeners.get(window.getModel().getCompoundModel())).size(), ((Set<?>) cells.get(window.getCompoundTable())).size()); };
        List<Integer> before = TestProcessor.onFx(sizes);
        List<Throwable> errors = new ArrayList<>();
        Thread fx = TestProcessor.onFx(Thread::currentThread);
        Thread.UncaughtExceptionHandler shown = fx.getUncaughtExceptionHandler();
        fx.setUncaughtExceptionHandler((t, e) -> errors.add(e));   // shown as "unexpected error"
        for (int i = 0; i < 3; i++, Thread.sleep(100))
            TestProcessor.onFx(() -> { window.getCompoundTable().onCompoundChanged(pack.get("Alanine"), true); return null; });
        List<Integer> after = TestProcessor.onFx(sizes);
        fx.setUncaughtExceptionHandler(shown);
        assertEquals(List.of(), errors);
        assertEquals(before, after);
    }
}
