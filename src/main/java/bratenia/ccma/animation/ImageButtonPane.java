package bratenia.ccma.animation;

import bratenia.ccma.ui.action.Action;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.model.math.ResourceUtils;

import java.net.URL;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

class ImageButtonPane extends Region {
    private final StackPane pane;

    /**
     * Creates a new instance of ImageButtonPane
     *
     * @param image image to be displayed
     */
    ImageButtonPane(Image image) {
        pane = new StackPane(new ImageView(image));
        getChildren().add(pane);
    }

    /**
     * Disposes every ButtonImageView and removes all content of this region.
     */
    public void dispose() {
        // Disposing first unbinds each button's disable property from its action before the nodes
        // are dropped.
        for (Node n : pane.getChildren()) {
            if (n instanceof ButtonImageView) {
                ((ButtonImageView)n).dispose();
            }
        }
        pane.getChildren().clear();
    }

    /**
     * This method allows to create custom buttons. It's invoked by
     * {@link ImageButtonPane#addButton addButton}.
     *
     * @param shape  shape of the custom button defining active region
     * @param action action associated with the custom button
     * @param imagePath resource path of button graphic image, {@code null} creates transparent button.
     */
    protected ImageView createButton(Shape shape, Action action, String imagePath) {
        return new ButtonImageView(shape, action, imagePath);
    }

    /**
     * Add a new button to this pane.
     *
     * @param shape  shape of the button defining active region
     * @param action action associated with the button
     * @param imagePath resource path of button graphic image, {@code null} creates transparent button.
     */
    void addButton(Shape shape, Action action, String imagePath) {
        pane.getChildren().add(createButton(shape, action, imagePath));
    }

    /**
     * This class implements a clickable button embedded in the image of this pane. The
     * button is defined by the enclosed shape and its associated mouse handlers and color effects.
     */
    private class ButtonImageView extends ImageView {
        // tracks if button is armed
        private boolean pressed = false;

        /**
         * Creates a custom button embedded in the image of this pane.
         *
         * @param shape  shape of the button defining active region
         * @param action action associated with the button
         * @param imagePath resource path of button graphic image, null creates transparent button
         */
        private ButtonImageView(
                final Shape shape,
                final Action action,
                final String imagePath
        ) {
            // Adjust w and h to exactly match the Shape bounds
            final Bounds shapeBounds = shape.getBoundsInLocal();
            if (imagePath == null) {
                // With no image path a blank image the size of the shape is used, so the button
                // area is clickable but shows nothing; bounds are truncated to whole pixels.
                setImage(new WritableImage((int) (shapeBounds.getWidth()),
                        (int) (shapeBounds.getHeight())));
            } else {
                URL url = ResourceUtils.findResource(imagePath);
                // The resource is assumed present; with assertions off a missing one fails with
                // NullPointerException.
                assert url != null;
                setImage(new Image(url.toString()));
            }

            // Ensure mouse event dispatch cannot be satisfied through translucent pixels in the image.
            setPickOnBounds(true);

            // Exclude from the parent's layout.
            setManaged(false);

            // Position ImageView to the same location as that of the Shape.
            relocate(shape.getBoundsInLocal().getMinX(),
                    shape.getBoundsInLocal().getMinY());

            // Link the location of the ImageView to the Shape.
            shape.translateXProperty().bind(translateXProperty());
            // The shape follows the image view's translation, so hit tests against the shape's
            // bounds stay aligned with the image.
            shape.translateYProperty().bind(translateYProperty());

            // Install tooltip.
            if (action.getTooltip() != null) {
                Tooltip.install(this, action.getTooltip());
            }

            // Mouse handler to simulate button behavior for images with transparent regions.
            // If event is inside the shape, dim image for armed state. Clicking mouse fires button action.
            // If mouse released outside the shape, abort button action.
            //
            // Shared by handlers for MOUSE_PRESSED and MOUSE_RELEASED.
            final MouseHandler shapeHandler = event -> {
                // Only the primary button arms the button; other buttons are ignored on press.
                if ((event.getEventType() == MouseEvent.MOUSE_PRESSED) && event.isPrimaryButtonDown()) {
                    pressed = true;
                    setOpacity(0.5);
                } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    // The release must fall inside the shape, not just the image rectangle, to
                    // fire; a disabled action is never fired again.
                    if (pressed && shape.contains(shape.parentToLocal(localToParent(event.getX(), event.getY())))) {
                        if (!action.isDisabled()) {
                            action.fire();
                        }
                    }
                    // A disabled button keeps its 0.3 opacity rather than returning to full.
                    if (!isDisabled()) {
                        setOpacity(1);
                    }
                    pressed = false;
                }
            };
            setOnMousePressed(shapeHandler);
            setOnMouseReleased(shapeHandler);

            // Effect animated on hover.
            final ColorAdjust colorEffect = new ColorAdjust();
            setEffect(colorEffect);

            // Color animation, played forward on hover and backward on exit.
            final Timeline colorOut = new Timeline(new KeyFrame(Duration.ZERO,
                    new KeyValue(colorEffect.brightnessProperty(), 0),
                    new KeyValue(colorEffect.contrastProperty(), 0)), new KeyFrame(Duration.millis(200),
                    new KeyValue(colorEffect.brightnessProperty(), 0.25),
                    new KeyValue(colorEffect.contrastProperty(), 0.1)));

            // Color animation on hover state.
            final MouseHandler colorIn = new MouseHandler() {
                boolean hovered = false;

                public void handle(MouseEvent event) {
                    boolean nowHovered = isHover() && !isDisabled() &&
                            shape.contains(shape.parentToLocal(localToParent(event.getX(), event.getY())));

                    if (hovered != nowHovered) {
                        // Hover plays forward three times faster than it plays back on exit: about
                        // 67 ms in, 200 ms out.
                        colorOut.setRate(nowHovered ? 3 : -1);
                        colorOut.play();
                    }
                    hovered = nowHovered;
                    setCursor(nowHovered ? Cursor.HAND : null);

                    // Restore disabled button opacity after hover after mouseReleased
                    // handler restores armed opacity.
                    if (!isDisabled()) {
                        // Dragging back over the shape while armed restores the dimmed 0.5
                        // opacity.
                        setOpacity(nowHovered && pressed ? 0.5 : 1);
                    }
                }
            };
            setOnMouseMoved(colorIn);
            setOnMouseExited(colorIn);
            setOnMouseDragged(colorIn);

            // Control enabled state of button based on action selection state.
            disableProperty().bind(action.disabledProperty());
            // Opacity follows disabled state: 0.3 when disabled, otherwise 1.
            disabledProperty().addListener(this::onDisabledChanged);
        }

        public void dispose() {
            disableProperty().unbind();
        }

        private void onDisabledChanged(ObservableValue<? extends Boolean> observableValue,
                                       Boolean oldState, Boolean newState) {
            setOpacity(isDisabled() ? 0.3 : 1);
        }
    }
}
