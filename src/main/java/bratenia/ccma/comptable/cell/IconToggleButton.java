/*
 * Flat toggle button that shows only an image: the selected image while selected and the
 * unselected one otherwise, switched by a binding on the selected property. A dim effect is bound
 * to the hover property, so the icon changes while the pointer is over it. Both images must be
 * non-null, and the preferred size is the selected image's size.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.model.math.ImageUtils;

import com.google.common.base.Preconditions;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

class IconToggleButton extends ToggleButton
{
    private final ImageView imageView = new ImageView();
    private final Image selectedImage;
    private final Image unselectedImage;

    /**
     * @param selectedImage image shown while the button is selected
     * @param unselectedImage image shown while the button is not selected
     */
    public IconToggleButton(Image selectedImage, Image unselectedImage)
    {
        Preconditions.checkNotNull(unselectedImage);
        Preconditions.checkNotNull(selectedImage);

        this.selectedImage = selectedImage;
        this.unselectedImage = unselectedImage;

        setAlignment(Pos.CENTER);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setGraphic(imageView);

        // Transparent border and background with zero padding leave only the icon visible.
        setStyle("-fx-border-color: transparent; -fx-background-color: transparent; -fx-padding: 0; -fx-border-width: 0;");
        imageView.imageProperty().bind(Bindings.createObjectBinding(() -> isSelected()
            ? this.selectedImage
            : this.unselectedImage, selectedProperty()));

        getStyleClass().add("icon-button");
        final Effect e = ImageUtils.createDimEffect();
        imageView.effectProperty().bind(Bindings.createObjectBinding(() -> isHover()
            ? e
            : null, hoverProperty()));

        // Both images are assumed to be the same size, since only the selected image sets the
        // button's size.
        setPrefSize(selectedImage.getWidth(), selectedImage.getHeight());
    }
}
