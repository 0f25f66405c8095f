package bratenia.ccma.dialog;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * A command that tells the user why an operation could not be done: it shows an error dialog with
 * the given message and title over the owner's window. It runs on the command thread, since the
 * dialog blocks until the user closes it.
 */
public final class ProfileSetup extends BackgroundTask<Void>
{
    private final ManagedStage owner;
    private final String message;
    private final String title;

    /**
     * @param owner the module whose window owns the dialog
     * @param message the text of the dialog
     * @param title the title of the dialog
     */
    public ProfileSetup(final ChartContext owner, final String message, final String title)
    {
        // owner must not be null here, since its window is read before any check.
        this(owner.getWindow(), message, title);
    }

    /**
     * @param owner the window that owns the dialog, or null for an unparented dialog
     * @param message the text of the dialog
     * @param title the title of the dialog
     */
    public ProfileSetup(final ManagedStage owner, final String message, final String title)
    {
        super(false, false);
        // Only the message is required; owner and title may be null.
        Preconditions.checkNotNull(message);
        this.owner = owner;
        this.message = message;
        this.title = title;
    }

    @Override
    public void run()
    {
        // The base run comes first. The dialog then blocks this thread until the user closes it.
        super.run();
        MessageDialog.showError(owner, message, title, true);
    }
}
