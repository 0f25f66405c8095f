/*
 * Shows a cannot-save message at most once per module type, as the static set of shown types only
 * grows; nothing shows when unlicensed or when the caller hides it.
 */
package bratenia.ccma.ui.dialog;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.module.ModuleBase;

import java.util.HashSet;
import java.util.Set;

public final class CannotSaveDialog
{
    // Module types for which the message has already been shown
    private static final Set<ModuleId> shownDocuments = new HashSet<>();

    public static void warnCannotSave(final ModuleBase module, boolean hideMessageDialog)
    {
    	boolean show;
    	// Check and add share one lock so two threads cannot both show for one type; the dialog
    	// opens after the lock is released.
    	synchronized (shownDocuments)
    	{
    		show = !Activation.getInstance().isUnlicensed() && !hideMessageDialog && !shownDocuments.contains(module.getType());
    		if (show)
    		{
    			shownDocuments.add(module.getType());
    		}
        }
    
    	if (show)
        {
            MessageDialog.showMessage(module.getWindow(),
                CommonMessages.printf(CommonMessages.cantSaveDialogText$, module.getType().getModuleName(), "https://www.vendor-shop.example/products"),
                CommonMessages.cantSaveDialogTitle$, MessageDialog.infoIcon, true);
        }
    }
}
