/*
 * The wizard page where the user picks an export type, source files or folders and an output file,
 * all stored in the wizard's shared BatchExportSettings model. The control handlers write into the
 * model, and the model's change notifications and page refresh events call updateView, which
 * copies the model back into the controls, sets page validity and picks a status message. Choosing
 * sources also queues a background scan for CNX files, whose result becomes the model's export
 * file list. Until the user picks a target, updateOutputName derives the target path from the
 * first source and the export type's label. The listeners bound in the constructor are removed
 * again in onDispose.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * An page that prompts the user for the files to process and the file options.
 */
final class ChooseFilesStep2 extends WizardPage<BatchExportSettings>
{
	/**
	 * Lists every ExportType value and draws it through NamedItemCell, both in the drop-down and
	 * in the button.
	 */
	private final ComboBox<BatchExportSettings.ExportType> exportTypeCombo = new ComboBox<> ();
	private final FileField sourceChooser;
	private final FileField targetChooser;

	// Whether the target file name is still derived from the source selection.
	private boolean autoName = true;	
	// True until the user has picked source or target files.
	private boolean pristine = true;
	/**
	 * Kept so unbindListeners can remove this exact instance from the model.
	 */
	private StateListener settingsListener;
	private ListenerHandle dataListener;

	/**
	 * Creates a new page which the user uses to specify the files to work with and where to write the output.
	 * 
	 * @param profilerWindow The profiler window.
	 * Required.
	 * @param wizard The parent wizard.
	 */
	ChooseFilesStep2(final ProfilerWindow profilerWindow, final ExportWizard wizard)
	{
		super("chooseFilesStep", wizard, ProfilerMessages.exportPDataWiz1Summary$);
		// Only the profiler window is checked here; it supplies the starting directory for both
		// file dialogs.
		Preconditions.checkNotNull(profilerWindow);
		
		exportTypeCombo.getItems().addAll(BatchExportSettings.ExportType.values());
		exportTypeCombo.setCellFactory(view -> new NamedItemCell<BatchExportSettings.ExportType>());
		exportTypeCombo.setButtonCell(new NamedItemCell<BatchExportSettings.ExportType>());
		
		final FileDialog sourceDialog = new FileDialog(profilerWindow.getDefaultDirectory());
		sourceDialog.setTitle(ProfilerMessages.exportPDataWiz1SourceChooserTitle$);
		// CNX is the only source filter, the same extension the background scan looks for.
		sourceDialog.getFilters().add(FileDialog.cnxFilter);
		sourceDialog.setSelectedFilter(FileDialog.cnxFilter);
		
		// MULTI_OPEN lets the user pick several paths; the action handler passes all of them to
		// the model and the scan.
		sourceChooser = new FileField(ProfilerMessages.exportPDataWiz1SourceFilefieldText$, 
				sourceDialog, FileField.ChooserMode.MULTI_OPEN);

		final FileDialog targetDialog = new FileDialog(profilerWindow.getDefaultDirectory());
		targetDialog.setTitle(ProfilerMessages.exportPDataWiz1TargetChooserTitle$);
		targetDialog.getFilters().addAll(FileDialog.xlsxFilter, FileDialog.csvFilter, FileDialog.tsvFilter);
		// The filter selected at save time decides which extension the target handler forces onto
		// the chosen path.
		targetDialog.setSelectedFilter(FileDialog.xlsxFilter);

		targetChooser = new FileField(ProfilerMessages.singular(
				ProfilerMessages.exportPDataWiz1OutputFilefieldText$), targetDialog, FileField.ChooserMode.FILE_SAVE);

		// buildLayout already calls updateView once, so the controls show the model's state before
		// any handler is attached.
		buildLayout();
		bindListeners();
	}

	@Override
	protected void onDispose()
	{
		unbindListeners();
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		// Re-derives the target each time the page is entered, following any change to the export
		// type or sources; it has no effect once autoName is false.
		updateOutputName();		
	}

