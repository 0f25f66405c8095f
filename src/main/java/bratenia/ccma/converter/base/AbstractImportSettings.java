/*
 * Loads import preferences for a conversion: the reference CSI, the solution concentration, the pH
 * and the pH uncertainty. Each loader either reads a saved value from Prefs or returns a built-in
 * default, depending on its useSaved flag. saveSettings writes those four values back under the
 * same keys. readSettings and readDefaults are the entry points a subclass must supply, because
 * here they only throw. loadSettingsPair builds a baseline configuration from two caller-named
 * string preferences.
 */
package bratenia.ccma.converter.base;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ImportPrefs;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.analysis.peaks.BaselineCorrector;

import java.util.Map;

public abstract class AbstractImportSettings {

    //----------------------------------------------------------------------------------------------

    protected AbstractImportSettings() {
    }

    //----------------------------------------------------------------------------------------------

    protected RefCsi loadCsi(boolean useSaved) {
        // With useSaved false, Prefs is never read and ImportPrefs.DEFAULT_CSI is used directly.
        final int code = useSaved ? Prefs.getInt("converter.import.csi") : ImportPrefs.DEFAULT_CSI;
        RefCsi it = RefCsiFactory.fromCode(code);
        // A null here can only come from a saved code, because the default code is tried again
        // below.
        if (it == null) {
            // Unknown saved code: fall back to the default CSI
            it = RefCsiFactory.fromCode(ImportPrefs.DEFAULT_CSI);
            assert it != null;
        }
        return it;
    }

    protected Concentration loadConcentration(boolean useSaved) {
        // The default is 0.5 mmol. A saved value is the plain number saveSettings wrote from
        // getSolution().getValue(), and it is read back as mmol.
        return Concentration.ofMmol(useSaved ? Prefs.getDouble("converter.import.csi.concentration") : 0.5);
    }

    protected PhValue loadPh(boolean useSaved) {
        // -999.0 marks an unset pH; values outside the valid range yield null
        final double rawPh = useSaved ? Prefs.getDouble("converter.import.ph") : -999.0;
        // saveSettings stores a null pH as -999.0, so a cleared pH comes back through this same
        // range check. A rawPh of 7.0 becomes a PhValue only if PhValue.RANGE contains 7.0.
        return PhValue.RANGE.contains(rawPh) ? new PhValue(rawPh) : null;
    }

    protected double loadPhUncertainty(boolean useSaved) {
        // The default uncertainty is 0.5 when saved values are not used.
        return useSaved ? Prefs.getDouble("converter.import.ph.uncertainty") : 0.5;
    }

    protected ConversionSettings.BaselineConfig loadSettingsPair(String typePrefsKey, String settingsPrefsKey) {
        // The type is resolved first because parseSettings needs it to read the settings string.
        // saveSettings does not write these two keys.
        final ConversionSettings.BaselineType type =
                ConversionSettings.BaselineType.fromValue(Prefs.getString(typePrefsKey));
        final Map<String, Object> parsedSettings = BaselineCorrector.parseSettings(type,
                                                                              Prefs.getString(settingsPrefsKey));
        return new ConversionSettings.BaselineConfig(type, parsedSettings);
    }

    //----------------------------------------------------------------------------------------------

    public ConversionSettings readSettings() {
        // Throws UnsupportedOperationException unless a subclass overrides it.
        throw new UnsupportedOperationException();
    }

    //----------------------------------------------------------------------------------------------

    public ConversionSettings readDefaults() {
        // ConverterDialogPane calls this on every state refresh and on reset, so a subclass used
        // there must override it.
        throw new UnsupportedOperationException();
    }

    //----------------------------------------------------------------------------------------------

    public void saveSettings(ConversionSettings preferences) {
        // A null argument is rejected before any key is written, so nothing is partly saved.
        if (preferences == null) {
            throw new IllegalArgumentException();
        }
        // Writes the four keys that the load methods read when useSaved is true.
        Prefs.setInt("converter.import.csi", RefCsiFactory.codeOf(preferences.getInstrument()));
        Prefs.setDouble("converter.import.csi.concentration", preferences.getSolution().getValue());
        final PhValue ph = preferences.getPhValue();
        // A null pH is stored as -999.0, the same value loadPh uses when saved values are not
        // used.
        Prefs.setDouble("converter.import.ph", ph == null ? -999.0 : ph.getValue());
        Prefs.setDouble("converter.import.ph.uncertainty", preferences.getPhTolerance());
    }

    //----------------------------------------------------------------------------------------------

}
