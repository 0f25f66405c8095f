package bratenia.ccma.help;

import bratenia.ccma.application.Startup;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.module.ModuleBase;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Shows the application log over the module's window and lets the user save it to a file.
 */
public final class SaveLogTask extends BackgroundTask {

    private final ModuleBase host;

    public SaveLogTask(final ModuleBase host) {
        // Blocking: the text viewer and the file chooser are waited for off the FX thread.
        super(false, false);
        // A null host is rejected here, so run can ask it for its window without a check.
        Preconditions.checkNotNull(host);
        this.host = host;
    }

    @Override
    public void run() {
        // The base run goes first, before the viewer is shown.
        super.run();
        // The text shown and saved is Startup.getOutput(); the chooser starts at the default file
        // location, not the module's directory.
        TextViewerDialog.saveText(host.getWindow(), Startup.getOutput(),
                                  CommonMessages.saveApplicationLogSuggestedFilename$,
                                  CommonMessages.saveApplicationLogFileChooserTitle$,
                                  FileLocation.createDefault(), true, true);
    }
}
