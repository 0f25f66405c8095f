/*
 * Service task that calls Startup.shutdown(true) on the launcher service thread. Any failure,
 * including the thread check, is reported through ErrorHandler2 and ends the process with exit
 * status 1.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.Startup;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.core.ErrorHandler2;

public final class StartupTask extends LauncherService.ServiceTask
{
    @Override
    public void run()
    {
        try
        {
            // Throws when not on the service thread, and the catch below turns that into a
            // reported error and an exit.
            LauncherService.checkOnServiceThread();
            Startup.shutdown(true);
        }
        catch( Throwable caughtEx )
        {
            ErrorHandler2.reportError(caughtEx, Thread.currentThread());
            System.exit(1);
        }
    }
}
