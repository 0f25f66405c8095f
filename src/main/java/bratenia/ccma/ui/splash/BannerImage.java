/*
 * Loads the banner once, when the class is first initialized, from the application's splash image
 * path, and only if that file exists and resolves to a resource URL. getBanner returns null when
 * no banner was loaded. Otherwise it evaluates a supplier that watermarks the stored banner. In
 * debug mode it also stacks two red text lines, the build version and the Java runtime, over the
 * image and snapshots the result into a new image.
 */
package bratenia.ccma.ui.splash;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.utils.fxthread.FxSupplier;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public final class BannerImage
{
    /**
     * Assigned only by the static initializer; null means getBanner returns null on every call.
     */
    private static Image banner;

    static
    {
        Path bannerPath = AppPaths.getSplashImage();
        if (Files.exists(bannerPath))
        {
            URL bannerUrl = ResourceUtils.findResource(bannerPath.toString());
            // A missing resource URL leaves the banner null even though the file exists on disk.
            if (bannerUrl != null)
            {
                banner = new Image(bannerUrl.toString());
            }
            else
                banner = null;
        }
        else
            banner = null;
    }

    public static Image getBanner()
    {
        if (banner != null)
        {
            return (Image) new FxSupplier()
            {
                @Override
                protected Object compute()
                {
                    return buildBanner();
                }

                protected Image buildBanner()
                {
                    final double bannerWidth = 328;
                    final double bannerHeight = 111;
                    final double dx = 50;
                    // Each call rebuilds the composite from the stored banner with the fixed size
                    // 328 by 111 and dx of 50, so nothing is cached between calls.
                    Image composite = ImageUtils.addUserWatermark(banner, bannerWidth, bannerHeight, dx);

                    Image result = composite;
                    if (ResourceUtils.isDebugMode())
                    {
                        String fullName = "Oddjob " + BuildInfo.getVersionString();
                        Color textColor = Color.RED.darker();
                        // A null family makes Font.font fall back to the default family.
                        Font font = Font.font(null, FontWeight.MEDIUM, 14);
                        Text text1 = new Text(fullName);
                        text1.setFont(font);
                        text1.setFill(textColor);

                        String versionDescription = System.getProperty("java.version") + " (" + System.getProperty("os.arch") + ")";
                        Text text2 = new Text(versionDescription);
                        text2.setFont(font);
                        text2.setFill(textColor);

                        // Adds lines with the version and the Java runtime.
                        VBox decoration = new VBox(text1, text2);
                        VBox.setMargin(text1, new Insets(10, 10, 0, 10));
                        VBox.setMargin(text2, new Insets(5, 10, 30, 10));
                        decoration.setAlignment(Pos.BOTTOM_LEFT);
                        Group rootNode = new Group(new StackPane(new ImageView(composite), decoration));
                        rootNode.setAutoSizeChildren(true);
                        // Laying out the group first sizes the stack pane and text before the
                        // snapshot; null snapshot parameters use the defaults.
                        rootNode.layout();
                        Image fxImage = rootNode.snapshot(null, null);
                        // Copies the snapshot's pixels into a writable image, truncating its width
                        // and height to whole pixels.
                        WritableImage bannderImage = new WritableImage(fxImage.getPixelReader(), (int) fxImage.getWidth(),
                                (int) fxImage.getHeight());
                        result = bannderImage;
                    }
                    return result;
                }
            }.evaluate();
        }
        else
            return null;
    }
}
