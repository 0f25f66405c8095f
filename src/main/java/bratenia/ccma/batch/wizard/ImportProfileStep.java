package bratenia.ccma.batch.wizard;

import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * Wizard step in which the user selects the file to import the meta profile
 * from.
 */
final class ImportProfileStep extends WizardPage<BatchSettings> {
	/** Field for choosing the file to import the profile from */
	private final FileField sourceChooser;
	/** Whether this is the first visit of this step */
	private boolean firstVisit = true;
	/** Change listener for the source profile setting */
	private StateListener profileListener;
	/** Step listener maintained while the step is active */
	private ListenerHandle stepListener;
	/** the parent batch context */
	private ProfilerWindow batchContext;

	/**
	 * Constructor
	 *
	 * @param batchContext
	 *            the parent batch context
	 * @param parent
	 *            the wizard
	 */
	public ImportProfileStep(ProfilerWindow batchContext, Wizard<BatchSettings> parent) {
		super("chooseFilesStep", parent, ProfilerMessages.batchImportProfileFileSelectTitle$);
		Preconditions.checkNotNull(batchContext);
		this.batchContext = batchContext;

		final String title = ProfilerMessages.batchImportProfileFileChooserLabel$;
		final FileDialog sourceDialog = new FileDialog(batchContext.getFileLocation());
		sourceDialog.setTitle(title);
		sourceDialog.getFilters().add(FileDialog.cnxFilter);
		sourceChooser = new FileField(title, sourceDialog, FileField.ChooserMode.FILE_OPEN);

		buildLayout();
		bindControls();
		refreshState();
	}

	/**
	 * Remove the listeners from the controls.
	 */
	@Override
	protected void onDispose() {
		unbindControls();
	}

	/**
	 * Builds the layout of the component. The profile file picker is placed
	 * into a vbox, which is added to the page.
	 */
	private void buildLayout() {
		final VBox box = new VBox(UiScale.scale(2), sourceChooser);

		// Configure and add the vbox to the page.
		box.setMaxWidth(Double.NEGATIVE_INFINITY);
		box.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(box);
	}

	/**
	 * Binds the controls and model to the listeners and handlers.
	 */
	private void bindControls() {
		// If the profile chooser has a selection, read the profile from it.
		sourceChooser.setActionHandler((ActionEvent e) -> {
			firstVisit = false;
			getWizard().getTaskRunner().invokeLater(new ReadProfileTask());
		});

		profileListener = state -> refreshState();

		// Add a listener to the source file model
		final BatchSettings model = getWizard().getModel();
		model.addChangeListener(profileListener, BatchSettings.Property.SOURCE_PROFILE);

		// Add a listener to the wizard page. This page goes in to and out of
		// existence.
		stepListener = new PageRefreshListener() {
			@Override
			public void onRefresh() {
				refreshState();
			}
		};
		addListener(stepListener);
	}

	/**
	 * Removes the binding between the handlers and controls.
	 */
	private void unbindControls() {
		// Remove the listener from the control
		sourceChooser.setActionHandler(null);

		// Remove the listener from the model
		getWizard().getModel().removeChangeListener(profileListener);

		// Remove the step listener
		removeListener(stepListener);
	}

