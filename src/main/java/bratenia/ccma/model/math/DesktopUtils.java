/*
 * Opens a path, a mailto link or a web address with the desktop's default application, without
 * blocking the caller. Each public method first captures the currently focused stage through an
 * FxSupplier, then starts a named background thread. That thread checks that java.awt.Desktop
 * supports the action, attempts it, and logs any throwable. If the action was unsupported or
 * failed, it shows a warning dialog parented to the captured stage. A browse failure uses the
 * nested dialog, whose button copies the address to the system clipboard.
 */
package bratenia.ccma.model.math;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonBase;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

public final class DesktopUtils {
    
    /**
     * Opens a file or folder with the desktop's default application, showing a message
     * if that fails.
     * 
     * @param path the path to be opened
     */
    public static void openPath(Path path) {
        // A null path fails here, in the caller's thread, rather than later inside the background
        // thread where the caller could not see it.
        Preconditions.checkNotNull(path);
        
        FxSupplier<ManagedStage> supplier = new FxSupplier<>() {

            @Override
            protected ManagedStage compute() {
                return ManagedStage.focusedStage();
            }
        };
        
        // The stage is captured before the thread starts, so a failure dialog is parented to the
        // window that had focus when the call was made.
        ManagedStage stage = supplier.evaluate();
        
        new NamedThread("DesktopUtils-Open-Thread") {
            @Override
            public void run() {
                // Desktop.getDesktop throws when the desktop is unsupported, so it is guarded. The
                // repeated isDesktopSupported check below short-circuits before the null desktop
                // could be dereferenced.
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                boolean success = false;
                if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.OPEN)) {
                    try {
                        desktop.open(path.toFile());
                        success = true;
                    } catch (Throwable exc) {
                        Log.logObject("WARNING: couldn't open path: " + path);
                        Log.printThrowable(exc);
                    }
                }
                
                // success is still false both when the OPEN action is unsupported and when open
                // threw, so both cases show the same message.
                if (!success) {
                    MessageDialog.showMessage(stage,
                            CommonMessages.printf(CommonMessages.desktopUtilsFailedOpenText$, path.toString()),
                            CommonMessages.desktopUtilsFailedOpenTitle$,
                            MessageDialog.warningIcon,
                            true);
                }
            }
        }.start();            
    }
    
    /**
     * Performs a mailto: link in the user's preferred email client.
     * 
     * @param uri the mailto: URI to be invoked
     */
    public static void mailTo(URI uri) {
        Preconditions.checkNotNull(uri);
      
        // extract the address, to show it in the dialog if mailing fails
        Pattern pattern = Pattern.compile("^mailto:(\\S+@\\S+?)(\\?.*|$)");
        Matcher matcher = pattern.matcher(uri.toString());
        String address = matcher.matches() ? matcher.group(1) : null;
        // A URI without an '@' after "mailto:" does not match, which leaves address null.
        // checkNotNull then throws NullPointerException before any thread is started.
        Preconditions.checkNotNull(address);
        
        FxSupplier<ManagedStage> supplier = new FxSupplier<>() {
            
            @Override
            protected ManagedStage compute() {
                return ManagedStage.focusedStage();
            }
        };
        
        final ManagedStage stage = supplier.evaluate();

        new NamedThread("DesktopUtils-Mail-Thread") {
            @Override
            public void run() {
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                boolean success = false;
                // This is the same guard as in openPath, but for the MAIL action; the extracted
                // address, not the whole URI, goes into the failure message.
                if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.MAIL)) {
                    try {
                        desktop.mail(uri);
                        success = true;
                    } catch (Throwable exc) {
                        Log.logObject("WARNING: couldn't invoke mailto url: " + uri);
                        Log.printThrowable(exc);
                    }
                }

                if (!success) {
                    MessageDialog.showMessage(stage,
                            CommonMessages.printf(CommonMessages.desktopUtilsFailedMailText$, address),
                            CommonMessages.desktopUtilsFailedMailTitle$,
                            MessageDialog.warningIcon,
                            true);
                }
            }
        }.start();            
    }
    
    /**
     * Navigates to the specified URL in the user's preferred browser.
     * 
     * @param uri The URL to navigate to
     */
    public static void browse(URI uri) {
        Preconditions.checkNotNull(uri);    
        
        // The supplier is typed as Window because BrowseFailedDialog's constructor takes a Window
        // rather than a ManagedStage.
        FxSupplier<Window> supplier = new FxSupplier<>() {

            @Override
            protected Window compute() {
                return ManagedStage.focusedStage();
            }
        };
        
        final Window window = supplier.evaluate();

        new NamedThread("DesktopUtils-Browse-Thread") {
            @Override
            public void run() {
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                boolean success = false;
                if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(uri);
                        success = true;
                    } catch (Throwable exc) {
                        Log.logObject("WARNING: couldn't browse to url: " + uri);
                        Log.printThrowable(exc);
                    }
                }
                
                if (!success) {
                    // Unlike the other two methods, a failed browse uses a dialog that lets the
                    // user copy the address and paste it into a browser by hand.
                    new BrowseFailedDialog(window, uri.toString()).show();
                }
            }
        }.start();                    
    }
    
    // Dialog shown when browsing fails; its button copies the URL to the clipboard.
    private static class BrowseFailedDialog extends ButtonDialog<Object> {
        /**
         * This constructor is called from the browse thread, not from the JavaFX application
         * thread.
         */
        public BrowseFailedDialog(Window window, String uri) {
            super(
                window,
                CommonMessages.desktopUtilsFailedBrowseTitle$,
                MessageDialog.warningIcon,
                false,
                true);
            
            // JavaFX controls must be changed on the application thread, so the relabelling is
            // handed to FxThread rather than done directly on the browse thread. The URI is stored
            // as the button's user data for onButtonPressed to read back.
            FxThread.runNowOrWait(() -> {
                // relabel the button, and associate the URI with it
                ButtonBase button = getOkButton();
                button.setText(CommonMessages.desktopUtilsFailedBrowseCopyButton$);
                button.setUserData(uri);
            });
        }

        @Override
        protected void onButtonPressed(ButtonBase button) {
            // The user data is the URI string set in the constructor; a button without user data
            // skips the copy but is still passed to super.
            String uri = (String) button.getUserData();
            if (uri != null) {
                // the button's user data indicates the URI to copy,
                // so copy it to the clipboard:
                ClipboardContent content = new ClipboardContent();
                content.putString(uri);
                Clipboard.getSystemClipboard().setContent(content);
            }
            
            // The super call runs after the copy, so the dialog's default button handling still
            // happens once the clipboard is set.
            super.onButtonPressed(button);
        }
        
        @Override
        protected Region buildContent() {
            BorderPane content = new BorderPane();
            // The prompt is formatted with the same text used as the button label, so the
            // instructions name the button the user actually sees.
            TextFlow prompt = MarkupText.toTextFlow(
                    CommonMessages.printf(
                            CommonMessages.desktopUtilsFailedBrowseText$,
                            CommonMessages.desktopUtilsFailedBrowseCopyButton$));
            // The width 36.0 goes through UiScale.scale, so the prompt's preferred width follows
            // the UI scale rather than a fixed pixel count.
            prompt.setPrefWidth(UiScale.scale(36.0));
            content.setCenter(prompt);
            getButtonBar().setVisible(false);
            return content;
        }        
    }
}
