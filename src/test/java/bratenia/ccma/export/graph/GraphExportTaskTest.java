package bratenia.ccma.export.graph;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.svg.SvgUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import org.junit.jupiter.api.Test;

/** Export Graph: the image holds the chart's lines and axes, and the SVG colours that Batik reads. */
class GraphExportTaskTest
{
    @Test
    void exportedImageShowsTheChart() throws Exception
    {
        EvaluationActivation.ensure();
        while (LauncherService.getInstance().getActions() == null)   // the module menu lists the launch actions
            Thread.sleep(50);
        BoundedSpinSystemCollection systems = new BoundedSpinSystemCollection();
        systems.addSpinDefinition(0, 0, 1, 2.0, 1.0);
        Simulator[] simulator = new Simulator[1];
        FxThread.runNowOrWait(() -> {
            simulator[0] = new Simulator();
            simulator[0].getFrame().show();
        });
        FxThread.runNowOrWait(() -> simulator[0].getModel().setSpinSystem(systems));
        Thread.sleep(500);

        Image image = GraphExportTask.renderFxImage(simulator[0], new Rectangle2D(0, 0, 400, 300), false);
        int dark = 0;
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                if (image.getPixelReader().getColor(x, y).getBrightness() < 0.5)
                    dark++;
        assertTrue(dark > 400, "dark pixels of lines and axes: " + dark);

        Text version = new Text("v1");
        version.setFill(Color.rgb(153, 153, 153));
        assertEquals("#999999", SvgUtils.toSvgElement(SvgUtils.createDocument(10, 10, Color.TRANSPARENT), version).getAttribute("fill"));
    }
}