	/**
	 * Refreshes view when necessary
	 */
	private void refreshState() {
		final BatchSettings model = getWizard().getModel();
		// An empty path stands for "no file chosen". This flag only picks the error text; it does
		// not gate Next.
		final boolean hasSource = model.getSourceProfile().compareTo(Paths.get("")) != 0;
		boolean hasProfiles = false;
		for (final MetaProfile p : model.getBatchProfiles()) {
			// Next is enabled once at least one imported profile has concentrations. Profiles with
			// none do not count.
			hasProfiles = (hasProfiles || !p.getConcs().isEmpty());
		}
		sourceChooser.setDisable(isBusy());

		// Enable the next button when a profile with concentrations has been
		// read.
		setNextEnabled(hasProfiles);

		// Clear the status while busy, ask for a file on the first visit,
		// otherwise describe the profiles read or what is wrong.

		if (isBusy()) {
			showStatus((StatusMessage) null);
		} else if (firstVisit) {
			showStatus(ProfilerMessages.batchImportProfileFileNoFile$, MessageLevel.WARN);
		} else if (hasProfiles) {
			String message;
			// With several profiles, the number of profiles is reported. With a single profile,
			// the number of concentrations in the ideal transforms is reported, and exactly one
			// uses the singular text.
			if (model.getBatchProfiles().size() > 1) {
				message = ProfilerMessages.printf(ProfilerMessages.batchImportProfileFileValidTwo$,
						model.getBatchProfiles().size());
			} else {
				if (model.getIdealMpTransforms().getConcs().size() == 1) {
					final String txt = ProfilerMessages.singular(ProfilerMessages.batchImportProfileFileValid$);
					message = ProfilerMessages.printf(txt, 1);
				} else {
					final String txt = ProfilerMessages.plural(ProfilerMessages.batchImportProfileFileValid$);
					message = ProfilerMessages.printf(txt, model.getIdealMpTransforms().concCount());
				}
			}
			showStatus(message, MessageLevel.OK);
		} else {
			String message;
			if (!hasSource) {
				message = ProfilerMessages.batchEditWiz1NoFilesChosenMsg$;
			} else {
				message = ProfilerMessages.batchImportProfileFileNotValid$;
			}
			showStatus(message, MessageLevel.ERR);
		}
	}

	/**
	 * Reads the meta profiles, the {@link CompoundSet profile type} and the
	 * spectrum from the chosen cnx file.
	 */
	private class ReadProfileTask extends WizardTask<BatchSettings> {
		/** {@link CompoundSet} for the profile being set */
		private CompoundSet profileType;
		/** {@link MetaProfile} of the profile being set */
		private MetaProfile profile;
		/** {@link Spectrum2 Spectrum Model} of the profile being set */
		private Spectrum2 profileModel;
		/** List of profiles being set */
		private ArrayList<MetaProfile> profileList;

		private ReadProfileTask() {
			super(ImportProfileStep.this, ProgressHandle.CancelMode.NONE, false, false);
			// The defaults are an empty profile set and an empty list, so finish still writes
			// consistent values into the model when nothing is read.
			profileType = BatchSettings.emptyMpSet;
			profileList = new ArrayList<MetaProfile>();
		}

		/** {@inheritDoc} */
		@Override
		protected void doInBackground() {
			final Path selectedPath = sourceChooser.getSelectedPath();
			final OpenResult oResult = CnxFiles.checkStatus(selectedPath);
			if (oResult == OpenResult.SUCCESS) {

				final CnxFile cnxFile = CnxFiles.readCnx(selectedPath);
				// The model is updated only when the file holds profiles. With none, the source
				// profile and type keep their earlier values, while finish still stores the empty
				// list.
				profileList = cnxFile.getMetaprofiles();
				final MetaProfile tempMp = cnxFile.getMetaprofile();
				final Spectrum2 spec = new Spectrum2(cnxFile.getSpectrum());

				if (!profileList.isEmpty()) {
					profile = tempMp;
					profileModel = spec;
					getWizard().getModel().setSourceProfile(selectedPath);
					profileType = BatchSettings.createMpSet(tempMp.getConcs());
				}
			} else {
				// An unreadable file clears the compounds and reports the error against the batch
				// window.
				getWizard().getModel().setCompounds((Collection<Compound>) null);
				OpenResult.reportError(oResult, batchContext.getStage());
			}
		}
		
		@Override
		protected void onComplete() {
			// put the profile in the model
			final BatchSettings model = getWizard().getModel();
			// The list, type, profile and spectrum are all written together here. When loading
			// failed, profile and profileModel are stored as null.
			model.setBatchProfiles(profileList);
			model.setQuantCompounds(profileType);
			model.setProfile(profile);
			model.setSpectrum(profileModel);

			refreshState();
		}

		@Override
		protected String getMessage() {
			return ProfilerMessages.batchEditWiz2ReadingProfiledDelayMsg$;
		}
	}
}
