package bratenia.ccma.application.debugkeys;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.prefs.panels.OverrideDialog;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import javafx.stage.Modality;

/**
 * EditPreferencesKey launches a dialog that will allow editing and setting of preference overrides.
 */
final class EditPreferencesKey implements DebugKey
{
   @Override public String getTitle()
   {
      return "Edit Preference Overrides";
   }

   @Override public String getDescription()
   {
      return "Launches a dialog that allows you to edit the contents of your preferences.override file.";
   }

   @Override public void execute()
   {
      // Get the currently focused stage so that we can show the preferences dialog under it if possible.
      final ManagedStage managedStage = ManagedStage.focusedStage();
      // Captured before the dialog opens, so only edits made in the dialog count as a change.
      final String originalContents = Prefs.getOverrideFileContents();

      // The dialog is shown from its own thread so that the key handler is not blocked.
      final Thread thread = new NamedThread("override-pref-saver")
      {
         @Override public void run()
         {
            final OverrideDialog dialog = new OverrideDialog(managedStage, Prefs.getOverrideFileContents());

            // If the focused stage is modal, don't show the override dialog for now.
            final boolean modal = managedStage.getModality() != Modality.NONE;
            if(!modal)
            {
               dialog.show();
               final String newContents = dialog.getResult();

               // Saves only when the user confirmed and the text differs once surrounding
               // whitespace is ignored.
               if(!dialog.isCancelled() && newContents != null && !originalContents.trim().equals(newContents.trim()))
               {
                  Prefs.reset(newContents);
                  Prefs.save();
               }
            }
            else
            {
               Log.logObject("Skipping Preferences Override dialog because a modal dialog is showing.");
            }
         }
      };

      thread.start();
   }
}
