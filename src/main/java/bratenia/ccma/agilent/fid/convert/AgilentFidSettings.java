/*
 * Supplies and persists conversion settings for the Agilent fid format: built-in defaults, values
 * loaded from the varianfid preference keys, and writing those values back. The phasing mode is
 * spread over the phase-adjusted and zero-order flags of ConversionSettings and two extra
 * parameters. Both readSettings and saveSettings resolve a conflict between auto phasing and VNMR
 * import in favour of the import. Common fields such as the instrument, solution and pH come from
 * the base class loaders.
 */
package bratenia.ccma.agilent.fid.convert;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.base.AbstractImportSettings;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Conversion settings for the Agilent "fid" format.
 */

final class AgilentFidSettings extends AbstractImportSettings {

	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static AgilentFidSettings instance = null;

	/**
	 * Private constructor - use the factory pattern!.
	 */
	private AgilentFidSettings() {
	}

	/**
	 * Instance accessor.
	 * 
	 * @return this singleton.
	 */
	static AbstractImportSettings getInstance() {
		if (instance == null)
			instance = new AgilentFidSettings();
		return instance;
	}

	@Override
	public ConversionSettings readDefaults() {
		final int zeroFill = ImportPrefs.DEFAULT_AGILENT_FID_ZERO_FILL;
		final boolean phaseAdjusted = false, isPhaseOnly = false;
		final ConversionSettings.BaselineType bctype = ConversionSettings.BaselineType
				.fromValue(ImportPrefs.DEFAULT_AGILENT_FID_BCTYPE);
		final ConversionSettings.BaselineConfig bcconfig = new ConversionSettings.BaselineConfig(bctype,
				ImmutableMap.of("spline.num.bp.windows", Integer.valueOf(BaselineCorrector.cmxNumWindows2)));
		final boolean isSmoothed = false;
		final double mhzLimit = -1;
		final double threshold = 0;

		final Map<String, String> extraParams = Maps.newHashMap();
		// The defaults select VNMR import with auto phasing off, so
		// AgilentFidReader.getHeaderEntries accepts them and adds the imported phasing.
		extraParams.put("agilent.fid.data.import.phasing", String.valueOf(true));
		extraParams.put("agilent.fid.data.zerophase.only", String.valueOf(false));
		return new ConversionSettings(loadCsi(false), loadConcentration(false), loadPh(false), loadPhUncertainty(false),
				zeroFill, phaseAdjusted, isPhaseOnly, bcconfig, mhzLimit, threshold, isSmoothed, extraParams);
	}

	@Override
	public ConversionSettings readSettings() {
		final int zeroFill = Prefs.getInt("converter.import.varianfid.zerofill");
		final boolean isSmoothed = Prefs.getBoolean("converter.import.varianfid.watersuppression");
		// The threshold field carries line broadening and mhzLimit carries shim correction,
		// matching the keys that saveSettings writes them to.
		final double threshold = Prefs.getDouble("converter.import.varianfid.linebroadening");
		final ConversionSettings.BaselineConfig bcconfig = loadSettingsPair("converter.import.varianfid.bctype",
				"converter.import.varianfid.bcsettings");
		final double mhzLimit = Prefs.getDouble("converter.import.varianfid.shimcorrection");

		boolean phaseAdjusted = Prefs.getBoolean("converter.import.varianfid.phasing.auto");
		boolean importPhasing = Prefs.getBoolean("converter.import.varianfid.phasing.vnmr");
		boolean isPhaseOnly = Prefs.getBoolean("converter.import.varianfid.phasing.auto.zeroonly");
		// If both stored flags are true, auto phasing is dropped and VNMR import kept, so the
		// returned settings never request both; the zero-order flag is left as stored.
		if (phaseAdjusted && importPhasing) {
			Log.logObject("WARNING: found invalid phasing prefs.");
			phaseAdjusted = false;
			importPhasing = true;
		}

		final Map<String, String> extraParams = Maps.newHashMap();
		extraParams.put("agilent.fid.data.import.phasing", String.valueOf(importPhasing));
		extraParams.put("agilent.fid.data.zerophase.only", String.valueOf(isPhaseOnly));

		return new ConversionSettings(loadCsi(true), loadConcentration(true), loadPh(true), loadPhUncertainty(true),
				zeroFill, phaseAdjusted, isPhaseOnly, bcconfig, mhzLimit, threshold, isSmoothed, extraParams);
	}

	@Override
	public void saveSettings(ConversionSettings settings) {
		super.saveSettings(settings);

		Prefs.setInt("converter.import.varianfid.zerofill", settings.getZeroFill());
		Prefs.setBoolean("converter.import.varianfid.watersuppression", settings.isSmoothed());
		Prefs.setDouble("converter.import.varianfid.linebroadening", settings.getThreshold());
		Prefs.setValue("converter.import.varianfid.bctype", settings.getBaseline().getType().getValue());
		final String bcdict = BaselineCorrector.encodeSettings(settings.getBaseline().getSettings());
		// An empty encoded string leaves any earlier bcsettings value in place.
		if (!bcdict.isEmpty()) {
			Prefs.setValue("converter.import.varianfid.bcsettings", bcdict);
		}
		Prefs.setDouble("converter.import.varianfid.shimcorrection", settings.getMhzLimit());

		boolean autoPhasing = settings.isPhaseAdjusted(); // auto-phase option,
															// NOT vnmr phasing
		final Map<String, String> extraParams = settings.getExtraParams();

		final String vnmrPhString = extraParams.get("agilent.fid.data.import.phasing");
		// A missing import parameter counts as false.
		boolean vnmrPhasing = vnmrPhString == null ? false : Boolean.parseBoolean(vnmrPhString);

		final String phOnlyString = extraParams.get("agilent.fid.data.zerophase.only");
		boolean isPhaseOnly = vnmrPhString == null ? false : Boolean.parseBoolean(phOnlyString);

		// fixup bad pref settings
		if ((autoPhasing && vnmrPhasing) || (isPhaseOnly && vnmrPhasing)) {
			// Example: auto=true with import=true is stored as auto=false, import=true, the same
			// rule readSettings applies when loading.
			Log.logObject("WARNING: fixing invalid phasing prefs!");
			autoPhasing = false;
			vnmrPhasing = true;
		}

		Prefs.setBoolean("converter.import.varianfid.phasing.auto", autoPhasing);
		Prefs.setBoolean("converter.import.varianfid.phasing.vnmr", vnmrPhasing);
		Prefs.setBoolean("converter.import.varianfid.phasing.auto.zeroonly", isPhaseOnly);
	}

}
