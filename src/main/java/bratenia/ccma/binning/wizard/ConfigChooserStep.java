/*
 * Wizard page that lets the user pick a saved binning configuration XML file and import it into
 * the BinningConfig model. On entry it preselects the configuration file in the model's output
 * directory when present. If auto import is armed, it queues a LoadConfigTask on the wizard's task
 * runner; the task reads the file in doInBackground and, in onComplete, loads a valid result into
 * the model. autoImport is re-armed by OUTPUT_DIR and IMPORT_CONFIG changes and cleared when each
 * task completes. refreshWarnings recomputes enabled state, status, wizard lock and page validity
 * after each change.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.binning.BinningMethodFactory;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.binning.BinningMethod;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle.CancelMode;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

final class ConfigChooserStep extends WizardPage<BinningConfig> {
	
	//attributes
	private final FileField chooser;
	/**
	 * Set by each completed LoadConfigTask. It starts true so no error shows before the first
	 * load.
	 */
	private boolean configValid = true;
	/**
	 * Set once the user acts on the chooser and never reset here. From then on, output directory
	 * changes no longer clear the selection.
	 */
	private boolean userChoseConfig = false;
	/**
	 * Armed at start and by model events, cleared in onComplete, so one armed entry triggers one
	 * automatic import.
	 */
	private boolean autoImport = true;
	private InvalidationListener chooserListener;
	private ListenerHandle refreshListener;
	private StateListener settingsListener;
	
	//constructor
	ConfigChooserStep(ProfilerWindow parent, BinningWizard wizard) {
		super( "chooseConfigStep", wizard, ProfilerMessages.binningWiz2Summary$ );
		Preconditions.checkNotNull( parent );
		
		//file chooser to choose which binning configuration to load
		FileDialog dialog = new FileDialog( parent.getDirectory() );
		dialog.setTitle( ProfilerMessages.binningWiz2ConfigChooserTitle$ );
		dialog.getFilters().add( FileDialog.createFilter( ProfilerMessages.binningWiz2ConfigFileFilterText$, FileType.XML.getExtension() ) );
		this.chooser = new FileField( ProfilerMessages.binningWiz2ConfigChooserLabel$, dialog, FileField.ChooserMode.FILE_OPEN );
		buildUi();
		bindListeners();
	}
	
	//overrides
	@Override
	protected void onDispose() {
		unbindListeners();
	}

	@Override
	protected void onEnter() {
		super.onEnter(); // proforma
		
		//try to preselect the configuration file stored in the output directory
		BinningConfig model = getWizard().getModel();
		// Only preselects when nothing is selected, so an existing selection survives re-entering
		// the page.
		if ( chooser.getSelectedPath() == null ) {
			Path expectedPath = model.getOutputDir().resolve( ProfilerMessages.spectralBinningConfigurationFileName$ );
			if ( Files.exists( expectedPath ) ) {
				chooser.getSelectedPaths().add( expectedPath );
			}			
		}
		
		if ( autoImport ) {
			Path selectedPath = chooser.getSelectedPath();
			if ( selectedPath != null ) {
				// Import runs on entry only while armed; after a completed load, re-entering does
				// not reload until a model event re-arms it.
				getWizard().getTaskRunner().invokeLater( new LoadConfigTask(selectedPath) );
			}
		}
		
		refreshWarnings();
	}
	
	///
	//private methods
	private void buildUi() {
		//choose to use a previously generated binning configuration file
		TextFlow description = MarkupText.toTextFlow( ProfilerMessages.binningWiz2DescriptionText$ );
		description.setMaxWidth( UiScale.scale( 34 ) );
		VBox ui = new VBox( UiScale.scale( 2.5 ),
							chooser,
							new TitledBorderPane( ProfilerMessages.binningWizDescriptionLabelText$, description ) );
		ui.setMaxWidth( Double.NEGATIVE_INFINITY ); //freeze width during layout
		ui.setAlignment( Pos.CENTER_LEFT );
		getChildren().add( ui );		
		
		refreshWarnings();
	}
	
	private void refreshWarnings() {
		BinningConfig model = getWizard().getModel();
		Path selectedPath = chooser.getSelectedPath();
		boolean valid = true;
		
		// The step's controls are usable only while a configuration is to be imported.
		setDisable( !model.isImportConfig() );
		// No warnings are shown while the step is disabled or before it is attached to a scene.
		if ( isDisable() || getParent() == null ) {
			// The cast picks the StatusMessage overload of setStatus.
			setStatus( (StatusMessage)null );
		}
		else {
			//check for configuration file
			if ( selectedPath == null ) {
				// A missing file is only INFO; valid stays true, so the page can still be left.
				showWarning( ProfilerMessages.binningWiz2NoConfigWarningText$, MessageLevel.INFO );
			}
			else {
				// Only a selected file whose last load failed marks the page invalid.
				if ( !configValid ) {
					valid = false;
					showWarning( ProfilerMessages.binningWiz2InvalidConfigWarningText$, MessageLevel.ERR );
				}			
			}
		}
		
		// Locks the wizard only when this step is present, import is enabled and a file is
		// selected.
		getWizard().setLocked( getWizard().hasStep("chooseConfigStep") && model.isImportConfig() && selectedPath != null );
		setValid( valid );		
	}
	
	private void bindListeners() {
		BinningConfig model = getWizard().getModel();
		this.settingsListener = (property) -> {
			// An output directory change clears the selection, which in turn triggers
			// refreshWarnings through chooserListener, unless the user already picked a file.
			if ( BinningConfig.ConfigProperty.OUTPUT_DIR.equals( property ) && !userChoseConfig ) {
				//reset chooser choices if no config chosen and output directory changed
				chooser.getSelectedPaths().clear();
				autoImport = true;
			} else if ( BinningConfig.ConfigProperty.IMPORT_CONFIG.equals( property ) ) {
				autoImport = true;
				refreshWarnings();
			}
		};
		model.addListener( settingsListener,
						   BinningConfig.ConfigProperty.OUTPUT_DIR,
						   BinningConfig.ConfigProperty.IMPORT_CONFIG );
		
		//load the configuration file chosen by the user
		chooser.setActionHandler( (e) -> {
			// Marks the choice as the user's and queues a load of the selected path;
			// LoadConfigTask rejects a null path with NullPointerException.
			Path path = chooser.getSelectedPath();
			userChoseConfig = true;
			getWizard().getTaskRunner().invokeLater( new LoadConfigTask(path) );
			refreshWarnings();
		} );
		
		//refresh warnings when the selection changes
		this.chooserListener = (e) -> refreshWarnings();
		chooser.getSelectedPaths().addListener( chooserListener );
		
		//synchronize on page refresh
		refreshListener = new PageRefreshListener() {			
			@Override
			public void onRefresh() {
				refreshWarnings();				
			}
		};
		addListener( refreshListener );
	}
	
	private void unbindListeners() {
		BinningConfig model = getWizard().getModel();
		// Detaches the model listener and action handler registered in bindListeners so a disposed
		// page gets no more events.
		model.removeListener( settingsListener );
		
		chooser.setActionHandler( (EventHandler<ActionEvent>)null );
		removeListener( refreshListener );
	}
	
	///
	//inner classes	
	private class LoadConfigTask extends WizardTask<BinningConfig> {
		
		//attributes
		private final Path configPath;
		private BinningMethod loadedConfig = null;
		
		///
		//constructor
		public LoadConfigTask(Path configPath) {
			super( ConfigChooserStep.this, CancelMode.CANCEL, false, false );
			Preconditions.checkNotNull( configPath );
			this.configPath = configPath;
		}

		///
		//inherited methods
		@Override
		protected void doInBackground() {
			// readFile's result is stored for onComplete; null counts as an invalid file there.
			loadedConfig = new BinningMethodFactory().readFile( configPath );
		}

		@Override
		protected void onComplete() {
			BinningConfig config = getPage().getWizard().getModel();
			// Validity is recorded even when cancelled, so refreshWarnings reflects the last
			// attempt.
			ConfigChooserStep.this.configValid = loadedConfig != null;
			if ( !getProgress().getCancelHandler().isCancelled() ) {
				// A cancelled load never touches the model, and an invalid result does not reach
				// config.load.
				if ( ConfigChooserStep.this.configValid ) {
					//trigger updates only when processed config file is valid
					config.load( loadedConfig );
				}
			} else {
				//clear chooser when Cancel chosen
				chooser.getSelectedPaths().clear();
			}
			
			// Cleared after every completion, cancelled or not, so re-entering the page does not
			// start another import.
			autoImport = false;
		}

		@Override
		protected String getMessage() {
			return ProfilerMessages.binningWiz2LoadingDelayDialogText$;
		}
		
	}

}
