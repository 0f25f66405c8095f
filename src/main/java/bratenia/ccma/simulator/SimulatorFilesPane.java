package bratenia.ccma.simulator;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.SimulatorLauncher;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.i.b.a.c.SimulationSampleAction;
import bratenia.utils.extension.ExtensionPathMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Files pane of the simulator module, listing the simulation files that can be opened.
 */
final class SimulatorFilesPane extends AbstractFilesPane
{
    /** Matches the files that can be opened in the simulator module. */
    private static final PathMatcher documentPathMatcher = new ExtensionPathMatcher(FileType.XSS.getExtension());

    /** Whether the zoom is preserved when a file is opened. */
    private final BooleanProperty preserveZoom = new SimpleBooleanProperty();

    /** Whether the overlays are preserved when a file is opened. */
    private final BooleanProperty preserveOverlays = new SimpleBooleanProperty();

    /**
     * The key stores the last used directory of this pane.
     */
    SimulatorFilesPane(Simulator simulator)
    {
        super(simulator, "simulator.filespane.lastdir");

        // Initialize the preferences for the options.
        addOption(preserveZoomOptionName, "simulator.filespane.preserve.zoom", preserveZoom);
        // Each option is bound to a preference key, so the checkbox state is kept between
        // sessions.
        addOption(preserveOverlaysSingular, "simulator.filespane.preserve.overlay", preserveOverlays);
    }

    /**
     * The host given to the parent constructor is always a Simulator, so this cast holds.
     */
    protected Simulator currentSelection()
    {
        return (Simulator) super.getHost();
    }

    /**
     * Creates the file filter for the list source.
     *
     * {@inheritDoc}
     */
    @Override
    protected PathMatcher createFileFilter()
    {
        // Only files with the simulation file extension are listed.
        return documentPathMatcher;
    }

    /**
     * Creates the command that opens the given simulation file.
     *
     * {@inheritDoc}
     */
    @Override
    protected OpenDocumentCommand createFileInfo(Path file)
    {
        // The preserve flags are read when the command is built, so later changes to the options
        // do not affect it. ImmutableMap.of throws on a null value, so the file must not be null.
        return new SimulationSampleAction(currentSelection(),
                new SimulationOptions(ImmutableMap.of("opened.file", file, "preserve.zoom", Boolean.valueOf(preserveZoom.get()),
                "preserve.overlays", Boolean.valueOf(preserveOverlays.get()))));
    }

    /**
     * Creates the launch task for the given file.
     *
     * {@inheritDoc}
     */
    @Override
    protected LaunchTask createFileHandler(Path file)
    {
        // Opening through a launcher passes only the file, without the zoom and overlay
        // preferences.
        return new SimulatorLauncher(new SimulationOptions(file));
    }

    /**
     * @return the simulator hosting this pane
     */
    @Override
    protected FilesHost getHost()
    {
        // This returns the same host as the parent, but typed through currentSelection().
        return currentSelection();
    }
}
