package bratenia.ccma.b.compoundline;

import bratenia.ccma.a.c.c.cursor.CrosshairClickHandle;
import bratenia.ccma.b.b.a.action.ToggleAddPeakModeAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.undo.AddPeakCommand;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/**
 * Handles clicks on the compound line in add peak mode by adding a peak at the clicked position and
 * height, in a new cluster or, with the shortcut key held, in the selected cluster.
 */
final class OverlayPane extends CrosshairClickHandle {

    private final CustomizerController app;

    private final StateListener addingModeListener;

    OverlayPane(CustomizerController app) {
        super(app);
        Preconditions.checkNotNull(app);
        this.app = app;

        addingModeListener = change -> {
            // Suppression is re-evaluated on every change of the adding mode.
            registerListeners();
            // Escape leaves the add peak mode while it is on.
            if (app.getDocumentStore().isAddingMode()) {
                setEscapeAction(() -> {
                    // The mode is checked again when Escape is pressed, since it may have changed
                    // after this action was set.
                    if (app.getDocumentStore().isAddingMode()) {
                        app.execute(new ToggleAddPeakModeAction(app));
                    }
                });
            } else {
                setEscapeAction(null);
            }
        };
        app.getDocumentStore().addStateListener(addingModeListener,
                OverlayLinesCustomizer.Change.ADDING_MODE_CS);
        // This sets the suppression for the current mode; the listener only reacts to later
        // changes.
        registerListeners();
    }

    @Override
    public void dispose() {
        // The store listener is removed first so that it cannot re-register listeners during
        // disposal.
        app.getDocumentStore().removeStateListener(addingModeListener);
        super.dispose();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // The tool takes clicks only in add peak mode.
        setSuppressed(app == null || !app.getDocumentStore().isAddingMode(), "not-adding-mode");
    }

    @Override
    protected void onPointClicked(final Point2D pos, final boolean shortcut) {
        final OverlayLinesCustomizer lines = app.getDocumentStore();
        final Spectrum2 spectrum = lines.getSpectrum();
        // Clicks at or below the baseline add nothing.
        if ((lines.getDataset() == null) || (spectrum == null) || (pos.getY() <= 0)) {
            return;
        }

        // The x position is converted from points to ppm and becomes the peak centre.
        final double center = spectrum.convert(Unit.PTS, Unit.PPM, pos.getX());
        // The clicked height, in SI, is the new peak's amplitude.
        final double amplitude = spectrum.convert(UnitSystem.PTS, UnitSystem.SI, pos.getY());

        // -1 asks for a new cluster; with the shortcut key held, the peak goes into the selected
        // cluster.
        app.execute(new AddPeakCommand(app, shortcut ? lines.getSingleClusterIndex() : -1, center, amplitude));
    }
}
