package bratenia.ccma.application.debugkeys;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.utils.log.Log;

/**
 * TogglePrefsLoggingKey turns on and off the logging of application preferences.  This doesn't artificially change the status of any preferences,
 * but merely logs all changes to preferences that are made.  Note that a change might be attempted that doesn't actually cause a change (due to
 * the preference not really changing it's stored value), in which case no listener is fired.
 */
class TogglePrefsLoggingKey implements DebugKey
{
   /**
    * A non-null value means logging is on; the same instance must be removed to turn it off.
    */
   private PreferenceListener listener = null;

   @Override public String getTitle()
   {
      return "Toggle Prefs Logging";
   }

   @Override public String getDescription()
   {
      return "Toggles  preference logging mode on and off.  When it is on, all changes to preferences will be logged to the debug stream. " +
             "Note that setting a preference may NOT actually cause the value returned by the preferences architecture to change.  " +
             "In such cases, no listener is fired and so nothing is logged.";
   }

   @Override public void execute()
   {
      if(listener == null)
      {
         listener = new PreferenceChangeLogger();
         Log.logObject("Turned preference logging ON");
         Prefs.addListener(listener);
      }
      else
      {
         Prefs.removeListener(listener);
         listener = null;
         Log.logObject("Turned preference logging OFF");
      }
   }

   private static class PreferenceChangeLogger implements PreferenceListener
   {
      @Override public void preferenceChanged(final String key)
      {
         Log.logObject("***** Pref changed: " + Prefs.describePref(key));
      }
   }
}
