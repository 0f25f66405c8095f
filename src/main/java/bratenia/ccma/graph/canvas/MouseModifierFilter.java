package bratenia.ccma.graph.canvas;

import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleMenuBar;

import com.google.common.base.Preconditions;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Filter that consumes all key events on the scene. The key event filter is
 * only installed during the period between when a mouse button is pressed
 * over the canvas and all buttons are released.
 */
public class MouseModifierFilter extends ModuleMenuBar
{
    private final ChartContext graph;

    private MouseHandler pressFilter;

    private KeyHandler keyFilter;



    public MouseModifierFilter(ChartContext graph)
    {
        // The chart context is the module whose menu bar this is.
        super((ModuleBase) graph);
        this.graph = graph;
        Preconditions.checkNotNull(this.graph);
        installFilters();
    }



    @Override
    public void dispose()
    {
        onDispose();
    }

    /** Removes the filters and disposes of the menu bar; subclasses add their own clean-up. */
    public void onDispose()
    {
        removeFilters();
        super.dispose();
    }



    private void installFilters()
    {
        // One handler serves both press and release; it branches on the event type.
        pressFilter = new MouseHandler()
        {
            private boolean anyButtonDown(MouseEvent event)
            {
                return event.isPrimaryButtonDown() || event.isMiddleButtonDown() || event.isSecondaryButtonDown();
            }


            public void handleMouse(MouseEvent event)
            {
                Scene scene = getScene();
                if (event.getEventType() == MouseEvent.MOUSE_PRESSED)
                {
                    // Only start filtering when a button is actually down.
                    if (anyButtonDown(event))
                        scene.addEventFilter(KeyEvent.ANY, keyFilter);
                }
                // Keep filtering on a release while another button is still down.
                else if (event.getEventType() == MouseEvent.MOUSE_RELEASED)
                {
                    // Button state on a release event excludes the released button. So this stays
                    // false until the last held button goes up.
                    if (!anyButtonDown(event))
                        scene.removeEventFilter(KeyEvent.ANY, keyFilter);
                }
            }


            @Override
            public void handle(MouseEvent event)
            {
                handleMouse(event);
            }
        };

        // keyFilter is assigned below, but pressFilter reads it only when an event fires, after
        // this method returns.
        GraphCanvas canvas = graph.getCanvas();
        canvas.addEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_RELEASED, pressFilter);

        // Consumes every key event that reaches the scene filter.
        keyFilter = Event::consume;
    }



    private void removeFilters()
    {
        GraphCanvas canvas = graph.getCanvas();
        canvas.removeEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_RELEASED, pressFilter);

        // Scene may be null
        Scene scene = graph.getTrackingScene();
        // Removes the key filter in case disposal happens mid-drag, while it is still installed.
        if (scene != null)
            scene.removeEventFilter(KeyEvent.ANY, keyFilter);
    }
}
