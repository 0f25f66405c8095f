package bratenia.ccma.application.debugkeys;

/**
 * DebugKey is just an interface that represents a debug key that can be executed.
 */
interface DebugKey
{
   /**
    * Short name shown in the key list and the help output.
    */
   String getTitle();

   String getDescription();

   /**
    * Runs when its key is pressed; it is called on the event thread.
    */
   void execute();
}
