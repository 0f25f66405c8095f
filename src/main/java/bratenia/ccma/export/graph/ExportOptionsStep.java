/*
 * Wizard page that edits one boolean of the shared export model, the flag that chooses diagram
 * line styles over plain one-pixel lines. The constructor selects the radio that matches the
 * model's current flag, lays out the two radios, then installs action handlers that write the
 * user's choice back to the model. onDispose removes those handlers again.
 */
package bratenia.ccma.export.graph;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.WizardPage;

import com.google.common.base.Preconditions;

import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Wizard step where the user chooses whether lines are exported at the default width of one pixel
 * or with the widths shown in the diagram.
 */
final class ExportOptionsStep extends WizardPage<ExportParams> {

    private final RadioButton defaultLineRadio = new RadioButton(CommonMessages.exportGraphWiz3DefaultLineRadioText$);
    private final RadioButton diagramLineRadio = new RadioButton(CommonMessages.exportGraphWiz3DiagramLineRadioText$);

    public ExportOptionsStep(final ChartContext context, final ExportGraphWizard wizard) {
        super("chooseOptionsStep", wizard, CommonMessages.exportGraphWiz3Summary$);
        Preconditions.checkNotNull(context);
        // The toggle group makes the radios exclusive, so selecting one deselects the other.
        final ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(defaultLineRadio, diagramLineRadio);
        final ExportParams params = getWizard().getModel();
        // A new model starts with the flag false, so the default-line radio is selected unless an
        // earlier choice set it.
        if (params.isTransparent()) {
            diagramLineRadio.setSelected(true);
        } else {
            defaultLineRadio.setSelected(true);
        }
        buildUi();
        addListeners();
    }

    @Override
    protected void onDispose() {
        removeListeners();
    }

    private void addListeners() {
        final ExportParams params = getWizard().getModel();
        // The radios only write to the model; both choices are valid.
        defaultLineRadio.setOnAction(e -> params.setTransparent(false));
        diagramLineRadio.setOnAction(e -> params.setTransparent(true));
        setValid(true);
    }

    private void removeListeners() {
        // Clearing the handlers stops the radios from writing into the model after the page is
        // disposed.
        defaultLineRadio.setOnAction(null);
        diagramLineRadio.setOnAction(null);
    }

    private void buildUi() {
        final VBox content = new VBox(UiScale.scale(2), defaultLineRadio, diagramLineRadio);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box keeps its preferred size instead
        // of stretching over the page.
        content.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().add(content);
    }
}
