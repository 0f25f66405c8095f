/*
 * Checks user-facing Processor texts: the window title once a file is set and marked modified, the
 * histidine label of the pH panel, and the heights of the pH tolerance bands in the plot. Each
 * test starts a Processor, shows the test line spectrum in it, and makes its UI calls through
 * TestProcessor.onFx. The test thread asserts on whatever those calls return.
 */
package bratenia.ccma.f.f.markers;

import bratenia.ccma.compound.ClusterCurves;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import javafx.scene.control.Label;
import javafx.scene.shape.Rectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Processor's window title and pH panel read as plain English. */
class ProcessorTextsTest
{
    @BeforeAll
    static void curves()
    {
        // Registers the curves once for the whole class, before any PhTab is built, so the pH
        // panel has the histidine entry to label.
        ClusterCurves.registerCurves();                      // the histidine curves, as the start registers them
    }

    @Test
    void titleAndPhIndicatorRanges() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        TestProcessor.show(processor, sp);
        // The document state is changed on the FX thread and the title is read in the same call,
        // so the title already shows both changes.
        String title = TestProcessor.onFx(() -> {
            processor.getDocumentState().setFile(new DocumentState.DocumentLocation(Path.of("exp1.cnx"), false));
            processor.getDocumentState().setSaveNeeded(true);
            return processor.getWindow().getTitle();
        });
        // Only the prefix is fixed: file name, the modified marker, then a separator; whatever
        // follows the dash is left unchecked.
        assertTrue(title.startsWith("exp1.cnx (modified) - "), title);

        // A fresh PhTab is built only to read its labels; it is not installed into the view.
        List<String> labels = TestProcessor.onFx(() -> new PhTab(processor).getController().lookupAll(".label").stream()
            .map(l -> ((Label) l).getText()).toList());
        assertTrue(labels.contains("Histidine (pH 5.50 to pH 8.80)"), labels.toString());
    }

    /** The pH calibration's tolerance bands reach from the top of the plot to its bottom, as the marker lines do. */
    @Test
    void toleranceBandsSpanThePlot() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        TestProcessor.show(processor, TestProcessor.lineSpectrum());
        TestProcessor.onFx(() -> { new PhTab(processor).install(); return null; });
        // Installing the panel changes the plot's layout only later, so the test waits half a
        // second before it measures.
        Thread.sleep(500);                                   // the plot makes room for the panel
        // Each height is the rectangle's height minus the height of the view's content bounds, so
        // a band that spans the whole plot gives 0.
        List<Double> heights = TestProcessor.onFx(() -> processor.getProcessorView().getWidgets().stream()
            .filter(w -> w instanceof PhMarkerLayer).flatMap(w -> ((PhMarkerLayer) w).getChildren().stream())
            .filter(n -> n instanceof Rectangle).map(n -> ((Rectangle) n).getHeight() - processor.getProcessorView().getContentBounds().getHeight()).toList());
        // Seven rectangles are expected among the children of every PhMarkerLayer widget; each
        // must match the content height within 1e-9.
        assertEquals(7, heights.size());
        heights.forEach(h -> assertEquals(0, h, 1e-9));
    }
}
