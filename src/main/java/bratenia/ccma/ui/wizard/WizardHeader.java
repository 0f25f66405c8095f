package bratenia.ccma.ui.wizard;

import bratenia.ccma.core.ui.wizard.steps.StepListenerAdapter;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextFlow;

/**
 * Header of a wizard, showing the step title and the wizard icon.
 */
final class WizardHeader extends BorderPane {

    /**
     * The referenced Wizard.
     */
    private final Wizard<?> wizard;

    /**
     * The icon.
     */
    private final ImageView icon = new ImageView();
    /**
     * The title text.
     */
    private final TextFlow titleText = MarkupText.toTextFlow("");

    /**
     * StepListener that announces wizard navigation.
     */
    private StepListener wizardListener;
    /**
     * Listener on the current step that updates the title.
     */
    private ListenerHandle stepListener;

    /**
     * Constructor.
     *
     * @param wiz The Wizard that this header represents.
     */
    public WizardHeader(final Wizard<?> wiz) {
        // Fails fast on a null wizard, because the layout and listener registration below
        // dereference it straight away.
        Preconditions.checkNotNull(wiz);

        wizard = wiz;
        // The layout has to exist before the listeners are registered, since the first step change
        // writes into titleText and icon.
        buildLayout();
        registerListeners();
    }

    /**
     * Disposes of this header.
     */
    void dispose() {
        // Removes the stepper listener and the step listener from whichever step is current at
        // this moment. The wizard must therefore still have a current step when this is called.
        unregisterListeners();
    }

    /**
     * Performs the layout.
     */
    private void buildLayout() {
        // Base spacing unit. Every inset in this header is this value or a multiple of it, so the
        // spacing scales with the UI.
        final double m = UiScale.scale(1.2);

        getStyleClass().add("dialog-rounded-top");
        setStyle("-fx-background-color: linear-gradient(from 30% 0% to 100% 0%, white, -fx-background);");

        BorderPane.setMargin(titleText, new Insets(0, m, 0, m * 1.5));
        BorderPane.setAlignment(titleText, Pos.CENTER_LEFT);
        titleText.setLineSpacing(UiScale.scale(0.5));
        // A negative-infinity max height makes the TextFlow use its preferred height instead of
        // stretching to fill the center region.
        titleText.setMaxHeight(Double.NEGATIVE_INFINITY);
        setCenter(titleText);

        // margin around icon
        BorderPane.setMargin(icon, new Insets(m));
        setRight(icon);

        final Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -fx-background");
        setBottom(separator);
    }

    /**
     * Updates title text.
     */
    private void updateTitle() {
        final WizardPage<?> step = this.wizard.currentStep();
        // The title combines the stage title, the current path length (history size plus one) and
        // the step title. For example, on the third visited step the count passed here is 3.
        final String title = CommonMessages.printf(CommonMessages.wizardStepTitleText$,
                this.wizard.getStage().getTitle(), this.wizard.stepCount(), step.getTitle());

        this.titleText.getChildren().setAll(MarkupText.toTexts(title));
        // The first stage icon is read without a check, so the stage must hold at least one icon.
        // WizardStage always adds one in its constructor.
        this.icon.setImage(this.wizard.getStage().getIcons().get(0));
    }

    /**
     * Registers supporting listeners.
     */
    private void registerListeners() {
        // listen to step changes
        this.stepListener = new PageRefreshListener() {
            @Override
            public void onTitleChanged() {
                updateTitle();
            }
        };
        // listen to wizard navigation changes
        this.wizardListener = new StepListenerAdapter() {
            @Override
            public void onStepChanged(final String oldStepId, final String newStepId) {
                // The title is refreshed before the listener moves, so the header already reflects
                // the new step when it is first shown.
                updateTitle();
                // On the first step change the old id is null, so there is no old step to detach
                // from.
                if (oldStepId != null) {
                    wizard.getStepper().getStep(oldStepId).removeListener(stepListener);
                }
                // Moves the title listener onto the new step, so title changes are only observed
                // on the step currently shown.
                wizard.getStepper().getStep(newStepId).addListener(stepListener);
            }
        };
        this.wizard.getStepper().addListener(this.wizardListener);
    }

    /**
     * Unregisters supporting listeners.
     */
    private void unregisterListeners() {
        this.wizard.getStepper().removeListener(this.wizardListener);
        this.wizard.currentStep().removeListener(this.stepListener);
    }
}
