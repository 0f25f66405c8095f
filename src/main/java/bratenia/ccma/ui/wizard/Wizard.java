package bratenia.ccma.ui.wizard;

import bratenia.ccma.core.ErrorHandler2;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.processor.Messages;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;

/**
 * A Wizard class that models a multi-step workflow, showing one step at a time.
 *
 * @param <T> A model subtype.
 */
public class Wizard<T extends WizardModelBase> {

    /** The model. */
    private final T model;

    /** The stepper. */
    private final StepNavigator stepper;

    /** The task runner. */
    private final CommandInvoker taskRunner;

    /** The wizard stage. */
    private final ManagedStage stage;

    /** Whether the wizard was cancelled. */
    private boolean cancelled = false;

    /**
     * Constructor.
     *
     * @param model The Model that is to be shared among all components of this Wizard.
     * @param title The title of the wizard.
     * @param modal The modality of the wizard stage.
     * @param owner The owning stage.
     */
    public Wizard(final T model, final String title, final boolean modal, final ManagedStage owner) {
        // Uses the icon derived from the owner stage when the caller does not supply one.
        this(model, title, modal, owner, ImageUtils.loadImageFor(owner));
    }

    /**
     * Constructor.
     *
     * @param model The Model that is to be shared among all components of this Wizard.
     * @param title The title of the wizard.
     * @param modal The modality of the wizard stage.
     * @param owner The owning stage. Null is not allowed.
     * @param icon The Image to use as the application icon
     */
    public Wizard(final T model, final String title, final boolean modal, final ManagedStage owner, final Image icon) {
        // The owner is required. Both the stage modality and the fallback icon are taken from it.
        Preconditions.checkNotNull(owner);

        this.model = model;
        this.stepper = new StepNavigator();
        // The stage is built through FxSupplier so that JavaFX stage creation runs on the FX
        // thread.
        this.stage = new FxSupplier<ManagedStage>() {
            @Override
            protected ManagedStage compute() {
                return new WizardStage(Wizard.this, title, modal, owner, icon);
            }
        }.evaluate();
        // The CancelTask handler cancels the wizard through the FX thread, so a failure in a
        // background task closes the wizard.
        this.taskRunner = new CommandInvoker(getClass().getSimpleName(), new CancelTask(this.stage));
    }

    /**
     * Stops the {@link CommandInvoker} once its queued tasks are done and disposes of the stage, the steps and the
     * model.
     */
    public void dispose() {
        // Queues a final task that stops the invoker, so tasks that were already queued still run
        // before it shuts down.
        this.taskRunner.invokeLater(new BackgroundTask(false, false) {
            @Override
            public void run() {
                super.run();
                taskRunner.stop();
            }
        });

        // The stage is disposed first, which detaches the header and footer from the current step
        // while that step is still set.
        this.stage.dispose();
        this.stepper.detachStepObserver();
        // Every added step is disposed, including steps that were never visited. The model is
        // disposed only after all pages are gone.
        this.stepper.stepStream().forEach(page -> page.dispose());
        this.model.dispose();
    }

    /**
     * Adds a WizardStep.
     *
     * @param step The new WizardStep, must be unique and not null.
     */
    public final void addStep(final WizardPage<?> step) {
        this.stepper.addStep(step);
    }

    /**
     * Gets whether or not the Wizard has the specified step, based on the current path.
     *
     * @param stepId The key of the WizardStep.
     * @return True if the Wizard has visited the step, false otherwise.
     */
    public boolean hasStep(final String stepId) {
        // Returns true only for steps on the current path, meaning the current step or the
        // history. A step that was added but never visited gives false.
        return this.stepper.hasVisited(stepId);
    }

    /**
     * Whether a previous step is available.
     *
     * @return True if there is a previous step, false otherwise.
     */
    public boolean hasPreviousStep() {
        return this.stepper.hasPrevious();
    }

    /**
     * Whether a next step is available.
     *
     * @return True if there is a next step, false otherwise.
     */
    public boolean hasNextStep() {
        return this.stepper.hasNext();
    }

    /**
     * Whether the wizard is currently on the first step, or not.
     *
     * @return True if on the first step, false otherwise.
     */
    public boolean isAtFirstStep() {
        // With empty history the wizard is on the step it started on.
        return this.stepper.isHistoryEmpty();
    }

    /**
     * Whether the wizard is currently on the last step, or not.
     *
     * @return True if on the last step, false otherwise.
     */
    public boolean isAtLastStep() {
        return this.stepper.isAtEnd();
    }

    /**
     * Checks if the wizard is finished, meaning that it exists in a state that can be committed.
     *
     * @return True if the Wizard can be committed, false otherwise.
     */
    public boolean isFinished() {
        return this.stepper.isFinished();
    }

