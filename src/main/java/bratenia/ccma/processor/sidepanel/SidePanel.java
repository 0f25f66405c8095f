package bratenia.ccma.processor.sidepanel;

import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.DataSpectrum;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.modulet.ModuletButtons;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

/**
 * Container that holds the information for the side panel which
 * includes the browser for tools and the information tab
 *
 */
public final class SidePanel extends Region {
    // The context (our processor view) we interact with
    private final ProcessorModule context;
    // Holder of the particular tab we are showing (or null if we are
    // showing the tool browser)
    private final BorderPane contentPane = new BorderPane();
    // Panel with the buttons to access processing tools
    private final PanelBase dashboard;
    // Listener for spectrum changes
    private StateListener spectrumListener;

    /**
     * Creates a new panel that will hold the contents of the side tab, which
     * will or will not be the tool browser
     *
     * @param context Processor view that contains the tab
     */
    public SidePanel(ProcessorModule context) {
        Preconditions.checkNotNull(context);
        this.context = context;

        // The dashboard is built once and reused whenever setPanel(null) is called.
        dashboard = new DashboardPanel(this.context);

        this.getChildren().add(this.contentPane);

        // Start with the dashboard showing
        setPanel(null);
        bindListeners();
    }

    /**
     * Release resources owned by this instance.
     */
    public void dispose() {
        unbindListeners();
        // clear also unregisters the dashboard's own document listeners.
        dashboard.clear();
    }

    @Override
    protected void layoutChildren() {
        List managed = getManagedChildren();
        double w = getWidth();
        double h = getHeight();
        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();

        int i = 0;
        for (int length = managed.size(); i < length; i++) {
            Node child = (Node)managed.get(i);
            layoutInArea(child, left, top, w - left - right, h - top - bottom, h / 2.0, HPos.CENTER, VPos.CENTER);
        }
    }

    /**
     * Registers the listener that shows, hides and disables the panel.
     */
    private void bindListeners() {
        final OverlayLinesTab profileTab = context.getOverlayLinesTab();
        spectrumListener = (change) -> {
            DataSpectrum currentSpectrum = profileTab.getSpectrum();
            // Disabled when no spectrum is loaded or the document is not editable.
            boolean disabled = currentSpectrum == null || profileTab.isReadOnly();
            if (change.equals(GraphSettings.ChangeKind.SPECTRUM)) {
                // Only spectrum changes affect visibility; user input changes only the disabled
                // state.
                SidePanel.super.setVisible(currentSpectrum != null);
                SidePanel.super.setDisable(disabled);
            } else if (change.equals(ModuleState.Cause.USER_INPUT)) {
                SidePanel.super.setDisable(disabled);
            }
        };
        // Runs once immediately so initial visibility and state match the current document.
        spectrumListener.stateChanged(GraphSettings.ChangeKind.SPECTRUM);
        profileTab.addStateListener(spectrumListener, GraphSettings.ChangeKind.SPECTRUM, ModuleState.Cause.USER_INPUT);
    }

    /**
     * Disables listeners for changes in spectrum parameters.
     */
    private void unbindListeners() {
        context.getOverlayLinesTab().removeStateListener(spectrumListener);
    }

    /**
     * Sets the displayed tab.
     *
     * @param button button of the tool or null to show the tool browser
     */
    public void setPanel(ModuletButtons<?> button) {
        // Clearing first drops the previous center node before the new one is set.
        contentPane.getChildren().clear();
        if (button == null) {
            contentPane.setCenter(dashboard);
        } else {
            contentPane.setCenter(button);
        }
    }

    /** @deprecated */
    @Deprecated
    public ObservableList<Node> getChildrenUnmodifiable() {
        return super.getChildrenUnmodifiable();
    }
}
