package bratenia.ccma.application.prefs;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.preferences.PlatformPrefs;
import bratenia.ccma.prefman.PreferencesManager;
import javafx.scene.control.CheckBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Preferences: a value changed, saved to the profile's preferences file and loaded again; the layers'
 * precedence and the refusal of unknown keys and wrong types. Prefs.load may run only once per JVM (the
 * program's start does it), so the save/load round trip goes through the user layer that Prefs.save and
 * Prefs.load drive. The Preferences Manager's initial-zoom check boxes tell of the range beside them.
 */
class PrefsTest
{
    private static final String AUTO_SAVE = PlatformPrefs.AUTO_SAVE;
    private static final String UI_SCALE = PlatformPrefs.UI_SCALE;

    @BeforeAll
    static void profile() throws Exception
    {
        FxToolkit.start();   // preference changes are announced on the FX thread
        if (System.getProperty("platform.profile.location") == null)
            System.setProperty("platform.profile.location", Files.createTempDirectory("ccma-prefs").toString());
        assertTrue(AppPaths.initProfileLocation());
    }

    @AfterEach
    void restore()
    {
        System.clearProperty(AUTO_SAVE);
        System.clearProperty(UI_SCALE);
        Prefs.setValue(AUTO_SAVE, null);
    }

    @Test
    void changedPreferenceIsSavedAndLoadedAgain() throws Exception
    {
        UserPrefs user = new UserPrefs();
        user.put(AUTO_SAVE, !PlatformPrefs.DEFAULT_AUTO_SAVE);
        user.put(UI_SCALE, PlatformPrefs.DEFAULT_UI_SCALE);   // hidden and at its default: not written
        user.save();
        Files.writeString(AppPaths.getPreferencesFile(),
                Files.readString(AppPaths.getPreferencesFile()) + "\nno.such.pref=7\n");

        UserPrefs again = new UserPrefs();
        again.load();

        assertEquals(!PlatformPrefs.DEFAULT_AUTO_SAVE, again.get(AUTO_SAVE));
        assertFalse(Files.readString(AppPaths.getPreferencesFile()).contains(UI_SCALE));
        assertNull(again.get("no.such.pref"));
        assertEquals("7", again.getUnknownPrefs().get("no.such.pref"));
    }

    /** A known key whose stored text is unparsable, set anew by the program, is saved with the new value. */
    @Test
    void unparsableKnownValueSetAgainIsSavedWithNewValue() throws Exception
    {
        Files.writeString(AppPaths.getPreferencesFile(), UI_SCALE + "=not a number\n");
        UserPrefs user = new UserPrefs();
        user.load();
        user.put(UI_SCALE, 2.0);
        user.save();

        UserPrefs again = new UserPrefs();
        again.load();
        assertEquals(2.0, again.get(UI_SCALE));
    }

    @Test
    void setValueFiresListenerAndUnknownKeyOrWrongTypeIsRefused()
    {
        List<String> fired = new ArrayList<>();
        PreferenceListener l = fired::add;
        Prefs.addListenerFor(l, AUTO_SAVE);
        try
        {
            Prefs.setBoolean(AUTO_SAVE, !PlatformPrefs.DEFAULT_AUTO_SAVE);
            assertEquals(!PlatformPrefs.DEFAULT_AUTO_SAVE, Prefs.getBoolean(AUTO_SAVE));
            assertFalse(Prefs.isUsingDefault(AUTO_SAVE));
            assertEquals(List.of(AUTO_SAVE), fired);
        }
        finally
        {
            Prefs.removeListener(l);
        }
        assertThrows(IllegalArgumentException.class, () -> Prefs.setBoolean("no.such.pref", true));
        assertThrows(IllegalArgumentException.class, () -> Prefs.getBoolean("no.such.pref"));
        assertThrows(UnsupportedOperationException.class, () -> Prefs.setInt(AUTO_SAVE, 1));
        assertThrows(UnsupportedOperationException.class, () -> Prefs.getInt(AUTO_SAVE));
    }

    @Test
    void systemPropertyLayerParsesKnownKeysOnly()
    {
        System.setProperty(AUTO_SAVE, String.valueOf(!PlatformPrefs.DEFAULT_AUTO_SAVE));
        System.setProperty(UI_SCALE, "not a number");
        System.setProperty("no.such.pref", "1");
        SystemProperties system = new SystemProperties();
        system.load();
        System.clearProperty("no.such.pref");

        assertEquals(!PlatformPrefs.DEFAULT_AUTO_SAVE, system.get(AUTO_SAVE));
        assertFalse(system.containsKey(UI_SCALE));
        assertFalse(system.containsKey("no.such.pref"));
    }

    @Test
    void overrideFileBeatsUserValueUntilUserSetsAgain()
    {
        String before = Prefs.getOverrideFileContents();
        try
        {
            Prefs.setBoolean(AUTO_SAVE, true);
            Prefs.reset(AUTO_SAVE + "=false\n");
            assertFalse(Prefs.getBoolean(AUTO_SAVE));

            Prefs.setBoolean(AUTO_SAVE, true);
            assertTrue(Prefs.getBoolean(AUTO_SAVE));
        }
        finally
        {
            Prefs.reset(before);
        }
    }

    /** Each initial-zoom check box opens files at the range entered beside it, not at the last file's range. */
    @Test
    void initialZoomCheckBoxesNameTheRangeBesideThem() throws Exception
    {
        EvaluationActivation.evaluate();
        while (LauncherService.getInstance().getActions() == null)
            Thread.sleep(50);
        List<String> texts = onFx(() -> {
            PreferencesManager prefMan = new PreferencesManager();
            prefMan.getWindow().show();
            return prefMan.getWindow().getScene().getRoot().lookupAll(".check-box").stream()
                    .map(n -> ((CheckBox) n).getText()).filter(t -> t.contains("(ppm)")).collect(Collectors.toList());
        });
        assertEquals(4, texts.size(), texts.toString());
        texts.forEach(t -> assertFalse(t.contains("last one"), t));
    }
}
