/*
 * Image button pane whose buttons, when added through showAnimated, slide left while hovered and
 * slide back after a pause once the pointer leaves. showAnimated raises the animating flag around
 * addButton, and the overridden createButton attaches the hover animations only while that flag is
 * set.
 */
package bratenia.ccma.animation;

import bratenia.ccma.ui.action.Action;

import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

class SlidingImageButton extends ImageButtonPane {

    private boolean animating = false;

    public SlidingImageButton(final Image logoImg) {
        super(logoImg);
    }

    void showAnimated(final Shape button, final Action actions, final String toolTipText) {
        // Only a createButton call made while this flag is true gets the animations; buttons added
        // through addButton directly stay static.
        this.animating = true;
        super.addButton(button, actions, toolTipText);
        this.animating = false;
    }

    @Override
    protected ImageView createButton(final Shape s, final Action actions, final String toolTipText) {
        final ImageView button = super.createButton(s, actions, toolTipText);

        if (animating) {
            final TranslateTransition slideButton = new TranslateTransition();
            slideButton.setNode(button);

            final TranslateTransition backButton = new TranslateTransition();
            backButton.setNode(button);
            backButton.setToX(0.0);
            // Binding to the slide's duration keeps the return at three quarters of it whenever
            // the slide duration is set, so an 80 ms slide gives a 60 ms return.
            backButton.durationProperty().bind(new ObjectBinding<Duration>() {
                {
                    super.bind(slideButton.durationProperty());
                }

                @Override
                protected Duration computeValue() {
                    return computeDuration();
                }

                protected Duration computeDuration() {
                    return slideButton.getDuration().multiply(0.75);
                }
            });

            // The button stays slid out for 200 ms after the pointer leaves before the return
            // starts.
            final SequentialTransition sequentialTransition = new SequentialTransition(
                    new PauseTransition(Duration.millis(200)),
                    backButton
            );

            button.hoverProperty().addListener((final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) -> {
                // the slide distance is computed lazily, once the button is laid out in a scene
                if (Double.isNaN(slideButton.getToX())) {
                    // The distance is how far the preferred width exceeds the room from the
                    // button's layout x to the scene's right edge: width 120, scene 800 and
                    // layoutX 720 give 120 - 80 = 40, so toX is -40 and the duration is 80 ms (2
                    // ms per pixel).
                    final double snapSizeX = snapSizeX(button.prefWidth(-1) - (getScene().getWidth() - button.getLayoutX()));
                    slideButton.setToX(0 - snapSizeX);
                    slideButton.setDuration(Duration.millis(snapSizeX * 2));
                }
                // Each direction stops the other animation first, so entering during the delayed
                // return restarts the slide from the current position instead of running both.
                if (newValue) {
                    sequentialTransition.stop();
                    slideButton.play();
                } else {
                    slideButton.stop();
                    sequentialTransition.play();
                }

            });

        }

        return button;
    }
}
