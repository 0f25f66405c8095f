package bratenia.ccma.batch.wizard;

import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * Wizard step in which the user chooses the files on which to operate.
 */
final class ChooseFilesStep extends WizardPage<BatchSettings> {
	/** Field for choosing the source files upon which to perform batch process */
	private final FileField sourceChooser;
	/** Field for choosing the file where to write the processing report */
	private final FileField reportChooser;
	/** Whether this is the first visit of this step */
	private boolean firstVisit = true;
	/** Change listener maintained for when one of operation settings has changed */
	private StateListener changeListener;
	/** Step listener maintained while the step is active */
	private ListenerHandle stepListener;
	/** the parent Batch Context */
	private ProfilerWindow batchContext;

	/** Constructor
	 * 
	 * @param batchContext the parent batch context
	 * @param parent the wizard
	 * @param title the step title
	 */
	public ChooseFilesStep(ProfilerWindow batchContext, Wizard<BatchSettings> parent, String title) {
		super("chooseFilesStep", parent, title);
		Preconditions.checkNotNull(batchContext);
		this.batchContext = batchContext;

		FileDialog sourceDialog;
		String title_str; // cannot have two declaration of same variable title
		switch (getWizard().getModel().getOperation()) {
		case ALIGN_SPECTRA:
			title_str = ProfilerMessages.batchAlignWiz1SourceChooserTitleText$;
			break;
		case LEGACYAUTO_FIT:
			title_str = ProfilerMessages.batchLegacyAutoFitWiz1SourceChooserTitleText$;
			break;
		case AUTO_FIT:
			title_str = ProfilerMessages.batchCompleteAutoFitWiz1SourceChooserTitleText$;
			break;
		case LINEAR_FIT:
		case LINEAR_FIT_SELECTED:
			title_str = ProfilerMessages.batchLinearFitWiz1SourceChooserTitleText$;
			break;
		case SNAP_COMPOUNDS:
		case SNAP_SELECTED_COMPOUNDS:
		case SNAP_SELECTED_CLUSTERS:
			title_str = ProfilerMessages.batchAutoFitWiz1SourceChooserTitleText$;
			break;
		case AUTOMATIC_PH:
		case AUTOMATIC_PH_SELECTED_COMPOUNDS:
		case AUTOMATIC_PH_SELECTED_CLUSTERS:
			title_str = ProfilerMessages.batchAutoPhWiz1SourceChooserTitleText$;
			break;
		case CSILW_FROM_CLUSTER:
		case ERETIC_CORRECTION_FACTOR:
		case UPDATE_CNX_TO_NEWLIB:
			title_str = "Select Files or Folders to Process Automatically";
			break;
		default:
			title_str = ProfilerMessages.batchEditWiz1SourceChooserTitleText$;
			break;
		}

		// The dialog is owned by the batch window, so it opens over that window rather than as a
		// free-standing one.
		sourceDialog = new FileDialog(batchContext.getFileLocation());
		sourceDialog.setTitle(title_str);
		sourceDialog.getFilters().add(FileDialog.cnxFilter);
		// The same title serves as both the dialog title and the field label, and MULTI_OPEN lets
		// several files or folders be picked at once.
		sourceChooser = new FileField(title_str, sourceDialog, FileField.ChooserMode.MULTI_OPEN);

		final FileDialog reportDialog = new FileDialog(batchContext.getFileLocation());
		reportDialog.setTitle(ProfilerMessages.exportPDataWiz1TargetChooserTitle$);
		reportDialog.getFilters().addAll(FileDialog.csvFilter, FileDialog.tsvFilter);
		// The TSV filter is preselected, so a report is offered as tab-separated unless the user
		// picks CSV.
		reportDialog.setSelectedFilter(FileDialog.tsvFilter);
		// Only AUTO_FIT gets the dedicated report label; every other operation,
		// ERETIC_CORRECTION_FACTOR included, uses the generic one.
		if (getWizard().getModel().getOperation() == Operation.AUTO_FIT) {
			reportChooser = new FileField(ProfilerMessages.batchAutoFitReportTitle$, reportDialog,
					FileField.ChooserMode.FILE_SAVE);
		} else {
			reportChooser = new FileField("Save Processing Report to", reportDialog, FileField.ChooserMode.FILE_SAVE);
		}

		// Layout must run before binding and refresh, because refreshState writes into both
		// choosers and reads the model they are bound to.
		buildLayout();
		bindControls();
		refreshState();
	}

	/** Remove the listeners from the controls. */
	@Override
	protected void onDispose() {
		unbindControls();
	}

	/**
	 * Builds the layout of the component. The source file picker and, for
	 * operations that need a report, the report file picker are placed into a
	 * vbox, which is added to the page.
	 */
	private void buildLayout() {
		final VBox box;
		final Set<Operation> reportOperations = new HashSet<Operation>();
		reportOperations.add(BatchSettings.Operation.AUTO_FIT);
		reportOperations.add(BatchSettings.Operation.ERETIC_CORRECTION_FACTOR);
		// The report field is placed only for AUTO_FIT and ERETIC_CORRECTION_FACTOR. Keep this set
		// in step with needsReportFile in refreshState, or a report that is shown will not be
		// required, or one that is required will not be shown.
		if (reportOperations.contains(getWizard().getModel().getOperation())) {
			box = new VBox(UiScale.scale(4), sourceChooser, reportChooser);
		} else {
			box = new VBox(UiScale.scale(4), sourceChooser);
		}

		// Configure and add the vbox to the page.
		box.setMaxWidth(Double.NEGATIVE_INFINITY);
		box.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(box);
	}

