/*
 * Saves the simulator's model as an XSS file. The overrides feed the inherited save task its
 * parts: the format name for the delay dialog, a file dialog, an extension check on the path, the
 * write step and the license feature it is tied to. The write step runs off the FX thread, asks
 * before overwriting and writes through a ModelPathFilter. The simulator doubles as the document's
 * autosave context.
 */
package bratenia.ccma.simulator.action.model.document;

import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.SaveDocumentTask;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.ModelPathFilter;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;

/**
 * Simulator save document task.
 */
public final class SimulatorSaveTask extends SaveDocumentTask
{
    /**
     * Create a new save task.
     */
    public SimulatorSaveTask(final Simulator context, final boolean saveAs)
    {
        super(context, saveAs);
    }

    @Override
    protected String getFormatName()
    {
        return SimulatorMessages.saveSimulationFileDelayDialogText$;
    }

    @Override
    protected FileDialog createSaver(final Path path)
    {
        // The dialog opens in the simulator's default directory, starts at the given path and
        // offers only the XSS filter, already selected.
        final FileDialog saver = new FileDialog(getSimulator().getDefaultDirectory());
        saver.setInitialPath(path);
        saver.setTitle(SimulatorMessages.saveSimulationFileFileChooserTitle$);
        saver.getFilters().add(FileDialog.xssFilter);
        saver.setSelectedFilter(FileDialog.xssFilter);
        return saver;
    }

    @Override
    protected Path validatePath(final Path path)
    {
        // Gives the path the XSS extension. The cast makes null the whole varargs array rather
        // than a single null element.
        return FileUtils.withExtension(path, FileType.XSS.getExtension(), (String[])null);
    }

    @Override
    protected boolean doSave(final Path path)
    {
        // Asserts this runs off the FX thread, because both the overwrite confirmation and the
        // file write happen inside this call.
        FxThread.assertThread(false);
        final boolean overwrite = FileUtils.confirmOverwrite(path, getSimulator().getFrame());
        if (overwrite)
        {
            return new ModelPathFilter(getSimulator()).write(path);
        }
        // A declined overwrite returns true, the same as a successful write, so declining is not
        // reported as a failed save.
        return true;
    }

    protected Simulator getSimulator()
    {
        // Reads the base class's context directly, so the getDocumentContext override below can
        // call this without recursing.
        return (Simulator) super.getDocumentContext();
    }

    @Override
    protected LicenseFeature getLicenseFeature()
    {
        return LicenseFeature.SIMULATOR_SAVE;
    }

    @Override
    protected AutosaveModule getDocumentContext()
    {
        // Returns the same object as getSimulator, typed as the autosave module the base class
        // expects.
        return this.getSimulator();
    }
}
