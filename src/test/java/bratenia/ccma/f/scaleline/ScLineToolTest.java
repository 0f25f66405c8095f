/*
 * Runs the Shim Correction tool on the welcome spectrum, which is read from a cnx file once and
 * shared by both tests. The nudge test moves the line height by one percent and then cancels, so
 * it leaves no effect behind. The OK test then expects exactly one effect and measures the highest
 * point around the calibration peak. Because the Processor and spectrum are static, each test
 * depends on the other leaving the effect history as it expects.
 */
package bratenia.ccma.f.scaleline;

import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import java.nio.file.Path;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Shim Correction on the welcome spectrum: OK on the tool's proposed correction keeps the reference line's height,
 * and an arrow key nudges the line's height.
 */
class ScLineToolTest
{
    /**
     * Set once in open and used by every test, so history from one test carries into the next.
     */
    private static ProcessorModule processor;
    private static Spectrum2 sp;

    @BeforeAll
    static void open() throws Exception
    {
        processor = TestProcessor.start();
        sp = new Spectrum2(CnxFiles.readCnx(Path.of("resources/welcome/processor.cnx")).getSpectrum());
        sp.prepare(true, true);
        TestProcessor.show(processor, sp);
    }

    @Test
    void arrowKeyNudgesTheHeightOfTheLine() throws Exception
    {
        ScLineTool tool = new ScLineTool(processor, -1);
        // The amplitude is read before install, from the model the tool proposes on construction.
        double amplitude = tool.getCurrentModel().getAmplitude();
        double nudged = TestProcessor.onFx(() -> {
            tool.install();
            // The nudge amount is one percent of the amplitude, and the check expects the height
            // to rise by that much: an amplitude of 200 should become 202, within 0.2.
            new ArrowKeyNudge(tool, new KeyCodeCombination(KeyCode.UP)).nudgeDown(0.01 * amplitude); // as Up passes it on
            double a = tool.getCurrentModel().getAmplitude();
            tool.getCalibrationTab().lookupAll(".button").stream()
                .filter(b -> "Cancel".equals(((Button) b).getText())).findFirst().map(b -> (Button) b).get().fire();
            return a;
        });
        assertEquals(1.01 * amplitude, nudged, 0.001 * amplitude);
    }

    @Test
    void okKeepsTheHeightOfTheReferenceLine() throws Exception
    {
        ScLineTool tool = new ScLineTool(processor, -1);
        TestProcessor.onFx(() -> {
            tool.install();
            tool.getCalibrationTab().lookupAll(".button").stream()
                .filter(b -> "OK".equals(((Button) b).getText())).findFirst().map(b -> (Button) b).get().fire();
            return null;
        });
        // Polls up to ten seconds for the effect, then requires exactly one, which fails if
        // another effect was left in the shared history.
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == 0; i++)
            Thread.sleep(100);
        assertEquals(1, sp.getEffectHistory().size());

        // The search window is the 41 points from 20 before to 20 after the rounded calibration
        // peak position, which must lie at least 20 points from either end of the data.
        int dss = (int) Math.round(sp.getCalibrationPeak().getPosition());
        double height = 0;
        for (int i = dss - 20; i <= dss + 20; i++)
            height = Math.max(height, sp.getFrequencyData()[i]);
        // Dividing by getPtsPerSi expresses the height in standardized intensity, which must come
        // out at 0.5 within 0.1.
        assertEquals(0.5, height / sp.getPtsPerSi(), 0.1, "the DSS line of 0.5 mM, in standardized intensity");
    }
}
