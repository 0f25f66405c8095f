package bratenia.ccma.application.debugkeys;

import bratenia.utils.log.Log;

/**
 * ToggleKeyLoggingKey toggles, on and off, the logging of all key events. The logging itself is implemented by the owning {@link DebugKeyHandler}.
 */
class ToggleKeyLoggingKey implements DebugKey
{
   @Override public String getTitle()
   {
      return "Toggle Key Logging";
   }

   @Override public String getDescription()
   {
      return "Toggles keylogging mode on and off.  When it is on, all key events from the user will be logged to the debug stream. " +
             "The log line will tell you which key was pressed, which component (focus owner) it was dispatched to, and whether or or not " +
             "it was consumed (handled) by that component.";
   }

   @Override public void execute()
   {
      // The message is logged before the flip, so it negates the current state to report the new
      // one.
      Log.logObject("Turned Key Logging " + (!DebugKeyHandler.isLoggingEnabled() ? "ON" : "OFF"));
      DebugKeyHandler.setLoggingEnabled(!DebugKeyHandler.isLoggingEnabled());
   }
}
