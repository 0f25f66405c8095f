package bratenia.ccma.batch.wizard;

import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.utils.extension.ExtensionPathMatcher;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * Step that controls available input files for the operation.
 */
final class ChooseProfileImportFilesStep
extends WizardPage<BatchSettings> {

	/** Chooser to pick the metaprofile file. */
	private final FileField batchImportFileChooser;
	/** Chooser to pick the set of target files for the operation. */
	private final FileField targetFilesChooser;
	/** Reference to the owner window of this wizard */
	private final ProfilerWindow batchEditor;

	// controls whether the error message resulting from user
	// messing with the UI should be displayed. this avoids
	// popping up error message before the user has actual chance to
	// eventually modify the input fields
	private boolean firstVisit = true;

	/** Listener on the chosen files, CNX files and source profile of the model. */
	private StateListener profileListener;

	/**
	 * Kept so that dispose can remove the page refresh listener again.
	 */
	private ListenerHandle validationListener;

	/**
	 * The owner window must not be null. The constructor ends with one validate call, so the page
	 * starts out matching the model.
	 */
	public ChooseProfileImportFilesStep(ProfilerWindow batchEditor,
			Wizard<BatchSettings> wizard) {
		super("chooseFilesStep", wizard,
				"Files Selection");

		Preconditions.checkNotNull(batchEditor);

		this.batchEditor = batchEditor;

		// create the file choosers for the step
		final String chooserTitle =
				ProfilerMessages.batchEditWiz1SourceChooserTitleText$;

				// Both choosers share this one config, so they use the same title and CNX
				// extension filter.
				final FileDialog fc = new FileDialog(batchEditor.getDirectories());
				fc.setTitle(chooserTitle);
				fc.getFilters()
				.add(FileDialog.cnxFilter);

				batchImportFileChooser = new FileField(
						ProfilerMessages.batchImportProfileFileChooserLabel$,
						fc, FileField.ChooserMode.FILE_OPEN);

						// MULTI_OPEN lets several target paths be chosen, while the metaprofile
						// chooser above takes exactly one file.
						targetFilesChooser = new FileField(
								ProfilerMessages.batchImportProfileTargetFilesChooserLabel$,
								fc, FileField.ChooserMode.MULTI_OPEN);

								// Layout and listeners must exist before validate runs, because it
								// reads both choosers.
								buildLayout();
								bindListeners();
								// This runs while firstVisit is still true, so only the chooser
								// sync and completion state are applied and no status is shown.
								validate();
	}

	@Override
	protected void dispose() {

		// Removes the handlers and the model listener, so a disposed page stops revalidating on
		// model changes.
		unbindListeners();
	}

	/**
	 * Build the layout of the panel.
	 */
	private void buildLayout() {

		final VBox root = new VBox(
				UiScale.scale(2.25),
						batchImportFileChooser,
						targetFilesChooser);
		root.setAlignment(Pos.CENTER);
		// NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE marker. It caps the box at its preferred
		// size, so it stays centred instead of stretching.
		root.setMaxSize(Double.NEGATIVE_INFINITY,
				Double.NEGATIVE_INFINITY);

		// add to the panel
		getChildren().addAll(root);
	}

	/**
	 * Bind the various listeners to keep the data model up to date and
	 * trigger the scanning of the target files and the reading of the
	 * metaprofile as the user picks them.
	 */
	private void bindListeners() {

		// Both handlers below write into this same model instance.
		final BatchSettings bs = getWizard().getModel();

		// selecting the target files stores them in the model, then
		// scans them for CNX files in the background
		targetFilesChooser
		.setActionHandler(event -> {
			// update the model
			final Path[] array =
					targetFilesChooser
					.getSelectedPaths()
					.toArray(new Path[] {});

					// we pass the targets as the operation makes use of them
					bs.setSourceFiles(array);

					// The first choice in either chooser ends the first visit, which lets validate
					// show error messages from then on.
					firstVisit = false;

					// forward the work to the task manager
					getWizard().getTaskRunner().invokeLater(new ScanTargetsTask(array));
		});

		// selecting the source metaprofile stores it in the model, then
		// reads its content in the background
		batchImportFileChooser
		.setActionHandler(event -> {
			// update data model
			bs.setSourceProfile(
					batchImportFileChooser.getSelectedPath());
			// The read is queued after the path is stored. The task reads the chooser again and
			// may reset the model's source profile to null if the file cannot be opened.
			getWizard().getTaskRunner()
			.invokeLater(new ReadProfileTask());

			firstVisit = false;
		});

		// monitor change in data from the UI
		profileListener = state -> validate();

		// Revalidates when the chosen files, the scanned CNX files or the source profile change in
		// the model, including changes made by the background tasks.
		bs.addListener(profileListener, BatchSettings.Property.CHOSEN_FILES,
				BatchSettings.Property.CNX_FILES,
				BatchSettings.Property.SOURCE_PROFILE);

		// keep the step up to date
		validationListener = new PageRefreshListener() {
			@Override
			public void onRefresh() {
				validate();
			}
		};

		addListener(validationListener);
	}

	/**
	 * Remove any listeners on the data model from the controls.
	 */
	private void unbindListeners() {
		targetFilesChooser
		.setActionHandler(null);
		batchImportFileChooser
		.setActionHandler(null);
		getWizard().getModel()
		.removeListener(profileListener);
		// Reverses everything bindListeners added. The handlers are nulled so the lambdas holding
		// the model are dropped.
		removeListener(validationListener);
	}

	/**
	 * Validate conditions in the model and prepare the status panel
	 * accordingly.
	 * <p>
	 * Conditions for the page to consider itself valid are:
	 * <ul>
	 * <li>at least one CNX file is found among the targets</li>
	 * <li>the source metaprofile is present</li>
	 * <li>the source metaprofile provides at least one profile</li>
	 * </ul>
	 * Each of those need to be satisfied for the page to be considered
	 * completed.<br>
	 */
	private void validate() {

		final BatchSettings bs = getWizard().getModel();

		// Only used to pick the error message below; completion does not depend on it.
		final boolean hasTargets = bs.getSourceFiles().length > 0;
		// Taken from the chooser, not the model. A file that failed to open still counts as
		// chosen, which leads to the "not valid" message rather than the "choose a metaprofile"
		// one.
		final boolean hasSource =
				batchImportFileChooser.getSelectedPath() != null;
				// Completion needs at least one scanned CNX file, a chosen source file and at
				// least one profile from the metaprofile set.
				final boolean hasProfile =
						bs.getCnxFiles().size() > 0 &&
						hasSource &&
						bs.getCompoundSrc().getMembers().size() > 0;

						// keep the target chooser in sync with the target files
						// of the model
						final List<Path> targets =
								Arrays.asList(bs.getSourceFiles());
						// Resyncs the chooser only when its paths differ from the model's targets
						// by size or content, so that a cleared model, such as after a cancelled
						// scan, also empties the chooser.
						if (targetFilesChooser.getSelectedPaths()
								.size() != targets.size() ||
								!targetFilesChooser.getSelectedPaths()
								.containsAll(targets)) {
							// let's update the input text
							targetFilesChooser.getSelectedPaths()
							.clear();
							targetFilesChooser.getSelectedPaths()
							.addAll(targets);
						}

						// Only the target chooser is locked while a task runs, so no second scan
						// can start during a scan. The metaprofile chooser stays enabled.
						targetFilesChooser
						.setDisable(isBusy());

						// Completion is set whatever firstVisit is, so a model that is already
						// filled lets an untouched step complete.
						setComplete(hasProfile);

						// Status messages are held back while a task runs and until the user has
						// chosen something, so an untouched step shows no errors.
						if (!isBusy() &&
								!firstVisit) {

							// Without any profile member, the message depends only on the
							// metaprofile choice, and nothing is said about the targets yet.
							if (bs.getCompoundSrc().getMembers()
									.size() == 0) {

								if (batchImportFileChooser.getSelectedPath() == null) {
									// user hasn't provided a metaprofile so far
									setStatus(
											ProfilerMessages.batchEditWiz3chooseProfiledCNXMsg$,
											MessageLevel.INFO);
								} else {
									// the chosen metaprofile provided no profile
									setStatus(
											ProfilerMessages.batchImportProfileFileNotValid$,
											MessageLevel.ERR);
								}
							} else if (hasProfile) {
								// notify how many CNX files were found
								final int count = bs.getCnxFiles()
										.size();

								String content;
								// A count of 1 uses the singular message; any other count, such as
								// 3, is formatted into the plural message.
								if (count == 1) {
									content = ProfilerMessages.singular(ProfilerMessages.batchEditWiz1SomeCNXChosenMsg$);
								} else {
									content = ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.batchEditWiz1SomeCNXChosenMsg$),
											count);
								}

								setStatus(content,
										MessageLevel.OK);
							} else {
								// Reached when profiles exist but there are no CNX files or no
								// source path; the message depends on whether any target files
								// were chosen.
								final String message =
										hasTargets
										? ProfilerMessages.batchImportProfileNoSourceFile$
												: ProfilerMessages.batchImportProfileNoTargetFiles$;
										setStatus(message,
												MessageLevel.ERR);
							}
						} else {
							// removes any error message that may be displayed
							setStatus((StatusMessage) null);
						}
	}

	/**
	 * Variant of the scanning task that makes use of the batch
	 * operation object.<br>
	 * Override the default behavior since we want to update the content
	 * of the batch data model.
	 */
	private class ScanTargetsTask
	extends FileScanTask<BatchSettings> {

		/**
		 * Build a targets scanning task.
		 * 
		 * @param chosenFiles the files to explore
		 */
		protected ScanTargetsTask(Path[] chosenFiles) {
			// Only paths with the CNX extension are collected by the scan.
			super(
					ChooseProfileImportFilesStep.this,
					chosenFiles,
							new ExtensionPathMatcher(FileType.CNX.getExtension()));
		}

		@Override
		protected String getMessage() {
			return ProfilerMessages.batchEditWiz1ScanningDelayMsg$;
		}

		// store the result of the scan in the model
		@Override
		protected void onComplete() {
			final BatchSettings bs = getPage().getWizard()
					.getModel();
			// A cancelled scan clears both target and CNX files, so the step cannot complete with
			// partial scan results.
			if (!isCancelled()) {
				// update the model
				bs.setCnxFiles(getFoundFiles());
			} else {
				// clear the target and CNX files from the model
				bs.setSourceFiles((Path[]) null);
				// The casts on null pick the matching setter overloads. Afterwards the model holds
				// no targets and no CNX files.
				bs.setCnxFiles((Set) null);
			}
		}
	}

	/**
	 * The task to read the metaprofile.
	 */
	private class ReadProfileTask
	extends WizardTask<BatchSettings> {

		/**
		 * These defaults are what onComplete writes when the read fails: the empty set, no
		 * profile, no spectrum and an empty entry list.
		 */
		private CompoundSet profileType =
				BatchSettings.emptyMpSet;
		private MetaProfile profile;
		private Spectrum2 profileData;
		private ArrayList<MetaProfile> profileEntries =
				new ArrayList<MetaProfile>();

		/** Reference to the parent class for ease of access. */
		final ChooseProfileImportFilesStep owner;

		/**
		 * Create a new instance of this class for the given owner.
		 */
		private ReadProfileTask() {
			// CancelMode.NONE means the read cannot be cancelled, so onComplete always writes its
			// results.
			super(ChooseProfileImportFilesStep.this,
					ProgressHandle.CancelMode.NONE, false,
					false);

			owner = ChooseProfileImportFilesStep.this;
		}

		@Override
		protected void doInBackground() {
			// The path is read when the task runs, so the latest choice is the one that is read.
			final Path profileFile =
					owner.batchImportFileChooser.getSelectedPath();
			// The file is checked before it is read; on any status other than SUCCESS the source
			// profile is cleared and an empty metaprofile set is used.
			final OpenResult status =
					CnxFiles.checkStatus(profileFile);
			if (status == OpenResult.SUCCESS) {

				// now forwards the reading to the input model
				final CnxFile cnx = CnxFiles.readCnx(profileFile);
				profileEntries = cnx.getMetaprofiles();
				profile = cnx.getMetaprofile();
				profileData = new Spectrum2(
						cnx.getSpectrum());

				// Stores the path that was actually read and checked.
				owner.getWizard().getModel()
				.setSourceProfile(profileFile);

				if (profile != null) {
					// The metaprofile set is built from the profile type only when the file held a
					// profile; otherwise the empty set stays, which leaves the step incomplete.
					profileType = BatchSettings.createMpSet(
							profile.getConcs());
				}
			} else {
				owner.getWizard().getModel()
				.setSourceProfile((Path) null);
				profileType = BatchSettings.emptyMpSet;

				// let's let the user know something went wrong
				OpenResult.reportError(status,
						owner.batchEditor.getStage());
			}
		}

		@Override
		protected void onComplete() {

			// The results collected in the background are written to the model here, after the
			// task ends, so the property listeners that revalidate fire once with the complete
			// result.
			final BatchSettings bs =
					owner.getWizard().getModel();
			bs.setCompoundSrc(profileType);
					// Entries and spectrum are written even when the file held no profile; the
					// empty compound set alone keeps the step incomplete then.
					bs.setBatchProfiles(profileEntries);
					bs.setProfile(profile);
					bs.setSpectrum(profileData);
		}

		@Override
		protected String getMessage() {
			return ProfilerMessages.batchEditWiz2ReadingProfiledDelayMsg$;
		}
	}

	
}
