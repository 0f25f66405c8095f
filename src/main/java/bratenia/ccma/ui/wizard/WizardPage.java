package bratenia.ccma.ui.wizard;

import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ListenerRegistry;

import com.google.common.base.Preconditions;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Dimension2D;
import javafx.scene.layout.StackPane;

@SuppressWarnings("javadoc")
public abstract class WizardPage<T extends WizardModelBase> extends StackPane
{
    private static final Dimension2D DEFAULT_SIZE = new Dimension2D(UiScale.scale(50), UiScale.scale(38));
    private final ListenerRegistry<ListenerHandle> listeners = new ListenerRegistry<>();
    private final Wizard<T> wizard;
    private final String name;
    /**
     * The sentinel marks a next step that was never set; nextStepId and initNextStep compare it by
     * reference, so only this exact instance counts as unset, and an equal string passed to
     * setNextStep does not.
     */
    private StringProperty nextStep = new SimpleStringProperty("***NOT_SET***")
    {
        @Override
        protected void invalidated()
        {
            WizardPage.this.listeners.fireAll(handle -> handle.onNextStepChanged(WizardPage.this.getName()));
        }
    };
    private BooleanProperty included = new SimpleBooleanProperty(true)
    {
        @Override
        protected void invalidated()
        {
            WizardPage.this.listeners.fireAll(handle -> handle.onIncludedChanged(WizardPage.this.getName()));
        }
    };
    private BooleanProperty busy = new SimpleBooleanProperty(false)
    {
        @Override
        protected void invalidated()
        {
            WizardPage.this.listeners.fireAll(ListenerHandle::onBusyChanged);
            WizardPage.this.listeners.fireAll(ListenerHandle::onRefresh);
        }
    };
    private BooleanProperty complete = new SimpleBooleanProperty(false)
    {
        @Override
        protected void invalidated()
        {
            WizardPage.this.listeners.fireAll(handle -> handle.onCompleteChanged(WizardPage.this.getName()));
        }
    };
    /**
     * set is routed through setStatusMessage so that listeners get both the previous and the new
     * message.
     */
    private ObjectProperty<StatusMessage> statusMessage = new UniqueObjectProperty<StatusMessage>()
    {
        public void setStatusMessage(final StatusMessage value)
        {
            StatusMessage prev = get();
            super.set(value);
            WizardPage.this.listeners.fireAll(handle -> handle.onStatusChanged(prev, value));
        }

        @Override
        public void set(final StatusMessage value)
        {
            setStatusMessage(value);
        }
    };
    private StringProperty header = new SimpleStringProperty()
    {
        @Override
        protected void invalidated()
        {
            // The header may never become null; the constructor also rejects a null header.
            Preconditions.checkNotNull(get());
            WizardPage.this.listeners.fireAll(ListenerHandle::onTitleChanged);
        }
    };