    /**
     * Whether the wizard is locked.
     *
     * @return True if locked, false otherwise.
     */
    public boolean isLocked() {
        return this.stepper.isLocked();
    }

    /**
     * Sets whether the wizard is locked.
     *
     * @param lock True to lock, false otherwise.
     */
    public void setLocked(final boolean lock) {
        this.stepper.setLocked(lock);
    }

    /**
     * Shows the next step, if there is one.
     */
    public void nextStep() {
        this.stepper.nextStep();
    }

    /**
     * Shows the previous step, if there is one.
     */
    public void previousStep() {
        this.stepper.previousStep();
    }

    /**
     * The current WizardStep.
     *
     * @return The current WizardStep, can be null if the wizard has not been shown yet.
     */
    public WizardPage<?> currentStep() {
        return this.stepper.currentStep();
    }

    /**
     * Gets the size of the current path, which includes the current step and all steps navigated prior. For example, if
     * starting on step 3 and the wizard navigates from steps 4-8, the current size is 6, and the current step id is 8.
     *
     * @return The current path size, which will always be >= 1.
     */
    public int stepCount() {
        return this.stepper.stepCount();
    }

    /**
     * Shows the wizard, waiting on the caller to release control before it finishes processing.
     *
     * @return The wizard's results, if the user selected "OK" or equivalent, or null if the user selected "Cancel" or
     * equivalent.
     */
    public T show() {
        // The stepper starts on the FX thread before the stage opens, so the first step change has
        // already laid out the stage by the time it is shown.
        FxThread.runNowOrWait(() -> {
            stepper.start();
            Log.logObject(StringUtils2.centerWithChar(Messages.printf(" DISPLAYING WIZARD: \"%s\" ", stage.getTitle()), '='));
        });
        // blocks until the wizard is closed
        this.stage.showAndWait();

        // Results are read on the FX thread after the stage closes. The cancelled flag is set by
        // cancel() before close() runs.
        return new FxSupplier<T>() {
            @Override
            protected T compute() {
                if (cancelled) {
                    Log.logObject(StringUtils2.centerWithChar(Messages.printf(" WIZARD CANCELLED: \"%s\" ", stage.getTitle()), '='));
                } else {
                    Log.logObject(StringUtils2.centerWithDashes(Messages.printf(" \"%s\" Wizard Details ", stage.getTitle())));
                    Log.logObject(model.getDetails());
                    Log.logObject(StringUtils2.centerWithDashes(null));
                    Log.logObject(StringUtils2.centerWithChar(Messages.printf(" WIZARD FINISHED: \"%s\" ", stage.getTitle()), '='));
                }

                // A cancelled wizard returns null instead of the model, so callers treat null as
                // "Cancel".
                return cancelled ? null : model;
            }
        }.evaluate();
    }

    /**
     * Whether the wizard was cancelled.
     *
     * @return True if cancelled, false otherwise. If the wizard is still showing, then the result is <code>false</code>.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancels the wizard.
     */
    public void cancel() {
        // The flag has to be set before close(), because show() reads it once showAndWait returns.
        cancelled = true;
        close();
    }

    /**
     * Closes the wizard.
     */
    public void close() {
        this.stage.close();
        // Closing always tears the wizard down, so a closed wizard cannot be shown again.
        this.dispose();
    }

    /**
     * The model.
     *
     * @return The model reference.
     */
    public T getModel() {
        return this.model;
    }

    /**
     * The model given to the constructor, also where a subclass overrides {@link #getModel()}.
     *
     * @return The model reference.
     */
    public final T getWizardModel() {
        return this.model;
    }

    /**
     * The {@link CommandInvoker} reference.
     *
     * @return The <code>CommandInvoker</code> instance.
     */
    public final CommandInvoker getTaskRunner() {
        return this.taskRunner;
    }

    /**
     * The stepper reference.
     *
     * @return the stepper instance.
     */
    public final StepNavigator getStepper() {
        return this.stepper;
    }

    /**
     * The stage reference.
     *
     * @return The wizard stage instance.
     */
    public final ManagedStage getStage() {
        return this.stage;
    }

    /**
     * Cancels the wizard.
     */
    private class CancelTask extends ErrorHandler2 {
        final Wizard wizard;

        public CancelTask(final ManagedStage stage) {
           super(stage);
           wizard = Wizard.this;
        }

        @Override
        public void run() {
            super.run();
            // Cancellation runs on the FX thread because it closes and disposes of the stage.
            FxThread.runNowOrWait(() -> wizard.cancel());
        }
    }
}
