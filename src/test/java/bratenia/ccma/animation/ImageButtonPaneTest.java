/*
 * Checks that a button added to an image button pane still fires when the pane is moved away from
 * the scene origin. The pane is built, moved and clicked on the FX thread, and the handler's count
 * is read afterwards on the test thread. One press and one release at a point inside the button
 * must fire its action exactly once.
 */
package bratenia.ccma.animation;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.ui.action.Action;
import bratenia.utils.fxthread.FxThread;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A button of an image button pane placed away from the scene origin fires on a click inside its shape. */
class ImageButtonPaneTest
{
    @Test
    void clickInsideTheShapeFiresAwayFromTheSceneOrigin() 
    {
        FxToolkit.start();
        // A one-element array, because the handler lambda can only capture an effectively final
        // variable yet must count the firings.
        int[] fired = {0};
        FxThread.runNowOrWait(() -> {
            ImageButtonPane pane = new ImageButtonPane(new WritableImage(200, 200));
            Action action = new Action();
            action.addActionHandler(e -> fired[0]++);
            // The button's rectangle starts at (10, 10), so the point (5, 5) local to the button
            // lies inside its 40 by 30 shape.
            pane.addButton(new Rectangle(10, 10, 40, 30), action, null);
            // Moving the pane 200 down makes scene and local coordinates differ, so a click works
            // only if the button's own coordinates are used.
            pane.relocate(0, 200);
            new Scene(new Group(pane));
            // The node at index 1 of the first child's children is the one the events are fired
            // at.
            Node button = ((Pane) pane.getChildrenUnmodifiable().get(0)).getChildren().get(1);
            Point2D p = button.localToScene(5, 5);
            // Pressed, then released: primaryButtonDown is true only on the press, and
            // stillSincePress is true, so the pair reads as a click without a drag.
            for (javafx.event.EventType<MouseEvent> type : java.util.List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
                button.fireEvent(new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                        false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null));
        });
        // Exactly one firing, not zero or one for each event.
        assertEquals(1, fired[0]);
    }
}
