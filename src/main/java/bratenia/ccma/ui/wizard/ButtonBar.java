/*
 * Builds and drives a wizard's navigation bar of previous, next, finish and cancel buttons,
 * ordered per platform. It listens to the wizard's step navigator for step and state changes and
 * to the current page for busy changes, and each event re-runs updateButtons, which derives
 * visibility and enablement from the wizard. On a step change it also moves the page listener to
 * the new page and picks the focused and default button. One action handler forwards clicks to the
 * wizard, and dispose detaches everything.
 */
package bratenia.ccma.ui.wizard;

import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Polygon;

final class ButtonBar extends HBox
{
    private static final double ARROW_WIDTH = UiScale.scale(0.5);
    private static final double ARROW_HEIGHT = UiScale.scale(0.8333);
    private static final double SPACING = UiScale.scale(0.4167);
    private final Wizard<?> wizard;
    private final Button nextButton = new MnemonicButton(CommonMessages.wizardNextButtonText$);
    private final Button previousButton = new MnemonicButton(CommonMessages.wizardPreviousButtonText$);
    private final Button finishButton = new MnemonicButton(CommonMessages.wizardFinishButtonText$);
    private final Button cancelButton = new MnemonicButton(CommonMessages.wizardCancelButtonText$);
    private StepListener stepListener;
    private ListenerHandle refreshListener;

    ButtonBar(final Wizard<?> wizard)
    {
        // SPACING is the gap between the buttons; buildLayout reuses it for the padding and the
        // cancel button's margin.
        super(SPACING);
        Preconditions.checkNotNull(wizard);
        this.wizard = wizard;

        // Binding managed to visible means a hidden button takes up no space in the layout.
        nextButton.managedProperty().bind(nextButton.visibleProperty());
        finishButton.managedProperty().bind(finishButton.visibleProperty());
        previousButton.managedProperty().bind(previousButton.visibleProperty());
        buildLayout();
        attachListeners();
    }

    /**
     * Detaches the step, page and action listeners so later wizard changes no longer update or act
     * through this bar.
     */
    void dispose()
    {
        detachListeners();
    }

    private void buildLayout()
    {
        setPadding(new Insets(2 * SPACING));
        setAlignment(Pos.CENTER_RIGHT);
        // Lets the Escape key fire the cancel button.
        cancelButton.setCancelButton(true);
        // A triangle with its tip at the origin and its base ARROW_WIDTH to the right, so it
        // points left.
        final Polygon prevArrow = new Polygon(0.0d, 0.0d, ARROW_WIDTH, ARROW_HEIGHT/2.0, ARROW_WIDTH, -(ARROW_HEIGHT/2.0));
        prevArrow.setStyle("-fx-fill: linear-gradient(from 25% 25% to 100% 100%, derive(-fx-color, -20%), black);");
        previousButton.setGraphic(prevArrow);
        final Polygon nextArrow = new Polygon();
        nextArrow.getPoints().addAll(prevArrow.getPoints());
        nextArrow.setStyle(prevArrow.getStyle());
        // Same points mirrored by the right-to-left orientation, so the next arrow points right;
        // the style below puts it after the button text.
        nextArrow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        nextButton.setGraphic(nextArrow);
        nextButton.setStyle("-fx-content-display: right;");
        // On macOS cancel comes first, with a right margin setting it apart; elsewhere it comes
        // last with a left margin.
        if(OperatingSystem.isMac())
        {
            HBox.setMargin(cancelButton, new Insets(0, SPACING, 0, 0));
            getChildren().addAll(cancelButton, previousButton, nextButton, finishButton);
        }
        else
        {
            HBox.setMargin(cancelButton, new Insets(0, 0, 0, SPACING));
            getChildren().addAll(previousButton, nextButton, finishButton, cancelButton);
        }
    }

