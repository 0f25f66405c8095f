/*
 * Computes the file and folder locations the application uses for each platform, and caches most
 * results in static fields on first request. initProfileLocation must run first. It picks and
 * tests the user profile folder and records whether program-folder overrides for resources and
 * libs exist. Until then getProfileDir, and any getter that falls back to it, fails with
 * NullPointerException. Profile getters resolve fixed names under the profile folder, resource
 * getters resolve under getResourcesDir, and the system licenses folder sits under
 * getSystemRootDir. No cache is ever reset, so cached values that depend on activation or the
 * overrides are fixed by their first call, while the two library folders read preferences on every
 * call.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.OperatingSystem;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.jna.win.WinAppSupport;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;

/**
 * All platform-specific filesystem paths, including mapping of
 * IDs to resource names and user profile locations.
 *
 */
public final class AppPaths {

    /**
     * Shared folder name nested by the platform roots below, so on Windows the profile becomes
     * <AppData>/Bratenia/NMR Suite.
     */
    private static final Path APP_FOLDER_NAME                       = Paths.get("NMR Suite");
    private static final Path BRATENIA_APP_DIR                       = Paths.get("Bratenia").resolve(APP_FOLDER_NAME);
    /**
     * Relative, so it serves two roots: under user.home it gives ~/Library/Application
     * Support/Bratenia/NMR Suite for the Mac profile, and under "/" it gives the Mac system root.
     */
    private static final Path MAC_SUPPORT_DIR                       = Paths.get("Library").resolve("Application Support").resolve(BRATENIA_APP_DIR);
    /**
     * Profile location on platforms that are neither Windows nor Mac: a dot folder directly under
     * user.home.
     */
    private static final Path HIDDEN_PROFILE_DIR                    = Paths.get(".bratenia").resolve(APP_FOLDER_NAME);
    /**
     * System root on platforms that are neither Windows nor Mac; getSystemRootDir places it under
     * /etc.
     */
    private static final Path LINUX_SYSTEM_DIR                      = Paths.get("bratenia").resolve(APP_FOLDER_NAME);

    /**
     * Single-segment names from here on are resolved against the profile folder, the resources
     * folder or the system root by the getters below.
     */
    private static final Path PREFERENCES_FILE                      = Paths.get("preferences");
    private static final Path PREFERENCES_OVERRIDE_FILE             = Paths.get("preferences.override");
    private static final Path COMPOUND_LIBRARIES_DIR                = Paths.get("Compound Libraries");
    private static final Path LIBRARY_LOG_FILE                      = Paths.get("library.log");
    private static final Path COMPOUND_LIBRARY_DIR                  = Paths.get("Compound Library");
    private static final Path LICENSES_DIR                          = Paths.get("Licenses");
    private static final Path RESOURCES_DIR                         = Paths.get("resources");
    /**
     * Resolves to resources/external under the program folder; when that folder exists,
     * initProfileLocation makes it replace the whole resources folder.
     */
    private static final Path EXTERNAL_RESOURCES_DIR                = RESOURCES_DIR.resolve("external");
    private static final Path LIBS_DIR                              = Paths.get("libs");
    private static final Path PACKS_DIR                             = Paths.get("packs");
    private static final Path CERTIFICATES_DIR                      = Paths.get("certificates");
    private static final Path METACOMPOUNDS_DIR                     = Paths.get("metacompounds");
    private static final Path TUTORIAL_DIR                          = Paths.get("tutorial");
    private static final Path BENCHTOP_TUTORIAL_DIR                 = Paths.get("tutorial-benchtop");

    private static final Path SPLASH_IMAGE                          = Paths.get("splash.png");
    private static final Path WELCOME_DIR                           = Paths.get("welcome");
    private static final Path BENCHTOP_WELCOME_DIR                  = Paths.get("welcome-benchtop");
    // directory holding shell scripts
    private static final Path SCRIPTS_DIR                           = Paths.get("scripts");

    private static final Path INSTALL_LICENSE_SCRIPT                = Paths.get("installSystemLicenseFile.sh");

