package bratenia.ccma.profiler;

import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launchers.ProfilerLauncher;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.utils.extension.ExtensionPathMatcher;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/** Navigation pane for the Profiler module. */
final class FilesPane extends AbstractFilesPane {
	
	/** Matches {@code .cnx} files. */
	private static final PathMatcher CNX_PATH_MATCHER;

	static {
		/* Filter files by extension. */
		CNX_PATH_MATCHER = new ExtensionPathMatcher(FileType.CNX.getExtension());
	}

	/** Preserve zoom flag. */
	private final BooleanProperty preserveZoom = new SimpleBooleanProperty();
	
	/** Keep Compound Sets flag. */
	private final BooleanProperty preserveCompSets = new SimpleBooleanProperty();

	/** Keep compound selection flag. */
	private final BooleanProperty preserveCompSelection = new SimpleBooleanProperty();
	
	/** Preserve Overlays flag. */
	private final BooleanProperty preserveOverlays = new SimpleBooleanProperty();
	

	/** Create the files pane.
	 * 
	 * @param host the profiler view (not null)
	 * @throws NullPointerException if host is null
	 */
	FilesPane(final ProfilerWindow host) {
		super(host, "profiler.filespane.lastdir");
		
		addOption(AbstractFilesPane.preserveZoomOptionName, "profiler.filespane.preserve.zoom", preserveZoom);
		addOption(AbstractFilesPane.preserveOverlaysPlural, "profiler.filespane.preserve.overlays", preserveOverlays);
		addOption(ProfilerMessages.filesPanePreserveCompSetsOptionName$, "profiler.filespane.preserve.compsets", preserveCompSets);
		addOption(ProfilerMessages.filesPanePreserveCompSelOptionName$, "profiler.filespane.preserve.compselection", preserveCompSelection);

	}
	
	/**
	 * Returns the profiler module.
	 * 
	 * @return the profiler
	 */
	protected ProfilerWindow currentSelection() {
		// Valid because the constructor only accepts a ProfilerWindow host.
		return (ProfilerWindow) super.getHost();
	}

	/** Create a path filter.
	 * 
	 * @return the custom filter.
	 */
	@Override
	protected PathMatcher createFileFilter() {
		return CNX_PATH_MATCHER;
	}

	/**
	 * Creates a command that opens the given file in the profiler.
	 * 
	 * @param file The file to open. 
	 * @return The open command.
	 */
	@Override
	protected OpenDocumentCommand createFileInfo(final Path file) {

		// Compound sets are kept only when a set is present and the option is on.
		final boolean keepComps = !currentSelection().getModel().getActiveCsets().isEmpty() && preserveCompSets.get();

		final CompSelectionOptions options = new CompSelectionOptions(
				ImmutableMap.of("opened.file", file,
				"preserve.zoom", Boolean.valueOf(preserveZoom.get()),
				"preserve.comp.selection", Boolean.valueOf(preserveCompSelection.get()),
				"preserve.compset", Boolean.valueOf(keepComps),
				"preserve.overlays", Boolean.valueOf(preserveOverlays.get())));
		final OpenProfileCommand openProfile = new OpenProfileCommand(currentSelection(), options);
				
		return openProfile;
	}
	
	/**
	 * Launch an external application for the specified file.
	 * 
	 * @param file
	 */
	@Override
	protected LaunchTask createFileHandler(final Path file) {
		return new ProfilerLauncher(new CompSelectionOptions(file));
	}
	
	/** Get the host.
	 * 
	 * @return the profiler to which the pane belongs
	 */
	@Override
	protected FilesHost getHost() {
		return currentSelection();
	}
	
}
