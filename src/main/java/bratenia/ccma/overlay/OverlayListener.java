package bratenia.ccma.overlay;

import bratenia.ccma.model.config.Spectrum2;

import java.nio.file.Path;

/**
 * Told by an {@link OverlayStore} when an overlay is added to it or removed from it. Called on the
 * FX thread.
 */
public interface OverlayListener {

    /**
     * @param id the id given to the new overlay
     * @param name the name shown for the overlay
     * @param spectrum the overlaid spectrum
     * @param file the file the spectrum was read from
     */
    void overlayAdded(FileLine id, String name, Spectrum2 spectrum, Path file);

    /** @param id the id of the overlay that was removed */
    void overlayRemoved(FileLine id);
}