    private static final Path LOCK_FILE                             = Paths.get("lockfile");

    private static final Path PROFILER_RECENT_FILES                 = Paths.get("profiler.recentfiles");
    private static final Path PROCESSOR_RECENT_FILES                = Paths.get("processor.recentfiles");
    private static final Path CUSTOMIZER_RECENT_FILES               = Paths.get("customizer.recentfiles");
    private static final Path SIMULATOR_RECENT_FILES                = Paths.get("simulator.recentfiles");
    private static final Path CS_INDICATORS_FILE                    = Paths.get("csindicators");

    private static final Path PROFILER_SELECTED_FILE                = Paths.get("profiler.selected");
    private static final Path AUTOSAVES_DIR                         = Paths.get("Autosaves");

    /**
     * Null until first computed; profileDirCache also serves as the "initialized" flag checked by
     * getProfileDir and isDefaultProfileLocation.
     */
    private static Path       profileDirCache                       = null;
    private static Path       programDirCache                       = null;

    private static Path       systemRootDirCache                    = null;

    private static Path       preferencesFileCache                  = null;
    private static Path       preferencesOverrideCache              = null;

    private static Path       libraryLogCache                       = null;
    private static Path       metaCompoundsCache                    = null;
    private static Path       tutorialCache                         = null;
    private static Path       splashCache                           = null;
    private static Path       userLicensesCache                     = null;
    private static Path       systemLicensesCache                   = null;
    private static Path       packsCache                            = null;
    private static Path       certificatesCache                     = null;
    private static Path       welcomeCache                          = null;
    private static Path       lockFileCache                         = null;

    private static Path       profilerRecentCache                   = null;
    private static Path       processorRecentCache                  = null;
    private static Path       customizerRecentCache                 = null;
    private static Path       simulatorRecentCache                  = null;
    private static Path       csIndicatorsCache                     = null;
    private static Path       profilerSelectedCache                 = null;
    private static Path       ignoredUpdatesCache                   = null;

    private static Path       autosavesCache                        = null;

    /**
     * Absolute paths set only by initProfileLocation, and left null when the folder is absent, in
     * which case the normal program-folder location is used.
     */
    private static Path       externalResourcesOverride             = null;
    private static Path       libsOverride                          = null;

    /**
     * False only when the profile path came from the system property.
     */
    private static boolean    usingDefaultProfileLocation           = true;

    // ====================================================// Initialization //====================================================//
    /** Determines the user profile directory and checks that it can be used; returns whether it is usable. */
    public static boolean initProfileLocation() {
        // Only the first successful lookup does any work; later calls skip the block and return
        // this initial true without testing again.
        boolean writable = true;
        if (profileDirCache == null) {
            Path suggestedPath = null;
            // A non-blank property wins over the platform default; an empty or whitespace-only
            // value such as "  " falls through to the default.
            String profilePathProperty = System.getProperty("platform.profile.location");
            if (profilePathProperty != null && !"".equals(profilePathProperty.trim())) {
                suggestedPath = Paths.get(profilePathProperty);
                usingDefaultProfileLocation = false;

            } else {
                if (OperatingSystem.isWindows()) {
                    // A null result leaves no suggestion, so this call reports the profile as
                    // unusable.
                    Path p = WinAppSupport.getAppDataPath(true);
                    if (p != null) {
                        suggestedPath = p.resolve(BRATENIA_APP_DIR);
                    }
                } else if (OperatingSystem.isMac()) {
                    Path homepath = Paths.get(System.getProperty("user.home"));
                    if (homepath != null) {
                        suggestedPath = homepath.resolve(MAC_SUPPORT_DIR);
                    }
                } else {
                    Path userHome = Paths.get(System.getProperty("user.home"));
                    if (userHome != null) {
                        suggestedPath = userHome.resolve(HIDDEN_PROFILE_DIR);
                    }
                }
                usingDefaultProfileLocation = true;
            }
            // With no path found, profileDirCache stays null, so the next call retries and
            // getProfileDir keeps failing meanwhile.
            if (suggestedPath != null) {
                profileDirCache = suggestedPath;
                // An existing regular file at this path makes ensureProfileDirWritable throw
                // IllegalArgumentException, which leaves this method with profileDirCache already
                // set.
                writable = ensureProfileDirWritable();

            } else {
                writable = false;
            }

            // allow external modifications to the folders
            externalResourcesOverride = getProgramDir().resolve(EXTERNAL_RESOURCES_DIR).toAbsolutePath();
            if (!Files.exists(externalResourcesOverride)) {
                externalResourcesOverride = null;
            }

            libsOverride = getProgramDir().resolve(LIBS_DIR).toAbsolutePath();
            if (!Files.exists(libsOverride)) {
                libsOverride = null;
            }
        }

        return writable;
    }

