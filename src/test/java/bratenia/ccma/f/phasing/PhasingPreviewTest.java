/*
 * Compares the curve that the Phasing tool previews with the real data of the spectrum. Edits are
 * made through effect commands sent to the lifecycle registry, and the test waits until the
 * spectrum's effect history shows them. The first two tests check every point against a tolerance
 * scaled to the largest absolute value of the data. The third installs the tool and checks that
 * every DataPathWidget in the view is hidden.
 */
package bratenia.ccma.f.phasing;

import bratenia.ccma.a.c.c.path.DataPathWidget;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.f.a.a.a.effects.LineBroadeningEffectCommand;
import bratenia.ccma.f.a.a.a.effects.PhasingEffectCommand;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.widget.Widget;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The Phasing preview: after a Line Broadening, at zero phase, it draws the spectrum as it is; OK applies what it draws; it alone draws the line. */
class PhasingPreviewTest
{
    @Test
    void previewAfterLineBroadeningIsTheSpectrum() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        TestProcessor.show(processor, sp);
        // invokeAndWait returns once the command is handled, but the test still polls the effect
        // history, up to ten seconds, before it reads the data.
        processor.getLifecycleRegistry().invokeAndWait(new LineBroadeningEffectCommand(processor, new LineBroadening(2.0, 4800), -1));
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == 0; i++)
            Thread.sleep(100);

        // The tool is built after the broadening, so the curve it restores stands for the
        // broadened spectrum at zero phase.
        PhaseCurve preview = new PhasingTool(processor, -1).restoreOriginal();
        double[] shown = sp.getRealData();
        // The tolerance is relative: if the largest absolute data value is 2.0e6, each point may
        // differ from the preview by 2.0.
        double top = 0;
        for (double v : shown)
            top = Math.max(top, Math.abs(v));
        for (int i = 0; i < shown.length; i++)
            assertEquals(shown[i], preview.valueAt(i), 1e-6 * top, "point " + i);
    }

    @Test
    void pivotedPhasingAppliesAsThePreviewDrawsIt() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        TestProcessor.show(processor, sp);
        Phasing pivoted = new Phasing(-0.57, 5.2, true, 300);          // Use pivot, first order 300 degrees
        // The preview is taken before the command runs, from the unphased spectrum, with the same
        // Phasing object the command will apply.
        PhaseCurve preview = new PhaseCurve(new PhasingTool(processor, -1).restoreOriginal(), pivoted);
        // The command and the preview share one Phasing instance, so any difference in the result
        // comes from how each computes the phase, not from its parameters.
        processor.getLifecycleRegistry().invokeAndWait(new PhasingEffectCommand(processor, pivoted, -1));
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == 0; i++)
            Thread.sleep(100);

        double[] shown = sp.getRealData();
        double top = 0;
        for (double v : shown)
            top = Math.max(top, Math.abs(v));
        for (int i = 0; i < shown.length; i++)
            assertEquals(preview.valueAt(i), shown[i], 1e-6 * top, "point " + i);
    }

    @Test
    void phasingHidesTheUnphasedSpectrumLine() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        TestProcessor.show(processor, TestProcessor.lineSpectrum());
        PhasingTool tool = new PhasingTool(processor, -1);
        // Install runs on the FX thread; the widget list is then copied there too, so the loop
        // does not walk a live list from the test thread.
        TestProcessor.onFx(() -> { tool.install(); return null; });

        // only the preview draws the line: every widget that draws the spectrum's data is hidden
        for (Widget w : TestProcessor.onFx(() -> List.copyOf(processor.getProcessorView().getWidgets())))
            if (w instanceof DataPathWidget)
                assertFalse(w.isVisible(), w + " still draws the unphased spectrum");
    }
}
