/*
 * Lets the user choose how areas are normalized: standardized area, total area, or none. Any radio
 * action writes the matching Normalization into the shared BinningConfig. A listener on the
 * NORMALIZATION property then runs refreshFromModel, which selects the matching radio and swaps
 * the description text. The page is always valid. The constructor builds the controls before
 * attaching listeners, and onDispose removes them again.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;
import bratenia.ccma.binning.wizard.BinningConfig.Normalization;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * The step of the {@code BinningWizard} for specifying the area normalization method.
 *
 */
final class ChooseNormalizationStep extends WizardPage<BinningConfig>
{
    // Radio buttons for selecting normalization method
    private final RadioButton totalAreaRadio = new RadioButton(ProfilerMessages.binningWiz6TotalAreaRadioButtonText$);
    private final RadioButton standardizedRadio = new RadioButton(
            ProfilerMessages.binningWiz6StandardizedRadioButtonText$);
    private final RadioButton noneRadio = new RadioButton(
            ProfilerMessages.binningWiz6NoneRadioButtonText$);
    private final Text descriptionText = new Text();
    /**
     * Kept in a field so that detachListeners can remove this exact instance.
     */
    private StateListener normalizationListener;

    /**
     * Creates a new {@code ChooseNormalizationStep} wizard page with the specified wizard.
     *
     * @param wizard  the wizard containing this page
     */
    ChooseNormalizationStep(final BinningWizard wizard)
    {
        super("chooseNormalizationStep", wizard, ProfilerMessages.binningWiz6Summary$);
        // All three radios share one group, so exactly one normalization is shown selected.
        this.totalAreaRadio.setToggleGroup(new ToggleGroup());
        this.standardizedRadio.setToggleGroup(this.totalAreaRadio.getToggleGroup());
        this.noneRadio.setToggleGroup(this.totalAreaRadio.getToggleGroup());
        // Controls are built and filled from the config before the handlers are attached.
        buildControls();
        attachListeners();
    }

    @Override
    protected void onDispose()
    {
        detachListeners();
    }

    /* Create the UI */
    private void buildControls()
    {
        // Standardized is listed first, although the totalAreaRadio group is created first.
        final VBox box = new VBox(UiScale.scale(2.0), this.standardizedRadio,
                this.totalAreaRadio, this.noneRadio);
        box.setMaxWidth(Double.NEGATIVE_INFINITY);
        box.setPadding(new Insets(0, UiScale.scale(2), 0, 0));
        final TextFlow flow = new StyledTextFlow(this.descriptionText);
        // The description area keeps a minimum height, so switching between texts of different
        // length does not collapse it.
        flow.setMinHeight(UiScale.scale(4.0));
        flow.setPrefWidth(UiScale.scale(34.0));
        final VBox vbox = new VBox(UiScale.scale(2.5), box,
                new TitledBorderPane(ProfilerMessages.binningWizDescriptionLabelText$, flow));
        vbox.setMaxWidth(Double.NEGATIVE_INFINITY);
        vbox.setAlignment(Pos.CENTER);
        getChildren().add(vbox);
        // Fills the radios and description from the config's current normalization.
        refreshFromModel();
    }

    private void refreshFromModel()
    {
        final BinningConfig config = getWizard().getModel();
        // Any of the three normalizations is acceptable, so the page never blocks the next step.
        setValid(true);

        if (config.getNormalization() == Normalization.TOTAL_AREA)
        {
            this.totalAreaRadio.setSelected(true);
            this.descriptionText.setText(ProfilerMessages.binningWiz6TotalAreaDescText$);
        }
        else if (config.getNormalization() == Normalization.STANDARDIZED_AREA)
        {
            this.standardizedRadio.setSelected(true);
            this.descriptionText.setText(ProfilerMessages.binningWiz6StandardizedDescText$);
        }
        else if (config.getNormalization() == Normalization.NONORM_AREA)
        {
            this.noneRadio.setSelected(true);
            this.descriptionText.setText("No normalization will be performed. Raw areas will be exported.  Useful for other normalization techniques, like Probabilisitic Quotient Normalization (PQN)");
        }
        else
        {
            // Any other value fails here, including null, since null matches none of the ==
            // comparisons.
            throw new IllegalStateException("Illegal normalization");
        }
    }

    /* Create and register the listeners */
    private void attachListeners()
    {
        final BinningConfig config = getWizard().getModel();
        this.normalizationListener = property ->
        {
            // Other properties are filtered out, although registration already limits this
            // listener to NORMALIZATION.
            if (ConfigProperty.NORMALIZATION.equals(property))
            {
                refreshFromModel();
            }
        };
        config.addListener(this.normalizationListener, ConfigProperty.NORMALIZATION);

        // Shared by all three radios. It writes whichever one is selected, and the config listener
        // then updates the description.
        final ActionHandler handler = (final ActionEvent event) ->
        {
            if (this.totalAreaRadio.isSelected())
            {
                config.setNormalization(Normalization.TOTAL_AREA);
            }
            else if (this.standardizedRadio.isSelected())
            {
                config.setNormalization(Normalization.STANDARDIZED_AREA);
            }
            else if (this.noneRadio.isSelected())
            {
                config.setNormalization(Normalization.NONORM_AREA);
            }
        };
        this.totalAreaRadio.setOnAction(handler);
        this.standardizedRadio.setOnAction(handler);
        this.noneRadio.setOnAction(handler);
    }

    /* Deregister and release listeners */
    private void detachListeners()
    {
        // Removes exactly what attachListeners registered.
        getWizard().getModel().removeListener(this.normalizationListener);
        this.totalAreaRadio.setOnAction(null);
        this.standardizedRadio.setOnAction(null);
        this.noneRadio.setOnAction(null);
    }
}
