package bratenia.ccma.overlay;

/**
 * Base for the overlay listeners that follow the data sets of an overlay store.
 */
public abstract class DataSetAdapter implements OverlayListener {
}
