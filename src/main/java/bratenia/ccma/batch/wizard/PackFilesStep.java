/*
 * Wizard page where the user chooses a source compound pack, a target compound pack and an output
 * directory for batch editing. Each chooser writes its path into the shared BatchSettings model.
 * Model change events and page refreshes both call refreshState, which copies the model's paths
 * back into the choosers, checks write permission on the output directory and on the chosen cnx
 * files, and sets the status message and page validity. The status stays blank until the user has
 * acted on each of the three choosers.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.batch.wizard.BatchSettings.Property;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * "File" step for batch editing from a compound pack. 
 */
final class PackFilesStep extends WizardPage<BatchSettings> {

	private ProfilerWindow app;
	private final FileField sourcePackChooser;
	private final FileField targetPackChooser;
	private final FileField targetDirChooser;
	/**
	 * These three flags stay true until the user acts on the matching chooser; while any is true,
	 * refreshState shows no status message.
	 */
	private boolean sourcePending = true;
	private boolean targetPending = true;
	private boolean dirPending = true;
	private StateListener changeListener;
	private ListenerHandle refreshHook;

	/**
	 * Constructs the file panel.
	 * 
	 * @param c The application window.
	 * @param wiz Reference to the wizard that contains this step.
	 * @param title The descriptive title for the step.
	 * 
	 */
	public PackFilesStep(ProfilerWindow c, Wizard<BatchSettings> wiz, String title) {
		super("chooseCompoundPacksFilesStep", wiz, title);
	  Preconditions.checkNotNull(c);
	  	app = c;
	  	String title2 = "Source compound pack";
		// One dialog limited to the pack filter is shared by all three choosers.
		FileDialog cmpFileDialog = new FileDialog(app.getLocation());
	  	cmpFileDialog.setTitle(title2);
		cmpFileDialog.getFilters().add(FileDialog.packFilter);
		
		sourcePackChooser = new FileField(title2,cmpFileDialog, FileField.ChooserMode.FILE_OPEN);
		targetPackChooser = new FileField("Target compound pack:",cmpFileDialog, FileField.ChooserMode.FILE_OPEN);
		targetDirChooser = new FileField("Target directory for updated cnx files:",cmpFileDialog, FileField.ChooserMode.DIRECTORY);
		
		buildLayout();
		bindHandlers();
		refreshState();
	}

	/** @see bratenia.ccma.ui.wizard.WizardPage#onDispose() */
	@Override
	protected void onDispose() {
		// Detaches the model and page-refresh listeners so this page stops reacting to model
		// changes after the wizard is torn down.
		unbindHandlers();
	}

	/**
	 * Builds the layout of the panel.
	 */
	private void buildLayout() {
		VBox vb = new VBox(UiScale.scale(3), new Node[] { this.sourcePackChooser,
				this.targetPackChooser,
				this.targetDirChooser});

		vb.setMaxWidth(Double.NEGATIVE_INFINITY);
		vb.setAlignment(Pos.CENTER_LEFT);

		getChildren().add(vb);
	}

	/**
	 * Binds handlers to UI components in the panel.
	 */
	private void bindHandlers() {
		BatchSettings mdl = getWizard().getModel();

		// Clears the pending flag before updating the model, so the refresh fired by the model
		// change can already show a status.
		this.sourcePackChooser.setActionHandler(e -> {

			this.sourcePending = false;

			Path targetPath = this.sourcePackChooser.getSelectedPath();
			mdl.setCmpPackSource(targetPath.resolve(targetPath));
		});

		this.targetPackChooser.setActionHandler(e -> {

			this.targetPending = false;

			Path newPath = this.targetPackChooser.getSelectedPath();
			mdl.setCmpPackTarget(newPath.resolve(newPath));

		});

		this.targetDirChooser.setActionHandler(e -> {

			this.dirPending = false;

			Path newPath = this.targetDirChooser.getSelectedPath();
			mdl.setTargetFile(newPath.resolve(newPath));

		});

		// Mirror model changes in panel.
		this.changeListener = (e) -> {
			refreshState();
		};

		// Refreshes on file, profile, output and pack changes, so the status tracks any change
		// made elsewhere in the wizard.
		mdl.addListener(this.changeListener, Property.CHOSEN_FILES,
				Property.CNX_FILES, Property.IMPORTING_PROFILE,
				Property.OUTPUT_NEXT_TO_SRC,
				Property.TARGET_FILE,  Property.SOURCE_CMP_PACK,  Property.TARGET_CMP_PACK);

		// Also refreshes when the page itself is asked to refresh, not only on model events.
		this.refreshHook = new PageRefreshListener() {

			@Override
			public void onRefresh() {
				refreshState();
			}
		};

		addListener(this.refreshHook);
	}

	/**
	 * Unbinds handlers to UI components in the panel.
	 */
	private void unbindHandlers() {
		this.sourcePackChooser.setActionHandler(null);
			this.targetPackChooser.setActionHandler(null);

		getWizard().getModel().removeListener(this.changeListener);

		removeListener(this.refreshHook);
	}

