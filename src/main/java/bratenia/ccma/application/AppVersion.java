package bratenia.ccma.application;

import bratenia.ccma.license.LicenseLevel;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.persist.LenientInputStream;
import bratenia.utils.persist.SaxHandler;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Provides the build number, release and version info.
 */
public class AppVersion {

    private static long buildNumber = -1;

    private static ReleaseType target;
    private static int targetNumber;
    private static double marketingNumber;
    private static String codename;
    private static LicenseLevel licenseKey;
    private static int databaseKey;
    private static String architecture;

    protected AppVersion() {
        throw new UnsupportedOperationException();
    }

    /**
     * codename doubles as the loaded flag, and it is set only after the build details validate. If
     * loading fails, the next call tries again, and a build number read earlier stays set.
     */
    static boolean ensureLoaded() {
        boolean isLoaded = false;
        if (codename == null) {
            isLoaded = loadBuildNumber() && loadBuildDetails();
        } else {
            isLoaded = true;
        }

        return isLoaded;
    }

    /**
     * Detects, based on where our app is sitting in the file system, whether or not we're running in 'java.home'.
     *
     * @return True if 'java.home' lies within the program folder.
     */
    public static boolean isRunningFromJavaHome() {
        String javaHome = System.getProperty("java.home");

        //if we're the mac app, we have to bump back to the parent folder ('<app>/Contents/MacOS/Java' -> '<app>/Contents/MacOS/')
        Path progDirPath = AppPaths.getProgramDir();
        // On a Mac, with e.g. a program folder '<app>/Contents/MacOS/Java', the parent folder is
        // compared instead.
        if (OperatingSystem.isMac() && progDirPath.getNameCount() > 1)
            progDirPath = progDirPath.getParent();

        Path javaHomePath = Paths.get(javaHome);
        return javaHomePath.toAbsolutePath().startsWith(progDirPath);
    }

    /**
     * The version of the file format that defines all saved file content.
     *
     * @return The current format major version.
     */
    public static String getFormatVersion() {
        return "17";
    }

    public static String getSalesEmail() {
        return ApplicationMessages.buildSalesEmail$;
    }

    public static String getSupportEmail() {
        return ApplicationMessages.buildSupportEmail$;
    }

    public static String getWebsiteUrl() {
        return ApplicationMessages.buildWebsiteUrl$;
    }

    public static String getCompanyName() {
        return ApplicationMessages.buildCompanyName$;
    }

    public static String getProductName() {
        return ApplicationMessages.buildProductName$;
    }

    public static String getShortProductName() {
        return ApplicationMessages.buildShortProductName$;
    }

    /**
     * A friendly version of the app's name, appropriate for use in marketing and external use.
     *
     * @return The name to use for this app.
     */
    public static String getMarketingName() {
        return ApplicationMessages.printf(ApplicationMessages.buildMarketingName$, getProductName());
    }

    /**
     * Get the build number from which this app was built.  The build number also serves as the build's
     * timestamp in milliseconds.
     *
     * @return The build number
     */
    public static long getBuildNumber() {
        // Stays -1 if the build number file is missing, unparseable or not positive. The date and
        // time getters then return the "unknown" texts.
        ensureLoaded();
        return buildNumber;
    }

    /**
     * The date of the build.
     *
     * @return The date of the build.
     */
    public static String getBuildDate() {

        long rawBN = getBuildNumber();

        String buildDate = ApplicationMessages.buildUnknownBuildDate$;
        if (rawBN > 0) {
            // The build number is read as epoch milliseconds.
            Date curDate = new Date(rawBN);
            SimpleDateFormat formatter = new SimpleDateFormat(ApplicationMessages.buildBuildDateFormatString$);
            buildDate = formatter.format(curDate);
        }

        return buildDate;
    }

    /**
     * The time of the build.
     *
     * @return The time of the build.
     */
    public static String getBuildTime() {

        long rawBN = getBuildNumber();

        String buildTime = ApplicationMessages.buildUnknownBuildTime$;
        if (rawBN > 0) {
            Date curDate = new Date(rawBN);
            SimpleDateFormat formatter = new SimpleDateFormat(ApplicationMessages.buildBuildTimeFormatString$);
            buildTime = formatter.format(curDate);
        }

        return buildTime;
    }

    /**
     * A friendly name for the app version.  Ex, '1.0'.
     *
     * @param trimTrailingZero True formats the number with one decimal digit, rounding down; false returns the raw number.
     * @return The name to use for this app version.
     */
    public static String getMarketingNumber(final boolean trimTrailingZero) {
        ensureLoaded();

        // With true, 3.99 gives "3.9" (rounded down, one decimal) and 4.0 gives "4.0". With false,
        // the raw double prints, e.g. "4.25".
        DecimalFormat formatter = new DecimalFormat("0.0");
        formatter.setRoundingMode(RoundingMode.DOWN);
        return (trimTrailingZero) ? formatter.format(marketingNumber) : (marketingNumber + "");
    }