	/** Binds the controls and model to the listeners and handlers. */
	private void bindControls() {
		final BatchSettings model = getWizard().getModel();

		// If the source chooser has a selection, store it and scan the sources.
		sourceChooser.setActionHandler((ActionEvent e) -> {
			// The selection is copied into an array once, so the model and the scan task both see
			// the same snapshot.
			final Path[] paths = sourceChooser.getSelectedPaths().toArray(new Path[0]);
			model.setSourceFiles(paths);
			// Clearing firstVisit before the scan starts lets refreshState report status for this
			// choice instead of keeping the status blank.
			firstVisit = false;
			getWizard().getTaskRunner().invokeLater(new ScanTask(paths));
		});

		// If the report chooser has a selection, store it as the target file.
		reportChooser.setActionHandler((ActionEvent e) -> {
			firstVisit = false;
			final Path path = reportChooser.getSelectedPath();
			model.setTargetFile(path.resolve(path));
		});

		// The listener is kept in a field so unbindControls can remove the same instance from the
		// model.
		changeListener = state -> refreshState();

		// Add a listener to the source file model
		model.addChangeListener(changeListener, BatchSettings.Property.CHOSEN_FILES, BatchSettings.Property.CNX_FILES,
				BatchSettings.Property.IMPORTING_PROFILE, BatchSettings.Property.OUTPUT_NEXT_TO_SRC,
				BatchSettings.Property.TARGET_FILE);

		// Add a listener to the wizard page. This page goes in to and out of
		// existence.
		stepListener = new PageRefreshListener() {
			@Override
			public void onRefresh() {
				refreshState();
			}
		};
		// The page listener re-runs refreshState each time the page refreshes, so enablement and
		// status follow the busy state of running tasks.
		addListener(stepListener);
	}

	/** Removes the binding between the handlers and controls. */
	private void unbindControls() {
		// Remove the listener from the control
		sourceChooser.setActionHandler(null);
		reportChooser.setActionHandler(null);

		// Remove the listener from the model
		final BatchSettings model = getWizard().getModel();
		// Every listener added in bindControls is removed here, so a step of a torn-down wizard no
		// longer reacts to model changes.
		model.removeChangeListener(changeListener);

		// Remove the step listener
		removeListener(stepListener);
	}