	/**
	 * Refreshes the panel to reflect the current state of the model.
	 */
	private void refreshState() {
		BatchSettings mdl = getWizard().getModel();

		// Each chooser is reset to the model's path when its selection does not contain that
		// path's parent directory; a null model path leaves the chooser untouched.
		if ((mdl.getCmpPackSource() != null)
				&& (!this.sourcePackChooser.getSelectedPaths().contains(mdl.getCmpPackSource().getParent()))) {
			this.sourcePackChooser.getSelectedPaths().clear();
			if (mdl.getCmpPackSource() != null) {
				this.sourcePackChooser.getSelectedPaths().add(mdl.getCmpPackSource());
			}
		}
		if ((mdl.getCmpPackTarget() != null)
						&& (!this.targetPackChooser.getSelectedPaths().contains(mdl.getCmpPackTarget().getParent()))) {
			this.targetPackChooser.getSelectedPaths().clear();
			if (mdl.getCmpPackTarget() != null) {
				this.targetPackChooser.getSelectedPaths().add(mdl.getCmpPackTarget());
			}
		}
		if ((mdl.getTargetFile() != null)
				&& (!this.targetDirChooser.getSelectedPaths().contains(mdl.getTargetFile().getParent()))) {
			this.targetDirChooser.getSelectedPaths().clear();
			if (mdl.getTargetFile() != null) {
				this.targetDirChooser.getSelectedPaths().add(mdl.getTargetFile());
			}
		}
		this.sourcePackChooser.setDisable(isInputDisabled());
		this.targetPackChooser.setDisable(isInputDisabled());
		this.targetDirChooser.setDisable(isInputDisabled());
		
		boolean hasPacks = (mdl.getCmpPackSource()!= null) && (mdl.getCmpPackTarget()!= null);
		Path path = mdl.getTargetFile();
		boolean hasDir = path != null;
		boolean hasPermission =false;
		// An existing output path must itself be writable; one that does not exist yet needs a
		// writable parent so it can be created.
		if(hasDir) {
			boolean existsDir = Files.exists(path);

			if (existsDir) {
				hasPermission = Files.isWritable(path);
			} else {
				hasPermission = Files.isWritable(path.getParent());

			}
		}
		
		// Validity needs both packs and a directory; the permission result only changes the
		// message shown, not validity.
		boolean isValid = hasPacks && hasDir;
		setValid(isValid);
		
		if ((isInputDisabled()) || (this.sourcePending) || (this.targetPending) || (this.dirPending)) {
			showStatus(null);
		} else if(isValid) {
			int numCnxFiles = mdl.getCnxFiles().size();
			boolean hasInvalidCnx = false;
			int numInvalid = 0;
			// Counts the cnx files where either the file or its directory is not writable.
			for (Path chosen : mdl.getCnxFiles()) {
				if ((!Files.isWritable(chosen)) || (!Files.isWritable(chosen.getParent()))) {
					hasInvalidCnx = true;
					numInvalid++;
				}
			}
			
			if (hasInvalidCnx) {
				String invalidMsg = null;
				if (numInvalid == 1) {
					invalidMsg = Messages.printf(Messages.singular(Messages.batchWritePermissionIssuesTest$),
							numInvalid);
				} else {
					invalidMsg = Messages.printf(Messages.plural(Messages.batchWritePermissionIssuesTest$),
							numInvalid);
				}
				showStatus(invalidMsg, MessageLevel.ERR);
				// Only when every cnx file fails does the page become invalid: with 3 files and 1
				// failing, the error shows but the page stays valid; with 3 of 3 failing, it
				// becomes invalid.
				if (numInvalid == numCnxFiles) {
					showStatus(invalidMsg, MessageLevel.ERR);
					setValid(false);
				}
			} else {
				if (!hasPermission) {
					showStatus("The report file does not have write permission", MessageLevel.ERR);
					Log.logObject("targetFile= " + path);
					Log.logObject("needsTargetFile= " + true);
				} else {
					String msgTpl = Messages.batchAutoFitWiz1SomeCNXChosenMsg$;
					String msg = null;
					// The singular text takes no count; only the plural one is formatted with the
					// number of files.
					if (numCnxFiles == 1) {
						msg = Messages.singular(msgTpl);
					} else {
						msg = Messages.printf(Messages.plural(msgTpl), numCnxFiles);
					}
					showStatus(msg, MessageLevel.OK);
				}
			}
		} else {
			String statusMsg = "";
			

			// Missing packs are reported before a missing directory; since the page is invalid
			// here, one of the two branches always sets the message.
			if ((!hasPacks)) {
				statusMsg = "Please choose a source and a target compound pack";
			} else if ((!hasDir) ) {
				statusMsg = "no output directory has been specified";
			} 
			showStatus(statusMsg, MessageLevel.ERR);

		}
	}
}
