package bratenia.ccma.overlay;

import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.ui.subtraction.SubtractionPair;

/**
 * A module whose chart shows overlays: besides the chart it gives the overlay command that holds
 * the overlays, the manager of their lines and the overlay toolbar.
 */
public interface Component extends ChartContext {

    /** @return the command that holds the overlays of the chart */
    OverlayCommand getOverlayCommand();

    /** @return the document of the module: the state that holds the overlays and the shown spectrum */
    default OverlayCommand getDocument() {
        // This returns the same object as getOverlayCommand unless only one of the two is
        // overridden.
        return getOverlayCommand();
    }

    /** @return the manager of the overlay lines drawn on the chart */
    OverlayLineManager getOverlayLineManager();

    /** @return the toolbar of the overlay actions */
    OverlayToolbar getOverlayToolbar();

    /** @return the manager of the subtraction line drawn on the chart */
    SubtractionController getSubtractionController();

    /** @return the operands of the subtraction */
    SubtractionPair getSubtractionPair();

    /** @return where the file choosers of the module open and save its documents */
    FileLocation getDefaultDirectory();

    /** @return where the overlay file choosers open: the module's document location */
    default FileLocation getChooserSettings() {
        // The overlay choosers use the module's own document directory unless this is overridden.
        return getDefaultDirectory();
    }
}
