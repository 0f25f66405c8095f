package bratenia.ccma.processor.view;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import bratenia.utils.range.DoubleRange;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The view's right-click item offers the ppm under the pointer as the location to reference. */
class LocationContextMenuTest
{
    @Test
    void itemReadsThePpmUnderThePointer() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        Spectrum2 sp = Spectrum2.forRange(400, new DoubleRange(-1, 11));
        sp.setFreqDomainSize(32768);
        double[] data = new double[32768];
        data[100] = 1.0;                                                 // a line to give the view a height
        sp.setFrequencyData(data);
        TestProcessor.show(processor, sp);

        Object ppm = TestProcessor.onFx(() -> {
            ProcessorView view = processor.getProcessorView();
            // the pixel where the view draws point 10000 (as the axis places its ticks)
            double x = view.toBaseCoordinate(10000, true);
            Point2D scene = view.localToScene(x, view.getContentBounds().getMinY() + 10);
            Event.fireEvent(view, new MouseEvent(MouseEvent.MOUSE_MOVED, scene.getX(), scene.getY(), 0, 0,
                MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
            LocationContextMenu menu = new LocationContextMenu(processor);
            menu.populateItems(view);
            return menu.getItems().get(0).getUserData();
        });

        assertEquals(sp.pointToPpm(10000), (Double) ppm, 0.02);
    }
}
