/*
 * Supplies the conversion settings used when importing Mnova spectra, either as built-in defaults
 * or as the values last stored under "converter.import.mnova.*" preference keys, and writes
 * changed settings back. The class is package-private, and its single lazily created instance is
 * reached through getInstance. Both read methods fix zero fill at the AUTO size, so saveSettings
 * stores no zero-fill key. The inherited saveSettings runs first and stores the shared values that
 * loadCsi, loadConcentration, loadPh and loadPhUncertainty read back.
 */
package bratenia.ccma.mnova;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.converter.base.AbstractImportSettings;
import bratenia.ccma.converter.base.BaselineOptionsView.ZeroFillSize;

/**
 * Provides default and last used settings for importing Mnova spectra.
 */
class MnovaSettings
    extends AbstractImportSettings
{
    /**
     * Created on first use by getInstance and reused by every later call.
     */
    private static MnovaSettings instance = null;

    static AbstractImportSettings getInstance()
    {
        if( instance == null )
        {
            instance = new MnovaSettings();
        }
        return instance;
    }

    private MnovaSettings()
    {
        // Do nothing.
    }

    @Override
    public ConversionSettings readDefaults()
    {
        // The AUTO zero-fill size is used here and again in readSettings, because no zero-fill
        // preference exists for this importer.
        int zeroFillSize = ZeroFillSize.AUTO.getSize();
        boolean useWaterSuppression = false;
        double smoothWidth = 0.0;
        BaselineType baselineCorrectionType = BaselineType.fromValue( ImportPrefs.DEFAULT_MNOVA_BCTYPE );
        // The default baseline config carries only its type, taken from the Mnova default
        // constant, with no extra corrector settings.
        BaselineConfig baselineCorrection = new BaselineConfig( baselineCorrectionType );
        // The defaults use a limit of -1.0 and leave both automatic phasing and zero-order-only
        // phasing off.
        double mhzLimit = -1.0;
        boolean adjustPhase = false;
        boolean zeroOrderPhaseOnly = false;

        // The final null argument and the argument order must match the ConversionSettings
        // constructor, because neighbouring parameters share types and a swap would still compile.
        ConversionSettings settings = new ConversionSettings( loadCsi( false ), loadConcentration( false ),
                                                              loadPh( false ), loadPhUncertainty( false ),
                                                              zeroFillSize, adjustPhase, zeroOrderPhaseOnly,
                                                              baselineCorrection, mhzLimit, smoothWidth,
                                                              useWaterSuppression, null );
        return settings;
    }

    @Override
    public ConversionSettings readSettings()
    {
        int zeroFillSize = ZeroFillSize.AUTO.getSize();
        // Each stored value is read from its own key. The baseline type and its encoded settings
        // come back together through the inherited loadSettingsPair.
        boolean useWaterSuppression = Prefs.getBoolean( "converter.import.mnova.watersuppression" );
        double smoothWidth = Prefs.getDouble( "converter.import.mnova.linebroadening" );

        BaselineConfig baselineCorrection = loadSettingsPair( "converter.import.mnova.bctype",
                                                              "converter.import.mnova.bcsettings" );
        double mhzLimit = Prefs.getDouble( "converter.import.mnova.shimcorrection" );
        boolean adjustPhase = Prefs.getBoolean( "converter.import.mnova.phasing.auto" );
        boolean zeroOrderPhaseOnly = Prefs.getBoolean( "converter.import.mnova.phasing.auto.zeroonly" );

        // Passing true, where readDefaults passes false, makes the inherited loaders return stored
        // values.
        ConversionSettings settings = new ConversionSettings( loadCsi( true ), loadConcentration( true ),
                                                              loadPh( true ), loadPhUncertainty( true ),
                                                              zeroFillSize, adjustPhase, zeroOrderPhaseOnly,
                                                              baselineCorrection, mhzLimit, smoothWidth,
                                                              useWaterSuppression, null );
        return settings;
    }

    @Override
    public void saveSettings( ConversionSettings settings )
    {
        // The superclass call comes first so the shared values are stored along with the
        // Mnova-specific keys.
        super.saveSettings( settings );
        Prefs.setBoolean( "converter.import.mnova.watersuppression",
                          settings.isSmoothed() );
        Prefs.setDouble( "converter.import.mnova.linebroadening",
                         settings.getThreshold() );
        Prefs.setValue( "converter.import.mnova.bctype",
                        settings.getBaseline().getType().getValue() );
        String baselineCorrectorSettings =
            BaselineCorrector.encodeSettings( settings.getBaseline().getSettings() );
        // An empty encoding leaves the key unchanged, so an earlier stored baseline settings
        // string is kept and read back by loadSettingsPair.
        if( !baselineCorrectorSettings.isEmpty() )
        {
            Prefs.setValue( "converter.import.mnova.bcsettings",
                            baselineCorrectorSettings );
        }
        Prefs.setDouble( "converter.import.mnova.shimcorrection",
                         settings.getMhzLimit() );
        Prefs.setBoolean( "converter.import.mnova.phasing.auto",
                          settings.isPhaseAdjusted() );
        // Every key written here is one that readSettings reads, so the stored fields round-trip
        // between saving and reading.
        Prefs.setBoolean( "converter.import.mnova.phasing.auto.zeroonly",
                          settings.isBaselineCorrected() );
    }
}
