/*
 * Writes an "Environment Details" block to the log between two dashed lines, one labeled line per
 * item: build, date, user, activation key, locale, encoding, Java and JavaFX, heap, library
 * database and metacompound counts, and the profile folder. It reads AppPaths profile state, so
 * AppPaths.initProfileLocation must have run first or writeReport fails.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.log.Log;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Logs the environment details section of a report.
 */
final class EnvironmentReport {

    /**
     * Private and empty: nothing creates an instance, and only the static writeReport is used.
     */
    private EnvironmentReport() {
    }

    static void writeReport() {
        boolean assertionsEnabled = false;
        // the assignment only runs when assertions are enabled
        assert assertionsEnabled = true;

        Locale locale = Locale.getDefault();
        // Milestone builds show the marketing number; every other release type shows the version
        // name.
        String version = (BuildInfo.getTarget() == BuildInfo.ReleaseType.MILESTONE) ? "" + BuildInfo.getMarketingNumber(false) : BuildInfo.getVersionName(false);
        String buildDate = BuildInfo.getBuildDate() + " " + BuildInfo.getBuildTime();
        // The compound sets are counted on the JavaFX thread through FxSupplier.callOnFx, and the
        // count is taken back here for the database line.
        int compoundSets = FxSupplier.callOnFx(() -> LibraryDatabase.getCompoundSets().size());

        Log.logObject(StringUtils2.centerWithDashes(" Environment Details "));
        Log.logObject("Oddjob Build:              " + BuildInfo.getFullDescription() + " (" + version + ")");
        Log.logObject("Build Number:              " + BuildInfo.getBuildNumber() + " (" + buildDate + ")");
        Log.logObject("Today's Date:              " + new Date());
        Log.logObject("Current User:              " + System.getProperty("user.name"));
        Log.logObject("Activation Key:            " + Activation.getInstance().getActivationKey().toString());
        Log.logObject("Default Locale:            " + locale.getDisplayCountry() + " (" + locale.getDisplayLanguage() + ")");
        String charsetName = System.getProperty("file.encoding");
        // Charset.forName throws for an unknown or illegal name, which would end the report at
        // this line.
        Log.logObject("Character Encoding:        " + charsetName + " (" + Charset.forName(charsetName) + ")");
        Log.logObject("Java Runtime:              " + System.getProperty("java.runtime.version")
                + " (needs: " + BuildInfo.getFormatVersion() + ")");
        Log.logObject("JavaFX:                    " + JavaFX.getVersionInfo());
        writeJavaHome();
        Log.logObject("Runtime Vendor:            " + System.getProperty("java.vendor")
                + " (" + System.getProperty("java.vendor.url") + ")");
        Log.logObject("Architecture Key:          " + BuildInfo.getArchitecture()
                + " (" + Runtime.getRuntime().availableProcessors() + " processors)");

        // Bytes are converted to whole megabytes by integer division, e.g. 4294967296 bytes gives
        // 4096 MB, and any remainder is dropped.
        long maxMemoryInMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        Log.logObject("Maximum Heap Size:         " + maxMemoryInMb + " MB");

        String obfuscationState = BuildInfo.isLauncherServiceAbsent() ? "obfuscated" : "not obfuscated";
        String assertionState = "assertions " + (assertionsEnabled ? "enabled" : "disabled");
        Log.logObject("Classfiles:                " + obfuscationState + ", " + assertionState);

        String dbKey = String.valueOf(BuildInfo.getDatabaseKey());
        Log.logObject("Library Database:          " + LibraryDatabase.getInstance().listCompounds().length
                + " compounds, " + compoundSets + " compound sets (dbkey: " + dbKey + ")");

        writeMetaCompounds();
        writeProfileDirectory();

        Log.logObject(StringUtils2.centerWithDashes(null));
    }

    /** Logs the Java home directory and whether the JVM is bundled. */
    private static void writeJavaHome() {
        String javaHomeString = System.getProperty("java.home");
        Path javaHomePath = Paths.get(javaHomeString);
        final String jvmKind;
        // A bundled JVM is shown relative to the program folder: with program folder /opt/app and
        // java.home /opt/app/jre, the line reads "APP_DIR/jre (Bundled JVM)".
        if (BuildInfo.isRunningFromJavaHome()) {
            String relPath = AppPaths.getProgramDir().relativize(javaHomePath).toString();
            jvmKind = "(Bundled JVM)";
            javaHomeString = "APP_DIR/" + relPath;
        } else {
            jvmKind = "(System JVM)";
        }
        Log.logObject("Java Home:                 " + javaHomeString + " " + jvmKind);
    }

    private static void writeProfileDirectory() {
        Path profileDir = AppPaths.getProfileDir();
        String profileLocality = AppPaths.isDefaultProfileLocation() ? "default" : "user defined";
        String exists = Files.exists(profileDir) ? " (ok)" : " (not found)";
        Log.logObject("User Profile Directory:    " + profileLocality + exists);
        // The full path is logged only for a user-defined location; for the default location only
        // the label and existence status appear.
        if (!AppPaths.isDefaultProfileLocation()) {
            writePath(profileDir);
        }
    }

    private static void writeMetaCompounds() {
        Set<MetaCompound> metas = MetaCompoundManager.getAll();
        String msg = metas.size() + " loaded";
        int systemMetaCount = 0;
        // Metacompounds whose isValid holds are counted as "system" and the rest as "user", so the
        // two counts always add up to the loaded total.
        for (MetaCompound mc : metas) {
            if (mc.isValid()) {
                systemMetaCount++;
            }
        }
        msg += " (" + systemMetaCount + " system, " + (metas.size() - systemMetaCount) + " user)";
        Log.logObject("MetaCompounds:             " + msg);
    }

    private static void writePath(Object o) {
        if (o instanceof Path) {
            // Paths are made absolute and normalized before printing, e.g. "a/../b" becomes
            // <working dir>/b; any other object is printed through string concatenation.
            o = ((Path) o).toAbsolutePath().normalize();
        }
        String indent = "      ";
        Log.logObject(indent + o);
    }
}