    private void attachListeners()
    {
        final StepNavigator navigator = wizard.getStepper();
        stepListener = new StepListener()
        {
            @Override
            public void onStepChanged(final String fromId, final String toId)
            {
                final WizardPage<?> currentPage = wizard.currentStep();
                // A null fromId means there is no previous page to detach from.
                if (fromId != null)
                {
                    navigator.getStep(fromId).removeListener(refreshListener);
                }

                // Listen to the current page for status changes. We might respond by locking or unlocking the UI.
                currentPage.addListener(refreshListener);

                // The visibility and disabled states set here are what the deferred focus choice
                // below reads.
                updateButtons();
                // Later on the FX thread, focus the first usable button and make it the default.
                FxThread.runLater(() ->
                    {
                        // Focus goes to the first usable button in the order next, finish,
                        // previous, cancel; e.g. on the last step with the wizard finished, next
                        // is hidden, so finish gets focus and becomes default.
                        Button defaultButton = null;
                        if (nextButton.isVisible() && ! nextButton.isDisabled())
                        {
                            nextButton.requestFocus();
                            defaultButton = nextButton;
                        } // Default to focusing the finish button
                        else if (finishButton.isVisible() && ! finishButton.isDisabled())
                        {
                            finishButton.requestFocus();
                            defaultButton = finishButton;
                        }
                        // Default to focusing the previous button
                        else if (previousButton.isVisible() && ! previousButton.isDisabled())
                        {
                            previousButton.requestFocus();
                        } // Last resort, focus the cancel button.
                        else
                        {
                            cancelButton.requestFocus();
                        }

                        // Clear the default flag on all buttons.
                        previousButton.setDefaultButton(false);
                        nextButton.setDefaultButton(false);
                        finishButton.setDefaultButton(false);

                        // Only a focused next or finish button becomes the default.
                        if (defaultButton != null)
                        {
                            defaultButton.setDefaultButton(true);
                        }
                    }
                );
            }

            // Each of these navigator events only re-derives the button states.
            @Override
            public void onPreviousChanged()
            {
                updateButtons();
            }

            @Override
            public void onLockedChanged()
            {
                updateButtons();
            }

            @Override
            public void onNextChanged()
            {
                updateButtons();
            }

            @Override
            public void onReadyChanged()
            {
                updateButtons();
            }
        };
        navigator.addListener(stepListener);
        // One handler serves all four buttons and dispatches on the event source by identity;
        // finish closes the wizard, cancel cancels it.
        final ActionHandler actionHandler = evt ->
        {
            final Object source = evt.getSource();
            if (source == previousButton)
            {
                wizard.previousStep();
            }
            else if (source == nextButton)
            {
                wizard.nextStep();
            }
            else if (source == finishButton)
            {
                wizard.close();
            }
            else if (source == cancelButton)
            {
                wizard.cancel();
            }
        };
        previousButton.setOnAction(actionHandler);
        nextButton.setOnAction(actionHandler);
        finishButton.setOnAction(actionHandler);
        cancelButton.setOnAction(actionHandler);

        // Assigned after the step listener is registered; onStepChanged reads this field when it
        // runs, not when it is created.
        refreshListener = new PageRefreshListener()
        {
            @Override
            public void onBusyChanged()
            {
                updateButtons();
            }
        };
    }

    private void detachListeners()
    {
        wizard.getStepper().removeListener(stepListener);
        previousButton.setOnAction(null);
        nextButton.setOnAction(null);
        finishButton.setOnAction(null);
        cancelButton.setOnAction(null);
        // The current step is the page that onStepChanged last attached refreshListener to.
        wizard.currentStep().removeListener(refreshListener);
    }

    private void updateButtons()
    {
        final WizardPage<?> currentPage = wizard.currentStep();
        // Without a current page the buttons keep their states.
        if (currentPage != null)
        {
            boolean busy = currentPage.isBusy();
            final boolean locked = wizard.isLocked();
            // Example: on the second of three steps and unlocked, previous and next show and
            // finish is hidden; on the last step next hides and finish shows.
            previousButton.setVisible(!wizard.isAtFirstStep());
            // When locked, both the next and the finish button are shown.
            nextButton.setVisible(locked || !wizard.isAtLastStep());
            finishButton.setVisible(locked || wizard.isAtLastStep());
            // A busy page disables every button, cancel included; finish also stays disabled until
            // the wizard reports it is finished.
            nextButton.setDisable(busy || !wizard.hasNextStep());
            previousButton.setDisable(busy || !wizard.hasPreviousStep());
            finishButton.setDisable(busy || !wizard.isFinished());
            cancelButton.setDisable(busy);
        }
    }
}
