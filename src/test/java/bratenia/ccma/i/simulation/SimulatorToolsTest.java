/*
 * Drives the Spin Simulator's user interface end to end. Most tests build a shown Simulator
 * holding two spin systems through the simulator() helper and run commands through its
 * CommandInvoker. They fire synthetic mouse events or call drag on DragBehavior nodes on the
 * JavaFX thread, then read the model, the zoom, the legend slider or the undo history. Since many
 * steps are queued or animated, tests either invoke an empty BackgroundTask through invokeAndWait
 * after a step that queues work, or poll with 100 ms sleeps for up to 50 tries. The point, around
 * and zoomToNextShowsWhole helpers compare positions as fractions of the canvas's clamped width,
 * the form the zoom's XFrom and XTo are compared in.
 */
package bratenia.ccma.i.simulation;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.view.graph.zoom.action.UndoZoomAction;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.i.b.a.c.SimulationSampleAction;
import bratenia.ccma.i.simulation.undo.spin.AddSpinDefinitionCommand;
import bratenia.ccma.legend.LegendEntryBox;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.overlay.RemoveOverlayCommand;
import bratenia.ccma.overlay.RescaleOverlayCommand;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.action.toggle.ToggleFirstOptionAction;
import bratenia.ccma.simulator.action.toggle.ToggleSecondOptionAction;
import bratenia.ccma.simulator.simulation.undo.spin.RemoveSpinSystemCommand;
import bratenia.ccma.simulator.simulation.undo.spin.SpinNudgeCommand;
import bratenia.ccma.simulator.simulation.undo.spin.jmodifier.AddJModifierCommand;
import bratenia.ccma.simulator.simulation.undo.spin.jmodifier.EditJModifierCommand;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.zoom.action.ZoomToClusterAction;
import bratenia.ccma.widget.DragBehavior;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Spin Simulator tools: New Simulation's window, a data set's frequency, rescaling the overlay, its legend slider, undo names, steps and selection, zooming to a spin definition (also over a data set). */
class SimulatorToolsTest
{
    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();
        // Polls every 50 ms, with no limit on the number of tries, until the launcher service has
        // its actions.
        while (LauncherService.getInstance().getActions() == null)   // the module menu lists the launch actions
            Thread.sleep(50);
    }

    /** A shown Simulator with a singlet at 1.0 ppm and, in a second system, one at 3.0 ppm. */
    private static Simulator simulator() throws Exception
    {
        // The definitions are added to a collection before any Simulator exists and are handed
        // over in one call, so none of this setup enters an undo history; the undo tests rely on
        // that when they expect the history to be empty.
        BoundedSpinSystemCollection systems = new BoundedSpinSystemCollection();
        systems.addSpinDefinition(0, 0, 1, 1.0, 1.0);
        systems.addSpinSystem(-1);
        systems.addSpinDefinition(1, 0, 1, 3.0, 1.0);
        // A one-element array lets the lambda run on the FX thread hand the new Simulator back to
        // this thread.
        Simulator[] simulator = new Simulator[1];
        FxThread.runNowOrWait(() -> {
            simulator[0] = new Simulator();
            simulator[0].getFrame().show();
        });
        FxThread.runNowOrWait(() -> simulator[0].getModel().setSpinSystem(systems));   // once the chart is built
        Thread.sleep(500);
        return simulator[0];
    }

    /** A zoom box drag released with Shift held is dropped; the next drag zooms to its own box. */
    @Test
    void aZoomBoxStartsWhereItsDragIsPressed() throws Exception
    {
        Simulator simulator = simulator();
        GraphCanvas canvas = simulator.getGraphCanvas();
        ZoomController zoom = canvas.getZoomModel();
        Rectangle2D content = TestProcessor.onFx(() -> canvas.getContentBounds());
        // Drags start 20 pixels below the content's top edge, with x offsets measured from its
        // left edge.
        double x = content.getMinX(), y = content.getMinY() + 20;
        FxThread.runNowOrWait(() -> {
            mouse(canvas, MouseEvent.MOUSE_PRESSED, x + 20, y, false);
            mouse(canvas, MouseEvent.MOUSE_DRAGGED, x + 60, y + 40, false);
            mouse(canvas, MouseEvent.MOUSE_RELEASED, x + 60, y + 40, true);   // Shift held: the release is no zoom box's
            mouse(canvas, MouseEvent.MOUSE_PRESSED, x + 100, y, false);
            mouse(canvas, MouseEvent.MOUSE_DRAGGED, x + 200, y + 40, false);
            mouse(canvas, MouseEvent.MOUSE_RELEASED, x + 200, y + 40, false);
        });
        // Waits up to 5 s for the zoom animation to end and for XFrom to move off 0.
        for (int i = 0; i < 50 && (zoom.isAnimating() || zoom.getZoom().getXFrom() == 0); i++)
            Thread.sleep(100);
        // The expected start is the second press's x offset, plus one, over the content width: a
        // content width of 800 pixels gives 101 / 800 ≈ 0.126, while the dropped first drag would
        // have given about 0.026.
        assertEquals((100 + 1) / content.getWidth(), zoom.getZoom().getXFrom(), 0.01, "the zoom starts at the second press");
    }

    private static void mouse(Node node, EventType<MouseEvent> type, double x, double y, boolean shift)
    {
        // Events are built in scene coordinates from node-local ones, with screen coordinates 0,
        // 0, the primary button, a click count of 1, Shift as the only modifier that can be set,
        // and primaryButtonDown true; Event.fireEvent dispatches them to the node itself.
        Point2D scene = node.localToScene(x, y);
        Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY, 1,
                shift, false, false, false, true, false, false, false, false, false, null));
    }

    /** New Simulation shows the proton window, 12 to -2.8 ppm; a definition added at 5.0 ppm is drawn there at its height. */
    @Test
    void newSimulationShowsTheProtonWindow() throws Exception
    {
        // Unlike the other tests, this one starts from a bare Simulator and lets the New
        // Simulation default set up the sample.
        Simulator simulator = TestProcessor.onFx(Simulator::new);
        FxThread.runNowOrWait(() -> simulator.getFrame().show());
        CommandInvoker invoker = simulator.getLifecycleRegistry();
        invoker.invokeAndWait(SimulationSampleAction.createDefault(simulator));
        Rectangle2D visible = TestProcessor.onFx(() -> simulator.getGraphCanvas().getVisibleBounds());
        Spectrum2 spectrum = simulator.getModel().getSpectrum();
        // The visible bounds are in points; converted to ppm, the left edge must be 12 and the
        // right edge -2.8.
        assertEquals(12.0, spectrum.convert(Unit.PTS, Unit.PPM, visible.getMinX()), 0.01);
        assertEquals(-2.8, spectrum.convert(Unit.PTS, Unit.PPM, visible.getMaxX()), 0.01);

        invoker.invokeAndWait(new AddSpinDefinitionCommand(simulator, 5.0));
        invoker.invokeAndWait(new ToggleSecondOptionAction(simulator));   // View > Show Spin Navigator, which the New hid
        invoker.invokeAndWait(new ToggleFirstOptionAction(simulator));   // and Show J Values Editor: the preferences keep both for the next Simulator
        Thread.sleep(500);   // the navigator takes up the new definition
        // The added 5.0 ppm definition is the next one that Zoom to Next Spin Definition reaches.
        zoomToNextShowsWhole(simulator, 5.0);
        assertEquals(1.0, Arrays.stream(simulator.getModel().getSpectrum().getData()).max().getAsDouble(), 0.02, "one proton's height");
    }

    @Test
    void rescaleOverlayScalesTheDataSetToTheSimulation() throws Exception
    {
        Simulator simulator = simulator();
        CommandInvoker invoker = simulator.getLifecycleRegistry();
        invoker.invokeAndWait(new SpectrumOverlayTask(simulator, Path.of("resources/welcome/overlay.cnx")));
        FileLine overlay = simulator.getModel().getOverlayStore().ids().first();
        // the overlay queues the recentring to the data set's frequency, which lays a new spectrum and fills it on the FX thread
        invoker.invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        assertNotNull(TestProcessor.onFx(() -> simulator.getModel().getSpectrum().getValues()),
                "the simulated spectrum over the data set");

        // The rescale is computed over -0.5 to 4.5 ppm, which takes in both spin systems' lines at
        // 1.0 and 3.0 ppm.
        invoker.invokeAndWait(new RescaleOverlayCommand(simulator, new DoubleRange(-0.5, 4.5)));
        double ratio = simulator.getModel().getOverlayStore().getRatio(overlay);
        // A NaN ratio fails too, because ratio > 0 is false for NaN; a ratio of exactly 1 would
        // pass only if no rescale had happened, so it is rejected.
        assertTrue(ratio > 0 && ratio != 1.0 && !Double.isInfinite(ratio), "ratio " + ratio);
        // The model's value for the overlay must be the stored ratio itself, to within 1e-12.
        assertEquals(ratio, simulator.getModel().getValues().getValue(overlay), 1e-12);
    }

    /** The overlay's legend slider dragged to its minimum, above zero but less than a tick, shifts its range to start at zero, not below. */
    @Test
    void legendSliderDraggedToItsMinimumStopsAtZero() throws Exception
    {
        Simulator simulator = simulator();
        simulator.getLifecycleRegistry().invokeAndWait(new SpectrumOverlayTask(simulator, Path.of("resources/welcome/overlay.cnx")));
        Slider[] slider = new Slider[1];
        // Up to 50 tries with a 100 ms sleep after each, because the legend entry box is built
        // only after the overlay task has returned.
        for (int i = 0; i < 50 && slider[0] == null; i++, Thread.sleep(100))
            FxThread.runNowOrWait(() -> {
                if (simulator.getLabelFactory().getScene() == null)   // the legend as its side bar shows it
                    new Scene(new Group(simulator.getLabelFactory()));
                simulator.getLabelFactory().applyCss();
                simulator.getLabelFactory().lookupAll("*").stream()
                        .filter(LegendEntryBox.class::isInstance).findFirst().ifPresent(n -> slider[0] = ((LegendEntryBox) n).getSlider());
            });
        FxThread.runNowOrWait(() -> {
            // The maximum is set before the minimum, so the range 0.3 to 2.3 is in place before
            // the value goes to its minimum; that range is 2.0 wide.
            slider[0].setMax(2.3);
            slider[0].setMin(0.3);
            LegendEntryBox.updateTickMarks(slider[0]);   // ticks of 0.5
            slider[0].setValue(0.3);
            mouse(slider[0], MouseEvent.MOUSE_DRAGGED, 0, 0, false);
        });
        assertEquals(0.0, slider[0].getMin(), "the range's start");
        // A shift of one 0.5 tick would move 0.3 to 2.3 to -0.2 to 1.8; the range instead keeps
        // its 2.0 width and starts at 0, ending at 2.0.
        assertEquals(2.0, slider[0].getMax(), 1e-12, "the range's end");
    }

    /** A new legend slider for an overlay whose ratio is 0 (the manual scaling ratio takes 0) gets a window from 0 to 1, not an empty one. */
    @Test
    void legendSliderOfAZeroRatioGetsAWindow() throws Exception
    {
        Simulator simulator = simulator();
        simulator.getLifecycleRegistry().invokeAndWait(new SpectrumOverlayTask(simulator, Path.of("resources/welcome/overlay.cnx")));
        FileLine overlay = simulator.getModel().getOverlayStore().ids().first();
        Slider slider = TestProcessor.onFx(() -> {
            // The box is built with false as its last argument, and only its slider is kept; the
            // value 0 then goes through zoomSlider, which must still give a range from 0 to 1.
            Slider s = new LegendEntryBox(overlay, simulator.getOverlayCommand().getLegend(), false).getSlider();
            s.setValue(0);   // as the overlay legend section sets the stored ratio
            LegendEntryBox.zoomSlider(s);
            return s;
        });
        assertEquals(0.0, slider.getMin(), "the range's start");
        assertEquals(1.0, slider.getMax(), 1e-12, "the range's end");
    }

    /** The info pane's split count follows a split added to and removed from a spin definition. */
    @Test
    void infoPaneCountsAddedAndRemovedSplits() throws Exception
    {
        Simulator simulator = simulator();
        BoundedSpinSystemCollection systems = simulator.getModel().getSpinSystem();
        // orElseThrow fails the test with NoSuchElementException when no InfoPane is in the scene;
        // the class is matched by its simple name.
        Node info = simulator.getFrame().getScene().getRoot().lookupAll("*").stream()
                .filter(n -> n.getClass().getSimpleName().equals("InfoPane")).findFirst().orElseThrow();
        Field field = info.getClass().getDeclaredField("splitLabel");
        field.setAccessible(true);
        // The label is reached through the pane's private splitLabel field by reflection.
        Label splits = (Label) field.get(info);
        assertEquals("0", splits.getText());
        // Adding and removing the split both run on the FX thread, and the label is read right
        // after each call returns, so the count must already be updated by then.
        FxThread.runNowOrWait(() -> systems.addSplit(0, 0, -1, 1, 7.0));
        assertEquals("1", splits.getText(), "after a split was added");
        FxThread.runNowOrWait(() -> systems.removeSplit(0, 0, 0));
        assertEquals("0", splits.getText(), "after the split was removed");
    }

    @Test
    void aDataSetGivesTheSimulationItsFrequencyUndoably() throws Exception
    {
        Simulator simulator = simulator();
        CommandInvoker invoker = simulator.getLifecycleRegistry();
        // 800 MHz is the simulation's frequency before any data set is loaded.
        assertEquals(800.0, simulator.getModel().getSimMagnetFrequency(), 1e-9);
        invoker.invokeAndWait(new SpectrumOverlayTask(simulator, Path.of("resources/welcome/overlay.cnx")));
        // Polls for up to 5 s until the frequency change lands in the undo history as a step of
        // its own.
        for (int i = 0; i < 50 && invoker.getUndoHistory().getUndoCommand() == null; i++)   // a step of its own
            Thread.sleep(100);
        assertEquals(600.13, simulator.getModel().getSimMagnetFrequency(), 1e-9, "the data set's frequency");
        assertEquals("Undo Edit Frequency", undoName(invoker));
        invoker.undo();
        assertEquals(800.0, simulator.getModel().getSimMagnetFrequency(), 1e-9);
        invoker.redo();
        assertEquals(600.13, simulator.getModel().getSimMagnetFrequency(), 1e-9, "Redo gives the data set's frequency again");
    }

    @Test
    void undoItemsNameTheirStepAndAClickAddIsOneStep() throws Exception
    {
        Simulator simulator = simulator();
        CommandInvoker invoker = simulator.getLifecycleRegistry();
        // A definition at 2.0 ppm is added as the first undoable step, since the setup in
        // simulator() left the history empty.
        invoker.invokeAndWait(new AddSpinDefinitionCommand(simulator, 2.0));   // as a click in add mode
        Thread.sleep(500);   // the new definition is selected later, and its fields take its values
        invoker.invokeAndWait(new RemoveSpinSystemCommand(simulator));
        assertEquals("Undo Remove Spin System", undoName(invoker));

        invoker.undo();
        // After one undo, the removal sits on the redo side and the add is back on top of the undo
        // side.
        assertEquals("Redo Remove Spin System", ((BackgroundTask<?>) invoker.getUndoHistory().getRedoCommand()).getRedoName());
        assertEquals("Undo Add Spin Definition", undoName(invoker));
        invoker.undo();
        // A second undo must empty the history: had the click added more than one step, an undo
        // command would remain.
        assertNull(invoker.getUndoHistory().getUndoCommand(), "the click added one step");
    }

    @Test
    void undoRemoveSpinSystemKeepsASpinSystemSelected() throws Exception
    {
        Simulator simulator = simulator();
        CommandInvoker invoker = simulator.getLifecycleRegistry();
        invoker.invokeAndWait(new RemoveSpinSystemCommand(simulator));
        invoker.undo();   // the spin-system combo is filled anew
        assertEquals(0, simulator.getModel().getSelectedSpinSystemIndex(), "the combo and the navigator show a system");
    }

    @Test
    void zoomToASpinDefinitionShowsItsWholeLine() throws Exception
    {
        Simulator simulator = simulator();
        simulator.getLifecycleRegistry().invokeAndWait(new ZoomToClusterAction(simulator, true));
        ZoomController zoom = simulator.getGraphCanvas().getZoomModel();
        // Waits up to 5 s for the animation to end and for the zoom to narrow to at most 0.1 of
        // the full width.
        for (int i = 0; i < 50 && (zoom.isAnimating() || zoom.getZoom().getWidth() > 0.1); i++)
            Thread.sleep(100);
        double width = simulator.getGraphCanvas().getClampedBounds().getWidth();
        // The zoom's fractions times the clamped width give point indices, truncated by the int
        // cast; for example, an XFrom of 0.45 over a 1000-point width is index 450.
        int from = (int) (zoom.getZoom().getXFrom() * width), to = (int) (zoom.getZoom().getXTo() * width);
        double[] line = simulator.getModel().getSpectrum().getData();
        double top = Arrays.stream(line, from, to).max().getAsDouble();
        // Both edges must lie below 5% of the highest point between them, so the view takes in the
        // line's tails and not only its top; a top of 1.0 allows edges under 0.05.
        assertTrue(line[from] < 0.05 * top && line[to] < 0.05 * top, "edges " + line[from] / top + ", " + line[to] / top + " of the top");
    }

    @Test
    void zoomToNextSpinDefinitionZoomsToEachInTurn() throws Exception
    {
        Simulator simulator = simulator();
        CommandInvoker invoker = simulator.getLifecycleRegistry();
        // The zooms go first to the 3.0 ppm definition, then to the 1.0 ppm one.
        for (double ppm : new double[] {3.0, 1.0})
            zoomToNextShowsWhole(simulator, ppm);
        // Zooming must leave the undo history as empty as the setup left it.
        assertTrue(invoker.getUndoHistory().getUndoCommand() == null, "zooming is no edit");
        for (int i = 0; i < 50 && simulator.getSimulatorActions().undoZoomAction.isDisabled(); i++)   // once the animation ends
            Thread.sleep(100);
        assertFalse(simulator.getSimulatorActions().undoZoomAction.isDisabled(), "Undo Zoom is enabled");
    }

    /** Over the data set (600.13 MHz) and again after Remove Overlay, each definition is shown whole; Undo Zoom steps back. */
    @Test
    void zoomToNextSpinDefinitionOverAnOverlay() throws Exception
    {
        Simulator simulator = simulator();
        CommandInvoker invoker = simulator.getLifecycleRegistry();
        invoker.invokeAndWait(new SpectrumOverlayTask(simulator, Path.of("resources/welcome/overlay.cnx")));
        Thread.sleep(500);   // the navigator takes the data set's points
        for (double ppm : new double[] {3.0, 1.0})
            zoomToNextShowsWhole(simulator, ppm);
        // Undo Zoom is invoked directly on the canvas; the view must go back to the 3.0 ppm
        // definition, the zoom before the last one.
        invoker.invokeAndWait(new UndoZoomAction(simulator.getGraphCanvas()));
        double point = point(simulator, 3.0);
        for (int i = 0; i < 50 && !around(simulator, point); i++)
            Thread.sleep(100);
        assertTrue(around(simulator, point), "Undo Zoom steps back to 3.0 ppm");

        // After Remove Overlay and a half-second pause, the next zoom must again reach the 3.0 ppm
        // definition and show it whole.
        invoker.invokeAndWait(new RemoveOverlayCommand(simulator));
        Thread.sleep(500);
        zoomToNextShowsWhole(simulator, 3.0);
    }

    /** A coupling's handle is as long as its Hz, and dragging it 10 pixels right adds the Hz those pixels span; a drag marks the simulation modified; a drag in several moves is one undo step. */
    @Test
    void aCouplingHandleSpansItsHzAndDraggingAddsTheDraggedHz() throws Exception
    {
        Simulator simulator = simulator();
        SimulationOverlay model = simulator.getModel();
        FxThread.runNowOrWait(() -> {
            // A second definition at 1.5 ppm joins system 0, and the coupling read back below as
            // getCoupling(0, 0, 1) starts at 7.0 Hz.
            model.getSpinSystem().addSpinDefinition(0, 1, 1, 1.5, 1.0);
            model.getSpinSystem().addCoupling(0, 0, 1, 7.0);
            model.setSelectedSpinSystem(0);
            model.setSelectedSpinDefs(Set.of(0));
            // Clearing the modified flag here means the later isSaveNeeded check can pass only
            // because of the drag.
            model.setSaveNeeded(false);
        });
        Node hit = null;
        // The handle is found by the simple class name of its user data, polling for up to 5 s
        // until it has been built.
        for (int i = 0; i < 50 && hit == null; i++, Thread.sleep(100))
            hit = simulator.getFrame().getScene().getRoot().lookupAll("*").stream().filter(n -> n.getUserData() != null
                    && n.getUserData().getClass().getSimpleName().equals("JValuesDraggerHandle")).findFirst().orElse(null);
        GraphCanvas canvas = simulator.getGraphCanvas();
        double x = canvas.toVisibleCoordinate(100, true), x10 = canvas.toVisibleCoordinate(110, true);
        // Hz per pixel is the Hz at visible coordinate 100 minus the Hz at 110, over 10; for
        // example, a 10-pixel span of 5 Hz gives 0.5.
        double hzPerPixel = (model.getSpectrum().convert(Unit.PTS, Unit.HZ, x) - model.getSpectrum().convert(Unit.PTS, Unit.HZ, x10)) / 10;
        Line bar = (Line) ((Group) hit.getUserData()).getChildren().get(1);
        // The bar is the second child of the handle's Group; at 0.5 Hz per pixel, its end x should
        // be 14 pixels, within one pixel.
        assertEquals(Math.round(7.0 / hzPerPixel), bar.getEndX(), 1, "the handle's length in pixels");

        DragBehavior dragger = (DragBehavior) simulator.getFrame().getScene().lookup("#jvalues-dragger");
        // A final copy of hit is needed, since the lambdas below may capture only effectively
        // final locals.
        Node handle = hit;
        // A null state starts a new drag; the 10 pixels to the right should add 10 × hzPerPixel to
        // the coupling.
        FxThread.runNowOrWait(() -> dragger.drag(handle, new Point2D(100, 0), new Point2D(110, 0), null));
        simulator.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });   // the edit runs queued
        assertEquals(7.0 + 10 * hzPerPixel, model.getSpinSystem().getCoupling(0, 0, 1), 1e-6);
        assertTrue(model.isSaveNeeded(), "the drag marks the simulation modified");

        CommandInvoker invoker = simulator.getLifecycleRegistry();
        Object[] state = {null};
        for (int move = 0; move < 3; move++) {   // a second drag, 6 pixels left in three moves
            // The moves go 110 to 108, 108 to 106 and 106 to 104: 6 pixels left in all, so the
            // coupling ends at 7 + 4 × hzPerPixel. Each move passes on the state the previous one
            // returned, which ties the three into one drag.
            Point2D from = new Point2D(110 - 2 * move, 0), to = new Point2D(108 - 2 * move, 0);
            FxThread.runNowOrWait(() -> state[0] = dragger.drag(handle, from, to, state[0]));
            invoker.invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        }
        // One undo must return to the value after the first drag, which shows that the three moves
        // were stored as a single step.
        invoker.undo();
        assertEquals(7.0 + 10 * hzPerPixel, model.getSpinSystem().getCoupling(0, 0, 1), 1e-6, "one Undo undoes the whole drag");
        invoker.redo();
        assertEquals(7.0 + 4 * hzPerPixel, model.getSpinSystem().getCoupling(0, 0, 1), 1e-6, "Redo gives the dragged value");
    }

    /** Dragging the selected definition's marker on the intensity axis scales its spin system and leaves the centre. */
    @Test
    void draggingTheIntensityMarkerScalesTheSpinSystem() throws Exception
    {
        Simulator simulator = simulator();
        SimulationOverlay model = simulator.getModel();
        FxThread.runNowOrWait(() -> model.setSelectedSpinDefs(Set.of(0)));
        // The ruler node is both a DragBehavior and the parent of the axis markers; its vertical
        // marker is polled for up to 5 s.
        Node ruler = simulator.getFrame().getScene().lookup("#spindef-axis-triangles");
        Node marker = null;
        for (int i = 0; i < 50 && marker == null; i++, Thread.sleep(100))
            marker = TestProcessor.onFx(() -> ruler.lookupAll("*").stream().filter(n -> n.getUserData() instanceof Marker m
                    && m.getOrientation() == Orientation.VERTICAL).findFirst().orElse(null));
        Node handle = marker;
        // before and after are the axis values under the marker at its pixel position and 20
        // pixels below it.
        double y = ((Marker) handle.getUserData()).getPixelPosition();
        double before = simulator.getGraphCanvas().toVisibleCoordinate(y, false), after = simulator.getGraphCanvas().toVisibleCoordinate(y + 20, false);
        FxThread.runNowOrWait(() -> ((DragBehavior) ruler).drag(handle, new Point2D(0, y), new Point2D(0, y + 20), null));   // 20 pixels down
        simulator.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        assertEquals(1.0, model.getSpinSystem().getCenterPpm(0, 0), 1e-12, "the centre stays");
        // The expected intensity is after / before, the ratio of the axis values at the drag's end
        // and start.
        assertEquals(after / before, model.getSpinSystem().getIntensity(0), 1e-6, "the intensity follows the marker");
    }

    /** The Up key on the graph raises the selected spin system's line: its intensity grows. */
    @Test
    void theUpKeyScalesTheSelectedSpinSystem() throws Exception
    {
        Simulator simulator = simulator();
        FxThread.runNowOrWait(() -> simulator.getModel().setSelectedSpinDefs(Set.of(0)));
        // The command is built on the FX thread through onFx and then invoked from this thread.
        simulator.getLifecycleRegistry().invokeAndWait(TestProcessor.onFx(() -> new SpinNudgeCommand(simulator, new KeyCodeCombination(KeyCode.UP))));
        simulator.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });   // the step it queues
        assertTrue(simulator.getModel().getSpinSystem().getIntensity(0) > 1.0, "intensity " + simulator.getModel().getSpinSystem().getIntensity(0));
        assertEquals("Undo Adjust Scaling Factor", undoName(simulator.getLifecycleRegistry()));
    }

    /** The width triangle follows the pointer: a drag of 20 pixels in two moves widens the line by twice the Hz of 20 pixels, and is one undo step. */
    @Test
    void theWidthTriangleFollowsThePointer() throws Exception
    {
        Simulator simulator = simulator();
        FxThread.runNowOrWait(() -> simulator.getModel().setSelectedSpinDefs(Set.of(0)));
        DragBehavior triangles = (DragBehavior) simulator.getFrame().getScene().lookup("#spindef-width-triangles");
        // The triangles node is a PointerMarker, and its private rightHitArea field is taken by
        // reflection as the node to drag.
        Field field = PointerMarker.class.getDeclaredField("rightHitArea");
        field.setAccessible(true);
        Node right = (Node) field.get(triangles);
        GraphCanvas canvas = simulator.getGraphCanvas();
        Spectrum2 spectrum = simulator.getModel().getSpectrum();
        double hzPerPixel = (spectrum.convert(Unit.PTS, Unit.HZ, canvas.toVisibleCoordinate(100, true))
                - spectrum.convert(Unit.PTS, Unit.HZ, canvas.toVisibleCoordinate(110, true))) / 10;
        Object[] state = {null};
        for (int move = 0; move < 2; move++) {   // a drag of two 10-pixel moves, each its own mouse event
            // The moves go 100 to 110 and 110 to 120, 20 pixels to the right, with the returned
            // state carried between them so they form one drag.
            Point2D from = new Point2D(100 + 10 * move, 0), to = new Point2D(110 + 10 * move, 0);
            FxThread.runNowOrWait(() -> state[0] = triangles.drag(right, from, to, state[0]));
            simulator.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        }
        // The width grows by 2 × 20 × hzPerPixel from 1.0; at 0.5 Hz per pixel, that gives 1.0 +
        // 20 = 21.0.
        assertEquals(1.0 + 2 * 20 * hzPerPixel, simulator.getModel().getSpinSystem().getWidthSw(0, 0), 1e-6);
        simulator.getLifecycleRegistry().undo();
        // The empty task lets any work the undo queues finish before the width is read.
        simulator.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        assertEquals(1.0, simulator.getModel().getSpinSystem().getWidthSw(0, 0), 1e-12, "one Undo undoes the whole drag");

        // A fresh drag 60 pixels to the left, past the line's centre, must leave the width at
        // 0.01.
        FxThread.runNowOrWait(() -> triangles.drag(right, new Point2D(120, 0), new Point2D(60, 0), null));   // past the centre
        simulator.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        assertEquals(0.01, simulator.getModel().getSpinSystem().getWidthSw(0, 0), 1e-12, "the narrowest width a definition takes");
    }

    /** The spin definition panel takes its background from the application stylesheet's looked-up sidebar colour. */
    @Test
    void theSpinDefinitionPanelShowsItsBackground() throws Exception
    {
        Simulator simulator = simulator();
        FxThread.runNowOrWait(() -> simulator.getModel().setSelectedSpinDefs(Set.of(0)));
        Thread.sleep(500);
        // Visible nodes whose inline style names the looked-up sidebar colour are collected;
        // String.valueOf turns a null style into "null", and the cast assumes every such node is a
        // Region.
        List<Background> backgrounds = TestProcessor.onFx(() -> simulator.getFrame().getScene().getRoot().lookupAll("*").stream()
                .filter(n -> n.isVisible() && String.valueOf(n.getStyle()).contains("-fx-background-color: -fx-sidebar-color"))
                .map(n -> ((Region) n).getBackground()).toList());
        assertFalse(backgrounds.isEmpty() || backgrounds.contains(null), backgrounds.toString());
    }

    /** The spin definitions' navigator shows a definition's new centre once it is edited. */
    @Test
    void theNavigatorShowsAnEditedCentre() throws Exception
    {
        Simulator simulator = simulator();
        FxThread.runNowOrWait(() -> simulator.getModel().getSpinSystem().setCenterPpm(0, 0, 1.6));
        Node navigator = simulator.getFrame().getScene().lookup("#simulator-cluster-navigator");
        String shown = "";
        // Label texts are polled for up to 5 s until one holds 1.60; by then 1.00 must be gone,
        // while the other system's 3.00 may still be listed.
        for (int i = 0; i < 50 && !shown.contains("1.60"); i++, Thread.sleep(100))
            shown = TestProcessor.onFx(() -> navigator.lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList()).toString();
        assertTrue(shown.contains("1.60") && !shown.contains("1.00"), shown);
    }

    /** A J modifier added to the selected definition (the dialog's 10 Hz split) gets its row in the J Values Editor. */
    @Test
    void anAddedJModifierHasItsRowInTheJValuesEditor() throws Exception
    {
        Simulator simulator = simulator();
        FxThread.runNowOrWait(() -> simulator.getModel().setSelectedSpinDefs(Set.of(0)));
        simulator.execute(new AddJModifierCommand(simulator));   // as J Modifiers > Add...
        // The dialog that the command opens is closed through its OK button, which is found by its
        // text.
        TestProcessor.press(simulator.getFrame(), CommonMessages.buttonDialogOKButtonText$);
        // The rows are read back as a list's toString, so a single split row gives [Split x1].
        assertEquals("[Split x1]", splitRows(simulator));
    }

    /** A split edited in the dialog (7 to 9 Hz) keeps its row in the J Values Editor. */
    @Test
    void anEditedJModifierKeepsItsRowInTheJValuesEditor() throws Exception
    {
        Simulator simulator = simulator();
        FxThread.runNowOrWait(() -> {
            simulator.getModel().getSpinSystem().addSplit(0, 0, -1, 1, 7.0);
            simulator.getModel().setSelectedSpinDefs(Set.of(0));
            simulator.getModel().setSelectedSplits(Set.of(0));
        });
        simulator.execute(new EditJModifierCommand(simulator));   // as J Modifiers > Edit...
        Node field = null;   // the dialog's J value
        // The dialog is any Stage owned by the Simulator's frame; its first NumberField, polled
        // for up to 5 s, holds the J value.
        for (int i = 0; i < 50 && field == null; i++, Thread.sleep(100))
            field = TestProcessor.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && s.getOwner() == simulator.getFrame())
                    .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).filter(n -> n instanceof NumberField).findFirst().orElse(null));
        NumberField jValue = (NumberField) field;
        FxThread.runNowOrWait(() -> jValue.setText("9"));
        TestProcessor.press(simulator.getFrame(), CommonMessages.buttonDialogOKButtonText$);
        assertEquals("[Split x1]", splitRows(simulator));
        assertEquals(9.0, simulator.getModel().getSpinSystem().getSplitHz(0, 0, 0), 1e-9);
    }

    /** The J Values Editor's split rows once the queued commands are done and the editor shows one (or after 5 s). */
    private static String splitRows(Simulator simulator) throws Exception
    {
        simulator.getLifecycleRegistry().invokeAndWait(new BackgroundTask<Void>(false, false) { @Override public void run() { } });
        Node editor = simulator.getFrame().getScene().lookup("#jvalues-dragger");
        String rows = "";
        // The loop stops early on a match; otherwise the last rows read are returned, so a
        // caller's assertEquals shows what the editor held.
        for (int i = 0; i < 50 && !rows.equals("[Split x1]"); i++, Thread.sleep(100))
            rows = TestProcessor.onFx(() -> editor.lookupAll("*").stream().filter(n -> n instanceof Text t && t.getText().startsWith("Split"))
                    .map(n -> ((Text) n).getText()).toList()).toString();
        return rows;
    }

    /** Zoom to Next Spin Definition reaches the definition at ppm and shows its line from the baseline to its top. */
    private static void zoomToNextShowsWhole(Simulator simulator, double ppm) throws Exception
    {
        double point = point(simulator, ppm);
        simulator.getLifecycleRegistry().invokeAndWait(new ZoomToClusterAction(simulator, true));
        // Waits up to 5 s while the zoom is still outside the target or still animating.
        for (int i = 0; i < 50 && (!around(simulator, point) || simulator.getGraphCanvas().getZoomModel().isAnimating()); i++)
            Thread.sleep(100);   // the zoom is animated
        assertTrue(around(simulator, point), ppm + " ppm in " + simulator.getGraphCanvas().getZoomModel().getZoom());
        Rectangle2D visible = simulator.getGraphCanvas().getVisibleBounds();
        // The highest point is taken over the visible point range, with the bounds truncated to
        // int indices.
        double top = Arrays.stream(simulator.getModel().getSpectrum().getData(), (int) visible.getMinX(), (int) visible.getMaxX()).max().getAsDouble();
        // The view must start at or below the baseline 0 and reach at least the top, so the line
        // shows whole in height.
        assertTrue(visible.getMinY() <= 0 && top <= visible.getMaxY(), "line 0.." + top + " in " + visible);
    }

    private static double point(Simulator simulator, double ppm)
    {
        // Converts ppm to a point index and divides by the clamped width to get a fraction; for
        // example, point 300 of a 1000-point width is 0.3.
        return simulator.getModel().getSpectrum().convert(Unit.PPM, Unit.PTS, ppm) / simulator.getGraphCanvas().getClampedBounds().getWidth();
    }

    private static boolean around(Simulator simulator, double point)
    {
        PhSample zoom = simulator.getGraphCanvas().getZoomModel().getZoom();
        // True only when the view is narrower than a tenth of the whole and the fraction lies
        // strictly between its edges.
        return zoom.getWidth() < 0.1 && zoom.getXFrom() < point && point < zoom.getXTo();
    }

    private static String undoName(CommandInvoker invoker)
    {
        // The top undo command is cast to BackgroundTask; with an empty history, the call on null
        // throws NullPointerException.
        return ((BackgroundTask<?>) invoker.getUndoHistory().getUndoCommand()).getUndoName();
    }
}
