package bratenia.ccma.ui.wizard;

import bratenia.ccma.core.ui.wizard.steps.StepListenerAdapter;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * Stage implementation for {@link bratenia.ccma.ui.wizard.Wizard}.
 */
final class WizardStage extends ManagedStage {

    /** The referenced wizard. */
    private final Wizard<?> wizard;

    /** Pane that may contain individual steps. */
    private final Pane stepContainer = new StackPane();

    /** The header of the wizard. */
    private final WizardHeader header;

    /** The footer of the wizard. */
    private final ButtonBar footer;

    /** Panel used to display status messages. */
    private final StatusPanel statusPanel = new StatusPanel();

    /**
     * Listener that shows the current step when the wizard navigates.
     */
    private StepListener stepListener;

    /**
     * Listener that observes the status and state of the current step.
     */
    private ListenerHandle stateListener;

    /**
     * This is so we can disable the window frame close button.
     */
    private EventHandler<WindowEvent> closeHandler;

    /**
     * Constructor.
     *
     * @param wiz
     * The Wizard to display.
     * @param title
     * The title of the popup window.
     * @param modal
     * Whether the wizard should be modal to the owner (true) or modal to the app as a whole (false).
     * @param owner
     * The owning stage.
     * @param icon
     * The Image to use as the application icon
     */
    WizardStage(final Wizard<?> wiz, final String title, final boolean modal, final ManagedStage owner, final Image icon) {
        super(StageStyle.TRANSPARENT);
        Preconditions.checkNotNull(wiz);

        // assign values
        wizard = wiz;

        // set modality
        initOwner(owner);
        // Passing true makes the stage modal to its owner only. Passing false blocks the whole
        // application.
        initModality(modal ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL);
        setResizable(false);

        // setup title
        setTitle(title);

        // set icon
        final Image windowIcon = (icon == null) ? ImageUtils.loadImageFor(owner) : icon;
        getIcons().add(windowIcon);

        // layout and init
        this.header = new WizardHeader(wizard);
        this.footer = new ButtonBar(wizard);
        init();
        registerHandlers();
    }

    /**
     * Disposes of this wizard.
     */
    @Override
    public void dispose() {
        this.footer.dispose();
        this.header.dispose();
        // The current step must still be set, because its state listener is removed by id through
        // the wizard.
        unregisterHandlers();
        super.dispose();
    }

    /**
     * Performs the layout.
     */
    private void init() {
        final BorderPane root = new BorderPane();
        root.getStyleClass().addAll("dialog-root", "dialog-rounded-top");

        // The header is set as the content here, but it is then placed in the root's top region
        // below.
        this.setContent(this.header);

        // add sections
        final double inc = UiScale.scale(0.6667);
        root.setTop(this.header);
        BorderPane.setMargin(stepContainer, new Insets(inc, inc, 0, inc));
        BorderPane.setMargin(statusPanel, new Insets(UiScale.scale(0.4167), inc, inc, inc));
        BorderPane.setAlignment(statusPanel, Pos.CENTER_RIGHT);
        root.setCenter(new BorderPane(stepContainer, null, null, statusPanel, null));
        root.setBottom(new BorderPane(footer, new Separator(), null, null, null));

        getContentPane().setContent(root);
    }

    /**
     * Registers supporting listeners.
     */
    private void registerHandlers() {
        final StepNavigator navigator = this.wizard.getStepper();

        // consume close requests so that the window frame close button does not close this window
        this.closeHandler = event -> event.consume();
        addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, this.closeHandler);

        // listens to the state of the current step
        this.stateListener = new PageRefreshListener() {
            @Override
            public void onStatusChanged(final StatusMessage oldStatus, final StatusMessage newStatus) {
                showStepStatus();
            }

            @Override
            public void onBusyChanged() {
                getContentPane().updateStyleClass("wizard", navigator.currentStep().isBusy());
            }
        };
        // listens to the wizard's steps
        this.stepListener = new StepListenerAdapter() {
            @Override
            public void onStepChanged(final String oldStepId, final String newStepId) {
                // start by adding all step nodes
                if (stepContainer.getChildren().isEmpty()) {
                    navigator.stepStream().forEach(step -> {
                        step.setVisible(false);
                        stepContainer.getChildren().add(step);
                    });
                }

                final WizardPage<?> current = wizard.currentStep();
                if (oldStepId != null) {
                    final WizardPage<?> older = navigator.getStep(oldStepId);
                    // stop listening to the old step
                    older.removeListener(stateListener);
                    // The old step is deactivated before the new one is activated, so only one
                    // step is ever active.
                    older.deactivate();
                }
                // activate the new step before it is presented
                current.activate();

                // track status
                current.addListener(stateListener);
                showStepStatus();

                // set visibility
                for (final Node node : stepContainer.getChildren()) {
                    // All steps stay in the StackPane. Only visibility changes, which keeps each
                    // step's state across navigation.
                    node.setVisible(node == current);
                }

                // display the step if the stage is already showing
                if (isShowing()) {
                    FxThread.runLater(current::display);
                }
            }
        };
        navigator.addListener(this.stepListener);

        final EventHandler<WindowEvent> eh = new EventHandler<WindowEvent>() {
            @Override
            public void handle(final WindowEvent event) {
                onShown(event);
            }

            public void onShown(final WindowEvent event) {
                // show step when wizard is shown
                wizard.currentStep().display();
                // remove this handler
                removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
            }
        };
        addEventHandler(WindowEvent.WINDOW_SHOWN, eh);
    }

    /**
     * Unregisters supporting listeners.
     */
    private void unregisterHandlers() {
        removeEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, this.closeHandler);
        this.wizard.currentStep().removeListener(this.stateListener);
        this.wizard.getStepper().removeListener(this.stepListener);
    }

    /**
     * Shows the status of the current step in the status panel, or clears it if there is none.
     */
    private void showStepStatus() {
        // Throws if there is no current step, so this is only called after start().
        final StatusMessage status = this.wizard.currentStep().getStatus();
        if (status == null) {
            this.statusPanel.clear();
        } else {
            this.statusPanel.setStatus(status);
        }
    }
}
