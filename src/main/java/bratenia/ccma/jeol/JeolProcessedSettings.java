/*
 * Supplies the conversion settings used when importing processed JEOL spectra, either as built-in
 * defaults or as the values last stored in preferences, and writes changed settings back. It
 * shares one lazily created instance and follows the same read-defaults, read-stored and save
 * pattern as the FID settings, using "converter.import.jeolprocessed.*" keys. Zero fill is not a
 * preference here: both read methods use the AUTO size, and saveSettings stores no zero-fill
 * value.
 */
package bratenia.ccma.jeol;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.converter.base.AbstractImportSettings;
import bratenia.ccma.converter.base.BaselineOptionsView.ZeroFillSize;

/**
 * Provides default and last used settings for importing processed JEOL spectra.
 */
public class JeolProcessedSettings
    extends AbstractImportSettings
{
    /**
     * Created on first use by getInstance and reused by every later call.
     */
    private static JeolProcessedSettings instance = null;

    public static AbstractImportSettings getInstance()
    {
        if( instance == null )
        {
            instance = new JeolProcessedSettings();
        }
        return instance;
    }

    private JeolProcessedSettings()
    {
        // Do nothing
    }

    @Override
    public ConversionSettings readDefaults()
    {
        // The AUTO zero-fill size is used for defaults and for stored settings alike.
        int zeroFillSize = ZeroFillSize.AUTO.getSize();
        boolean useWaterSuppression = false;
        double smoothWidth = 0.0;
        BaselineType baselineCorrectionType = BaselineType.fromValue( ImportPrefs.DEFAULT_JEOL_PROC_BCTYPE );
        // This baseline config carries only its type, with no extra corrector settings, unlike the
        // FID default, which adds a spline window count.
        BaselineConfig baselineCorrection = new BaselineConfig( baselineCorrectionType );
        // The defaults use a limit of -1.0 and leave automatic phasing off.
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
        // Each stored value is read from its own key. The baseline type and encoded settings come
        // back together through loadSettingsPair.
        boolean useWaterSuppression = Prefs.getBoolean( "converter.import.jeolprocessed.watersuppression" );
        double smoothWidth = Prefs.getDouble( "converter.import.jeolprocessed.linebroadening" );

        BaselineConfig baselineCorrection = loadSettingsPair( "converter.import.jeolprocessed.bctype",
                                                              "converter.import.jeolprocessed.bcsettings" );
        double mhzLimit = Prefs.getDouble( "converter.import.jeolprocessed.shimcorrection" );
        boolean adjustPhase = Prefs.getBoolean( "converter.import.jeolprocessed.phasing.auto" );
        boolean zeroOrderPhaseOnly = Prefs.getBoolean( "converter.import.jeolprocessed.phasing.auto.zeroonly" );

        // Passing true, instead of false as readDefaults does, tells the inherited loaders to
        // return stored values.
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
        // The superclass call stores the shared values that the inherited loaders read back.
        super.saveSettings( settings );
        Prefs.setBoolean( "converter.import.jeolprocessed.watersuppression",
                          settings.isSmoothed() );
        Prefs.setDouble( "converter.import.jeolprocessed.linebroadening",
                         settings.getThreshold() );
        Prefs.setValue( "converter.import.jeolprocessed.bctype",
                        settings.getBaseline().getType().getValue() );
        String baselineCorrectorSettings =
            BaselineCorrector.encodeSettings( settings.getBaseline().getSettings() );
        // When the encoded string is empty, the key is left untouched, so any earlier stored
        // baseline settings string remains in place.
        if( !baselineCorrectorSettings.isEmpty() )
        {
            Prefs.setValue( "converter.import.jeolprocessed.bcsettings",
                            baselineCorrectorSettings );
        }
        Prefs.setDouble( "converter.import.jeolprocessed.shimcorrection",
                         settings.getMhzLimit() );
        Prefs.setBoolean( "converter.import.jeolprocessed.phasing.auto",
                          settings.isPhaseAdjusted() );
        // The keys written here match those read by readSettings, so a save followed by a read
        // round-trips every stored field.
        Prefs.setBoolean( "converter.import.jeolprocessed.phasing.auto.zeroonly",
                          settings.isBaselineCorrected() );
    }
}
