package bratenia.ccma.prefman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.log.Log;

import javafx.scene.image.Image;

/**
 * Enum containing the different modes used in the preferences dialog. 
 */
public enum PrefMode {

    /** General. */
    GENERAL(PrefManMessages.generalModeDisplayName$, ImageUtils.loadImage("/graphics/icons/common/48x48/preferences.png")),

    /** Profiler. */
    PROFILER(ModuleId.PROFILER.getModuleName(), ImageUtils.loadImageFor(ModuleId.PROFILER)),

    /** Library Manager. */
    LIBMAN(ModuleId.LIBMAN.getModuleName(), ImageUtils.loadImageFor(ModuleId.LIBMAN)),

    /** Processor. */
    PROCESSOR(ModuleId.PROCESSOR.getModuleName(), ImageUtils.loadImageFor(ModuleId.PROCESSOR)),

    /** Customizer. */
    CUSTOMIZER(ModuleId.CUSTOMIZER.getModuleName(), ImageUtils.loadImageFor(ModuleId.CUSTOMIZER)),

    /** The simulator. */
    SIMULATOR(ModuleId.SIMULATOR.getModuleName(), ImageUtils.loadImageFor(ModuleId.SIMULATOR)),

    /** Debug only. */
    DEBUG("DEBUG", ImageUtils.loadImage("/graphics/icons/common/48x48/debug.green.png"));

    /** The display name. */
    private final String displayName;

    /** The icon. */
    private final Image icon;

    /**
     * Instantiate a PrefMode.
     *
     * @param displayName the display name
     * @param icon the icon
     */
    private PrefMode(String displayName, Image icon) {
        // A null or blank display name stops the enum from loading, so every mode becomes
        // unusable.
        if (displayName == null || "".equals(displayName.trim())) {
            throw new IllegalArgumentException("A PrefMode must have a non emptydisplay string!");
        }
        this.displayName = displayName;

        // A missing icon only logs a warning; the button is shown without an image.
        if (icon == null) {
            Log.logObject("WARNING: null icon for prefmode: " + displayName);
        }
        this.icon = icon;
    }

    /**
     * From product.
     * 
     * @param product the product
     * @return the pref mode
     */
    public static PrefMode fromProduct(ModuleId product) {
        // Products without a case here, and null, fall back to GENERAL.
        PrefMode mode = GENERAL;
        if (product != null) {
            switch (product) {
                case PROFILER:
                    mode = PROFILER;
                    break;
                case CUSTOMIZER:
                    mode = CUSTOMIZER;
                    break;
                case SIMULATOR:
                    mode = SIMULATOR;
                    break;

                // The reference editor shares the Library Manager page.
                case REFEDITOR:
                case LIBMAN:
                    mode = LIBMAN;
                    break;

                case PROCESSOR:
                    mode = PROCESSOR;
                    break;
            }
        }
        return mode;
    }

    /**
     * Gets the display name.
     *
     * @return the display name
     */
    String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the icon.
     *
     * @return the icon
     */
    Image getIcon() {
        return icon;
    }
}
