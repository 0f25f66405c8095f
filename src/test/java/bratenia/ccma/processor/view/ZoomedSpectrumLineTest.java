/*
 * Drives a shown Processor view through zooms and checks what it draws. Zoomed in, the spectrum
 * line's highest vertex lies within two pixels of where the axis places the peak's point. The auto
 * vertical zoom over a small peak keeps the baseline and that peak but not the tall one, a full
 * zoom animates to the whole view, and an opened file shows the initial zoom from the preferences.
 * FX work runs through onFx, with sleeps or polls while layout and animation catch up.
 */
package bratenia.ccma.processor.view;

import bratenia.ccma.a.c.c.path.DataPathWidget;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController.ZoomMode;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.utils.range.DoubleRange;
import javafx.geometry.Rectangle2D;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Zoomed in, the spectrum line draws a peak where the axis places its point; the auto vertical zoom
 * fits a small peak; Zoom Out Fully runs to the whole view; a file opens at the initial zoom of the preferences.
 */
class ZoomedSpectrumLineTest
{
    @Test
    void zoomedLineSitsAtTheAxisPixelOfItsPeak() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = Spectrum2.forRange(400, new DoubleRange(-1, 11));
        sp.setFreqDomainSize(32768);
        double[] data = new double[32768];
        // This is the tall peak the zoomed line must place; at 1.0 it dwarfs the 0.1 peak beside
        // it.
        data[10000] = 1.0;
        data[8999] = data[9000] = data[9001] = 0.1;                 // three points wide, so a sample between two finds it
        sp.setFrequencyData(data);
        TestProcessor.show(processor, sp);
        ProcessorView view = processor.getProcessorView();
        // 0.25..0.35 of the 32768 points is about 8192..11469, so the window holds both point
        // 10000 and the small peak.
        TestProcessor.onFx(() -> view.getZoomModel().zoomTo(new PhSample(0.25, 0.35, 0, 1), ZoomMode.SINGLE, false));
        Thread.sleep(1000);                                          // the line is redrawn on a layout pass

        double[] peakAndAxis = TestProcessor.onFx(() -> {
            view.getScene().getRoot().layout();                     // after the Overview's picture of the whole view
            DataPathWidget line = (DataPathWidget) view.getWidgets().stream()
                .filter(w -> w instanceof DataPathWidget).findFirst().get();
            // JavaFX y grows downward, so the smallest y among the LineTo vertices is the line's
            // highest point; x stays NaN if there is no LineTo.
            double x = Double.NaN, y = Double.POSITIVE_INFINITY;
            for (PathElement e : ((Path) line.getClipShapes().get(0)).getElements())
                if (e instanceof LineTo && ((LineTo) e).getY() < y)
                {
                    x = ((LineTo) e).getX();
                    y = ((LineTo) e).getY();
                }
            return new double[] { x, view.toBaseCoordinate(10000, true) };
        });
        // Compares the peak's pixel with the axis pixel of point 10000, allowing two pixels of
        // slack.
        assertEquals(peakAndAxis[1], peakAndAxis[0], 2.0);

        // over the small peak alone (points 8200..9500) the auto vertical zoom shows it below the top
        TestProcessor.onFx(() -> view.getZoomModel().zoomTo(new PhSample(0.25, 0.29, 0, 1), ZoomMode.SINGLE, false));
        Thread.sleep(1000);
        // Keeps the same horizontal window, now with the vertical range the auto zoom computes for
        // it.
        TestProcessor.onFx(() -> view.getZoomModel().zoomTo(AutoZoomAction.computeZoomRange(processor, 0.25, 0.29),
            ZoomMode.SINGLE, false));
        double[] yRange = TestProcessor.onFx(() -> new double[] { view.getVisibleBounds().getMinY(), view.getVisibleBounds().getMaxY() });
        // The range must hold the baseline at 0 and the 0.1 peak yet stay under 0.2, so the 1.0
        // peak outside the window has not stretched it.
        assertTrue(yRange[0] <= 0 && yRange[1] >= 0.1 && yRange[1] < 0.2, yRange[0] + ".." + yRange[1]);

        TestProcessor.onFx(() -> view.getZoomModel().zoomTo(PhSample.FULL, ZoomMode.SINGLE, true));
        // Polls for up to about five seconds while the animated zoom runs.
        for (int i = 0; i < 50 && !TestProcessor.onFx(() -> view.getZoomModel().isFullZoom()); i++)
            Thread.sleep(100);
        assertTrue(TestProcessor.onFx(() -> view.getZoomModel().isFullZoom()), "animated to the whole view");
    }

    @Test
    void fileOpensAtTheInitialZoomOfThePreferences() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        // The preferences are set before the file opens, because the opened file is expected to
        // show this zoom.
        Prefs.setBoolean("processor.initial.zoom.enabled", true);
        Prefs.setDouble("processor.initial.zoom.left", 8.0);
        Prefs.setDouble("processor.initial.zoom.right", 0.5);
        TestProcessor.onFx(() -> { processor.getWindow().show(); return null; });
        processor.getLifecycleRegistry().invokeAndWait(
            new OpenSpectrumTask(processor, new CnxModelOptions(java.nio.file.Path.of("resources/welcome/processor.cnx"))));
        ProcessorView view = processor.getProcessorView();
        // Sleeps at least once before asking, then keeps waiting until the zoom stops animating.
        do
            Thread.sleep(200);                                       // the zoom is animated
        while (TestProcessor.onFx(() -> view.getZoomModel().isAnimating()));
        Rectangle2D shown = TestProcessor.onFx(view::getVisibleBounds);
        Spectrum2 sp = TestProcessor.onFx(() -> processor.getSettings().getSpectrum());
        // The lower point edge reads 8.0 ppm and the upper edge 0.5 ppm, each within 0.01.
        assertEquals(8.0, sp.pointToPpm(shown.getMinX()), 0.01);
        assertEquals(0.5, sp.pointToPpm(shown.getMaxX()), 0.01);
    }
}
