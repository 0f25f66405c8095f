package bratenia.ccma.export.pdata.wizard;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.utils.fxthread.FxThread;

import java.util.UUID;

/**
 * Wizard for creating export settings during an export operation.
 */
public class ExportWizard extends Wizard
{

	/* MESSAGES */

	public static final String metadataFileName = ProfilerMessages.exportPDataDMMetadataFileName$ + FileType.CSV.getExtension();

	/* DATA */

	// Whether the export settings are for data matrix export.
	private final boolean dataMatrix;

	/* PUBLIC METHODS */

	/**
	 * Constructs a new export settings editor.
	 * @param window The parent window of this settings editor.
	 * @param dataMatrix Whether the export settings are for data matrix export.
	 */
	public ExportWizard(final ProfilerWindow window, final boolean dataMatrix)
	{
		// Data matrix export starts from its own saved settings, read right away. Batch export
		// starts with defaults and reads its saved settings in getExportSettings.
		super
			(
				dataMatrix ? createDefaultSettings() : new BatchExportSettings(),
				dataMatrix ? ProfilerMessages.exportPDataDMWizardTitle$ : ProfilerMessages.exportPDataWizardTitle$,
				false,
				window.getStage()
			);
		this.dataMatrix = dataMatrix;
		// Steps are added on the FX thread in this order, which is the order the wizard shows
		// them.
		FxThread.runNowOrWait(() ->
		{
			if (dataMatrix)
			{
				addStep(new ChooseFilesStep(window, this));
				addStep(new ChooseCompoundsStep(this));
			}
			else
			{
				addStep(new ChooseFilesStep2(window, this));
				addStep(new ExportOptionsStep(this));
				addStep(new ChooseCompoundsStep(this));
				addStep(new ChooseExtraRowsStep(this));
				addStep(new ChooseColsStep(this));
				addStep(new ChooseLayoutStep(this));
			}
			setLocked(true);
		});
	}
	
	// Launches the export wizard and returns a BatchExportSettings if the user chooses export or null if the user cancels.
	public BatchExportSettings getExportSettings()
	{
		// Loading runs before every show, so each launch starts from the last saved batch
		// settings.
		if (!dataMatrix)
		{
			((BatchExportSettings) getModel()).loadSettings();
		}

		BatchExportSettings result = (BatchExportSettings) super.show();
		if (result != null)
		{
			if (!dataMatrix)
			{
				result.saveSettings();
			}
			else
			{
				// Data matrix export saves only type and compound sets, using the "profiler.dmexp"
				// keys that createDefaultSettings reads.
				Prefs.setValue("profiler.dmexp.type", result.getExportType().getPersistKey());
				Prefs.setValue("profiler.dmexp.cset", ((result.getCompoundSetId() == null) ? "** use hardcoded default **" : result.getCompoundSetId().toString()));
				Prefs.setValue("profiler.dmexp.exccset", ((result.getExcludeCompoundSetId() == null) ? "** use hardcoded default **" : result.getExcludeCompoundSetId().toString()));
			}
		}
		return result;
	}

	/* PRIVATE METHODS */

	// Creates a default set of export settings based on user settings from previous sessions.
	private static BatchExportSettings createDefaultSettings()
	{
		BatchExportSettings result = new BatchExportSettings();

		BatchExportSettings.ExportType type = BatchExportSettings.ExportType.fromPersistKey(Prefs.getString("profiler.dmexp.type"));
		// Data matrix export falls back to uM concentrations, while batch export falls back to mM.
		result.setExportType(type == null ? BatchExportSettings.ExportType.CONCENTRATIONS_UM : type);

		UUID cmpsetId = null;
		UUID excmpsetId = null;
		try
		{
			cmpsetId = UUID.fromString(Prefs.getString("profiler.dmexp.cset"));
		}
		catch (Throwable e)
		{
			// Will use null UUID in case of error.
		}
		result.setCompoundSetId(cmpsetId);
		try
		{
			excmpsetId = UUID.fromString(Prefs.getString("profiler.dmexp.exccset"));
		}
		catch (Throwable e)
		{
			// Will use null UUID in case of error.
		}
		result.setExcludeCompoundSetId(excmpsetId);

		return result;

	}

	@Override
	public WizardModelBase show()
	{
		// Routes the base show through getExportSettings so settings are loaded and saved around
		// the dialog; getExportSettings must therefore call super.show, not show, to avoid endless
		// recursion.
		return getExportSettings();
	}
	
}
