package bratenia.ccma.model.math;

import bratenia.ccma.application.AppVersion;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;

/**
 * Static image, font and stamping helpers. Most methods build JavaFX nodes and snapshots.
 */
final public class ImageUtils {

    private static final Color defaultFillColor = new Color(0.9098039215686274, 0.6313725490196078, 0.07450980392156863, 1.0);

    // Draws a red X at the base UI size
    private static final Image createMissingImage() {
        // FxSupplier.evaluate produces the image through compute(). Canvas drawing and snapshots
        // rely on it for thread handling.
        return new FxSupplier<Image>()
        {
            protected Image buildImage()
            {
                // The image is square, one base UI size per side, and the line width follows the
                // UI scale.
                double imageWidth = 1 * UiScale.BASE_SIZE;
                double imageHeight = imageWidth;

                Canvas drawingCanvas = new Canvas(imageWidth, imageHeight);
                GraphicsContext gc = drawingCanvas.getGraphicsContext2D();
                gc.setStroke(Color.RED);
                gc.setLineWidth(3 * UiScale.SCALE);
                gc.strokeLine(0, 0, imageWidth, imageHeight);
                gc.strokeLine(imageWidth, 0, 0, imageHeight);

                SnapshotParameters params = new SnapshotParameters();
                params.setFill(Color.TRANSPARENT);

                Image nodeImage = drawingCanvas.snapshot(params, null);
                // The snapshot is copied into a WritableImage built from its pixels.
                return new WritableImage(nodeImage.getPixelReader(), (int) nodeImage.getWidth(), (int) nodeImage.getHeight());
            }

            @Override
            protected Image compute()
            {
                return buildImage();
            }
        }.evaluate();
    }
    /**
     * This is built during class initialisation, so loading this class needs the JavaFX toolkit
     * running.
     */
    public static final Image missingImage = createMissingImage();

    private static final IconResolver imageResolver = new IconResolver();

    /**
     * Loaded images by resource path. This uses a WeakHashMap to allow for the
     * images to be garbage collected.
     */
    private static final Map<String,Image> imageCache = Collections.synchronizedMap(new WeakHashMap<String, Image>());
    private static Font wordmarkFont = null;

    /**
     * Non-public constructor to prevent instantiation
     */
    private ImageUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Load an image given a resource name, scaled to the current UI scale.
     *
     * If the image cannot be found, the missingImage (a red X) is returned and cached for that path.
     *
     * Images are added by key for the resource path supplied and are held in a weak map,
     * so they disappear from the cache once garbage collected.
     *
     * @param resourcePath a path that represents a file within the applications resources
     * @return Image representing the resource, or the missingImage if the resource could not be found
     */
    public static Image loadImage(String resourcePath)
    {
        Preconditions.checkNotNull( resourcePath );

        // Two threads can miss the cache at the same time and both load the image. The last put
        // wins.
        Image image = imageCache.get( resourcePath );

        if ( image == null )
        {
            final URL url = ResourceUtils.findResource(resourcePath);

            // A missing resource caches missingImage, so later calls for that path skip the
            // lookup.
            if ( url == null )
            {
                image = missingImage;
            }
            else
            {
                final Image loaded = new Image( url.toString() );

                // Scale the image to the current UI scale
                if ( UiScale.SCALE != 1 ) {
                    image = new FxSupplier<Image>()
                    {
                        protected Image buildImage()
                        {
                            ImageView imgView = new ImageView(loaded);
                            final double imgHeight = loaded.getHeight();
                            imgView.setFitHeight(imgHeight * UiScale.SCALE);
                            imgView.setPreserveRatio(true);

                            SnapshotParameters sParam = new SnapshotParameters();
                            sParam.setFill(Color.TRANSPARENT);
                            return imgView.snapshot(sParam,null);
                        }

                        @Override
                        protected Image compute()
                        {
                            return buildImage();
                        }
                    }.evaluate();
                }
                else
                {
                    image = loaded;
                }
            }

            // Copy the key
            String key = new String(resourcePath);
            imageCache.put(key, image);
        }

        return image;
    }


    /**
     * Returns a faded version of the input image
     * @param image non-null
     * @return a new instance
     */
    public static Image fadeImage( Image image )
    {
        WritableImage fadedImage = new WritableImage((int) image.getWidth(), (int) image.getHeight());

        // Colour channels are dimmed to 70% and opacity to 30%. Reading pixels requires a readable
        // source image.
        for (int x = 0; x < fadedImage.getWidth(); x++) {
            for (int y = 0; y < fadedImage.getHeight(); y++) {
                Color pixelColor = image.getPixelReader().getColor(x, y);
                fadedImage.getPixelWriter().setColor(x, y,
                        new Color(pixelColor.getRed() * 0.7D, pixelColor.getGreen() * 0.7D, pixelColor.getBlue() * 0.7D, pixelColor.getOpacity() * 0.3D));
            }
        }

        return fadedImage;
    }

