package bratenia.ccma.binning.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Profiler binning wizard step for choosing the target spectrum.
 */
final class ChooseTargetStep extends WizardPage<BinningConfig> {

    /** Radio button for the spectrum */
    private final RadioButton spectrumRadio = new RadioButton(ProfilerMessages.binningWiz5SpectrumRadioButtonText$);

    /** Radio button for the subtracted spectrum */
    private final RadioButton subtractionRadio = new RadioButton(
                                                        ProfilerMessages.binningWiz5SubtractionRadioButtonText$);

    /** Displays description of profiler's target spectrum */
    private final Text descriptionText = new Text();

    /** Listens for changes in the selected target profiler line. */
    private StateListener targetListener;

    /**
     * Constructor
     *
     * @param wizard
     *            the wizard which owns this page
     */
    ChooseTargetStep(BinningWizard wizard) {
        super("chooseTargetStep", wizard, ProfilerMessages.binningWiz5Summary$);
        // Both buttons share one ToggleGroup, so selecting either one deselects the other.
        spectrumRadio.setToggleGroup(new ToggleGroup());
        subtractionRadio.setToggleGroup(spectrumRadio.getToggleGroup());
        buildLayout();
        bindListeners();
    }

    @Override
    protected void onDispose() {
        // Listeners are removed at wizard teardown. Without this, a model that outlives the
        // page would keep updating its controls.
        unbindListeners();
    }

    /**
     * Build layout
     */
    private void buildLayout() {
        VBox buttons = new VBox(UiScale.scale(2), spectrumRadio, subtractionRadio);
        // A negative max width clamps to the preferred width, so the box does not stretch to fill
        // its parent.
        buttons.setMaxWidth(Double.NEGATIVE_INFINITY);
        TextFlow text = new StyledTextFlow(descriptionText);
        text.setMinHeight(UiScale.scale(4d));
        text.setPrefWidth(UiScale.scale(34d));
        buttons.setPadding(new Insets(0, UiScale.scale(2), 0, 0));

        VBox content = new VBox(UiScale.scale(2.5),
                buttons,
                new TitledBorderPane(ProfilerMessages.binningWizDescriptionLabelText$, text));
        content.setMaxWidth(Double.NEGATIVE_INFINITY);
        content.setAlignment(Pos.CENTER);
        getChildren().add(content);

        // Sync the radio buttons and description with the model before any listener is attached.
        updateSelection();
    }

    /**
     * Update selected radio button
     */
    private void updateSelection() {
        BinningConfig model = getWizard().getModel();
        // A page showing one of the two known targets is always valid. Any other target value
        // throws instead of leaving both buttons unselected.
        setValid(true);
        if (BinningConfig.TargetLine.SPECTRUM == model.getTargetLine()) {
            spectrumRadio.setSelected(true);
            descriptionText.setText(ProfilerMessages.binningWiz5SpectrumDescText$);
        } else if (BinningConfig.TargetLine.SUBTRACTION == model.getTargetLine()) {
            subtractionRadio.setSelected(true);
            descriptionText.setText(ProfilerMessages.binningWiz5SubtractionDescText$);
        } else {
            throw new IllegalStateException("Illegal target");
        }
    }

    /**
     * Attaches listeners to this page.
     */
    private void bindListeners() {
        BinningConfig model = getWizard().getModel();

        // Attach listener for target spectrum changes
        targetListener = target -> {
            // The listener is registered for TARGET_LINE only, and this check guards against other
            // properties reaching it.
            if (BinningConfig.ConfigProperty.TARGET_LINE.equals(target)) {
                updateSelection();
            }
        };
        model.addListener(targetListener, BinningConfig.ConfigProperty.TARGET_LINE);

        // Attach listeners to radio buttons
        ActionHandler selectionHandler = event -> {
            // One handler serves both buttons. Because the group is exclusive, "spectrum not
            // selected" means subtraction is selected.
            model.setTargetLine(spectrumRadio.isSelected() ? BinningConfig.TargetLine.SPECTRUM
                    : BinningConfig.TargetLine.SUBTRACTION);
        };
        spectrumRadio.setOnAction(selectionHandler);
        subtractionRadio.setOnAction(selectionHandler);
    }

    /**
     * Detaches listeners from this page.
     */
    private void unbindListeners() {
        getWizard().getModel().removeListener(targetListener);
        // Clearing the handlers stops radio clicks from writing to the model after the teardown.
        spectrumRadio.setOnAction(null);
        subtractionRadio.setOnAction(null);
    }
}
