/*
 * The wizard options page with a zero-handling checkbox and a choice between exporting only the
 * main profile or all profiles, each written into the shared BatchExportSettings model. A listener
 * on export type and zero-handling changes calls updateView, which relabels the checkbox for area
 * or concentration data and copies both flags back into the controls. The page is always valid.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * A step within a wizard that allows the user to pick options for how the export will proceed.
 *   
 */
final class ExportOptionsStep extends WizardPage<BatchExportSettings>
{

	/**
	 * Its text is set in updateView, because it depends on the current export type.
	 */
	private final CheckBox zeroCheckBox = new CheckBox();
	private final RadioButton mainProfileOnly = new RadioButton("export data only from  the main (first) profile");
	private final RadioButton allProfiles = new RadioButton("export data using all profiles");
	private StateListener settingsListener;


	/**
	 * Creates a new options page which the user uses to specify some export specific options..
	 */
	public ExportOptionsStep(Wizard<BatchExportSettings> wizard)
	{
		super("exportOptionsStep", wizard, "Export options");
		
		// The toggle group keeps the two profile options mutually exclusive.
		final ToggleGroup group = new ToggleGroup();
		mainProfileOnly.setToggleGroup(group);
		allProfiles.setToggleGroup(group);
		
		buildLayout();
		bindListeners();
	}

	@Override
	protected void onDispose()
	{
		unbindListeners();
	}

	private void buildLayout()
	{
		final TextFlow zeroDescription = MarkupText.toTextFlow(ProfilerMessages.exportPDataWiz1aDescText$);
	    // The preferred width sets where the description text wraps.
	    zeroDescription.setPrefWidth(UiScale.scale(34.0));
	
	    VBox profilesVbox = new VBox(UiScale.scale(2.0), mainProfileOnly, allProfiles);
	    TitledBorderPane multiProfilesPane = new TitledBorderPane("Files containing multiple profiles", profilesVbox);
	    // This minimum width is a plain 500, not passed through UiScale like the spacings.
	    multiProfilesPane.setMinWidth(500);


		VBox zeroVbox = new VBox(UiScale.scale(1.0), zeroCheckBox, zeroDescription);
	    TitledBorderPane zeroPane = new TitledBorderPane("Zero concentration export", zeroVbox);
	    zeroPane.setMinWidth(500);
	    
		final VBox vbox = new VBox(UiScale.scale(2.5), multiProfilesPane, zeroPane);
		vbox.setMaxWidth(Region.USE_PREF_SIZE);
		
		getChildren().add(vbox);
		vbox.setAlignment(Pos.CENTER_LEFT);
		
		// Main-only is the starting choice; updateView then selects all-profiles if the model's
		// flag is true, and the group deselects main-only.
		mainProfileOnly.setSelected(true);
		updateView();
	}

	private void bindListeners()
	{
		final BatchExportSettings settings = getWizard().getModel();
		settingsListener = (s) -> updateView();
		// Changes to the export-all-profiles flag are not watched, so the radio buttons follow
		// that flag only when updateView runs for another reason.
		settings.addListener(settingsListener, 
				BatchExportSettings.SettingChange.EXPORT_TYPE,
				BatchExportSettings.SettingChange.ZERO_HANDLING);
		zeroCheckBox.setOnAction(e -> 
		{
			settings.setZeroHandling(zeroCheckBox.isSelected());
		});
		
		// Shared by both radio buttons, it stores true only when the all-profiles button is
		// selected.
		final ActionHandler handler = e -> settings.setExportAllMetaprofiles(allProfiles.isSelected());
		mainProfileOnly.setOnAction(handler);
		allProfiles.setOnAction(handler);
	}

	private void unbindListeners()
	{
		final BatchExportSettings settings = getWizard().getModel();
		settings.removeListener(settingsListener);
		zeroCheckBox.setOnAction(null);
		mainProfileOnly.setOnAction(null);
		allProfiles.setOnAction(null);
	}

	private void updateView()
	{
		// No option here can make the page invalid.
		setValid(true);
		final BatchExportSettings settings = getWizard().getModel();
		final BatchExportSettings.ExportType exportType = settings.getExportType();
		// AREAS uses the area wording; any other export type uses the concentration wording.
		zeroCheckBox.setText(ProfilerMessages.printf(ProfilerMessages.exportPDataWiz1aZeroCheckBoxText$, 
				(exportType == BatchExportSettings.ExportType.AREAS) ? ProfilerMessages.exportPDataWiz1aAreaText$ : ProfilerMessages.exportPDataWiz1aConcText$));
		zeroCheckBox.setSelected(settings.getZeroHandling());
		
		allProfiles.setSelected(settings.getExportAllMetaprofiles());
	}
}
