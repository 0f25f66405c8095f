/*
 * Logs the current stack trace and then hands an error report for the current thread to the
 * application's error handler, so the standard error dialog can be triggered on demand.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.ccma.core.ErrorHandler2;
import bratenia.utils.log.Log;

/**
 * UnexpectedErrorKey pops up an unexpected error alert.
 */
class UnexpectedErrorKey implements DebugKey
{
   @Override public String getTitle()
   {
      return "Show Unexpected Error Dialog";
   }

   @Override public String getDescription()
   {
      return "Pops up the standard unexpected error dialog, just as though a real runtime error had occurred.  " +
             "This is mostly useful for testing the dialog itself.";
   }

   @Override public void execute()
   {
      Log.logObject("The following stack trace is printed to be able to test decrypting/deobfuscating our application logs.");
      Log.logStackTrace();
      // No exception exists here, so null is passed together with the thread that pressed the key.
      ErrorHandler2.reportError(null, Thread.currentThread());
   }
}
