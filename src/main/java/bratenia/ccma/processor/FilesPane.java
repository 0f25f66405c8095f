/*
 * Offers CNX files for processing and turns a chosen path into a task that opens the spectrum in
 * the processor module, along with two boolean display options set on the pane. A listener
 * registered at construction disables the pane whenever the overlay tab reports a modulet
 * installed. dispose removes that listener before the base class tears down.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.application.launchers.ProcessorLauncher;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.extension.ExtensionPathMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The "file to process" pane of the Processor module, with options that control how an opened
 * CNX file is shown.
 * 
 * The following options are maintained:
 * <html>
 * <ul>
 * <li>preserve.zoom</li>
 * <li>preserve.overlays</li>
 * </ul>
 * </html>
 */
final class FilesPane extends AbstractFilesPane
{
    /**
     * Shared by all instances; it matches paths by the CNX file type's extension and is what
     * createFileFilter hands to the base class.
     */
    private static final PathMatcher cnxPathMatcher = new ExtensionPathMatcher(FileType.CNX.getExtension());

    // process options linked to the opened CNX file
    private final BooleanProperty preserveZoomProperty = new SimpleBooleanProperty();
    private final BooleanProperty preserveOverlaysProperty = new SimpleBooleanProperty();

    // the modulet installed listener
    private StateListener installedListener = null;

    FilesPane(ProcessorModule processor)
    {
	super(processor, "processor.filespane.lastdir");

	bindInstalledListener();

        addOption(preserveZoomOptionName, "processor.filespane.preserve.zoom", preserveZoomProperty);
	addOption(preserveOverlaysPlural, "processor.filespane.preserve.overlays", preserveOverlaysProperty);
    }

    @Override
    public void dispose() 
    {
	// Removes the tab listener before the base dispose, so the tab stops calling setDisable on
	// this pane.
	bindListeners();
	super.dispose();
    }

    protected ProcessorModule getProcessor()
    {
	// Calls the base getHost, not the override below, so getHost and getProcessor do not recurse
	// into each other.
	return (ProcessorModule) super.getHost();
    }

    @Override
    protected PathMatcher createFileFilter()
    {
	return cnxPathMatcher;
    }

    @Override
    protected OpenDocumentCommand createFileInfo(Path path)
    {
	ProcessorModule processor = getProcessor();
        // Both option values are read when this method runs, so the task gets the checkbox state
        // at the moment of opening. ImmutableMap.of rejects null values, so a null path throws
        // here.
        return new OpenSpectrumTask(processor, new CnxModelOptions(ImmutableMap.of("opened.file", path, "preserve.zoom", Boolean.valueOf(preserveZoomProperty.get()), "preserve.overlays", Boolean.valueOf(preserveOverlaysProperty.get()))));
    }

    @Override
    protected LaunchTask createFileHandler(Path path)
    {
        // Unlike createFileInfo, the launcher gets only the path, without the two preserve
        // options.
        return new ProcessorLauncher(new CnxModelOptions(path));
    }
    
    private void bindInstalledListener()
    {
 	OverlayLinesTab overlayTab = getProcessor().getOverlayTab();
        // Sets the pane's disabled state to match the tab's current modulet-installed flag each
        // time the tab reports that change.
        installedListener = o -> setDisable(overlayTab.isModuletInstalled());
        overlayTab.addListener(installedListener, OverlayLinesTab.ChangeFlag.MODULET_INSTALLED);
    }

    private void bindListeners()
    {
	getProcessor().getOverlayTab().removeListener(installedListener);
    }

    @Override
    protected FilesHost getHost()
    {
	return getProcessor();
    }
}