    /**
     * The codename for this build, optionally followed by the release type and target number.
     *
     * @param completeName If true, returns just the codename.  If false, returns the codename+release type+target number.
     * @return The name to use for this app version.
     */
    public static String getVersionName(final boolean completeName) {
        ensureLoaded();

        // true returns only the codename. false appends the short type and number, e.g. codename
        // "Alpha", RC, 2 gives "AlphaRC2".
        return (completeName) ? codename : codename + target.getShortName() + targetNumber;
    }

    /**
     * Returns the type of this release.
     *
     * @return The type of this release
     */
    public static ReleaseType getTarget() {
        ensureLoaded();
        return target;
    }

    /**
     * The public version string: the marketing number for a release candidate, the full version name for a milestone.
     *
     * @return Public String representation of the build
     */
    public static String getVersionString() {
        ensureLoaded();

        String verString = null;
        // Returns null if the details never loaded, because there is no target then.
        if (getTarget() == null)
            return verString;
        switch (getTarget()) {
            case RELEASE_CANDIDATE:
                verString = getMarketingNumber(false);
                break;
            case MILESTONE:
                verString = getVersionName(false);
                break;
        }

        return verString;
    }

    /**
     * The license key that is associated with this release.
     *
     * @return Returns the license key protecting this build.
     */
    public static LicenseLevel getLicenseKey() {
        ensureLoaded();
        return licenseKey;
    }

    /**
     * Retrieves the pre-assigned database key.
     *
     * @return Returns the database key of this build.
     */
    public static int getDatabaseKey() {
        ensureLoaded();
        return databaseKey;
    }

    /**
     * Retrieves the architecture key for this JVM.  Format is 'os-arch'.
     *
     * @return The correct archive key based on the JVM's architecture and environment.
     */
    public static String getArchitecture() {

        // Computed once and cached. Known os.arch aliases are normalised, e.g. "amd64" becomes
        // "x86_64"; unknown values are kept as they are and logged.
        if (architecture == null) {

            boolean warn = false;
            String awtArch = System.getProperty("os.arch").trim().toLowerCase();

            //architecture
            String arch = awtArch;
            if ("i386".equals(awtArch) || "x86".equals(awtArch)) {
                arch = "x86";
            } else if ("x86_64".equals(awtArch) || "amd64".equals(awtArch)) {
                arch = "x86_64";
            } else if ("aarch64".equals(awtArch)) {
                arch = "aarch64";
            } else {
                warn = true;
            }

            //os
            OperatingSystem currOS = OperatingSystem.current();
            String os = currOS.toString().toLowerCase();
            // For an unrecognised OS, the raw os.name is used as it is, without lowercasing.
            if (currOS == OperatingSystem.OTHER) {
                os = System.getProperty("os.name");
                warn = true;
            }

            //set the global
            architecture = os + "-" + arch;
            if (warn)
                Log.logObject("Warning: Found unknown architecture key: " + architecture);
        }

        return architecture;
    }

    /**
     * A verbose, joined description of who we are and what we do.
     *
     * @return A verbose description of this application.
     */
    public static String getFullDescription() {
        return ApplicationMessages.printf(ApplicationMessages.buildFullDescription$, getMarketingName(), getVersionString());
    }

    /**
     * Returns whether or not the LauncherService is on the classpath
     *
     * @return whether or not the Launcher is on the classpath
     */
    public static boolean isLauncherServiceAbsent() {
        String className = "bratenia.ccma" + ".application.launch.LauncherService";
        boolean isAbsent = true;
        Class clazz;
        try {
            // Absence is detected only by ClassNotFoundException; the loaded class itself is not
            // used.
            clazz = Class.forName(className);
            assert clazz == null || clazz != null;
            isAbsent = false;
        } catch (ClassNotFoundException e) {
            //pass
        }

        return isAbsent;
    }

    //-------------------------------------------------------------------------------------------------------------

    private static boolean loadBuildNumber() {
        boolean isLoaded = false;
        String path = "/buildnumber.txt";
        InputStream in = AppVersion.class.getResourceAsStream(path);

        try {
            if (in == null) {
                throw new FileNotFoundException("Could not find the build number file(" + path + ") in the current classpath");
            }

            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(reader);
            // Only the first line is read. Zero or a negative value counts as not loaded and
            // leaves buildNumber at -1.
            long rawBVal = Long.parseLong(bufferedReader.readLine().trim());
            if (rawBVal > 0) {
                isLoaded = true;
                buildNumber = rawBVal;
            }
        } catch (Throwable t) {
            Log.logObjectWithThrowable("ERROR: error encountered while parsing build number:", t);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.printThrowable(e);
            }
        }

