/*
 * Supplies JCAMP FID conversion settings: fixed defaults, values read from preferences under the
 * "converter.import.jcampfid." keys, and a save that writes them back. Unlike the Bruker FID
 * settings, it carries no extra parameters and passes null in their place.
 */
package bratenia.ccma.importer.jcamp;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.converter.base.AbstractImportSettings;

import com.google.common.collect.ImmutableMap;

public class JcampFidSettings extends AbstractImportSettings
{
    private JcampFidSettings()
    {
        super();
    }

    /**
     * Builds the instance on the first call and returns that same object on each later call, typed
     * as the base class.
     */
    public static AbstractImportSettings getInstance()
    {
        if (instance == null)
        {
            instance = new JcampFidSettings();
        }
        return instance;
    }

    @Override
    public ConversionSettings readDefaults()
    {
        // Defaults use the JCAMP FID zero-fill and baseline type constants, with a baseline
        // settings map holding only the "spline.num.bp.windows" entry taken from
        // BaselineCorrector.
        return new ConversionSettings(
            loadCsi(false),
            loadConcentration(false),
            loadPh(false),
            loadPhUncertainty(false),
            ImportPrefs.DEFAULT_JCAMP_FID_ZERO_FILL,
            true,
            false,
            new BaselineConfig(
                BaselineType.fromValue(ImportPrefs.DEFAULT_JCAMP_FID_BCTYPE),
                ImmutableMap.of(
                    "spline.num.bp.windows",
                    BaselineCorrector.cmxNumWindows2)),
            -1.0,
            0,
            false,
            null);
    }

    @Override
    public ConversionSettings readSettings()
    {
        int zeroFill = Prefs.getInt("converter.import.jcampfid.zerofill");
        boolean suppressionFilter = Prefs.getBoolean("converter.import.jcampfid.watersuppression");
        double threshold = Prefs.getDouble("converter.import.jcampfid.linebroadening");
        // Baseline type and its encoded settings are read as a pair from two keys, the same two
        // keys saveSettings writes.
        final BaselineConfig baseline = loadSettingsPair("converter.import.jcampfid.bctype", "converter.import.jcampfid.bcsettings");
        double mhzLimit = Prefs.getDouble("converter.import.jcampfid.shimcorrection");
        boolean autoPhasing = Prefs.getBoolean("converter.import.jcampfid.phasing.auto");
        boolean zeroOnly = Prefs.getBoolean("converter.import.jcampfid.phasing.auto.zeroonly");
        // Extra parameters are passed as null, as in readDefaults.
        return new ConversionSettings(loadCsi(true), loadConcentration(true), loadPh(true), loadPhUncertainty(true), zeroFill, autoPhasing, zeroOnly, baseline, mhzLimit, threshold, suppressionFilter, null);
    }

    @Override
    public void saveSettings(ConversionSettings settings)
    {
        // The base class saves first; the lines below then store the values under the JCAMP FID
        // keys.
        super.saveSettings(settings);

        Prefs.setInt("converter.import.jcampfid.zerofill", settings.getZeroFill());
        Prefs.setBoolean("converter.import.jcampfid.watersuppression", settings.isSmoothed());
        Prefs.setDouble("converter.import.jcampfid.linebroadening", settings.getThreshold());
        Prefs.setValue("converter.import.jcampfid.bctype", settings.getBaseline().getType().getValue());
        String encoded = BaselineCorrector.encodeSettings(settings.getBaseline().getSettings());
        // An empty encoding skips the write, so the baseline settings stored before stay in place.
        if (!encoded.isEmpty())
        {
            Prefs.setValue("converter.import.jcampfid.bcsettings", encoded);
        }
        Prefs.setDouble("converter.import.jcampfid.shimcorrection", settings.getMhzLimit());
        Prefs.setBoolean("converter.import.jcampfid.phasing.auto", settings.isPhaseAdjusted());
        Prefs.setBoolean("converter.import.jcampfid.phasing.auto.zeroonly", settings.isBaselineCorrected());
    }

    /**
     * Set lazily by getInstance and null until its first call.
     */
    private static JcampFidSettings instance;

}