    public static Path getProgramDir() {
        // Computed once; every resource, libs and Java-home path built on the program folder
        // depends on this result.
        if (programDirCache == null) {
            // locate the jar file containing this class
            String myName = AppPaths.class.getSimpleName() + ".class";
            URL myURL = AppPaths.class.getResource(myName);
            // Only a class loaded from a jar yields the "jar" protocol; classes loaded from a
            // plain folder skip straight to the user.dir fallback.
            if (myURL != null && "jar".equals(myURL.getProtocol())) {
                try {
                    // The pattern binds myURLConnection; any other connection type throws, which
                    // the catch below logs before the fallback applies.
                    if (!(myURL.openConnection() instanceof JarURLConnection myURLConnection)) {
                        throw new IllegalStateException();
                    }
                    JarFile jar = myURLConnection.getJarFile();
                    String jarPathString = jar.getName();
                    // The folder holding the jar, e.g. /opt/app/lib/suite.jar gives /opt/app/lib.
                    programDirCache = Paths.get(jarPathString).toAbsolutePath().getParent();
                } catch (Exception e) {
                    Log.logObjectWithThrowable("ERROR: trying to determine program directory:", e);
                }
            }
            // Falls back to the working directory when the jar lookup failed or its parent is not
            // a directory.
            if (programDirCache == null || !Files.isDirectory(programDirCache)) {
                programDirCache = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
            }
        }
        return programDirCache;
    }

    private static boolean ensureProfileDirWritable() {
        // A regular file in the way is reported by exception rather than by returning false.
        if (Files.exists(profileDirCache) && !Files.isDirectory(profileDirCache)) {
            throw new IllegalArgumentException();
        }

        boolean writable = true;
        if (!Files.exists(profileDirCache)) {
            try {
                Files.createDirectories(profileDirCache);
            } catch (Exception e) {
                writable = false;
                Log.logObject("ERROR: cannot create profile directory: " + profileDirCache);
            }
        }
        if (writable) {
            // test writability of that directory
            Path tempFile = profileDirCache.resolve("" + System.currentTimeMillis());
            try {
                // createFile fails if the name already exists, which also marks the folder as
                // unwritable.
                Files.createFile(tempFile);
            } catch (Exception e) {
                writable = false;
                Log.logObjectWithThrowable("ERROR: can't create files in: " + profileDirCache, e);
            }

            // test readability of that directory
            if (!canRead(tempFile)) {
                Log.logObject("ERROR: cannot read files in: " + profileDirCache);
                writable = false;
            }

            // cleanup test file
            try {
                // deleteIfExists tolerates a probe that was never created; a failed delete is only
                // logged and does not change the result.
                Files.deleteIfExists(tempFile);
            } catch (Exception e) {
                Log.logObjectWithThrowable("ERROR: cannot write files in: " + profileDirCache, e);
            }
        }

        return writable;
    }

    private static boolean canRead(Path path) {
        boolean readable = false;

        if (path != null && Files.exists(path)) {
            // Files.isReadable may answer false for a file that can still be opened, so a false
            // answer is confirmed by actually opening a reader.
            readable = Files.isReadable(path);
            // fall back to actually opening the file
            if (!readable) {
                try (BufferedReader input = FileUtils.openReader(path, StandardCharsets.UTF_8)) {
                    readable = true;
                    // result intentionally ignored
                    input.ready();
                } catch (IOException e) {
                    readable = false;
                }
            }
        }

        return readable;
    }

