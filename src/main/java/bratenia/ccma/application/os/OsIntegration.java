/*
 * Connects the app to the Windows shell: a DDE listener turns incoming command lines into
 * scheduled launch tasks, and taskbar application ids are set for the process and per window. init
 * must run exactly once and only on Windows. getWindowClassName builds the id from a module, and
 * attachToWindow applies it while the window is shown, clearing it again when the window hides.
 * isSupported, which attachToWindow and init rely on, throws off Windows and otherwise checks for
 * Windows 7 or later. setDdeSuppressed and releaseDde just delegate to DDE.
 */
package bratenia.ccma.application.os;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.LauncherAppLauncher;
import bratenia.ccma.application.launcher.commands.CommandParser;
import bratenia.ccma.application.os.windows.DDE;
import bratenia.ccma.application.os.windows.DDE.DdeListener;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.jna.win.WinAppSupport;
import bratenia.utils.log.Log;

import java.util.List;

import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Windows shell integration: DDE command handling and per-window application ids.
 */
public class OsIntegration
{
  /**
   * Guards against a second init; set only after the DDE listener is added.
   */
  private static boolean initialized;

  static
  {
    initialized = false;
  }

  // ------------------------- Methods ------------------------------

  public static void init()
  {
    // Non-Windows systems and a repeated call both fail with IllegalStateException.
    if (!OperatingSystem.isWindows())
    {
      throw new IllegalStateException();
    }
    else if (initialized)
    {
      throw new IllegalStateException("WindowsUtis has already been initialized!");
    }
    else
    {
      // Set the process-wide application id
      if (isSupported())
      {
        // The process-wide id is set only on Windows 7 or later; the DDE listener is registered
        // either way.
        WinAppSupport.setProcessAppId("Bratenia.NMRSuite");
      }

      DDE.addListener(new DdeListener()
      {
        @Override
        public void execute(final String commandLine)
        {
          Log.logObject("[winDDE commandline: '" + commandLine + "']");
          // A blank or empty command line schedules the launcher app instead of parsing.
          if (StringUtils2.isBlank(commandLine))
          {
            new LauncherAppLauncher().schedule();
          }
          else
          {
            // A null result means the line could not be parsed and is only logged; an empty list
            // schedules nothing.
            final List<LaunchTask> tasks = CommandParser.parseCommands(commandLine);

            if (tasks == null)
            {
              Log.logObject("WARNING: couldn't parse winDDE args: " + commandLine);
            }
            else
            {
              for (final LaunchTask task : tasks)
              {
                task.schedule();
              }
            }
          }
        }
      });

      initialized = true;
    }
  }

  // ------------------------- Methods ------------------------------

  public static void setDdeSuppressed(final boolean suppress)
  {
    DDE.setSuppressed(suppress);
  }

  public static void releaseDde()
  {
    DDE.resetState();
  }

  // ------------------------- Methods ------------------------------

  public static String getWindowClassName(final ModuleId moduleId)
  {
    // Null, PREFMAN, LAUNCHER and any other module get the bare id "Bratenia.NMRSuite".
    String suffix = "";

    if (moduleId != null)
    {
      switch (moduleId)
      {
        case PROFILER:
        case CUSTOMIZER:
        case SIMULATOR:
        case LIBMAN:
        case REFEDITOR:
        case PROCESSOR:
        {
          // return a specific suffix
          final ModuleId m = (moduleId == ModuleId.REFEDITOR) ? ModuleId.LIBMAN : moduleId;
          // REFEDITOR shares LIBMAN's id. Example: PROFILER gives "profiler", then ".Profiler", so
          // the result is "Bratenia.NMRSuite.Profiler".
          final String name = m.name().toLowerCase();
          suffix = '.' + name.substring(0, 1).toUpperCase() + name.substring(1, name.length());
          break;
        }

        case PREFMAN:
        case LAUNCHER:
          // return default
          break;

        default:
          break;
      }
    }

    return "Bratenia.NMRSuite" + suffix;
  }

  // ------------------------- Methods ------------------------------

  public static boolean isSupported()
  {
    if (!OperatingSystem.isWindows())
    {
      throw new IllegalStateException("should only be called on Windows!");
    }
    else
    {
      return WinAppSupport.isWindows7OrLater();
    }
  }

  // ------------------------- Methods ------------------------------

  public static void attachToWindow(final ModuleId moduleId, final Window window)
  {
    if (window == null)
    {
      throw new IllegalArgumentException();
    }
    else if (!isSupported())
    {
      throw new IllegalStateException("should only be called on Win 7+!");
    }
    else
    {
      // The id is computed once here and reused on every show until the window hides.
      final String windowAppId = getWindowClassName(moduleId);

      final EventHandler<WindowEvent> showHandler = (WindowEvent event1) ->
                                                      {
                                                        // Applied through runLater, so it runs after the
                                                        // WINDOW_SHOWN dispatch has returned rather than
                                                        // inside it.
                                                        FxThread.runLater(() -> WinAppSupport.setWindowAppId(window, windowAppId));
                                                      };

      final EventHandler<WindowEvent> hidingHandler = new EventHandler<WindowEvent>()
      {
        @Override
        public void handle(final WindowEvent event)
        {
          // Clears the id and removes both handlers, so one attachToWindow call covers a single
          // show/hide cycle; showing the window again needs another attach.
          WinAppSupport.setWindowAppId(window, null);
          window.removeEventHandler(WindowEvent.WINDOW_SHOWN, showHandler);
          // An anonymous class rather than a lambda so that this refers to the handler itself and
          // it can remove itself.
          window.removeEventHandler(WindowEvent.WINDOW_HIDING, this);
        }
      };

      window.addEventHandler(WindowEvent.WINDOW_SHOWN, showHandler);
      window.addEventHandler(WindowEvent.WINDOW_HIDING, hidingHandler);
    }
  }
}
