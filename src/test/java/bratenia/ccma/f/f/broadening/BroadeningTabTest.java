/*
 * Drives the Line Broadening tab as a user would, all on the FX thread: it types 2 into the tab's
 * validated field, commits it and fires the tab's OK button. The test thread then polls the
 * spectrum's effect history until the effect lands. One undo through the lifecycle registry must
 * remove that effect and leave nothing more to undo.
 */
package bratenia.ccma.f.f.broadening;

import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.rangefield.ValidatedTextField;
import javafx.scene.control.Button;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Line Broadening: a value typed and confirmed with OK alone is applied, in one undo step. */
class BroadeningTabTest
{
    @Test
    void okAppliesTheTypedValueInOneUndoStep() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        TestProcessor.show(processor, sp);

        BroadeningTab tab = new BroadeningTab(processor, -1);
        TestProcessor.onFx(() -> {
            tab.install();
            // Takes the first node styled as a text field, which this test treats as the tab's
            // only value field.
            ValidatedTextField<?> field = (ValidatedTextField<?>) tab.getPane().lookup(".text-field");
            field.setText("2");
            field.commit();                  // the field loses its focus to the OK button pressed
            tab.getPane().lookupAll(".button").stream()
                .filter(b -> "OK".equals(((Button) b).getText())).findFirst().map(b -> (Button) b).get().fire();
            return null;
        });
        // The effect is applied after the FX call returns, so the test polls up to 100 times at
        // 100 ms each, about ten seconds, before it reads the history.
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == 0; i++)
            Thread.sleep(100);
        assertEquals(2.0, ((LineBroadening) sp.getEffectHistory().effectAt(0)).getBroadening());

        processor.getLifecycleRegistry().undo();
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == 1; i++)
            Thread.sleep(100);
        assertEquals(0, sp.getEffectHistory().size());
        // An empty undo stack after a single undo shows that commit and OK together made one
        // command, not two.
        assertNull(processor.getLifecycleRegistry().getUndoHistory().getUndoCommand());
    }
}