    public WizardPage(final String name, final Wizard<T> wizard, final String header)
    {
        Preconditions.checkArgument(!StringUtils2.isBlank(name));
        Preconditions.checkNotNull(header);
        this.header.set(header);
        this.name = name;
        this.wizard = wizard;

        setPrefSize(DEFAULT_SIZE.getWidth(), DEFAULT_SIZE.getHeight());
        // Negative infinity here is the JavaFX USE_PREF_SIZE value, so the page is kept at its
        // preferred size of 50 by 38 scaled units.
        setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    public final Wizard<T> getWizard()
    {
        return this.wizard;
    }

    public final String getName()
    {
        return this.name;
    }

    public final boolean isBusy()
    {
        return this.busy.get();
    }

    protected final void setBusy(final boolean value)
    {
        // busy is set on the FX thread because its invalidation updates buttons; background tasks
        // call this method.
        FxThread.runNowOrWait(() -> this.busy.set(value));
    }

    public boolean isComplete()
    {
        return complete.get();
    }

    protected final void setComplete(final boolean value)
    {
        complete.set(value);
    }

    public final StatusMessage getStatusMessage()
    {
        return statusMessage.get();
    }

    protected final void setStatusMessage(final StatusMessage message)
    {
        statusMessage.set(message);
    }

    protected final void setStatusMessage(final String message, final MessageLevel level)
    {
        setStatusMessage(new StatusMessage(message, level));
    }

    protected final void setStatus(final StatusMessage message)
    {
        setStatusMessage(message);
    }

    protected final void setStatus(final String message, final MessageLevel level)
    {
        setStatusMessage(message, level);
    }

    protected final void showStatus(final StatusMessage message)
    {
        setStatusMessage(message);
    }

    protected final void showMessage(final StatusMessage message)
    {
        setStatusMessage(message);
    }

    protected final void showStatus(final String message, final MessageLevel level)
    {
        setStatusMessage(message, level);
    }

    protected final void showMessage(final String message, final MessageLevel level)
    {
        setStatusMessage(message, level);
    }

    protected final void showWarning(final String message, final MessageLevel level)
    {
        setStatusMessage(message, level);
    }

    /**
     * Marks the page complete or not, which enables or disables moving on.
     */
    protected final void setValid(final boolean value)
    {
        setComplete(value);
    }

    protected final void setNextEnabled(final boolean value)
    {
        setComplete(value);
    }

    protected final void setPageComplete(final boolean value)
    {
        setComplete(value);
    }

    /**
     * Whether the wizard's navigation is locked.
     */
    protected final boolean isLocked()
    {
        return wizard.isLocked();
    }

    /**
     * Locks or unlocks the wizard's navigation.
     */
    protected final void setLocked(final boolean value)
    {
        wizard.setLocked(value);
    }

    /**
     * Whether a background job of the page is running.
     */
    protected final boolean isRunning()
    {
        return isBusy();
    }

    protected final boolean isTaskRunning()
    {
        return isBusy();
    }

    /**
     * Whether the page's inputs are to be disabled: while a job runs or the wizard is locked.
     */
    protected final boolean isInputDisabled()
    {
        return isBusy() || isLocked();
    }

    protected final void setSummary(final String value)
    {
        setHeader(value);
    }

    protected final void setNextStepId(final String stepId)
    {
        setNextStep(stepId);
    }

    public final String getHeader()
    {
        return header.get();
    }

    protected final void setHeader(final String value)
    {
        header.set(value);
    }

    public final void addListener(final ListenerHandle handle)
    {
        listeners.addWildcard(handle);
    }

    public final void removeListener(final ListenerHandle handle)
    {
        listeners.removeListener(handle);
    }

    /**
     * Builds the page content; pages that build themselves in their constructor leave this as it is.
     */
    protected void buildPage()
    {
    }

    public final String getStepId()
    {
        return this.name;
    }

    public final String getTitle()
    {
        return getHeader();
    }

    public final StatusMessage getStatus()
    {
        return getStatusMessage();
    }

    /**
     * The id of the step that follows this page, or null if this page ends the path.
     */
    public final String nextStepId()
    {
        return nextStep.get() != "***NOT_SET***" ? nextStep.get() : null;
    }

    protected final void setNextStep(final String stepId)
    {
        nextStep.set(stepId);
    }

    /**
     * Whether this page is on the wizard's path; pages that are not are skipped.
     */
    public final boolean isIncluded()
    {
        return included.get();
    }

    protected final void setIncluded(final boolean value)
    {
        included.set(value);
    }

    /** @see #setIncluded(boolean) */
    protected final void setApplicable(final boolean value)
    {
        setIncluded(value);
    }

    /** @see #setIncluded(boolean) */
    protected final void setPageEnabled(final boolean value)
    {
        setIncluded(value);
    }

    /**
     * Called once by the stepper before the wizard shows.
     */
    final void initialize()
    {
        initNextStep();
        buildPage();
    }

    /**
     * Called when the page becomes the current step.
     */
    final void activate()
    {
        onEnter();
    }

    /**
     * Called when the page stops being the current step; the move's direction decides the hook.
     */
    final void deactivate()
    {
        if (wizard.getStepper().hasVisited(name))
        {
            onNext();
        }
        else
        {
            onPrevious();
        }
    }

    /**
     * Called once the current page is on screen; listeners bring themselves up to date.
     */
    final void display()
    {
        listeners.fireAll(ListenerHandle::onRefresh);
    }

    /**
     * Called when the wizard is torn down.
     */
    protected void dispose()
    {
        onDispose();
        listeners.clear();
    }

    /**
     * Releases the listeners of the page when the wizard is torn down; a page keeps them while
     * another step is current, as it registers them once when it is built.
     */
    protected void onDispose()
    {
    }

    protected void onEnter()
    {
    }

    protected void onPrevious()
    {
        FxThread.assertThread(true);
    }

    protected void onNext()
    {
        FxThread.assertThread(true);
    }

    /**
     * Pages with no explicit next step get the stepper's next step id, and only once.
     */
    void initNextStep()
    {
        if (nextStep.get() == "***NOT_SET***")
        {
            setNextStep(wizard.getStepper().getNextStepId(name));
        }
    }
}
