package bratenia.ccma.conversion;

import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.log.Log;

import java.util.Map;

/**
 * Reads persistent baseline correction preferences.
 */
public class BaselinePrefs
{
   /**
    * Set to true, every Log.logIfFalse call in this class is passed true, so these trace messages
    * are not logged.
    */
   private static boolean loggingEnabled = true;

   /**
    * Gets the most recently-used baseline correction settings (not the chosen settings) from the current user's
    * preferences.
    *
    * @return the baseline correction settings, including the last used break points
    */
   public static Map<String, Object> getBaselineSettingsFromPrefs()
   {
      // get the BC (Baseline Correction) settings from preferences
      Map<String, Object> settings = BaselineCorrector.parseSettings(
         BaselineType.fromValue(Prefs.getString("processor.baseline.correction.bctype")),
         Prefs.getString("processor.baseline.correction.bcsettings"));
      Log.logIfFalse(loggingEnabled, "in getBCSettingsFromPrefs:");
      Log.logIfFalse(loggingEnabled, "prevBCsettings use regional:" + settings.get("useRegionalBaseLine"));
      Log.logIfFalse(loggingEnabled, "prevBCsettings smoothness settings:" + settings.get("regionalSettings"));
      // get the break point string from preferences
      String prevBCBPString = Prefs.getString("platform.baseline.correction.lastused.breakpoints");
      // This counts the colon-separated pieces of the stored string. An empty string still splits
      // into one piece, so the count is never zero.
      Log.logIfFalse(loggingEnabled, "prevBcBPString number of bp= " + prevBCBPString.split(":").length);
      // The stored break points ride along in the same map under "breakPointsString", next to the
      // parsed type-specific settings.
      settings.put("breakPointsString", prevBCBPString);
      return settings;
   }

   /**
    * @return the baseline configuration from the preferences, flagged to use the custom break points
    */
   public static BaselineConfig getCustomBaselineSettings()
   {
      // The type is read from the same preference key that getBaselineSettingsFromPrefs parses, so
      // the type and the settings agree. An unknown value falls back to NONE.
      BaselineType type = BaselineType.fromValue(Prefs.getString("processor.baseline.correction.bctype"));
      Map<String, Object> settings = getBaselineSettingsFromPrefs();
      // This overrides whatever the parsed settings held, so the config always asks for the stored
      // custom break points. BaselineConfig only fills in a default for this key when it is
      // absent.
      settings.put("useCustomBPKey", true);
      return new BaselineConfig(type, settings);
   }

}
