package bratenia.ccma.f.f.markers;

import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Processor's window title and pH panel read as plain English. */
class ProcessorTextsTest
{
    @Test
    void titleAndPhIndicatorRanges() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        TestProcessor.show(processor, sp);
        String title = TestProcessor.onFx(() -> {
            processor.getDocumentState().setFile(new DocumentState.DocumentLocation(Path.of("exp1.cnx"), false));
            processor.getDocumentState().setSaveNeeded(true);
            return processor.getWindow().getTitle();
        });
        assertTrue(title.startsWith("exp1.cnx (modified) - "), title);

        List<String> labels = TestProcessor.onFx(() -> new PhTab(processor).getController().lookupAll(".label").stream()
            .map(l -> ((Label) l).getText()).toList());
        assertTrue(labels.contains("Histidine (pH 5.50 to pH 8.80)"), labels.toString());
    }
}
