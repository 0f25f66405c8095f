/*
 * Edits two ExportParams values, the graphic format and whether shading is disabled, and always
 * reports the page as valid. Control actions write straight into the model. The model listener
 * then runs refresh, which copies the format and the shading flag back into the controls and
 * replaces the description text, so the controls mirror the model.
 */
package bratenia.ccma.export.graph;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.WizardPage;

import java.util.EnumSet;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Wizard step which lets the user choose an export format and toggle shading on or off.
 */
final class FormatChooserStep extends WizardPage<ExportParams> {

    private final ComboBox<ExportParams.Format> formatCombo = new ComboBox<>();
    private final CheckBox shadeAreaCheck = new CheckBox(CommonMessages.exportGraphWiz1ShadeAreaCheckBoxText$);
    private final TextFlow descriptionFlow = new StyledTextFlow();
    private StateListener formatListener;

    public FormatChooserStep(final ExportGraphWizard wizard) {
        super("chooseFormatStep", wizard, CommonMessages.exportGraphWiz1Summary$);

        // Lists every constant of the Format enum, and NamedItemCell renders both the closed
        // button and the drop-down rows.
        formatCombo.getItems().setAll(EnumSet.allOf(ExportParams.Format.class));
        formatCombo.setButtonCell(new NamedItemCell<>());
        formatCombo.setCellFactory(c -> new NamedItemCell<>());
        
        buildUi();
        addListeners();
    }
    
    @Override
    protected void onDispose() {
        removeListeners();
    }
    
    private void addListeners() {
        final ExportParams params = getWizard().getModel();
        formatCombo.setOnAction(e -> {
            params.setFormat(formatCombo.getValue());
        });
        shadeAreaCheck.setOnAction(e -> {
            // The checkbox means shading is on while the model stores shading as disabled, hence
            // the negation here and again in refresh.
            params.setShadingDisabled(!shadeAreaCheck.isSelected());
        });
        formatListener = observable -> refresh();
        // Refreshes on format changes too, because the format decides whether the shading box is
        // enabled.
        params.addListener(formatListener, ExportParams.Key.GRAPHIC_FORMAT,
                ExportParams.Key.SHADING_UNDER_LINES_ALLOWED);
    }

    private void removeListeners() {
        formatCombo.setOnAction(null);
        shadeAreaCheck.setOnAction(null);
        getWizard().getModel().removeListener(formatListener);
    }
    
    private void buildUi() {
        formatCombo.setMaxWidth(Double.MAX_VALUE);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the description stays at its preferred
        // 30 by 6.25 scaled size; the content box below is capped at its preferred size the same
        // way.
        descriptionFlow.setMaxWidth(Double.NEGATIVE_INFINITY);
        descriptionFlow.setPrefWidth(UiScale.scale(30));
        descriptionFlow.setPrefHeight(UiScale.scale(6.25));
        final VBox content = new VBox(UiScale.scale(1),
                formatCombo, new TitledBorderPane(CommonMessages.exportGraphWiz1DescriptionBorderTitle$, descriptionFlow), shadeAreaCheck);
        VBox.setMargin(shadeAreaCheck, new Insets(UiScale.scale(1), 0, 0, 0));
        content.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().add(content);
        refresh();
    }
    
    private void refresh() {
        final ExportParams params = getWizard().getModel();
        // No choice on this page can be wrong, so it is marked valid on every refresh.
        setValid(true);
        final ExportParams.Format format = params.getFormat();
        formatCombo.setValue(format);
        descriptionFlow.getChildren().setAll(MarkupText.toTexts(format.getDescription()));
        final boolean isShadingDisabled = params.isShadingDisabled();
        // For a format without shading the box is disabled but still shows the stored flag.
        shadeAreaCheck.setDisable(!format.supportsShading());
        shadeAreaCheck.setSelected(!isShadingDisabled);
    }
}