    // ====================================================// User Profile //====================================================//
    public static Path getProfileDir() {
        // Throws NullPointerException with "class not initialized" until initProfileLocation has
        // stored a path.
        Preconditions.checkNotNull(profileDirCache, "class not initialized");
        return profileDirCache;
    }

    public static boolean isDefaultProfileLocation() {
        Preconditions.checkNotNull(profileDirCache, "class not initialized");
        // The flag has a meaning only once a profile path exists, hence the same check as
        // getProfileDir.
        return usingDefaultProfileLocation;
    }

    public static Path getSystemRootDir() {
        // On Windows a null app-data lookup leaves the cache null, so this returns null and the
        // lookup is retried on the next call.
        if (systemRootDirCache == null) {
            if (OperatingSystem.isWindows()) {
                Path p = WinAppSupport.getAppDataPath(false);
                if (p != null) {
                    systemRootDirCache = p.resolve(BRATENIA_APP_DIR);
                }
            } else if (OperatingSystem.isMac()) {
                systemRootDirCache = Paths.get("/").resolve(MAC_SUPPORT_DIR);
            } else {
                systemRootDirCache = Paths.get("/etc").resolve(LINUX_SYSTEM_DIR);
            }
        }
        return systemRootDirCache;
    }

    // ====================================================// Resources //====================================================//
    public static Path getResourcesDir() {
        // Before initProfileLocation the override is still null and this returns the plain
        // resources folder; getters that cache, such as getPacksDir, then keep that folder even
        // after an override is found.
        if (externalResourcesOverride == null) {
            return getProgramDir().resolve(RESOURCES_DIR);
        } else {
            return externalResourcesOverride;
        }
    }

    /**
     * Same rule as getResourcesDir: the libs override applies only after initProfileLocation has
     * checked for it.
     */
    public static Path getLibsDir() {
        if (libsOverride == null) {
            return getProgramDir().resolve(LIBS_DIR);
        } else {
            return libsOverride;
        }
    }

    public static Path getUserDocumentsDir() {
        Path userHome = Paths.get(System.getProperty("user.home"));
        Preconditions.checkNotNull(userHome);

        // On Windows the Documents folder comes from WinAppSupport, falling back to user.home when
        // the lookup returns null; other platforms always use user.home.
        if (OperatingSystem.isWindows()) {
            Path docsPath = WinAppSupport.getDocumentsPath();
            if (docsPath != null) {
                return docsPath;
            } else {
                Log.logObject("WARNING: error encountered looking up user's Documents dir in Windows, falling back to user.home.");
                return userHome;
            }
        } else {
            return userHome;
        }
    }

    /**
     * Resolved against whichever resources folder is current at the first call and kept from then
     * on.
     */
    public static Path getPacksDir() {
        if (packsCache == null) {
            packsCache = getResourcesDir().resolve(PACKS_DIR);
        }
        return packsCache;
    }

    public static Path getCertificatesDir() {
        if (certificatesCache == null) {
            certificatesCache = getResourcesDir().resolve(CERTIFICATES_DIR);
        }
        return certificatesCache;
    }

    public static Path getMetaCompoundsDir() {
        if (metaCompoundsCache == null) {
            metaCompoundsCache = getResourcesDir().resolve(METACOMPOUNDS_DIR);
        }
        return metaCompoundsCache;
    }

    public static Path getTutorialDir() {
        if (tutorialCache == null) {
            Path base = getResourcesDir();
            // Activation picks the tutorial variant at the first call; a later change in
            // activation does not alter the cached folder.
            if (Activation.getInstance().isBenchtopRestricted()) {
                tutorialCache = base.resolve(BENCHTOP_TUTORIAL_DIR);
            } else {
                tutorialCache = base.resolve(TUTORIAL_DIR);
            }
        }
        return tutorialCache;
    }

