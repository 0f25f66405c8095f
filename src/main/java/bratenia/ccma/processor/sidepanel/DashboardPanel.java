package bratenia.ccma.processor.sidepanel;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.DataSpectrum;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorActions;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * The tool browser that appears on a processor view for a module and lets the
 * user start the processing and calibration tools.
 *
 */
public final class DashboardPanel extends PanelBase {

    // The context (our processor view) we interact with
    private final ProcessorModule context;
    private Spectrum.Listener historyListener;
    private StateListener csiListener;

    /**
     * Constructs a new processor browser with the given context
     * @param context Processor view that contains the browser
     */
    public DashboardPanel(ProcessorModule context) {
        Preconditions.checkNotNull(context);
        this.context = context;

        bindListeners();
        buildContent();
    }

    /**
     * Registers the listeners for effect history and CSI changes.
     */
    private void bindListeners() {
        final OverlayLinesTab tab = context.getOverlayLinesTab();
        historyListener = (sourceDoc, property) -> {
            // Overlay is enabled only on an effect history change when the calibration peak has a
            // non-empty region.
            if (property.equals(Spectrum.Attribute.EFFECT_HISTORY)
                && sourceDoc.getCalibPeak().getWidth() > 0) {
                context.getOverlayLinesTab().setOverlayEnabled(true);
            }
        };
        tab.getMetaProfileController().addListener(historyListener, Spectrum.Attribute.EFFECT_HISTORY);
        // Warning refreshes whenever the CSI dirty flag changes.
        csiListener = (source) -> updateWarning();
        tab.addStateListener(csiListener, OverlayLinesTab.ChangeFlag.DIRTY_CSI);
    }

    /**
     * Removes the effect history and CSI listeners.
     */
    private void unbindListeners() {
        final OverlayLinesTab tab = context.getOverlayLinesTab();
        // Must use the same listener instances registered in bindListeners or removal has no effect.
        tab.getMetaProfileController().removeListener(historyListener);
        tab.removeStateListener(csiListener);
    }

    /**
     * Removes the listeners before clearing the panel.
     */
    @Override
    public void clear() {
        // Unbinding comes first so no listener updates a panel being cleared.
        unbindListeners();
        super.clear();
    }

    /**
     * Creates and shows the tool buttons
     */
    private void buildContent() {
        ProcessorActions actions = context.getProcessorActions();
        // We assemble two border titled panes, one for Process tools and one for
        // calibration (Correction) tools
        Insets insets = new Insets(
                UiScale.scale(1.0),
                UiScale.scale(3.0),
                UiScale.scale(0.5833333333333334),
                UiScale.scale(3.0));

        // Grid panel for process tools
        GridPane gridProcTools = new GridPane();
        gridProcTools.setVgap(UiScale.scale(0.3333333333333333));
        gridProcTools.setHgap(UiScale.scale(0.6666666666666666));
        // First column
        gridProcTools.add(createButton(actions.phasingAction), 0, 0);
        gridProcTools.add(createButton(actions.baselineCorrectionAction), 0, 1);
        // Second column
        gridProcTools.add(createButton(actions.shimCorrectionAction), 1, 0);
        gridProcTools.add(createButton(actions.lineBroadeningAction), 1, 1);
        final TitledBorderPane procBorder =  new TitledBorderPane(
                Messages.dashboardProcBorderText$,
                gridProcTools);
        procBorder.setGroupPadding(insets);

        // Grid panel for calibration tools
        GridPane gridCalTools = new GridPane();
        gridCalTools.setVgap(UiScale.scale(0.3333333333333333));
        gridCalTools.setHgap(UiScale.scale(0.6666666666666666));
        // First row
        gridCalTools.add(createButton(actions.csiAction), 0, 0);
        gridCalTools.add(createButton(actions.phAction), 1, 0);
        final TitledBorderPane calBorder = new TitledBorderPane(
                Messages.dashboardCalibBorderText$,
                gridCalTools);
        calBorder.setGroupPadding(insets);

        // Vertical box with the two tool panels
        VBox procView = new VBox(UiScale.scale(0.6666666666666666));
        procView.setAlignment(Pos.CENTER);
        procView.getChildren().setAll(procBorder, calBorder);
        procView.setPadding(new Insets(UiScale.scale(0.5), 0, -UiScale.scale(0.3333333333333333), 0));

        // Add the panel to the view
        setContent(procView);

        // Update warning in case something was left from before
        updateWarning();
    }

    /**
     * Creates a button set up for the specified action. The button is formatted
     * with a graphic, alignment and font
     *
     * @param action the action the button will invoke when pressed
     * @return the button
     */
    private Button createButton(final Action action) {
        Button button = new MnemonicButton(action);
        String buttonCss = "-fx-label-padding: 0 1em 0 1em;-fx-padding: 0.1em 0.666667em 0.1em 0.666667em;";

        button.setAlignment(Pos.BASELINE_LEFT);
        button.setGraphicTextGap(UiScale.scale(0.6666666666666666));
        // Strips dots such as a trailing ellipsis from the action text.
        button.setText(action.getText().replaceAll("\\.*", ""));
        // Negative infinity asks JavaFX to use the computed minimum size, so the button does not
        // shrink below its content.
        button.setMinWidth(Double.NEGATIVE_INFINITY);
        button.setPrefWidth(UiScale.scale(16.0));
        button.setStyle(buttonCss);

        ImageView buttonSymbol = new ImageView(action.getGraphic());
        // Icons are drawn at 90% of their natural size.
        buttonSymbol.setScaleX(0.9);
        buttonSymbol.setScaleY(0.9);
        button.setGraphic(buttonSymbol);
        return button;
    }

    private void updateWarning() {
        OverlayLinesTab tab = context.getOverlayLinesTab();
        DataSpectrum doc = tab.getSpectrum();
        final StatusPanel statusPanel = getStatusBar();
        // Warns only when a spectrum is loaded and the overlay is enabled.
        boolean dirtyCSI = doc != null && tab.isOverlayEnabled();
        if (dirtyCSI) {
            statusPanel.setMessage(Messages.csiTabDirtyCSIText$, MessageLevel.WARN);
        } else {
            statusPanel.clearMessage();
        }
    }
}
