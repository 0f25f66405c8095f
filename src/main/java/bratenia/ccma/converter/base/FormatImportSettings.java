package bratenia.ccma.converter.base;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;

/**
 * Default and last used settings of a format that has no settings of its own, stored under
 * "converter.import.KEY.*". FID formats default to CMX spline baseline and auto-phasing and keep a
 * zero-fill preference; processed formats default to no baseline correction and always use AUTO
 * zero-fill.
 */
public class FormatImportSettings extends AbstractImportSettings
{
    /**
     * @param key  The format's preference key, e.g. "bruker1r".
     * @param fid  Whether the format holds raw (time domain) data.
     */
    public FormatImportSettings(final String key, final boolean fid)
    {
        this.prefix = "converter.import." + key + ".";
        this.fid = fid;
    }

    @Override
    public ConversionSettings readDefaults()
    {
        final BaselineType type = fid ? BaselineType.CMX_SPLINE : BaselineType.NONE;
        return new ConversionSettings(loadCsi(false), loadConcentration(false), loadPh(false), loadPhUncertainty(false),
                                      BaselineOptionsView.ZeroFillSize.AUTO.getSize(), fid, false,
                                      new BaselineConfig(type), -1.0, 0.0, false, null);
    }

    @Override
    public ConversionSettings readSettings()
    {
        final int zeroFill = fid ? Prefs.getInt(prefix + "zerofill") : BaselineOptionsView.ZeroFillSize.AUTO.getSize();
        final boolean smoothed = Prefs.getBoolean(prefix + "watersuppression");
        final double threshold = Prefs.getDouble(prefix + "linebroadening");
        final BaselineConfig baseline = loadSettingsPair(prefix + "bctype", prefix + "bcsettings");
        final double mhzLimit = Prefs.getDouble(prefix + "shimcorrection");
        final boolean autoPhasing = Prefs.getBoolean(prefix + "phasing.auto");
        final boolean zeroOnly = Prefs.getBoolean(zeroOnlyKey());
        return new ConversionSettings(loadCsi(true), loadConcentration(true), loadPh(true), loadPhUncertainty(true),
                                      zeroFill, autoPhasing, zeroOnly, baseline, mhzLimit, threshold, smoothed, null);
    }

    @Override
    public void saveSettings(final ConversionSettings settings)
    {
        super.saveSettings(settings);
        if (fid)
        {
            Prefs.setInt(prefix + "zerofill", settings.getZeroFill());
        }
        Prefs.setBoolean(prefix + "watersuppression", settings.isSmoothed());
        Prefs.setDouble(prefix + "linebroadening", settings.getThreshold());
        Prefs.setValue(prefix + "bctype", settings.getBaseline().getType().getValue());
        final String encoded = BaselineCorrector.encodeSettings(settings.getBaseline().getSettings());
        if (!encoded.isEmpty())
        {
            Prefs.setValue(prefix + "bcsettings", encoded);
        }
        Prefs.setDouble(prefix + "shimcorrection", settings.getMhzLimit());
        Prefs.setBoolean(prefix + "phasing.auto", settings.isPhaseAdjusted());
        Prefs.setBoolean(zeroOnlyKey(), settings.isBaselineCorrected());
    }

    /** The zero-order-only phasing preference: ImportPrefs names it "onlyzeroorder" for Bruker 1r and "zeroonly" for NMRPipe. */
    private String zeroOnlyKey()
    {
        final String onlyZeroOrder = prefix + "phasing.auto.onlyzeroorder";
        return Prefs.isDeclared(onlyZeroOrder) ? onlyZeroOrder : prefix + "phasing.auto.zeroonly";
    }

    /** Whether the format holds raw (time domain) data. */
    public boolean isFid()
    {
        return fid;
    }

    private final String prefix;
    private final boolean fid;
}
