package bratenia.ccma.f.scaleline;

import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import java.nio.file.Path;
import javafx.scene.control.Button;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Shim Correction: OK on the tool's proposed correction keeps the reference line's height. */
class ScLineToolTest
{
    @Test
    void okKeepsTheHeightOfTheReferenceLine() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = new Spectrum2(CnxFiles.readCnx(Path.of("resources/welcome/processor.cnx")).getSpectrum());
        sp.prepare(true, true);
        TestProcessor.show(processor, sp);

        ScLineTool tool = new ScLineTool(processor, -1);
        TestProcessor.onFx(() -> {
            tool.install();
            tool.applyEffect().lookupAll(".button").stream()
                .filter(b -> "OK".equals(((Button) b).getText())).findFirst().map(b -> (Button) b).get().fire();
            return null;
        });
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == 0; i++)
            Thread.sleep(100);
        assertEquals(1, sp.getEffectHistory().size());

        int dss = (int) Math.round(sp.getCalibrationPeak().getPosition());
        double height = 0;
        for (int i = dss - 20; i <= dss + 20; i++)
            height = Math.max(height, sp.getFrequencyData()[i]);
        assertEquals(0.5, height / sp.getPtsPerSi(), 0.1, "the DSS line of 0.5 mM, in standardized intensity");
    }
}
