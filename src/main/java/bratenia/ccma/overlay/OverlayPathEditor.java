package bratenia.ccma.overlay;

import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.OverlayOptions;
import bratenia.ccma.application.options.ZoomOptions;
import bratenia.ccma.graph.canvas.GraphFileHandler;
import bratenia.ccma.document.command.AutosaveModule;

import java.nio.file.Path;

/**
 * A handler for files when the <i>Preserve Overlays?</i> checkbox is checked. It captures the plan
 * for overlaying spectra before a file is opened, then overlays the spectra again once it has been opened.
 */
public abstract class OverlayPathEditor extends GraphFileHandler {

    /**
     * Holds the plan captured before opening; it stays null when overlays are not preserved.
     */
    private SpectrumOverlayTask.OverlayPlan pendingOverlay;

    public OverlayPathEditor(final Component context, final OverlayOptions editor) {
        super(context, editor);
    }

    protected OverlayOptions getEditor() {
        return (OverlayOptions) super.getFileDocument();
    }

    protected Component getContext() {
        return (Component) super.getModule();
    }

    @Override
    protected void checkPath(final Path path) {
        super.checkPath(path);
        final OverlayCommand command = getContext().getOverlayCommand();
        final boolean hasExistingOverlays = command.getOverlayStore().size() > 0;
        // A plan is captured only if preservation is enabled and at least one overlay exists, so
        // opening with no overlays starts nothing.
        if (getEditor().isPreserveOverlays() && hasExistingOverlays) {
            pendingOverlay = new SpectrumOverlayTask.OverlayPlan(command);
        }
    }

    @Override
    protected void checkOpenedPath(final Path path) {
        // The overlay task is queued before the superclass handles the opened path; the plan is
        // then cleared, so it is submitted only once.
        if (pendingOverlay != null) {
            SpectrumOverlayTask task = new SpectrumOverlayTask(getContext(), pendingOverlay);
            pendingOverlay = null;
            getContext().execute(task);
        }
        super.checkOpenedPath(path);
    }

    @Override
    protected ZoomOptions getFileDocument() {
        return getEditor();
    }

    @Override
    protected AutosaveModule getModule() {
        return (AutosaveModule) getContext();
    }

    @Override
    protected BaseOptions getFileSource() {
        return getEditor();
    }

}
