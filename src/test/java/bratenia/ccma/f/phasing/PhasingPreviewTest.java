package bratenia.ccma.f.phasing;

import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.f.a.a.a.effects.LineBroadeningEffectCommand;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** After a Line Broadening, the Phasing preview at zero phase draws the spectrum as it is. */
class PhasingPreviewTest
{
    @Test
    void previewAfterLineBroadeningIsTheSpectrum() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        TestProcessor.show(processor, sp);
        processor.getLifecycleRegistry().invokeAndWait(new LineBroadeningEffectCommand(processor, new LineBroadening(2.0, 4800), -1));
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == 0; i++)
            Thread.sleep(100);

        PhaseCurve preview = new PhasingTool(processor, -1).restoreOriginal();
        double[] shown = sp.getRealData();
        double top = 0;
        for (double v : shown)
            top = Math.max(top, Math.abs(v));
        for (int i = 0; i < shown.length; i++)
            assertEquals(shown[i], preview.valueAt(i), 1e-6 * top, "point " + i);
    }
}