    public static ImageView loadImageView(String resourcePath)
    {
        Image image = loadImage(resourcePath);
        return new ImageView(image);
    }

    // Loads the image at the icon path resolved for the given object
    public static Image loadImageFor(Object obj)
    {
        return loadImage( imageResolver.iconPathFor( obj ) );
    }

    /**
     * Returns a new dimming effect
     */
    public static Effect createDimEffect() {

        // The bright layer is blended SRC_ATOP over the dim adjustment, and the result is drawn at
        // 90% opacity.
        ColorAdjust indim = new ColorAdjust(0, 0, 0.15D, 0.2D);
        ColorAdjust bright = new ColorAdjust(0, 0, 0.8D, 0.0D);
        Blend noImage = new Blend(BlendMode.SRC_ATOP, bright, indim);
        noImage.setOpacity(0.9D);
        return noImage;
    }


    /**
     * Returns the wordmark font, loaded from the application resources or, failing that,
     * looked up by name on the user's system.
     */
    public static Font getWordmarkFont()
    {
        // Lazily loaded once. The check is not synchronized, so concurrent first calls may each
        // load the font.
        if ( wordmarkFont == null )
        {
            InputStream stream = null;
            stream = ImageUtils.class.getResourceAsStream( "/graphics/fonts/TradeGothicLTStd-Light.ttf" );

            if ( stream != null )
            {
                try
                {
                    // loadFont can return null without throwing. That case falls through to the
                    // system lookup below.
                    wordmarkFont = Font.loadFont( stream, 12d );
                }
                catch ( Exception ex )
                {
                    Log.logObjectWithThrowable("WARNING: unable to load workmark font: ", ex);
                }
            }

            // If we weren't able to load the font, maybe it is installed on the users machine
            if ( wordmarkFont == null )
            {
                Log.logObject("WARNING: cannot create wordmark font so falling back to looking for it on the user's system");
                // If the name is not installed, JavaFX substitutes another font, so this never
                // leaves wordmarkFont null.
                wordmarkFont = new Font("TradeGothicLTStd-Light", 12d );

            }
        }

        return wordmarkFont;
    }

    /**
     * Utility to add a copyright stamp to an image.
     * <p> Note: this does not size or bind this to any size property.
     * @param img                  Non-null image that will be added as the bottom child of the returned
     *                             image instance.
     * @param offsetXInPixels      The amount in pixels you want to offset from the left side of the
     *                             image when positioning the copyright text
     * @param offsetYInPixels      The amount in pixels you want to offset from the top side of the
     *                             image when positioning the copyright text
     * @param fontSizeInPixels     The amount in pixels that you want the font size to be computed for
     * @return an image instance with the copyright text overlaid on it
     */
    public static Image addCopyrightStamp(Image img, double offsetXInPixels, double offsetYInPixels, double fontSizeInPixels )
    {
        Preconditions.checkNotNull( img );

        // copy the image so it can be laid out in a node with the overlay

        WritableImage nodeBaseImage = new WritableImage(img.getPixelReader(), (int) img.getWidth(), (int) img.getHeight());

        Font font = new Font("Verdana",fontSizeInPixels);

        DateFormat df = new SimpleDateFormat( "yyyy" );

        // The build number is read as epoch milliseconds, and only its year appears in the text.
        Date buildDateForCopyRight = new Date( AppVersion.getBuildNumber() );

        Text copyrighttext = new Text( CommonMessages.printf(CommonMessages.imageUtilsCopyrightString$, df.format( buildDateForCopyRight ), AppVersion.getCompanyName() ) );
        copyrighttext.setFont( font );
        copyrighttext.setFontSmoothingType( FontSmoothingType.LCD );
        copyrighttext.setFill( Color.BLACK );

        copyrighttext.setLayoutX(offsetXInPixels);
        copyrighttext.setLayoutY(offsetYInPixels);

        Group printLayerGraphicNode = new Group( new ImageView( nodeBaseImage ), copyrighttext );
        printLayerGraphicNode.setAutoSizeChildren( true );

        // layout() is needed before the snapshot so the text is positioned.
        printLayerGraphicNode.layout();

        // null , null relates to no params and no target image

        Image rawImageWithWatermark = printLayerGraphicNode.snapshot( null, null );

        Image internalImage = new WritableImage(rawImageWithWatermark.getPixelReader(), (int) rawImageWithWatermark.getWidth(), (int) rawImageWithWatermark.getHeight());

        return internalImage;
    }

