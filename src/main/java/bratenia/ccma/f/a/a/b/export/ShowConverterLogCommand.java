/*
 * Shows the converter comment from the current document's CnxDetails in a TextViewerDialog. The
 * dialog is labelled with a message naming the absolute path derived from the document's file and
 * the CNX extension. If the document has no CnxDetails, run does nothing.
 */
package bratenia.ccma.f.a.a.b.export;

import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;

/**
 * A {@link BackgroundTask} that displays the converter log of the current
 * document.
 *
 */
public final class ShowConverterLogCommand extends BackgroundTask
{
    /** Workspace */
    private final ProcessorModule workspace;

    /**
     * Initializes a new instance.
     *
     * @param workspace the ProcessorModule.
     * @throws IllegalArgumentException if workspace is null.
     */
    public ShowConverterLogCommand(ProcessorModule workspace)
    {
        super(false, false);
        if (workspace == null) {
            throw new IllegalArgumentException("received null parameter");
        }

        this.workspace = workspace;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(false);

        OverlayLinesTab dirs = workspace.getOverlayLinesTab();
        CnxDetails details = dirs.getCnxDetails();
        // With null details, no path is built and no dialog opens.
        if(details != null) {
            // The document file's path is resolved with the CNX file type's extension, then made
            // absolute so the message shows a full path.
            String filename = 
                    FileUtils.toAbsolute( 
                    FileUtils.resolve(dirs.getFile().getPath(), "", FileType.CNX.getExtension())).toString();
            TextViewerDialog.saveText(
                    workspace.getWindow(),
                    details.getComment(),
                    Messages.printf(Messages.showConverterLogLogFilename$, filename),
                    Messages.showConverterLogDialogTitle$,
                    workspace.getDefaultDirectory(),
                    true, true);
         }
    }
}