	/** Refreshes view when necessary */
	private void refreshState() {
		final BatchSettings model = getWizard().getModel();

		// If the file chooser is not displaying the files in the model
		// then update the file chooser.
		final List<Path> sources = Arrays.asList(model.getSourceFiles());
		// The chooser is rewritten only when its contents differ from the model. Comparing size as
		// well as containsAll catches extra entries in the chooser; rewriting every time would
		// churn the field on each refresh.
		if ((sourceChooser.getSelectedPaths().size() != sources.size())
				|| !sourceChooser.getSelectedPaths().containsAll(sources)) {
			sourceChooser.getSelectedPaths().clear();
			sourceChooser.getSelectedPaths().addAll(sources);
		}

		// A target file is always shown in full, so its parent folder will not match. The chooser
		// is therefore replaced whenever the model holds a target file.
		if (model.getTargetFile() != null && !reportChooser.getSelectedPaths().contains(model.getTargetFile().getParent())) {
			final Path reportPath = model.getTargetFile();
			reportChooser.getSelectedPaths().clear();
			if (reportPath != null) {
				reportChooser.getSelectedPaths().add(model.getTargetFile());
			}
		}

		// Disable the choosers when the page is busy
		sourceChooser.setDisable(isBusy());
		reportChooser.setDisable(isBusy());

		// Enable the next button when sources have been chosen and, where
		// the operation needs one, a report file.
		final boolean hasSource = model.getSourceFiles().length > 0;
		final Path reportPath = model.getTargetFile();
		final boolean hasTarget = (reportPath != null);
		boolean enableRun = false;
		// enableRun means the report can be written. An existing file must itself be writable; a
		// new file needs a writable parent folder.
		if (hasTarget) {
			if (Files.exists(reportPath)) {
				enableRun = Files.isWritable(reportPath);
			} else {
				if (Files.isWritable(reportPath.getParent())) {
					enableRun = true;
				}
			}
		}
		boolean appliedSet = hasSource && (model.getCnxFiles() != null) && !model.getCnxFiles().isEmpty();
		final boolean needsReportFile = (model.getOperation() == Operation.AUTO_FIT)
				|| (model.getOperation() == Operation.ERETIC_CORRECTION_FACTOR);
		// Only operations that write a report require a target file before Next is allowed.
		if (needsReportFile) {
			appliedSet = appliedSet && hasTarget;
		}
		setNextEnabled(appliedSet);

		// When the page is not busy and the user has already made a choice,
		// show a status message describing the selection or what is missing;
		// otherwise clear the status.
		if (!isBusy() && !firstVisit) {
			// An appliedSet here means sources were chosen. The count and the message below use
			// the scanned compounds, not the raw sources.
			if (appliedSet) {
				final int chosenCount = model.getCnxFiles().size();
				boolean isSingular;
				boolean someCompoundNotEditable = false;
				int notEditableCount = 0;

				for (Path compoundPath : model.getCnxFiles()) {
					// A compound counts as not editable when either the file or its folder is
					// unwritable, since saving may need to write in that folder.
					if ((!Files.isWritable(compoundPath)) || (!Files.isWritable(compoundPath.getParent()))) {
						someCompoundNotEditable = true;
						notEditableCount++;
					}
				}

				if (someCompoundNotEditable) {
					isSingular = (notEditableCount == 1);
					String message;
					if (isSingular) {
						String msgText = ProfilerMessages
								.singular(ProfilerMessages.batchWritePermissionIssuesTest$);
						message = ProfilerMessages.printf(msgText, notEditableCount);
					} else {
						String msgText = ProfilerMessages
								.plural(ProfilerMessages.batchWritePermissionIssuesTest$);
						message = ProfilerMessages.printf(msgText, notEditableCount);
					}
					showStatus(message, MessageLevel.ERR);
					// only disable Next button if ALL compound files do not
					// have write permission
					if (notEditableCount == chosenCount) {
						showStatus(message, MessageLevel.ERR);
						// if no writable compound file, disable the button
						setNextEnabled(false);
					}

				} else if ((!enableRun) && needsReportFile) {
					showStatus("The report file does not have write permission", MessageLevel.ERR);
					Log.logObject("targetFile= " + reportPath);
					Log.logObject("needsTargetFile= " + needsReportFile);
				} else {
					String message = "";
					final String key;
					switch (getWizard().getModel().getOperation()) {
					case ALIGN_SPECTRA:
						key = ProfilerMessages.batchAlignWiz1SomeCNXChosenMsg$;
						break;
					case LEGACYAUTO_FIT:
					case AUTO_FIT:
					case LINEAR_FIT:
					case LINEAR_FIT_SELECTED:
					case SNAP_COMPOUNDS:
					case SNAP_SELECTED_COMPOUNDS:
					case SNAP_SELECTED_CLUSTERS:
					case AUTOMATIC_PH:
					case AUTOMATIC_PH_SELECTED_COMPOUNDS:
					case AUTOMATIC_PH_SELECTED_CLUSTERS:
					case CSILW_FROM_CLUSTER:
					case ERETIC_CORRECTION_FACTOR:
					case UPDATE_CNX_TO_NEWLIB:
						key = ProfilerMessages.batchAutoFitWiz1SomeCNXChosenMsg$;
						break;
					default:
						key = ProfilerMessages.batchEditWiz1SomeCNXChosenMsg$;
						break;
					}
					
					// The singular message needs no count. The plural one has the count filled in,
					// for example "5".
					isSingular = (chosenCount == 1);
					if (isSingular) {
						String msgText = ProfilerMessages.singular(key);
						message = msgText;
					} else {
						String msgText = ProfilerMessages.plural(key);
						message = ProfilerMessages.printf(msgText, chosenCount);
					}

					showStatus(message, MessageLevel.OK);
				}
			} else {
				String message;
				if (!hasSource) {
					message = ProfilerMessages.batchEditWiz1NoFilesChosenMsg$;
				} else {
					if (needsReportFile) {
						if (!hasTarget) {
							message = "no automated fit report file specified";
						} else {
							message = ProfilerMessages.batchEditWiz1NoCNXChosenMsg$;
						}
					} else {
						message = ProfilerMessages.batchEditWiz1NoCNXChosenMsg$;
					}
				}
				showStatus(message, MessageLevel.ERR);
			}
		} else {
			// The status is cleared while busy or before the user has chosen anything, so no error
			// appears on the first arrival.
			showStatus((StatusMessage) null);
		}
	}

	/**
	 * Scans the selected sources for cnx files. Selected sources can be files
	 * or directories.
	 */
	private class ScanTask extends FileScanTask<BatchSettings> {
		/** Constructor */
		protected ScanTask(Path[] paths) {
			// Only files with the CNX extension are collected from the chosen files and folders.
			super(ChooseFilesStep.this, paths, new ExtensionPathMatcher(FileType.CNX.getExtension()));
		}

		/** {@inheritDoc} */
		@Override
		protected String getMessage() {
			return ProfilerMessages.batchEditWiz1ScanningDelayMsg$;
		}

		/** {@inheritDoc} */
		@Override
		protected void onComplete() {
			final BatchSettings model = getPage().getWizard().getModel();
			// Fresh scan results replace the CNX file list. Otherwise both the sources and the CNX
			// files are cleared to null.
			if (!this.isCancelled()) {
				model.setCnxFiles(getFoundFiles());
			} else {
				model.setSourceFiles((Path[]) null);
				model.setCnxFiles((Set<Path>) null);
			}
		}
	}

}
