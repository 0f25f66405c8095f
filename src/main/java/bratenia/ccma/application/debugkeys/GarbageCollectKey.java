/*
 * Runs three garbage collection requests on a background thread when its debug key is pressed,
 * then logs the resulting memory status.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.log.Log;

/**
 * GarbageCollectKey attempts to suggest a garbage collection to the JVM.
 */
class GarbageCollectKey implements DebugKey
{
   @Override public String getTitle()
   {
      return "Request Garbage Collection";
   }

   @Override public String getDescription()
   {
      return "Tells the JVM to perform garbage collection.  This is only a suggestion,"
             + " so the JVM may not respond immediately, and you may need to perform this "
             + "action several times before garbage collection actually occurs.";
   }

   @Override public void execute()
   {
      // The requests and their three 500 ms pauses take about 1.5 seconds, so they run on a
      // separate named thread rather than inside the key handler that calls execute.
      final NamedThread thread = new NamedThread("GC-suggester")
      {
         @Override public void run()
         {
            super.run();

            Log.logObject("Suggesting Garbage Collection...");
            ObjectUtils.collectGarbage(0L);
            ThreadUtils.sleep(500L);
            ObjectUtils.collectGarbage(0L);
            ThreadUtils.sleep(500L);
            ObjectUtils.collectGarbage(0L);
            ThreadUtils.sleep(500L);
            // This is logged only after the last pause, so the status reflects the heap after all
            // three requests.
            Log.logObject(ObjectUtils.memoryStatus());
         }
      };
      thread.start();
   }
}
