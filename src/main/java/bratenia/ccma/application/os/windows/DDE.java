/*
 * Forwards command strings to registered listeners through a static, class-wide dispatcher.
 * execute passes a non-null command to every listener unless commands are currently ignored.
 * setSuppressed(true) sets that ignore flag and starts a background thread that clears it after
 * about two seconds; both branches call WinAppSupport.notifyStartup, and resetState calls
 * notifyShutdown.
 */
package bratenia.ccma.application.os.windows;

import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.jna.win.WinAppSupport;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import proguard.annotation.Keep;

/**
 * Dispatches DDE command strings to registered listeners.
 */
@Keep
public class DDE
{

  /**
   * Hash set: adding the same listener twice has no effect, and delivery order is unspecified.
   */
  private static final Set<DdeListener> listeners = Sets.newHashSet();

  /** While set, incoming commands are dropped. */
  private static boolean ignoreCommands = false;

  // ------------------------- Setters ---------------------------

  public static void setSuppressed(final boolean suppress)
  {
    if (suppress)
    {
      // Ignore incoming DDE commands for a short time

      ignoreCommands = true;

      WinAppSupport.notifyStartup();

      // Each suppress call starts its own timer, so overlapping calls each clear the flag 2000 ms
      // after they began.
      new NamedThread("DDE-Activator")
      {
        @Override
        public void run()
        {
          ThreadUtils.sleep(2000L);
          ignoreCommands = false;
        }
      }.start();
    }
    else
    {
      WinAppSupport.notifyStartup();
    }
  }

  // ------------------------- Methods -------------------------------

  public static void resetState()
  {
    WinAppSupport.notifyShutdown();
  }

  // ------------------------- Methods -------------------------------

  @Keep
  public static void execute(final String pCommand)
  {
    // A null command throws NullPointerException before any listener runs.
    Preconditions.checkNotNull(pCommand);

    if (!ignoreCommands)
    {
      for (final DdeListener listener : listeners)
      {
        listener.execute(pCommand);
      }
    }
  }

  // ------------------------- Methods ---------------------------

  public static void addListener(final DdeListener listener)
  {
    // A null listener is silently ignored.
    if (listener != null)
    {
      listeners.add(listener);
    }
  }

  // ------------------------- Constructors --------------------------

  private DDE()
  {
    throw new UnsupportedOperationException();
  }

  // ------------------------- Inner Classes -------------------------

  /**
   * Receives the command strings passed to {@link DDE#execute(String)}.
   */
  public interface DdeListener
  {

    void execute(String pCommand);
  }
}
