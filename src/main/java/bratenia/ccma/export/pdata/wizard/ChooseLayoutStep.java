/*
 * The wizard page that chooses whether species are written as rows or as columns, stored as the
 * model's transposeOutput flag. Both radio buttons share one handler that writes whether the
 * columns button is selected. Model changes to the transpose flag, the export files or the target
 * call updateView, which selects the matching button and marks the page invalid when a transposed
 * XLSX export would have too many columns.
 */
package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;

import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A step within a wizard that accepts the desired specie orientation within the export file.
 *   
 */
final class ChooseLayoutStep extends WizardPage<BatchExportSettings>
{
	private final RadioButton specRowsButton = new RadioButton(ProfilerMessages.exportPDataWiz5SpecRowsRadioButtonText$);
	private final RadioButton specColsButton = new RadioButton(ProfilerMessages.exportPDataWiz5SpecColsRadioButtonText$);
	private StateListener transposeListener;

	/**
	 * Creates a new step that lets the user choose whether species are written as rows or as columns.
	 *
	 * @param wizard The parent wizard.
	 */
	ChooseLayoutStep(final ExportWizard wizard)
	{
		super("chooseLayoutStep", wizard, ProfilerMessages.exportPDataWiz5Summary$);

		// The shared toggle group keeps exactly one layout selected.
		final ToggleGroup group = new ToggleGroup();
		specRowsButton.setToggleGroup(group);
		specColsButton.setToggleGroup(group);
		
		buildLayout();
		bindListeners();
	}

	@Override
	protected void onDispose()
	{
		unbindListeners();
	}

	private void bindListeners()
	{
		final BatchExportSettings settings = getWizard().getModel();
		// Selecting rows stores false and selecting columns stores true, because only the columns
		// button is read.
		final ActionHandler handler = e -> settings.setTransposeOutput(specColsButton.isSelected());
		specRowsButton.setOnAction(handler);
		specColsButton.setOnAction(handler);
		
		transposeListener = (s) -> updateView();
		// The export files and the target are watched as well, since the column limit depends on
		// the file count and the output type.
		settings.addListener(transposeListener, 
				BatchExportSettings.SettingChange.TRANSPOSE_OUTPUT,
				BatchExportSettings.SettingChange.EXPORT_FILES,
				BatchExportSettings.SettingChange.TARGET_FILE);
	}

	private void unbindListeners()
	{
		specRowsButton.setOnAction(null);
		specColsButton.setOnAction(null);
		getWizard().getModel().removeListener(transposeListener);
	}

	private void buildLayout()
	{
		final VBox vbox = new VBox(UiScale.scale(2.0), specRowsButton, specColsButton);
		vbox.setMaxWidth(Region.USE_PREF_SIZE);
		getChildren().add(vbox);
		vbox.setAlignment(Pos.CENTER_LEFT);
		updateView();
	}

	private void updateView()
	{
		final BatchExportSettings settings = getWizard().getModel();
		
		// Update UI widgets that indicate the current model settings.
		final boolean transpose = settings.getTransposeOutput();
		// Selecting one button through the model deselects the other through the toggle group.
		if (transpose) 
		{
			specColsButton.setSelected(true);				
		} 
		else 
		{
			specRowsButton.setSelected(true);
		}
		
		// Determine page validity + status.
		boolean valid = true;
		// The limit is only checked for XLSX targets; other target types pass this check.
		final boolean xlsx = settings.getTargetFile() != null && FileType.XLSX.matchesFile(settings.getTargetFile());
		final int explicitCols = 4;
		final int dynamicCols = settings.getExportFiles().length;
		final int metaInfoRows = BatchExportSettings.CompoundInfoColumn.values().length;
		// Columns are 4 fixed ones, one per export file and one per CompoundInfoColumn value;
		// 16000 export files give 16004 plus that info-column count.
		final int totalCols = explicitCols + dynamicCols + metaInfoRows;
		// An XLSX worksheet holds at most 16384 columns.
		if (xlsx && transpose && totalCols >= 16384) 
		{
			// The >= test also rejects a total of exactly 16384.
			valid = false;
			setStatus(ProfilerMessages.exportPDataWiz5XLSXTooManyColsMsg$, MessageLevel.ERR);
		} 
		else 
		{
			setStatus((StatusMessage)null);
		}
		
		setValid(valid);		
	}
}
