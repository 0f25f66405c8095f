package bratenia.ccma.ui.selection;

import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.notify.StateListener;
import bratenia.utils.extension.FileUtils;

import java.nio.file.Paths;

/**
 * Gives the document a default file name taken from the dataset name, until the user picks a
 * location.
 */
public class OutputPathUpdater extends SelectionListenerAdapter implements StateListener {

    private final CustomizerController app;

    public OutputPathUpdater(final CustomizerController app) {
        if (app == null) {
            throw new IllegalArgumentException();
        }
        this.app = app;
        attach();
        // Runs once right away so a dataset that is already loaded gets a path.
        updatePath();
    }

    public void dispose() {
        detach();
    }

    private void attach() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        customizer.addStateListener(this, Change.COMPOUND);
        customizer.getOverlayListener().addListener(false, this);
    }

    private void detach() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        customizer.removeStateListener(this);
        customizer.getOverlayListener().removeListener(this);
    }

    @Override
    public void stateChanged(final Object kind) {
        if (Change.COMPOUND.equals(kind)) {
            updatePath();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void propertiesChanged() {
        updatePath();
    }

    private final void updatePath() {
        final OverlayLinesCustomizer customizer = app.getDocumentStore();
        final Compound compound  = customizer.getDataset();
        final DocumentLocation location = customizer.getDocumentLocation();

        // A location the user chose is never overwritten; only a missing or generated one is
        // replaced. A generated location is a bare relative file name.
        if (compound != null && (location == null || ! location.getPath().isAbsolute())) {
            // The name is made safe for a file by replacing characters with '_', then given the
            // XCPD extension; the path is relative, which marks it as not user defined.
            final String sampleName   = FileUtils.toSafeName(compound.getName(), '_');
            final String filename = FileUtils.appendExtension(sampleName, FileType.XCPD.getExtension());
            customizer.setDocumentLocation(new DocumentLocation(Paths.get(filename), false));
        }
    }
}
