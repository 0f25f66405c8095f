/*
 * Drives the graph export of a `Simulator` built around a single-spin system. `simulator()` waits
 * until the launcher has its actions, creates and shows the frame on the FX thread, then sets the
 * spin system and pauses so the chart can draw. One test renders the chart into a 400×300 image
 * and counts its dark pixels. It also checks the hex fill that the SVG conversion writes for a
 * grey text. The other test loads the sample simulation, steps through the export wizard by button
 * text, checks the proposed file and then redirects the output to a temporary path.
 */
package bratenia.ccma.export.graph;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.i.b.a.c.SimulationSampleAction;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.svg.SvgUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import javafx.event.ActionEvent;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** Export Graph: the image holds the chart's lines and axes, and the SVG colours that Batik reads. */
class GraphExportTaskTest
{
    private static Simulator simulator() throws Exception
    {
        EvaluationActivation.ensure();
        // Polls every 50 ms with no upper bound until the launcher has its action list.
        while (LauncherService.getInstance().getActions() == null)   // the module menu lists the launch actions
            Thread.sleep(50);
        BoundedSpinSystemCollection systems = new BoundedSpinSystemCollection();
        systems.addSpinDefinition(0, 0, 1, 2.0, 1.0);
        // A one-element array lets the FX-thread lambda hand back the `Simulator` it creates,
        // since a lambda can only capture effectively final locals.
        Simulator[] simulator = new Simulator[1];
        FxThread.runNowOrWait(() -> {
            simulator[0] = new Simulator();
            simulator[0].getFrame().show();
        });
        FxThread.runNowOrWait(() -> simulator[0].getModel().setSpinSystem(systems));
        // A fixed pause so the chart has drawn the new spin system before anyone reads it.
        Thread.sleep(500);
        return simulator[0];
    }

    @Test
    void exportedImageShowsTheChart() throws Exception
    {
        Image image = GraphExportTask.renderFxImage(simulator(), new Rectangle2D(0, 0, 400, 300), false);
        // Counts pixels with brightness below 0.5 across the whole image. More than 400 of the
        // 120,000 is more than one full 400-pixel row's worth of dark pixels.
        int dark = 0;
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                if (image.getPixelReader().getColor(x, y).getBrightness() < 0.5)
                    dark++;
        assertTrue(dark > 400, "dark pixels of lines and axes: " + dark);

        Text version = new Text("v1");
        version.setFill(Color.rgb(153, 153, 153));
        // RGB 153 is 0x99 in each channel, so the fill attribute must read `#999999`.
        assertEquals("#999999", SvgUtils.toSvgElement(SvgUtils.createDocument(10, 10, Color.TRANSPARENT), version).getAttribute("fill"));
    }

    /** The wizard proposes the document's name with the format's extension in the default folder; the file chosen after a step back is written. */
    @Test
    void exportWritesTheChosenFile() throws Exception
    {
        Simulator simulator = simulator();
        EvaluationActivation.evaluate();   // the evaluation edition saves simulations
        // Loads the sample simulation through the lifecycle registry and waits for it to finish.
        simulator.getLifecycleRegistry().invokeAndWait(new SimulationSampleAction(simulator,
                new SimulationOptions(Path.of("resources/welcome/simulation.xss").toAbsolutePath())));
        FxThread.runNowOrWait(() -> simulator.getDocumentState().setFile(   // a sample, not a file of its own
                new DocumentState.DocumentLocation(Path.of("resources/welcome/simulation.xss").toAbsolutePath(), false)));
        simulator.execute(new GraphExportTask(simulator));   // as File > Export > Export Graph
        String next = CommonMessages.wizardNextButtonText$;
        // Presses Next, Next, Next, Previous, Next. That nets three pages forward, revisiting the
        // last page after a step back.
        for (String button : new String[] {next, next, next, CommonMessages.wizardPreviousButtonText$, next})
            TestProcessor.press(simulator.getFrame(), button);
        // Takes the first `FileField` found in any open window's scene tree, read on the FX
        // thread.
        FileField field = TestProcessor.onFx(() -> (FileField) Window.getWindows().stream()
                .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).filter(FileField.class::isInstance).findFirst().get());
        // The proposed name keeps the document's full name `simulation.xss` and appends `.png`.
        assertEquals("simulation.xss.png", field.getSelectedPath().getFileName().toString());
        assertEquals(simulator.getDefaultDirectory().getDirectory(), field.getSelectedPath().getParent());

        // The chosen path has no extension. The check below expects `chart.png`, so the export
        // adds the extension itself.
        Path chosen = Files.createTempDirectory("export").resolve("chart");
        FxThread.runNowOrWait(() -> {
            field.getSelectedPaths().clear();
            field.getSelectedPaths().add(chosen);
            field.fireEvent(new ActionEvent(field, field));   // as its save dialog does
        });
        TestProcessor.press(simulator.getFrame(), CommonMessages.wizardFinishButtonText$);
        Path written = chosen.resolveSibling("chart.png");
        // Polls up to ten seconds for the file, since the export writes it after Finish returns.
        for (int i = 0; !Files.exists(written) && i < 100; i++)
            Thread.sleep(100);
        assertTrue(Files.exists(written), "written to " + written);
    }
}
