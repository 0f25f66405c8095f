/*
 * Turns macOS requests to open files, and quit requests, into actions inside the app.
 * installHandlers wraps the JavaFX glass event handler on the FX thread and registers AWT Desktop
 * quit and open-file handlers; both open-file paths pass their lists to openFiles. Until
 * flushPendingFiles runs, openFiles only queues paths in pendingFiles; after that it parses them
 * into launch tasks and schedules them. disableFileOpening makes openFiles drop every list, and
 * hasOpenedFiles reports whether any task was ever scheduled.
 */
package bratenia.ccma.application.os;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.commands.CommandParser;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Joiner;
import com.sun.glass.ui.Application;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class MacAppHandler
{
  /**
   * Set once openFiles schedules at least one task and never cleared.
   */
  private static boolean filesOpened = false;
  /**
   * Non-null marks the startup buffering phase; flushPendingFiles sets it to null, which switches
   * openFiles from queuing to launching.
   */
  private static List<Path> pendingFiles = new ArrayList<>();
  private static boolean openFilesDisabled;

  // ------------------------- Constructors ------------------------------

  private MacAppHandler()
  {
    throw new UnsupportedOperationException();
  }

  // ------------------------- Methods ------------------------------

  @SuppressWarnings("restriction")
  public static void installHandlers()
  {
    assert OperatingSystem.isMac();

    // One-element array so the lambdas and inner class below can share the handler that is read
    // later on the FX thread.
    final Application.EventHandler[] previousHandler = new Application.EventHandler[] { null };

    FxThread.runNowOrWait(() ->
    {
      // Saved before replacement so quit actions still reach the original glass handler.
      previousHandler[0] = Application.GetApplication().getEventHandler();
      Application.GetApplication().setEventHandler(new Application.EventHandler()
      {
        @Override
        public void handleQuitAction(final Application application, final long time)
        {
          previousHandler[0].handleQuitAction(application, time);
        }

        @Override
        public void handleOpenFilesAction(@SuppressWarnings("unused") final Application application,
                                          @SuppressWarnings("unused") final long time,
                                          final String[] urls)
        {
          final List<Path> files = new ArrayList<>();
          for (final String file : urls)
          {
            // Each incoming URL string is used directly as a filesystem path.
            files.add(Paths.get(file));
          }
          openFiles(files);
        }
      });
    });

    final Desktop desktop = Desktop.getDesktop();
    desktop.disableSuddenTermination();

    desktop.setQuitHandler((event, response) ->
    {
      // Cancels the AWT-level quit and instead hands the quit to the saved glass handler on the FX
      // thread, so the JavaFX side decides whether to exit.
      response.cancelQuit();
      FxThread.runLater(() -> previousHandler[0].handleQuitAction(Application.GetApplication(),
                                                                  System.currentTimeMillis()));
    });

    desktop.setOpenFileHandler(event ->
    {
      if (pendingFiles != null)
      {
        // pending files have not been flushed yet; ignore
      }
      else
      {
        final List<Path> files = new ArrayList<>();
        // Only entries that are File instances are kept; anything else is skipped.
        for (final Object file : event.getFiles())
        {
          if (file instanceof File)
          {
            files.add(((File) file).toPath());
          }
        }
        openFiles(files);
      }
    });
  }

  // ------------------------- Methods ------------------------------

  public static void flushPendingFiles(final boolean ignoreFiles)
  {
    FxThread.runNowOrWait(() ->
    {
      // Copied before nulling so the queued paths can still be opened, while any later openFiles
      // call launches directly.
      final List<Path> files = new ArrayList<>(pendingFiles);
      pendingFiles = null;

      // With ignoreFiles true the queued paths are discarded, but buffering still ends.
      if (!ignoreFiles)
      {
        openFiles(files);
      }
    });
  }

  // ------------------------- Methods ------------------------------

  public static void disableFileOpening()
  {
    // There is no way to re-enable; files from both the queue and direct requests are then
    // dropped.
    openFilesDisabled = true;
  }

  // ------------------------- Methods ------------------------------

  public static boolean hasOpenedFiles()
  {
    assert OperatingSystem.isMac();

    return filesOpened;
  }

  // ------------------------- Methods ------------------------------

  private static void openFiles(final List<Path> files)
  {
    if (!openFilesDisabled)
    {
      if (pendingFiles != null)
      {
        pendingFiles.addAll(files);
      }
      else
      {
        // A null result counts as a parse failure and is only logged; an empty list does nothing
        // and leaves filesOpened unchanged.
        final List<LaunchTask> tasks = CommandParser.parsePaths(files);
        // Space-joined paths, used only in the log lines.
        final String f = Joiner.on(' ').join(files);

        if (tasks == null)
        {
          Log.logObject("WARNING: macutils couldn't openFiles: " + f);
        }
        else if (!tasks.isEmpty())
        {
          Log.logObject("[macutils open files: '" + f + "']");
          for (final LaunchTask task : tasks)
          {
            task.schedule();
          }

          filesOpened = true;
        }
      }
    }
  }
}
