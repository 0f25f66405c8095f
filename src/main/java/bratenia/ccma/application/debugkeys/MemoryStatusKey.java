/*
 * Logs the JVM memory status and then the uncollected, watched objects, using a background thread
 * started each time its debug key is pressed.
 */
package bratenia.ccma.application.debugkeys;

import bratenia.utils.MemoryLeakTracker;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.log.Log;

/**
 * MemoryStatusKey prints out the jvm's current memory usage.
 */
class MemoryStatusKey implements DebugKey
{
   @Override public String getTitle()
   {
      return "Show Memory Status";
   }

   @Override public String getDescription()
   {
      return "Provides a description of the jvm's current heap memory usage," +
             "free memory, and maximum possible memory usage.  If there are any " +
             "uncollected, gc-watched objects in the heap, they are also listed.";
   }

   @Override public void execute()
   {
      // A new thread is created on every press, so repeated presses can overlap and interleave
      // their log output.
      final NamedThread namedThread = new NamedThread("Memory-shower")
      {
         @Override public void run()
         {
            super.run();

            Log.logObject(ObjectUtils.memoryStatus());
            // This half-second pause runs on its own thread, so it does not hold up the key
            // handler that called execute.
            ThreadUtils.sleep(500L);

            // Also log any uncollected, gc-watched objects.
            MemoryLeakTracker.dumpUncollected();
         }
      };

      namedThread.start();
   }
}
