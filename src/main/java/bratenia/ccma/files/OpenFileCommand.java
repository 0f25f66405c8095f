package bratenia.ccma.files;

import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Opens a file in the host that shows the files pane, with the open-document command that the
 * host's files pane makes for the file.
 */
public final class OpenFileCommand extends BackgroundTask<Void>
{
    private final FilesHost host;
    private final Path path;

    public OpenFileCommand(final FilesHost host, final Path path)
    {
        super(false, false);
        Preconditions.checkNotNull(host);
        Preconditions.checkNotNull(path);
        this.host = host;
        this.path = path;
    }

    @Override
    public void run()
    {
        super.run();
        final AbstractFilesPane filesPane = host.getFilesPane();
        // Without a files pane there is nothing to build the open command from, so the task ends
        // cancelled instead of executing anything.
        if (filesPane == null)
        {
            setCancelled(true);
        }
        else
        {
            host.execute(filesPane.createFileInfo(path));
        }
    }
}
