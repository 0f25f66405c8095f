package bratenia.ant.external;

import bratenia.ccma.application.AppVersion;
import bratenia.utils.fxthread.FxSupplier;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.LogLevel;
import org.apache.tools.ant.util.StringUtils;

/**
 * Abstract class that handles the writing of a Java Image to a file on disk
 */
public abstract class AbstractImageTask extends Task {
    /**
     * The target to which we'll write the image
     */
    private Path targetFile_;

    /**
     * The image format of the output file.  Valid values include "png", "jpg", and "bmp"
     */
    private String format_;

    {
        // The format defaults to PNG when no format attribute is given; the bmp check below
        // compares case-insensitively, so either case is accepted there.
        format_ = "PNG";
    }
    // *** TASK CONFIGURATION ***

    /**
     * Sets the targetFile attribute.
     */
    public void setTargetFile(File aFile) {
        targetFile_ = (aFile == null ? null : aFile.toPath());
    }

    /**
     * Sets the format attribute.
     */
    public void setFormat(String aFormat) {
        format_ = aFormat;
    }

    // *** TASK EXECUTION ***

    @Override
    public void execute() {
        super.execute();

        if (targetFile_ == null) {
            throw new BuildException("targetfile attribute was not set.");
        }

        // The target file is opened before the image is created, so an unwritable path fails
        // before any FX work is done.
        try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(targetFile_))) {
            AppVersion.getTarget();
            // createImage runs on the FX thread through callOnFx, and the conversion to a
            // BufferedImage happens there too, because the FX image is read on that thread.
            final BufferedImage bufferedImage = maybeConvertImage(FxSupplier.callOnFx(() -> SwingFXUtils.fromFXImage(createImage(), null)));
            ImageIO.write(bufferedImage, format_, os);

            log("Wrote modified image to: " + targetFile_);

        } catch (final Throwable t) {
            if (t instanceof BuildException) {
                log(t.getMessage(), LogLevel.ERR.getLevel());
            } else {
                log(t.getMessage() + ": \n" + StringUtils.getStackTrace(t), LogLevel.ERR.getLevel());
            }

            throw new BuildException("Error reading or writing image: " + t.getMessage(), t);
        }
    }

    /**
     * Reformats the image to drop transparency when writing a bmp or jpg file
     *
     * @param aBufferedImage The image to be written
     */
    private BufferedImage maybeConvertImage(BufferedImage aBufferedImage) {
        // BMP and JPEG output cannot carry an alpha channel, so an image with alpha is redrawn onto an
        // opaque 3-byte BGR image first; other formats pass through unchanged.
        final String format = format_.toLowerCase();
        if (("bmp".equals(format) || "jpg".equals(format) || "jpeg".equals(format)) && aBufferedImage.getColorModel().hasAlpha()) {
            final BufferedImage res = new BufferedImage(aBufferedImage.getWidth(), aBufferedImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            final Graphics graphics = res.getGraphics();
            graphics.drawImage(aBufferedImage, 0, 0, null);

            return res;
        } else {
            return aBufferedImage;
        }
    }

    // *** ABSTRACT METHODS ***

    /**
     * Creates the image.  Implementors of this method can assume they are running within the FX thread.
     *
     * @return The image to write
     */
    protected abstract Image createImage();
}

// end public class AbstractImageTask extends Task
