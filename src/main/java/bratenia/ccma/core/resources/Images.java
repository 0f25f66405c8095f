package bratenia.ccma.core.resources;

import bratenia.ccma.model.math.ImageUtils;

import javafx.scene.image.Image;

/**
 * Loads the images of the application's resources.
 */
public final class Images {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Images() {
    }

    /**
     * @param resourcePath path of the image among the resources, such as
     *            "/graphics/icons/common/24x24/help.png"
     * @return the image; loaded images are shared, and a missing one gives the missing-image
     *         placeholder
     */
    public static Image load(final String resourcePath) {
        return ImageUtils.loadImage(resourcePath);
    }
}
