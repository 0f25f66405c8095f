package bratenia.ccma.batch.wizard;

import bratenia.ccma.batch.BatchEditor;
import bratenia.ccma.batch.BatchMessages;
import bratenia.ccma.core.io.cnx.CnxContent;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.data.ProfileData;
import bratenia.ccma.core.model.events.PropertyListener;
import bratenia.ccma.core.model.metaprofile.MpSet;
import bratenia.ccma.albumfile.Profile;
import bratenia.ccma.core.results.io.ReadStatus;
import bratenia.ccma.core.ui.controls.FileChooserField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.core.ui.files.FileChooserConfig;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.core.ui.helpers.Sizes;
import bratenia.ccma.core.ui.wizard.steps.DelayedTask;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.core.ui.wizard.steps.WizardStep;
import bratenia.ccma.core.ui.wizard.tasks.progress.ProgressDisplay;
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
final class ChooseFilesStep2
extends WizardStep<BatchSettings> {

	/** Chooser to pick the metaprofile file. */
	private final FileChooserField batchImportFileChooser;
	/** Chooser to pick the set of target files for the operation. */
	private final FileChooserField targetFilesChooser;
	/** Reference to the owner window of this wizard */
	private final BatchEditor batchEditor;

	// controls whether the error message resulting from user
	// messing with the UI should be displayed. this avoids
	// popping up error message before the user has actual chance to
	// eventually modify the input fields
	private boolean firstVisit = true;

	/** Listener on the chosen files, CNX files and source profile of the model. */
	private PropertyListener profileListener;

	private ListenerHandle validationListener;

	public ChooseFilesStep2(BatchEditor batchEditor,
			Wizard<BatchSettings> wizard) {
		super("chooseFilesStep", wizard,
				"Files Selection");

		Preconditions.checkNotNull(batchEditor);

		this.batchEditor = batchEditor;

		// create the file choosers for the step
		final String chooserTitle =
				BatchMessages.batchEditWiz1SourceChooserTitleText$;

				// Both choosers share this one config, so they use the same title and CNX
				// extension filter.
				final FileChooserConfig fc = new FileChooserConfig(batchEditor.getPreferences());
				fc.setTitle(chooserTitle);
				fc.getExtensionFilters()
				.add(FileChooserConfig.CNX_FILTER);

				batchImportFileChooser = new FileChooserField(
						BatchMessages.batchImportProfileFileChooserLabel$,
						fc, FileChooserField.Mode.FILE_OPEN);

						targetFilesChooser = new FileChooserField(
								BatchMessages.batchImportProfileTargetFilesChooserLabel$,
								fc, FileChooserField.Mode.MULTI_OPEN);

								// Layout and listeners must exist before validate runs, because it
								// reads both choosers.
								buildLayout();
								bindListeners();
								validate();
	}

	@Override
	protected void dispose() {

		unbindListeners();
	}

	/**
	 * Build the layout of the panel.
	 */
	private void buildLayout() {

		final VBox root = new VBox(
				Sizes.em(2.25),
						batchImportFileChooser,
						targetFilesChooser);
		root.setAlignment(Pos.CENTER);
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

		final BatchSettings bs = getWizard().getModel();

		// selecting the target files stores them in the model, then
		// scans them for CNX files in the background
		targetFilesChooser
		.setOnChosen(event -> {
			// update the model
			final Path[] array =
					targetFilesChooser
					.getPaths()
					.toArray(new Path[] {});

					// we pass the targets as the operation makes use of them
					bs.setTargetFiles(array);

					// The first choice in either chooser ends the first visit, which lets validate
					// show error messages from then on.
					firstVisit = false;

					// forward the work to the task manager
					getWizard().getTaskRunner().submit(new ScanTargetsTask(array));
		});

		// selecting the source metaprofile stores it in the model, then
		// reads its content in the background
		batchImportFileChooser
		.setOnChosen(event -> {
			// update data model
			bs.setSourceProfile(
					batchImportFileChooser.getPath());
			getWizard().getTaskRunner()
			.submit(new ReadProfileTask());

			firstVisit = false;
		});

		// monitor change in data from the UI
		profileListener = state -> validate();

		// Revalidates when the chosen files, the scanned CNX files or the source profile change in
		// the model, including changes made by the background tasks.
		bs.addPropertyListener(profileListener, BatchSettings.Property.CHOSEN_FILES,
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
		.setOnChosen(null);
		batchImportFileChooser
		.setOnChosen(null);
		getWizard().getModel()
		.removePropertyListener(profileListener);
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

		final boolean hasTargets = bs.getTargetFiles().length > 0;
		final boolean hasSource =
				batchImportFileChooser.getPath() != null;
				// Completion needs at least one scanned CNX file, a chosen source file and at
				// least one profile from the metaprofile set.
				final boolean hasProfile =
						bs.getCnxFiles().size() > 0 &&
						hasSource &&
						bs.getMpSet().getProfiles().size() > 0;

						// keep the target chooser in sync with the target files
						// of the model
						final List<Path> targets =
								Arrays.asList(bs.getTargetFiles());
						// Resyncs the chooser only when its paths differ from the model's targets
						// by size or content, so that a cleared model, such as after a cancelled
						// scan, also empties the chooser.
						if (targetFilesChooser.getPaths()
								.size() != targets.size() ||
								!targetFilesChooser.getPaths()
								.containsAll(targets)) {
							// let's update the input text
							targetFilesChooser.getPaths()
							.clear();
							targetFilesChooser.getPaths()
							.addAll(targets);
						}

						targetFilesChooser
						.setDisable(isBusy());

						setComplete(hasProfile);

						// Status messages are held back while a task runs and until the user has
						// chosen something, so an untouched step shows no errors.
						if (!isBusy() &&
								!firstVisit) {

							if (bs.getMpSet().getProfiles()
									.size() == 0) {

								if (batchImportFileChooser.getPath() == null) {
									// user hasn't provided a metaprofile so far
									setStatus(
											BatchMessages.batchEditWiz3chooseProfiledCNXMsg$,
											MessageLevel.INFO);
								} else {
									// the chosen metaprofile provided no profile
									setStatus(
											BatchMessages.batchImportProfileFileNotValid$,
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
									content = BatchMessages.singular(BatchMessages.batchEditWiz1SomeCNXChosenMsg$);
								} else {
									content = BatchMessages.printf(BatchMessages.plural(BatchMessages.batchEditWiz1SomeCNXChosenMsg$),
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
										? BatchMessages.batchImportProfileNoSourceFile$
												: BatchMessages.batchImportProfileNoTargetFiles$;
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
			super(
					ChooseFilesStep2.this,
					chosenFiles,
							new ExtensionPathMatcher(FileType.CNX.getExtension()));
		}

		@Override
		protected String getMessage() {
			return BatchMessages.batchEditWiz1ScanningDelayMsg$;
		}

		// store the result of the scan in the model
		@Override
		protected void onComplete() {
			final BatchSettings bs = getStep().getWizard()
					.getModel();
			// A cancelled scan clears both target and CNX files, so the step cannot complete with
			// partial scan results.
			if (!isCancelled()) {
				// update the model
				bs.setCnxFiles(getFoundFiles());
			} else {
				// clear the target and CNX files from the model
				bs.setTargetFiles((Path[]) null);
				bs.setCnxFiles((Set) null);
			}
		}
	}

	/**
	 * The task to read the metaprofile.
	 */
	private class ReadProfileTask
	extends DelayedTask<BatchSettings> {

		private MpSet profileType =
				BatchSettings.emptyMpSet;
		private Profile profile;
		private ProfileData profileData;
		private ArrayList<Profile> profileEntries =
				new ArrayList<Profile>();

		/** Reference to the parent class for ease of access. */
		final ChooseFilesStep2 owner;

		/**
		 * Create a new instance of this class for the given owner.
		 */
		private ReadProfileTask() {
			super(ChooseFilesStep2.this,
					ProgressDisplay.NONE, false,
					false);

			owner = ChooseFilesStep2.this;
		}

		@Override
		protected void doInBackground() {
			final Path profileFile =
					owner.batchImportFileChooser.getPath();
			// The file is checked before it is read; on any status other than SUCCESS the source
			// profile is cleared and an empty metaprofile set is used.
			final ReadStatus status =
					CnxReader.check(profileFile);
			if (status == ReadStatus.SUCCESS) {

				// now forwards the reading to the input model
				final CnxContent cnx = CnxReader.read(profileFile);
				profileEntries = cnx.getEntries();
				profile = cnx.getProfile();
				profileData = new ProfileData(
						cnx.getData());

				owner.getWizard().getModel()
				.setSourceProfile(profileFile);

				if (profile != null) {
					// The metaprofile set is built from the profile type only when the file held a
					// profile; otherwise the empty set stays, which leaves the step incomplete.
					profileType = BatchSettings.createMpSet(
							profile.getType());
				}
			} else {
				owner.getWizard().getModel()
				.setSourceProfile((Path) null);
				profileType = BatchSettings.emptyMpSet;

				// let's let the user know something went wrong
				ReadStatus.report(status,
						owner.batchEditor.getStage());
			}
		}

		@Override
		protected void onFinished() {

			// The results collected in the background are written to the model here, after the
			// task ends, so the property listeners that revalidate fire once with the complete
			// result.
			final BatchSettings bs =
					owner.getWizard().getModel();
			bs.setMpSet(profileType);
					bs.setProfileEntries(profileEntries);
					bs.setProfile(profile);
					bs.setProfileData(profileData);
		}

		@Override
		protected String getDelayMessage() {
			return BatchMessages.batchEditWiz2ReadingProfiledDelayMsg$;
		}
	}

	
}
