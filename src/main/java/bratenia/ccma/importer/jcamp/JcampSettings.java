/*
 * Supplies conversion settings for plain JCAMP import: defaults, values from the
 * "converter.import.jcamp." preference keys, and a save that writes them back. Zero fill is never
 * stored: readDefaults and readSettings both use the AUTO zero-fill size, and saveSettings does
 * not write the settings' zero-fill value.
 */
package bratenia.ccma.importer.jcamp;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.converter.base.AbstractImportSettings;
import bratenia.ccma.converter.base.BaselineOptionsView;

public class JcampSettings extends AbstractImportSettings
{
    private JcampSettings()
    {
        super();
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards, typed as the
     * base class.
     */
    public static AbstractImportSettings getInstance()
    {
        if (instance == null)
        {
            instance = new JcampSettings();
        }
        return instance;
    }

    @Override
    public ConversionSettings readDefaults()
    {
        // Defaults turn automatic phasing off, unlike the two FID settings, and build the baseline
        // config from the type constant alone, without a settings map.
        return new ConversionSettings(
            loadCsi(false),
            loadConcentration(false),
            loadPh(false),
            loadPhUncertainty(false),
            BaselineOptionsView.ZeroFillSize.AUTO.getSize(),
            false,
            false,
            new BaselineConfig(BaselineType.fromValue(ImportPrefs.DEFAULT_JCAMP_BCTYPE)),
            -1.0,
            0,
            false,
            null);
    }

    @Override
    public ConversionSettings readSettings()
    {
        boolean suppressionFilter = Prefs.getBoolean("converter.import.jcamp.watersuppression");
        double threshold = Prefs.getDouble("converter.import.jcamp.linebroadening");
        // Baseline type and its encoded settings are read as a pair from the two keys that
        // saveSettings writes.
        final BaselineConfig baseline = loadSettingsPair("converter.import.jcamp.bctype", "converter.import.jcamp.bcsettings");
        double mhzLimit = Prefs.getDouble("converter.import.jcamp.shimcorrection");
        boolean autoPhasing = Prefs.getBoolean("converter.import.jcamp.phasing.auto");
        boolean autoPhasingZeroOnly = Prefs.getBoolean("converter.import.jcamp.phasing.auto.onlyzero");
        return new ConversionSettings(loadCsi(true), loadConcentration(true), loadPh(true), loadPhUncertainty(true), BaselineOptionsView.ZeroFillSize.AUTO.getSize(), autoPhasing, autoPhasingZeroOnly, baseline, mhzLimit, threshold, suppressionFilter, null);
    }

    @Override
    public void saveSettings(ConversionSettings settings)
    {
        // The base class saves first; the lines below then store the values under the JCAMP keys.
        super.saveSettings(settings);

        Prefs.setBoolean("converter.import.jcamp.watersuppression", settings.isSmoothed());
        Prefs.setDouble("converter.import.jcamp.linebroadening", settings.getThreshold());
        Prefs.setValue("converter.import.jcamp.bctype", settings.getBaseline().getType().getValue());
        String encoded = BaselineCorrector.encodeSettings(settings.getBaseline().getSettings());
        // An empty encoding skips the write, so the baseline settings stored before stay in place.
        if (!encoded.isEmpty())
        {
            Prefs.setValue("converter.import.jcamp.bcsettings", encoded);
        }
        Prefs.setDouble("converter.import.jcamp.shimcorrection", settings.getMhzLimit());
        Prefs.setBoolean("converter.import.jcamp.phasing.auto", settings.isPhaseAdjusted());
        Prefs.setBoolean("converter.import.jcamp.phasing.auto.onlyzero", settings.isBaselineCorrected());
    }

    /**
     * Set lazily by getInstance and null until its first call.
     */
    private static JcampSettings instance;

}
