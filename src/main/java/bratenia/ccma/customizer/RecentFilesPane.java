/*
 * Lists recent compound files for the customizer, filtered by the XCPD extension, and lets two
 * check-box options shape how a chosen file opens. createFileInfo opens the file in this
 * customizer with those option values. createFileHandler launches a separate customizer for the
 * file.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.CustomizerLauncher;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.compound.file.OpenCompoundFileTask;
import bratenia.utils.extension.ExtensionPathMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

final class RecentFilesPane extends AbstractFilesPane {
    /**
     * Static, so every pane shares one matcher, which createFileFilter returns.
     */
    private static final PathMatcher compoundFileMatcher = new ExtensionPathMatcher(FileType.XCPD.getExtension());

    /**
     * Both flags are bound through addOption to their stored settings. createFileInfo reads their
     * values each time a file is opened.
     */
    private final BooleanProperty preserveZoom = new SimpleBooleanProperty();
    private final BooleanProperty preserveOverlays = new SimpleBooleanProperty();

    RecentFilesPane(CustomizerController controller) {
        super(controller, "customizer.filespane.lastdir");
        addOption(preserveZoomOptionName, "customizer.filespane.preserve.zoom", preserveZoom);
        addOption(preserveOverlaysSingular, "customizer.filespane.preserve.overlay", preserveOverlays);
    }

    protected CustomizerController getController() {
        return ((CustomizerController)super.getHost());
    }

    @Override
    protected PathMatcher createFileFilter() {
        return compoundFileMatcher;
    }

    /**
     * The option values are read at call time. Toggling a check box therefore affects the next
     * file opened, not one already open.
     */
    @Override
    protected OpenDocumentCommand createFileInfo(Path openedFile) {
        // @formatter:off
        return new OpenCompoundFileTask(getController(), new CompoundOptions(ImmutableMap.of(
                "opened.file", openedFile,
                "preserve.zoom", Boolean.valueOf(preserveZoom.get()),
                "preserve.overlays", Boolean.valueOf(preserveOverlays.get()))));
        // @formatter:on
    }

    @Override
    protected LaunchTask createFileHandler(Path file) {
        return new CustomizerLauncher(new CompoundOptions(file));
    }

    @Override
    protected FilesHost getHost() {
        return getController();
    }
}
