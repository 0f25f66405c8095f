/*
 * Checks that the removal dialog reports a confirmation only when its OK button is pressed, and
 * not when Cancel is. Each check opens the dialog on a pool thread and polls the open windows on
 * the FX thread for a button with the wanted text. Once it has fired that button, it waits for the
 * dialog's result and reads `isConfirmed`.
 */
package bratenia.ccma.dialogs2;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.libman.LibManMessages;
import bratenia.utils.fxthread.FxSupplier;
import javafx.scene.control.Button;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Library Manager, remove compounds or a set: the removal dialog confirms on its Remove button only.
 */
class RemovalDialogTest
{
    @BeforeAll
    static void fx() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
    }

    private static boolean confirmedBy(String buttonText) throws Exception
    {
        // Running `show` off the test thread leaves the test thread free to find and press a
        // button while the dialog is open.
        CompletableFuture<RemovalDialog> shown = CompletableFuture.supplyAsync(
                () -> RemovalDialog.show(null, "Remove 3 compounds?", "Remove Compounds"));
        boolean pressed = false;
        // Polls up to 100 times, 100 ms apart, so the dialog has about ten seconds to appear. If
        // no button is ever found, the `get` below times out.
        for (int i = 0; i < 100 && !pressed; i++)
        {
            Thread.sleep(100);
            pressed = new FxSupplier<Boolean>()
            {
                @Override
                protected Boolean compute()
                {
                    // Every window is scanned because the dialog is given no owner. The first
                    // button whose text matches is fired.
                    for (Window w : Window.getWindows())
                        for (var node : w.getScene().getRoot().lookupAll(".button"))
                            if (node instanceof Button && buttonText.equals(((Button) node).getText()))
                            {
                                ((Button) node).fire();
                                return true;
                            }
                    return false;
                }
            }.evaluate();
        }
        // Waits at most ten seconds for `show` to return after the press.
        return shown.get(10, TimeUnit.SECONDS).isConfirmed();
    }

    @Test
    void removeConfirmsAndCancelDoesNot() throws Exception
    {
        assertTrue(confirmedBy(LibManMessages.removalDialogOKButtonText$));
        // The second dialog is opened only after the first has returned.
        assertFalse(confirmedBy(LibManMessages.removalDialogCancelButtonText$));
    }
}
