package bratenia.ccma.export.graph;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.ui.wizard.WizardModelBase;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Objects;

import javafx.geometry.Dimension2D;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Settings of one graph export, filled in by the steps of the export wizard: the format, the
 * image size, whether areas under lines are shaded, the line style and the target file. Each
 * setter notifies the listeners registered for its key when the value changes.
 */
public final class ExportParams extends WizardModelBase {

    /**
     * The settings that listeners can be registered for.
     */
    public enum Key {
        /**
         * SHADING_UNDER_LINES_ALLOWED is fired by setShadingDisabled and TRANSPARENT by
         * setTransparent. Each key fires only on an actual change of its value.
         */
        GRAPHIC_FORMAT, IMAGE_SIZE, SHADING_UNDER_LINES_ALLOWED, TRANSPARENT, TARGET_FILE;
    }

    /**
     * The formats a graph can be exported to. Raster formats are written from a snapshot of the
     * chart, vector formats from its SVG rendering.
     */
    public enum Format implements Labeled {
        /**
         * After the extension come two flags: raster, then shading support. Only PNG and GIF are
         * raster, and only EPS lacks shading.
         */
        PNG(CommonMessages.exportGraphFormatPNGDisplayName$, CommonMessages.exportGraphFormatPNGDescription$, "png", true, true),
        GIF(CommonMessages.exportGraphFormatGIFDisplayName$, CommonMessages.exportGraphFormatGIFDescription$, "gif", true, true),
        SVG(CommonMessages.exportGraphFormatSVGDisplayName$, CommonMessages.exportGraphFormatSVGDescription$, "svg", false, true),
        PDF(CommonMessages.exportGraphFormatPDFDisplayName$, CommonMessages.exportGraphFormatPDFDescription$, "pdf", false, true),
        EPS(CommonMessages.exportGraphFormatEPSDisplayName$, CommonMessages.exportGraphFormatEPSDescription$, "eps", false, false);

        private final String label;
        private final String description;
        private final String extension;
        private final boolean raster;
        private final boolean shading;

        private Format(String label, String description, String extension, boolean raster, boolean shading) {
            this.label = label;
            this.description = description;
            this.extension = extension;
            this.raster = raster;
            this.shading = shading;
        }

        @Override
        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The file extension without the leading point; for raster formats it is also the
         * ImageIO format name.
         */
        public String getExtension() {
            return extension;
        }

        public boolean isRaster() {
            return raster;
        }

        /**
         * Only raster images have a size in pixels that the user chooses; vector output takes the
         * size of the chart.
         */
        public boolean isSizeAdjustable() {
            return raster;
        }

        /**
         * Whether the format can show the semi-transparent shading under lines; EPS has no
         * transparency.
         */
        public boolean supportsShading() {
            return shading;
        }

        public ExtensionFilter getFileFilter() {
            // The filter is built from the display label and the extension.
            return FileDialog.createFilter(label, extension);
        }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    private final ChartContext context;
    /**
     * The defaults are PNG, shading on, plain one-pixel lines and no target file.
     */
    private Format format = Format.PNG;
    private Dimension2D size;
    private boolean shadingDisabled = false;
    private boolean transparent = false;
    private Path targetFile = null;

    /**
     * The size starts as the size of the chart's canvas.
     */
    public ExportParams(ChartContext context) {
        Preconditions.checkNotNull(context);
        this.context = context;
        // The size is read once here, so later canvas resizes do not change it. It is never null
        // afterwards, since setSize rejects null.
        this.size = new Dimension2D(context.getCanvas().getWidth(), context.getCanvas().getHeight());
    }

    public ChartContext getContext() {
        return context;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        Preconditions.checkNotNull(format);
        // Setting the current format again fires nothing.
        if (this.format != format) {
            this.format = format;
            firePropertyChanged(Key.GRAPHIC_FORMAT);
        }
    }

    public Dimension2D getSize() {
        return size;
    }

    public void setSize(Dimension2D size) {
        Preconditions.checkNotNull(size);
        // Dimension2D compares width and height, so an equal new instance is not stored and fires
        // nothing.
        if (!size.equals(this.size)) {
            this.size = size;
            firePropertyChanged(Key.IMAGE_SIZE);
        }
    }

    /**
     * Whether the areas under lines are left unshaded in the export.
     */
    public boolean isShadingDisabled() {
        return shadingDisabled;
    }

    public void setShadingDisabled(boolean shadingDisabled) {
        if (this.shadingDisabled != shadingDisabled) {
            this.shadingDisabled = shadingDisabled;
            firePropertyChanged(Key.SHADING_UNDER_LINES_ALLOWED);
        }
    }

    /**
     * Whether the chart is drawn with the line styles of the diagram rather than plain one-pixel
     * lines; the brand logo is then drawn see-through.
     */
    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        if (this.transparent != transparent) {
            this.transparent = transparent;
            firePropertyChanged(Key.TRANSPARENT);
        }
    }

    /**
     * The file to write, or null while none is chosen.
     */
    public Path getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(Path targetFile) {
        // Objects.equals accepts null, so clearing the target fires once and clearing it again
        // fires nothing.
        if (!Objects.equals(this.targetFile, targetFile)) {
            this.targetFile = targetFile;
            firePropertyChanged(Key.TARGET_FILE);
        }
    }

    @Override
    public String getDetails() {
        // The format is shown by its enum name, not its localized label.
        return "Format: " + format.name() + ", size: " + size.getWidth() + " x " + size.getHeight()
                + ", shading disabled: " + shadingDisabled + ", diagram line styles: " + transparent
                + ", target: " + targetFile;
    }
}
