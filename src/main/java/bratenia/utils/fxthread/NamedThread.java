package bratenia.utils.fxthread;

import bratenia.utils.log.Log;

/**
 * A daemon thread that carries a name for the logs and logs whatever its run lets escape.
 */
public class NamedThread extends Thread
{
    public NamedThread(final String name)
    {
        super(name);
        setUp();
    }

    public NamedThread(final String name, final Runnable runnable)
    {
        super(runnable, name);
        setUp();
    }

    private void setUp()
    {
        // Daemon threads do not keep the virtual machine running at exit.
        setDaemon(true);
        // Exceptions that escape run are logged with the thread's name.
        setUncaughtExceptionHandler((thread, ex) -> Log.logObjectWithThrowable("Uncaught exception in thread " + thread.getName(), ex));
    }
}
