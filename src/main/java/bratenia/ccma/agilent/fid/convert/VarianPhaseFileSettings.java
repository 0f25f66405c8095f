/*
 * Supplies and persists conversion settings for the Varian phase file format under the
 * varianphasefile preference keys. Unlike the fid settings it carries no extra parameters, and
 * zero fill is always the AUTO size, never read from or written to preferences. readSettings and
 * saveSettings must use identical key strings for a value to round-trip.
 */
package bratenia.ccma.agilent.fid.convert;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.base.AbstractImportSettings;
import bratenia.ccma.converter.base.BaselineOptionsView;

/**
 * Conversion settings for the Varian phase file format.
 */
public class VarianPhaseFileSettings extends AbstractImportSettings {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static VarianPhaseFileSettings instance = null;

	/**
	 * Private constructor.
	 */
	private VarianPhaseFileSettings() {
	}

	/**
	 * Instance accessor.
	 * 
	 * @return this singleton.
	 */
	public static AbstractImportSettings getInstance() {
		if (instance == null)
			instance = new VarianPhaseFileSettings();
		return instance;
	}

	@Override
	public ConversionSettings readDefaults() {
		final double threshold = 0;
		final boolean phaseAdjusted = false, isPhaseOnly = false;
		final ConversionSettings.BaselineType bctype = ConversionSettings.BaselineType
				.fromValue(ImportPrefs.DEFAULT_AGILENT_PF_BCTYPE);
		// The baseline config is built from the type alone, with no settings map.
		final ConversionSettings.BaselineConfig bcconfig = new ConversionSettings.BaselineConfig(bctype);
		// As in readSettings, mhzLimit holds the shim correction and threshold the line
		// broadening; -1 and 0 are their defaults.
		final double mhzLimit = -1;
		final int zeroFill = BaselineOptionsView.ZeroFillSize.AUTO.getSize();

		// This format has no extra parameters, so null is passed in their place.
		return new ConversionSettings(loadCsi(false), loadConcentration(false), loadPh(false), loadPhUncertainty(false),
				zeroFill, phaseAdjusted, isPhaseOnly, bcconfig, mhzLimit, threshold, false, null);
	}

	@Override
	public ConversionSettings readSettings() {

		final boolean isSmoothed = Prefs.getBoolean("converter.import.varianphasefile.watersuppression");
		final double threshold = Prefs.getDouble("converter.import.varianphasefile.linebroadening");
		final ConversionSettings.BaselineConfig bcconfig = loadSettingsPair("converter.import.varianphasefile.bctype",
				"converter.import.varianphasefile.bcsettings");
		final double mhzLimit = Prefs.getDouble("converter.import.varianphasefile.shimcorrection");
		final boolean phaseAdjusted = Prefs.getBoolean("converter.import.varianphasefile.phasing.auto");
		// This key must stay spelled the same here and in saveSettings, which writes it.
		final boolean isPhaseOnly = Prefs.getBoolean("converter.import.varianphasefile.phasing.auto.zeroony");

		// Zero fill is fixed at AUTO rather than loaded, which is why saveSettings does not store
		// it.
		final int zeroFill = BaselineOptionsView.ZeroFillSize.AUTO.getSize();

		return new ConversionSettings(loadCsi(true), loadConcentration(true), loadPh(true), loadPhUncertainty(true),
				zeroFill, phaseAdjusted, isPhaseOnly, bcconfig, mhzLimit, threshold, isSmoothed, null);
	}

	@Override
	public void saveSettings(ConversionSettings settings) {
		// The base class saves its own fields first; only format-specific keys follow.
		super.saveSettings(settings);

		Prefs.setBoolean("converter.import.varianphasefile.watersuppression", settings.isSmoothed());
		Prefs.setDouble("converter.import.varianphasefile.linebroadening", settings.getThreshold());
		Prefs.setValue("converter.import.varianphasefile.bctype", settings.getBaseline().getType().getValue());
		final String bcdict = BaselineCorrector.encodeSettings(settings.getBaseline().getSettings());
		// An empty encoded string leaves any earlier bcsettings value in place.
		if (!bcdict.isEmpty()) {
			Prefs.setValue("converter.import.varianphasefile.bcsettings", bcdict);
		}
		Prefs.setDouble("converter.import.varianphasefile.shimcorrection", settings.getMhzLimit());
		Prefs.setBoolean("converter.import.varianphasefile.phasing.auto", settings.isPhaseAdjusted());
		Prefs.setBoolean("converter.import.varianphasefile.phasing.auto.zeroony", settings.isBaselineCorrected());
	}

}
