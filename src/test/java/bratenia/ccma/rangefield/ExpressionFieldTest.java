/*
 * Builds an ExpressionField for a 0 to 10 double range and checks its text validity when empty,
 * after a committed number and after clearing. The checks run inside FxThread.runNowOrWait, and
 * the formatted value leaves that block through an AtomicReference so it can be asserted
 * afterwards.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.experiment.NumberRange;
import bratenia.utils.fxthread.FxThread;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An expression field (Custom CSI, compound details, transform window) is usable once built. */
class ExpressionFieldTest
{
    @BeforeAll
    static void toolkit()
    {
        FxToolkit.start();
    }

    @Test
    void takesANumberAndRefusesAnEmptyText()
    {
        AtomicReference<String> result = new AtomicReference<>();
        // Assertions inside the block fail there; only the formatted text is compared after
        // runNowOrWait returns.
        FxThread.runNowOrWait(() -> {
            ExpressionField field = new ExpressionField(NumberRange.ofDouble(0, 10, 1, 2), null);
            assertFalse(field.isTextValid());      // starts empty
            field.setText("2.5");
            field.commit();
            assertTrue(field.isTextValid());
            // Parsing the text and formatting it again must give back 2.5 unchanged.
            result.set(field.getConverter().format(field.parseText()));
            field.setText("");
            assertFalse(field.isTextValid());
        });
        assertEquals("2.5", result.get());
    }
}