    /**
     * Utility to add stamp text, followed by the marketing version, to an image, optionally with the edition name
     * @param img                     Non-null image that will be stamped
     * @param offsetXInPixels         The amount in pixels you want to offset from the left side of the
     *                                image when positioning the text.
     * @param offsetYInPixels         The amount in pixels you want to offset from the top side of the
     *                                image when positioning the text.
     * @param fontSizeInPixels        The amount in pixels that you want the font size to be computed for
     * @param includeStampInMetaData  Set to true if the edition name should be added to the image
     *                                (see {@link #addUserWatermark(Image, double, double, double)})
     * @param stampText               Text that you want to stamp out on this image
     * @param textColor               Text color if the user desires it to be something other than the
     *                                default, if null, the default text color will be used.
     * @return a new image instance with the text added
     */
    public static Image addTextOverlay( Image img,
                                      double offsetXInPixels,
                                      double offsetYInPixels,
                                      double fontSizeInPixels,
                                      boolean includeStampInMetaData,
                                      String stampText,
                                      Color textColor)
    {
        Preconditions.checkNotNull( img );

        // copy the image so it can be laid out in a node with the overlay

        WritableImage nodeBaseImage = new WritableImage(img.getPixelReader(), (int) img.getWidth(), (int) img.getHeight());

        // create the text node that will be used to overlay on the canvas
        Text label = createLabelText(stampText, fontSizeInPixels);

        // A null colour falls back to defaultFillColor.
        if (textColor==null)
        {
            label.setFill( defaultFillColor );
        }
        else
        {
            label.setFill(textColor);
        }

        label.setLayoutX(offsetXInPixels);
        label.setLayoutY(offsetYInPixels);

        Group printLayerGraphicNode = new Group( new ImageView( nodeBaseImage ), label );
        printLayerGraphicNode.setAutoSizeChildren( true );

        printLayerGraphicNode.layout();

        // null , null relates to no params and no target image

        Image resultImage = printLayerGraphicNode.snapshot( null, null );

        // The edition name is stamped after the text, with the X offset shifted by the width of
        // stampText, so it lines up under the end of the stamp.
        if ( includeStampInMetaData )
        {
            double stampTextWidth = label.getBoundsInParent().getWidth() - createLabelText("", fontSizeInPixels).getBoundsInParent().getWidth();
            resultImage = addUserWatermark( resultImage, offsetXInPixels + stampTextWidth, offsetYInPixels, fontSizeInPixels );
        }

        return resultImage;
    }

    /**
     * Utility method to add the activated edition name to the supplied image. The name is
     * right-aligned with the end of the stamp text placed at the given offsets and put one line below it.
     * @param img                   Non-null image to stamp
     * @param offsetXinPixels       The amount in pixels the stamp text is offset from the left side of the image
     * @param offsetYinPixels       The amount in pixels the stamp text is offset from the top side of the image
     * @param fontsizeInPixels      The font size of the stamp text in pixels
     * @return a copy of the image, with the edition name added if there is one
     */
    public static Image addUserWatermark( Image img, double offsetXinPixels, double offsetYinPixels, double fontsizeInPixels )
    {
        // copy the image so it can be laid out in a node with the overlay
        WritableImage nodeBaseImage = new WritableImage(img.getPixelReader(), (int) img.getWidth(), (int) img.getHeight());

        String userLicenseName = Activation.getInstance().getEditionName();

        // A blank edition name returns an unchanged copy of the image.
        if ( ! StringUtils2.isBlank( userLicenseName ))
        {
            Node userNode = null;

            Text userLicenseLabel = new Text(userLicenseName);

            final Font editionNameFont = new Font(getWordmarkFont().getName(),fontsizeInPixels / 2.1);
            userLicenseLabel.setFont(editionNameFont);
            userLicenseLabel.setFill(Color.web("#7a7c7e"));

            userNode = new Group(new ImageView(nodeBaseImage), userLicenseLabel);
            ((Group) userNode).setAutoSizeChildren(true);

            // stamp text, only used to measure its width

            Text offsetText = createLabelText("", fontsizeInPixels);

            Bounds labelBounds = offsetText.getBoundsInParent();
            Bounds licenseLabelBounds = userLicenseLabel.getBoundsInParent();

            // Right-aligns the edition name with the end of the stamp text and puts it one label
            // height lower.
            double wordMarkOffsetX = offsetXinPixels + labelBounds.getWidth() - licenseLabelBounds.getWidth();
            double wordMarkOffsetY = offsetYinPixels + licenseLabelBounds.getHeight();

            // set it up.
            userLicenseLabel.setLayoutX( wordMarkOffsetX );
            userLicenseLabel.setLayoutY( wordMarkOffsetY );

            ((Group) userNode).layout();

            // replace the base image with the stamped snapshot
            nodeBaseImage = ((Group) userNode).snapshot( null, null );
        }

        return nodeBaseImage;
    }

    /**
     * The marketing version is always appended to stampText. The formatter and the getVersionName
     * result are not used in building the label.
     */
    private static Text createLabelText(String stampText, double fontSizeInPixels) {
        DecimalFormat formatter = new DecimalFormat("0.0");

        formatter.setRoundingMode( RoundingMode.FLOOR );

        stampText += AppVersion.getMarketingNumber(true) ;

        AppVersion.getVersionName( true );

        // create the text node that will be used to overlay on the canvas
        Text label = new Text(stampText);
        label.setFont(new Font(getWordmarkFont().getName(),fontSizeInPixels));
        return label;
    }

}
