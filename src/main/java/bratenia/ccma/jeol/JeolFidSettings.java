/*
 * Supplies the conversion settings used when importing JEOL FID files, either as built-in defaults
 * or as the values last stored in preferences, and writes changed settings back. A single shared
 * instance is handed out as an AbstractImportSettings. readDefaults and readSettings build the
 * same ConversionSettings shape. The first uses constants and passes false to the inherited
 * loaders, while the second reads "converter.import.jeolfid.*" keys and passes true. saveSettings
 * first lets the base class store its part, then writes to the keys that readSettings reads.
 */
package bratenia.ccma.jeol;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.converter.base.AbstractImportSettings;

import com.google.common.collect.ImmutableMap;

/**
 * Provides default and last used settings for importing JEOL FIDs.
 */
public class JeolFidSettings
    extends AbstractImportSettings
{
    /**
     * Created on first use by getInstance and reused by every later call.
     */
    private static JeolFidSettings instance = null;

    /**
     * Returns the base type, so callers reach the FID-specific behaviour only through the
     * overridden read and save methods.
     */
    public static AbstractImportSettings getInstance()
    {
        if( instance == null )
        {
            instance = new JeolFidSettings();
        }
        return instance;
    }

    private JeolFidSettings()
    {
        // Do nothing
    }

    @Override
    public ConversionSettings readDefaults()
    {
        // Unlike the processed and Mnova importers, the FID default zero fill comes from an
        // ImportPrefs constant rather than the AUTO size.
        int zeroFillSize = ImportPrefs.DEFAULT_JEOL_FID_ZERO_FILL;
        boolean useWaterSuppression = false;
        double smoothWidth = 0.0;
        BaselineType baselineCorrectionType = BaselineType.fromValue( ImportPrefs.DEFAULT_JEOL_FID_BCTYPE );
        // The default baseline config carries one setting, the spline window count taken from
        // BaselineCorrector, alongside the type decoded from the preference constant.
        BaselineConfig baselineCorrection = new BaselineConfig( baselineCorrectionType,
                                                                ImmutableMap.of( "spline.num.bp.windows",
                                                                                 BaselineCorrector.cmxNumWindows ) );
        // A limit of -1.0 is used as the default here, and automatic phasing is on by default with
        // zero-order-only phasing off.
        double mhzLimit = -1.0;
        boolean adjustPhase = true;
        boolean zeroOrderPhaseOnly = false;

        // The final null argument and the order of the arguments must match the ConversionSettings
        // constructor exactly, because several neighbouring parameters share the same type and a
        // swap would still compile.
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
        // Each value is read from its own preference key. The baseline type and its encoded
        // settings are read together as a pair by the inherited loadSettingsPair.
        int zeroFillSize = Prefs.getInt( "converter.import.jeolfid.zerofill" );
        boolean useWaterSuppression = Prefs.getBoolean( "converter.import.jeolfid.watersuppression" );
        double smoothWidth = Prefs.getDouble( "converter.import.jeolfid.linebroadening" );

        BaselineConfig baselineCorrection = loadSettingsPair( "converter.import.jeolfid.bctype",
                                                              "converter.import.jeolfid.bcsettings" );
        double mhzLimit = Prefs.getDouble( "converter.import.jeolfid.shimcorrection" );
        boolean adjustPhase = Prefs.getBoolean( "converter.import.jeolfid.phasing.auto" );
        boolean zeroOrderPhaseOnly = Prefs.getBoolean( "converter.import.jeolfid.phasing.auto.zeroonly" );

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
        // The superclass call comes first so that the shared settings read by loadCsi,
        // loadConcentration, loadPh and loadPhUncertainty are stored along with the FID-specific
        // keys below.
        super.saveSettings( settings );
        Prefs.setInt( "converter.import.jeolfid.zerofill",
                      settings.getZeroFill() );
        Prefs.setBoolean( "converter.import.jeolfid.watersuppression",
                          settings.isSmoothed() );
        Prefs.setDouble( "converter.import.jeolfid.linebroadening",
                         settings.getThreshold() );
        Prefs.setValue( "converter.import.jeolfid.bctype",
                        settings.getBaseline().getType().getValue() );
        String baselineCorrectorSettings =
            BaselineCorrector.encodeSettings( settings.getBaseline().getSettings() );
        // An empty encoding does not overwrite the key, so an earlier stored baseline settings
        // string stays in place and loadSettingsPair will see it next time.
        if( !baselineCorrectorSettings.isEmpty() )
        {
            Prefs.setValue( "converter.import.jeolfid.bcsettings",
                            baselineCorrectorSettings );
        }
        Prefs.setDouble( "converter.import.jeolfid.shimcorrection",
                         settings.getMhzLimit() );
        Prefs.setBoolean( "converter.import.jeolfid.phasing.auto",
                          settings.isPhaseAdjusted() );
        Prefs.setBoolean( "converter.import.jeolfid.phasing.auto.zeroonly",
                          settings.isBaselineCorrected() );
    }
}