	private void bindListeners()
	{
		final BatchExportSettings settings = getWizard().getModel();
		
		exportTypeCombo.setOnAction(e -> 
		{
			settings.setExportType(exportTypeCombo.getValue());
			updateOutputName();
		});
			
		sourceChooser.setActionHandler(e -> 
		{
			// One snapshot array is given to both the model and the scan task, so both see the
			// same selection.
			final Path[] paths = sourceChooser.getSelectedPaths().toArray(new Path[]{});
			settings.setSourceFiles(paths);
			updateOutputName();
			// The model updates above run while pristine is still true, so their view refreshes
			// show no status; the first status for a new pick comes when the scan's result changes
			// EXPORT_FILES.
			pristine = false;
			// The scan runs through the wizard's task runner, and its result reaches the model in
			// ScanFilesTask.onComplete.
			getWizard().getTaskRunner().invokeLater(new ScanFilesTask(paths));
		});
		
		targetChooser.setActionHandler(e ->
		{
			// After a manual pick, updateOutputName no longer replaces the target when the type or
			// sources change.
			autoName = false;
			pristine = false;
			Path path = targetChooser.getSelectedPath();
			final FileChooser.ExtensionFilter selFilter = targetChooser.getDialogs().getSelectedFilter();
			// Each branch passes the extension of the selected filter first, followed by the other
			// two known extensions; with no matching filter the path is stored as chosen.
			if (selFilter == FileDialog.tsvFilter)
			{
				path = FileUtils.ensureExtension(path, 
						FileType.TSV.getExtension(), 
						FileType.XLSX.getExtension(), 
						FileType.CSV.getExtension());
			}
			else if (selFilter == FileDialog.csvFilter)
			{
				path = FileUtils.ensureExtension(path, 
						FileType.CSV.getExtension(), 
						FileType.TSV.getExtension(), 
						FileType.XLSX.getExtension());
			}
			else if (selFilter == FileDialog.xlsxFilter)
			{
				path = FileUtils.ensureExtension(path, 
						FileType.XLSX.getExtension(), 
						FileType.TSV.getExtension(), 
						FileType.CSV.getExtension());
			}
			settings.setTargetFile(path);
			Log.logObject("calling update");
			// Refreshes directly as well, so the page updates even if storing the target raises no
			// change event.
			updateView();
		});
				
		// Re-renders on any change to the export type, sources, target or scanned export files.
		settingsListener = (change) -> updateView();
		settings.addListener(settingsListener, 
				BatchExportSettings.SettingChange.EXPORT_TYPE,
				BatchExportSettings.SettingChange.SOURCE_FILES,
				BatchExportSettings.SettingChange.TARGET_FILE, 
				BatchExportSettings.SettingChange.EXPORT_FILES);
		
		// Also re-renders when the wizard framework asks the page to refresh.
		dataListener = new PageRefreshListener() 
		{
			@Override
			public void onRefresh()
			{
				updateView();
			}
		};
		addListener(dataListener);
		
	}

	/**
	 * Clears every handler and removes both listeners through the stored references set in
	 * bindListeners.
	 */
	private void unbindListeners()
	{
		exportTypeCombo.setOnAction(null);
		sourceChooser.setActionHandler(null);
		targetChooser.setActionHandler(null);
		getWizard().getModel().removeListener(settingsListener);
		removeListener(dataListener);
	}

	private void buildLayout()
	{
		final Label label = new Label(ProfilerMessages.exportPDataWiz1LabelText$);
		final HBox line = new HBox(UiScale.scale(1.0), label, exportTypeCombo);
		line.setAlignment(Pos.BASELINE_LEFT);
		final VBox vbox = new VBox(UiScale.scale(2.5), line, sourceChooser, targetChooser);
		vbox.setAlignment(Pos.CENTER);
		// Capping the box at its preferred size keeps it from stretching, so the centered layout
		// stays compact.
		vbox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		getChildren().addAll(vbox);
		updateView();
	}