    public static Path getSplashImage() {
        if (splashCache == null) {
            splashCache = getResourcesDir().resolve(SPLASH_IMAGE);
        }
        return splashCache;
    }

    public static Path getWelcomeDir() {
        if (welcomeCache == null) {
            Path base = getResourcesDir();
            // As in getTutorialDir, the benchtop decision is made once, at the first call.
            if (Activation.getInstance().isBenchtopRestricted()) {
                welcomeCache = base.resolve(BENCHTOP_WELCOME_DIR);
            } else {
                welcomeCache = base.resolve(WELCOME_DIR);
            }
        }
        return welcomeCache;
    }

    // ====================================================// Compound Library //====================================================//
    public static Path getLibraryDir() {
        // Not cached: the preference is read on every call, so a changed setting applies from the
        // next call.
        Path overridePath = null;
        String key = "platform.library.directory";
        // Used only when the preference differs from its default; the value is trimmed, so "
        // /data/libs " becomes /data/libs, and a relative value is made absolute against the
        // working directory.
        if (!Prefs.isUsingDefault(key)) {
            String libDir = Prefs.getString(key).trim();
            try {
                overridePath = Paths.get(libDir).toAbsolutePath();
            } catch (Throwable e) {
                Log.logObjectWithThrowable("Bad pref: " + key, e);
                overridePath = null;
            }
        }
        if (overridePath != null) {
            return overridePath;
        } else {
            return getProfileDir().resolve(COMPOUND_LIBRARIES_DIR);
        }
    }

    public static Path getLibraryDbDir(boolean forDefault) {
        Path overridePath = null;
        String key = "platform.library.db.directory";
        // With forDefault set, the preference is ignored and the result is always the "Compound
        // Library" folder in the profile.
        if (!forDefault && !Prefs.isUsingDefault(key)) {
            String libDir = Prefs.getString(key).trim();
            try {
                overridePath = Paths.get(libDir).toAbsolutePath();
            } catch (Throwable e) {
                Log.logObjectWithThrowable("Bad pref: " + key, e);
                overridePath = null;
            }
        }
        if (overridePath != null) {
            return overridePath;
        } else {
            return getProfileDir().resolve(COMPOUND_LIBRARY_DIR);
        }
    }

    public static Path getLibraryLogFile() {
        if (libraryLogCache == null) {
            libraryLogCache = getProfileDir().resolve(LIBRARY_LOG_FILE);
        }
        return libraryLogCache;
    }

    // ====================================================// Preferences //====================================================//
    public static Path getPreferencesFile() {
        if (preferencesFileCache == null) {
            preferencesFileCache = getProfileDir().resolve(PREFERENCES_FILE);
            // A missing preferences file is created empty so readers find a file; if creation
            // fails, the error is logged and the path is returned anyway.
            if (!Files.exists(preferencesFileCache)) {
                try {
                    Files.createFile(preferencesFileCache);
                } catch (IOException e) {
                    Log.logObject("ERROR creating new prefs file: +" + preferencesFileCache);
                }
            }
        }
        return preferencesFileCache;
    }

    public static Path getPreferencesOverrideFile() {
        if (preferencesOverrideCache == null) {
            preferencesOverrideCache = getProfileDir().resolve(PREFERENCES_OVERRIDE_FILE);
        }
        return preferencesOverrideCache;
    }

    // ====================================================// Licenses //====================================================//
    public static Path getLicensesDir(boolean userLicenses) {
        // Two separate caches are chosen by the flag, each filled at most once.
        if (userLicenses && userLicensesCache == null) {
            userLicensesCache = AppPaths.getProfileDir().resolve(LICENSES_DIR);
        } else if (!userLicenses && systemLicensesCache == null) {
            // If getSystemRootDir returned null, resolving on it throws NullPointerException and
            // the system cache stays empty.
            systemLicensesCache = AppPaths.getSystemRootDir().resolve(LICENSES_DIR);
        }
        return userLicenses ? userLicensesCache : systemLicensesCache;
    }

