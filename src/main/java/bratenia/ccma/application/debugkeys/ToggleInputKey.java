package bratenia.ccma.application.debugkeys;

import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleState;
import bratenia.utils.log.Log;

/**
 * ToggleInputKey turns user input of the currently focused module off and on.  This works only for the focused module, so input of
 * inactive modules is not affected.
 */
class ToggleInputKey implements DebugKey
{
   @Override public String getTitle()
   {
      return "Toggle User Input Enablement";
   }

   @Override public String getDescription()
   {
      return "Toggles user input enablement on and off for the currently focused module, if it supports standard user enablement.";
   }

   @Override public void execute()
   {
      final LaunchableModule module = LauncherService.getInstance().findFocusedModule();

      // Modules that do not extend ModuleBase are left alone without any message.
      if(module instanceof ModuleBase)
      {
         final ModuleState state = ((ModuleBase) module).getState();
         final boolean enabled = state.isEnabled();

         if(enabled)
         {
            // Locking under this class name lets the same name release it later, so the toggle
            // balances only if no other lock holder interferes.
            state.requestLock(getClass().getName());
         }
         else
         {
            state.releaseLock(getClass().getName());
         }

         Log.logObject((enabled ? "Disabled " : "Enabled ") + "user input for " + module.getType().getModuleName());
      }
   }
}