        return isLoaded;
    }

    private static boolean loadBuildDetails() {
        boolean isLoaded = false;
        try {
            String path = "/buildDetails.xml";
            InputStream in = AppVersion.class.getResourceAsStream(path);

            //legacy reader?
            if (in == null) {
                // When buildDetails.xml is absent, "/.meta" is read through LenientInputStream
                // instead.
                InputStream legacyReader = AppVersion.class.getResourceAsStream("/.meta");
                if (legacyReader == null) {
                    throw new FileNotFoundException("Could not find the version file (" + path + ") in the current classpath.");
                } else {
                    in = new LenientInputStream(legacyReader);
                }
            }

            BuildDetailsHandler handler = null;
            handler = new BuildDetailsHandler();
            SAXParserFactory parserFactory;
            SAXParser parser;
            parserFactory = SAXParserFactory.newInstance();
            parser = parserFactory.newSAXParser();
            parser.parse(in, handler);
            in.close();

            //validate the results
            isLoaded = handler.isValid();

            //set the results
            if (isLoaded) {
                marketingNumber = handler.marketingNumber;
                codename = handler.codename;
                licenseKey = handler.licenseKey;
                targetNumber = handler.targetNumber;
                target = handler.target;
                databaseKey = handler.databaseKey;

            }
        } catch (Throwable t) {
            Log.logObjectWithThrowable("ERROR: error encountered while parsing the build details:", t);
        }

        return isLoaded;
    }

    private static class BuildDetailsHandler extends SaxHandler {
        private double marketingNumber = -1;
        private String codename = null;
        private LicenseLevel licenseKey = null;
        private int databaseKey = -1;
        private ReleaseType target = null;
        private int targetNumber = -1;

        @Override
        public void startElement(String nsURI, String text, String finalText) {
            // Matches child elements of buildDetails and of target, and takes their text content.
            if ("buildDetails".equals(nsURI)) {
                if ("marketingNumber".equals(text)) {
                    setMarketingNumber(finalText);
                } else if ("codename".equals(text)) {
                    setCodename(finalText);
                } else if ("licenseKey".equals(text)) {
                    setLicenseKey(finalText);
                } else if ("databaseKey".equals(text)) {
                    setDatabaseKey(finalText);
                }
            }

            if ("target".equals(nsURI)) {
                if ("name".equals(text)) {
                    setTarget(finalText);
                } else if ("number".equals(text)) {
                    setTargetNumber(finalText);
                }
            }
        }

        @Override
        public void endElement(String nsURI, String text) {
            //do nothing
        }

        @Override
        public void characters(String finalText) {
            //do nothing
        }

        //-----------------------------------------

        private boolean isValid() {
            boolean isValid = true;
            // Every field must be set and in range, and these checks log all failures rather than
            // stopping at the first.
            if (marketingNumber <= 0) {
                Log.logObject("bad marketing number while parsing");
                isValid = false;
            }

            if (StringUtils2.isBlank(codename)) {
                Log.logObject("bad codename while parsing");
                isValid = false;
            }

            if (licenseKey == null) {
                Log.logObject("bad license key while parsing");
                isValid = false;
            }

            if (databaseKey <= 0) {
                Log.logObject("bad database key while parsing");
                isValid = false;
            }

            if (target == null) {
                Log.logObject("bad target while parsing");
                isValid = false;
            }

            if (targetNumber < 0) {
                Log.logObject("bad target number while parsing");
                isValid = false;
            }

            return isValid;
        }

        private void setMarketingNumber(String finalText) {
            marketingNumber = Double.parseDouble(finalText.trim());
        }

        private void setCodename(String finalText) {
            // Lowercases the codename and capitalises its first letter, e.g. "ALPHA" becomes
            // "Alpha". An empty value throws, and that fails the whole load.
            codename = finalText.trim().toLowerCase();
            char firstChar = codename.charAt(0);
            codename = codename.replaceFirst(firstChar + "", Character.toUpperCase(firstChar) + "");
        }

        private void setLicenseKey(String finalText) {

            String source = finalText.trim();
            licenseKey = LicenseLevel.parse(source);
        }

        private void setDatabaseKey(String finalText) {
            databaseKey = Integer.parseInt(finalText.trim());
        }

        private void setTarget(String finalText) {
            target = ReleaseType.fromString(finalText.trim());
        }

        private void setTargetNumber(String finalText) {
            targetNumber = Integer.parseInt(finalText.trim());
        }
    }

    /**
     * Release phases of the product.
     * The integer number and the code-name is used to differentiate releases at the same phase.
     */
    public enum ReleaseType {
        /**
         * A milestone build.
         */
        MILESTONE("M", "MILESTONE"),

        /**
         * A release candidate build.
         */
        RELEASE_CANDIDATE("RC", "RELEASE_CANDIDATE");

        final String shortName;

        private final String longName;

        private ReleaseType(String shortName, String longName) {
            this.shortName = shortName;
            this.longName = longName;
        }

        public String getShortName() {
            return shortName;
        }

        public String getLongName() {
            return longName;
        }

        /**
         * Matches the long name case-insensitively, e.g. "release_candidate". Unknown or null
         * input returns null, and validation then rejects it.
         */
        public static ReleaseType fromString(final String val) {
            ReleaseType result = null;
            if (val != null) {
                for (ReleaseType cur : ReleaseType.values()) {
                    if (cur.getLongName().equalsIgnoreCase(val.trim())) {
                        result = cur;
                        break;
                    }
                }
            }

            return result;
        }
    }
}