    // ====================================================// Lock File //====================================================//
    public static Path getLockFile() {
        if (lockFileCache == null) {
            lockFileCache = AppPaths.getProfileDir().resolve(LOCK_FILE);
        }
        return lockFileCache;
    }

    // ====================================================// Recents //====================================================//
    /**
     * @param moduleId     target module
     * @return file where recent files for specified module are stored
     */
    public static Path getRecentFilesFile(ModuleId moduleId) {
        // A null module fails here with NullPointerException before the profile folder is needed.
        Preconditions.checkNotNull(moduleId);
        Path profileDir = getProfileDir();

        switch (moduleId) {

            case PROFILER:
                if (profilerRecentCache == null) {
                    profilerRecentCache = profileDir.resolve(PROFILER_RECENT_FILES);
                }
                return profilerRecentCache;

            case PROCESSOR:
                if (processorRecentCache == null) {
                    processorRecentCache = profileDir.resolve(PROCESSOR_RECENT_FILES);
                }
                return processorRecentCache;

            case CUSTOMIZER:
                if (customizerRecentCache == null) {
                    customizerRecentCache = profileDir.resolve(CUSTOMIZER_RECENT_FILES);
                }
                return customizerRecentCache;

            case SIMULATOR:
                if (simulatorRecentCache == null) {
                    simulatorRecentCache = profileDir.resolve(SIMULATOR_RECENT_FILES);
                }
                return simulatorRecentCache;

            // These modules keep no recent-files list; they fall through to default and throw
            // IllegalArgumentException, as would any constant not listed above.
            case PREFMAN:
            case REFEDITOR:
            case LIBMAN:
            case LAUNCHER:

            default:
                throw new IllegalArgumentException();
        }
    }

    // ====================================================// Profiler Selection //====================================================//
    public static Path getProfilerSelectedFile() {
        if (profilerSelectedCache == null) {
            // The legacy migration below runs only when the cache is filled, so at most once per
            // process.
            profilerSelectedCache = getProfileDir().resolve(PROFILER_SELECTED_FILE);

            // update legacy "remembered stars" file if it exists
            Path legacy = getProfileDir().resolve("profiler.stars");
            // A legacy "profiler.stars" file is moved to the new name only when no new file
            // exists; otherwise the old copy is deleted so the existing new file wins. Errors are
            // logged and the path is still returned.
            if (Files.exists(legacy)) {
                try {
                    if (!Files.exists(profilerSelectedCache)) {
                        Files.move(legacy, profilerSelectedCache);
                        Log.logObject("Updated legacy 'remembered stars' file.");
                    }
                    Files.deleteIfExists(legacy);

                } catch (Exception e) {
                    Log.logObjectWithThrowable("Warning: couldn't update legacy file", e);
                }
            }
        }

        return profilerSelectedCache;
    }

    // ====================================================// Updates //====================================================//
    public static Path getIgnoredUpdatesFile() {
        if (ignoredUpdatesCache == null) {
            ignoredUpdatesCache = getProfileDir().resolve("ignored.updates");
        }

        return ignoredUpdatesCache;
    }

    // ====================================================// Autosave //====================================================//
    public static Path getAutosavesDir() {
        if (autosavesCache == null) {
            autosavesCache = getProfileDir().resolve(AUTOSAVES_DIR);
        }

        return autosavesCache;
    }

    // ====================================================// Miscellaneous //====================================================//
    public static Path getCsIndicatorsFile() {
        if (csIndicatorsCache == null) {
            csIndicatorsCache = getProfileDir().resolve(CS_INDICATORS_FILE);
        }
        return csIndicatorsCache;
    }

    public static Path getInstallLicenseScript() {
        // Not cached: it follows the current resources folder, e.g.
        // <resources>/scripts/installSystemLicenseFile.sh.
        return getResourcesDir().resolve(SCRIPTS_DIR).resolve(INSTALL_LICENSE_SCRIPT);
    }
}
