import bratenia.ant.external.AbstractImageTask;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * The smallest AbstractImageTask: a blue disc on white, 64 x 64 pixels. See build.xml.
 */
public class CircleImageTask extends AbstractImageTask {
    static {
        // The task draws on the FX thread, so the toolkit must run.
        Platform.startup(() -> { });
    }

    @Override
    protected Image createImage() {
        final WritableImage image = new WritableImage(64, 64);
        final PixelWriter writer = image.getPixelWriter();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Centre (32, 32), radius 24, compared squared so no square root is needed. The
                // test is strict, so a pixel exactly 24 away, such as (56, 32), stays white.
                final boolean inside = (x - 32) * (x - 32) + (y - 32) * (y - 32) < 24 * 24;
                writer.setColor(x, y, inside ? Color.ROYALBLUE : Color.WHITE);
            }
        }
        return image;
    }
}