	private void updateView()
	{
		final BatchExportSettings settings = getWizard().getModel();

		// Update UI widgets that indicate the current settings.
		exportTypeCombo.setValue(settings.getExportType());
		// The chooser's list is rewritten only when its size differs or it lacks a model path;
		// equal sizes with all paths present count as a match even if the order differs.
		final List<Path> srcList = Arrays.asList(settings.getSourceFiles()); 
		if (sourceChooser.getSelectedPaths().size() != srcList.size() ||
				(!sourceChooser.getSelectedPaths().containsAll(srcList)))
		{
			sourceChooser.getSelectedPaths().clear();
			sourceChooser.getSelectedPaths().addAll(srcList);
		}		
		// When the chooser does not hold the model's target it is cleared, and it stays empty when
		// the target is null.
		if (!targetChooser.getSelectedPaths().contains(settings.getTargetFile()))
		{
			targetChooser.getSelectedPaths().clear();
			if (settings.getTargetFile() != null) 
			{
				targetChooser.getSelectedPaths().add(settings.getTargetFile());
			}
		}
		
		// Update the control display values.
		exportTypeCombo.setDisable(isLocked());
		sourceChooser.setDisable(isLocked());
		targetChooser.setDisable(isLocked());
		
		// Determine page validity + status.
		final Path[] exportFiles = settings.getExportFiles();
		final Path target = settings.getTargetFile();
		final boolean foundExport = exportFiles.length > 0;
		final boolean hasTarget = target != null;
		// An existing target must itself be writable; a new one needs a writable parent directory.
		boolean writeable = true;
		if (hasTarget)
		{
			if (Files.exists(target)) {
				writeable = Files.isWritable(target);
			} else {
				writeable = Files.isWritable(target.getParent());
			}
		}
		// Valid needs at least one scanned export file, a target and write access; a target that
		// merely exists is still valid.
		final boolean valid = foundExport && hasTarget && writeable;
		setValid(valid);

		// A locked page or one the user has not touched shows no status, even when it is invalid.
		if (isLocked() || pristine)
		{
			setStatus((StatusMessage)null);
		}
		else if (valid)
		{
			final int foundCount = exportFiles.length;
			// Overwriting is allowed but flagged with a warning instead of the export count.
			if (Files.exists(target)) 
			{
				setStatus(ProfilerMessages.exportPDataWiz1WillOverwriteInfoText$, MessageLevel.WARN);
			}
			else
			{
				final String statusText;
				// With one file the singular text is shown; with, say, 3 files the plural text is
				// formatted with 3.
				if (foundCount == 1)
					statusText = ProfilerMessages.singular(ProfilerMessages.exportPDataWiz1WillExportInfoText$);
				else
					statusText = ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.exportPDataWiz1WillExportInfoText$), foundCount);
				setStatus(statusText, MessageLevel.OK);
			}
		}
		else
		{
			// Errors are checked in order: missing write access first, then no export files found.
			if (!writeable) {
				setStatus(ProfilerMessages.exportPDataNoWritePermissions$, MessageLevel.ERR);
			} else if (!foundExport) {
				// Sources were chosen but the scan matched nothing, as opposed to no sources
				// chosen at all.
				if (settings.getSourceFiles().length > 0) {
					setStatus(ProfilerMessages.exportPDataWiz1NoSpectraInfoText$, MessageLevel.ERR);
				} else {
					setStatus(ProfilerMessages.exportPDataWiz1NoSourceInfoText$, MessageLevel.ERR);
				}
			} else {
				setStatus(ProfilerMessages.exportPDataWiz1NoSpectraInfoText$, MessageLevel.ERR);
			}
		}
	}

	private void updateOutputName()
	{
		final BatchExportSettings settings = getWizard().getModel();
		final String ext = FileType.XLSX.getExtension();
		// The name comes from the export type's label: lower-cased, a parenthesised part and the
		// spaces before it removed, remaining spaces turned into hyphens, made file-safe with '_',
		// then the XLSX extension appended, so "Peak Areas (raw)" gives "peak-areas" plus that
		// extension.
		final String filename = FileUtils.toSafeFileName(settings.getExportType().getLabel().toLowerCase()
				.replaceAll("\\s*\\(.*\\)", "")
				.replaceAll(" ", "-"), '_') + ext;
		if (autoName)
		{
			Path path = null;
			final Path[] srcPaths = settings.getSourceFiles();
			final int count = srcPaths.length;
			// Only the first source decides where the output goes.
			if (count > 0)
			{
				path = srcPaths[0];
			}
			Path targetPath;
			if (path == null)
			{
				targetPath = null;
			}
			else if (count <= 1 && Files.isDirectory(path))
			{
				// A single source that is a directory gets the output inside that directory.
				targetPath = path.toAbsolutePath().resolve(filename);
			}
			else 
			{
				// A source file, or several sources, put the output beside the first one; for
				// example /data/a.cnx and /data/b.cnx give a target in /data, and a path with no
				// parent leaves the target null.
				targetPath = path.toAbsolutePath().getParent();
				if (targetPath != null)
				{
					targetPath = targetPath.resolve(filename);
				}
			}
			// With no sources the target is set to null, which leaves the page invalid.
			settings.setTargetFile(targetPath);
		}		
	}
	
	/**
	 * Finds all of the target files that match the expected extension specified for the batch export.
	 */
	private class ScanFilesTask extends FileScanTask<BatchExportSettings>
	{
		/**
		 * Creates a new task to scan the specified directories.
		 * 
		 * @param files The selected files/directories to inspect,
		 * Required. Not null.
		 */
		protected ScanFilesTask(Path[] files)
		{
			// Scans the selected paths on behalf of this page, matching only the CNX extension.
			super(ChooseFilesStep2.this, files, new ExtensionPathMatcher(FileType.CNX.getExtension()));
		}

		@Override
		protected void onComplete()
		{
			final BatchExportSettings settings = getPage().getWizard().getModel();
			if (!isCancelled()) 
			{
				// The found files replace the export list, and the EXPORT_FILES change re-renders
				// the page.
				settings.setExportFiles(getFoundFiles().toArray(new Path[0]));
			}
			else // User cancelled out of it.
			{
				// On cancel both the sources and the export list are emptied, while the target is
				// left as it was.
				settings.setSourceFiles(new Path[0]);
				settings.setExportFiles(new Path[0]);
			}
		}

		@Override
		protected String getMessage()
		{
			return ProfilerMessages.exportPDataWiz1ScanningDirsText$;
		}
	}
}
