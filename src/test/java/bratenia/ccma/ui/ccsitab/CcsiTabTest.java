/*
 * Drives the custom CSI tab through its UI: setup starts a processor, shows a line spectrum,
 * installs a CcsiTool and keeps its tab and name field. Every FX action runs inside
 * TestProcessor.onFx, whose return value brings a result back to the test thread. The
 * RefCsiFactory list is read on the test thread.
 */
package bratenia.ccma.ui.ccsitab;

import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.rangefield.StringField;
import javafx.scene.control.Button;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Custom CSI: the name typed is not yet a CSI of the list, OK adds it once; an empty name is asked for. */
class CcsiTabTest
{
    private CcsiTab tab;
    private StringField name;

    @BeforeEach
    void open() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        TestProcessor.show(processor, sp);
        tab = TestProcessor.onFx(() -> {
            CcsiTool tool = new CcsiTool(processor);
            tool.install();
            return tool.getTab();
        });
        // lookupAll matches nodes by the .text-field style class, and the filter keeps the first
        // StringField; get() throws if there is none, so setup fails instead of the tests.
        name = (StringField) tab.lookupAll(".text-field").stream().filter(f -> f instanceof StringField).findFirst().get();
    }

    /**
     * Counts by exact name, so a second entry with the same name gives 2 and fails the assert that
     * expects one.
     */
    private static long listed(String csi)
    {
        return RefCsiFactory.all().stream().filter(c -> c.getName().equals(csi)).count();
    }

    @Test
    void typedNameIsListedOnceAfterOk() throws Exception
    {
        TestProcessor.onFx(() -> {
            // Three texts are set without a commit, so the assert after this block expects the
            // name to be absent.
            for (String typed : new String[] {"T", "Ty", "Typed CSI"})
                name.setText(typed);
            return null;
        });
        assertEquals(0, listed("Typed CSI"));
        TestProcessor.onFx(() -> {
            name.commit();
            tab.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> "OK".equals(b.getText())).findFirst().get().fire();
            return null;
        });
        // Polls up to 100 times, 100 ms apart (about 10 s), and stops as soon as the name appears.
        for (int i = 0; i < 100 && listed("Typed CSI") == 0; i++)
            Thread.sleep(100);
        assertEquals(1, listed("Typed CSI"));
    }

    @Test
    void emptyNameAsksForAName() throws Exception
    {
        String shown = TestProcessor.onFx(() -> {
            name.setText("");
            // The status text is read in the same FX call as the clear, so the message must
            // already be shown, with no waiting.
            return ((StatusPanel) tab.lookupAll("*").stream().filter(n -> n instanceof StatusPanel).findFirst().get()).getText();
        });
        assertEquals(Messages.ccsiTabMissingNameErrorText$, shown);
    }
}
