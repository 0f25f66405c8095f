/*
 * Supplies Bruker FID conversion settings from fixed defaults, from stored preferences under the
 * "converter.import.brukerfid." keys, and through a save that writes a ConversionSettings back to
 * those keys. The reverse flag is stored as a preference boolean but travels inside the settings
 * as the extra parameter "bruker.fid.data.import.reverse", so reading turns the boolean into text
 * and saving parses it back.
 */
package bratenia.ccma.importer.brukerfid;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.converter.base.AbstractImportSettings;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

class BrukerFidSettings extends AbstractImportSettings
{
    private BrukerFidSettings()
    {
        super();
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the options
     * pane gets its settings through here.
     */
    static BrukerFidSettings getInstance()
    {
        if (instance == null)
        {
            instance = new BrukerFidSettings();
        }
        return instance;
    }

    @Override
    public ConversionSettings readDefaults()
    {
        // A new map is built on each call, holding reverse as "false", the same state the importer
        // uses when the key is absent.
        final Map<String, String> extraParams = Maps.newHashMap();
        extraParams.put("bruker.fid.data.import.reverse", String.valueOf(false));
        return new ConversionSettings(
            loadCsi(false),
            loadConcentration(false),
            loadPh(false),
            loadPhUncertainty(false),
            ImportPrefs.DEFAULT_BRUKER_FID_ZERO_FILL,
            true,
            false,
            new BaselineConfig(
                BaselineType.fromValue(ImportPrefs.DEFAULT_BRUKER_FID_BCTYPE),
                ImmutableMap.of(
                    "spline.num.bp.windows",
                    BaselineCorrector.cmxNumWindows2)),
            -1.0,
            0,
            false,
            extraParams);
    }

    @Override
    public ConversionSettings readSettings()
    {
        // Each value comes from its own preference key; the CSI, concentration and pH values are
        // loaded by the base class with true here, against false in readDefaults.
        int zeroFill = Prefs.getInt("converter.import.brukerfid.zerofill");
        boolean suppressionFilter = Prefs.getBoolean("converter.import.brukerfid.watersuppression");
        double threshold = Prefs.getDouble("converter.import.brukerfid.linebroadening");
        final BaselineConfig baseline = loadSettingsPair("converter.import.brukerfid.bctype", "converter.import.brukerfid.bcsettings");
        double mhzLimit = Prefs.getDouble("converter.import.brukerfid.shimcorrection");
        boolean autoPhasing = Prefs.getBoolean("converter.import.brukerfid.phasing.auto");
        boolean zeroOnly = Prefs.getBoolean("converter.import.brukerfid.phasing.auto.onlyzeroorder");
        boolean reverse = Prefs.getBoolean("converter.import.brukerfid.reverse");
        final Map<String, String> extraParams = Maps.newHashMap();
        // Stored as the text "true" or "false", which the importer and the options pane parse back
        // with Boolean.valueOf.
        extraParams.put("bruker.fid.data.import.reverse", String.valueOf(reverse));
        return new ConversionSettings(
            loadCsi(true),
            loadConcentration(true),
            loadPh(true),
            loadPhUncertainty(true),
            zeroFill,
            autoPhasing,
            zeroOnly,
            baseline,
            mhzLimit,
            threshold,
            suppressionFilter,
            extraParams);
    }

    @Override
    public void saveSettings(ConversionSettings settings)
    {
        // The base class saves first; the lines below then store the values under the Bruker FID
        // keys.
        super.saveSettings(settings);

        Prefs.setInt("converter.import.brukerfid.zerofill", settings.getZeroFill());
        Prefs.setBoolean("converter.import.brukerfid.watersuppression", settings.isSmoothed());
        Prefs.setDouble("converter.import.brukerfid.linebroadening", settings.getThreshold());
        Prefs.setValue("converter.import.brukerfid.bctype", settings.getBaseline().getType().getValue());
        String encoded = BaselineCorrector.encodeSettings(settings.getBaseline().getSettings());
        // An empty encoding skips the write, so the baseline settings stored before stay in place.
        if (!encoded.isEmpty())
        {
            Prefs.setValue("converter.import.brukerfid.bcsettings", encoded);
        }
        Prefs.setDouble("converter.import.brukerfid.shimcorrection", settings.getMhzLimit());
        Prefs.setBoolean("converter.import.brukerfid.phasing.auto", settings.isPhaseAdjusted());
        Prefs.setBoolean("converter.import.brukerfid.phasing.auto.onlyzeroorder", settings.isBaselineCorrected());
        final String reverse = settings.getExtraParams().get("bruker.fid.data.import.reverse");
        // A missing reverse parameter is saved as false; otherwise "true" in any letter case gives
        // true and any other text false, as Boolean.parseBoolean works.
        Prefs.setBoolean("converter.import.brukerfid.reverse", reverse == null ? false : Boolean.parseBoolean(reverse));
    }

    /**
     * Set lazily by getInstance and null until its first call.
     */
    private static BrukerFidSettings instance;

}
