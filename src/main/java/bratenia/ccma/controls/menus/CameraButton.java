/*
 * A toolbar button that runs a camera-slot zoom when the user holds it down for more than two
 * seconds. A press records the time and starts a one-shot two-second timeline that swaps in the
 * active camera icon. A release stops that timeline and restores the original graphic. If the hold
 * lasted over 2000 ms, the release also plays a sound, sends a ZoomViewSlotAction for this slot to
 * the chart context and consumes the event.
 */
package bratenia.ccma.controls.menus;

import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.zoom.action.ZoomViewSlotAction;
import bratenia.utils.log.Log;

import java.net.URISyntaxException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Toolbar button for a camera slot. Holding the button down for two seconds
 * shows the active camera icon; releasing it after more than two seconds plays
 * a camera sound and runs a {@link ZoomViewSlotAction} for the slot.
 */
public class CameraButton extends ToolbarButton {

    /**
     * Slot number passed to ZoomViewSlotAction when a long press completes.
     */
    private int cameraIndex;
    private ChartContext commandBus;
    private Node normalGraphic;
    private final Image activeIcon = new Image("/graphics/icons/common/graph/24x24/cameraActive.png");
    /**
     * One-shot timer that calls showActiveIcon two seconds after a press, unless a release stops
     * it first.
     */
    private Timeline flashTimeline = new Timeline(new KeyFrame(Duration.seconds(2),
            event -> showActiveIcon(event)));

    public CameraButton(Action action, int cameraIdx, ChartContext commandBus) {
        super(action);
        this.cameraIndex = cameraIdx;
        this.commandBus = commandBus;
        // Taken after super(action) so it holds the graphic the base button set; every release
        // puts it back.
        normalGraphic = getGraphic();
        flashTimeline.setCycleCount(1);
    }
    
    @Override
    protected void init() {
        super.init();

        setMinWidth(Region.USE_COMPUTED_SIZE);

        // Style as a toolbar button
        getStyleClass().add("toolbar-button");

        // A tooltip that is already set is kept; one is built only when none exists.
        if (getTooltip() == null) {
            Tooltip tt = new WrappingTooltip();
            ObservableValue<String> ttText;

            // Show the accelerator, if any, after the text
            if ((getHandler() != null) && (getHandler().getAccelerator() != null)) {
                KeyCombination accel = getHandler().getAccelerator();
                // Bound to textProperty so the tooltip follows text changes; text "Camera 1" with
                // accelerator display "Ctrl+1" gives "Camera 1   (Ctrl+1)".
                ttText = Bindings.createStringBinding(() -> textProperty().get()
                        + String.format("   (%s)", accel.getDisplayText()), textProperty());
            } else {
                ttText = textProperty();
            }
            tt.textProperty().bind(ttText);
            setTooltip(tt);
        }

        // A filter runs before the button's own handlers, so consuming a long-press release here
        // keeps it from reaching them.
        addEventFilter(MouseEvent.ANY, new EventHandler<MouseEvent>() {

            // Press time shared between a press and the release that follows it.
            long pressTime;

            @Override
            public void handle(MouseEvent event) {
                onMouseEvent(event);
            }

            public void onMouseEvent(MouseEvent mouseEvent) {
                if (mouseEvent.getEventType().equals(MouseEvent.MOUSE_PRESSED)) {
                    pressTime = System.currentTimeMillis();
                    flashTimeline.playFromStart();
                } else if (mouseEvent.getEventType().equals(MouseEvent.MOUSE_RELEASED)) {
                    // The timeline is stopped before the graphic is restored so that a pending
                    // keyframe cannot swap the active icon back in after release.
                    flashTimeline.stop();
                    setGraphic(normalGraphic);
                    // Same two seconds as the timeline: a 2500 ms hold plays the sound and zooms,
                    // while a 1500 ms hold gets only normal button handling.
                    if (System.currentTimeMillis() - pressTime > 2000) {
                        try {
                            Media sound = new Media(getClass().getResource("/sounds/cameraSound.mp3").toURI().toString());
                            MediaPlayer mPlayer = new MediaPlayer(sound);
                            mPlayer.play();
                        }catch(URISyntaxException ex){
                            Log.printThrowable(ex);
                        }
                        commandBus.execute(new ZoomViewSlotAction(commandBus, cameraIndex, true));
                        mouseEvent.consume();
                    }
                }
            }

        });
    }


    private void showActiveIcon(ActionEvent event) {
        setGraphic(new ImageView(activeIcon));
    }
}
