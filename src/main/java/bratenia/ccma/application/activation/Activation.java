package bratenia.ccma.application.activation;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.license.binding.LicenseBinding;
import bratenia.ccma.license.License;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.utils.DateUtils;
import bratenia.utils.ObjectUtils;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;
import glguerin.authkit.UnauthorizedCancellation;
import glguerin.authkit.imp.macosx.MacOSXAuthorization;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
  * The main activation singleton which holds the active {@link License} and provides access to the different
  * features.
  *
  */
public final class Activation
{
	// Add the AuthKit license binding library
	static { System.setProperty("glguerin.util.LibLoader.imp", AuthkitLibLoader.class.getName()); }

	/**
	 * The unlicensed license, also used for evaluation mode.
	 */
	static final License UNLICENSED = License.create(
			"--UNLICENSED--",
			ApplicationMessages.activationUnlicensedEditionString$,
			ProductKey.generate().getValue(),
			null,
			Long.MAX_VALUE,
			BuildInfo.getLicenseKey(),
			2,
			EnumSet.of(
					LicenseFeature.SIMULATOR_SAVE,
					LicenseFeature.PROFILER_RESTRICTED_FITTING));


	// Contains all license listeners.
	private final ListenerRegistry<LicenseListener> listeners = new ListenerRegistry<>();
	// Singleton instance
	private static Activation instance           = null;
	// License validation status cache and updated when a license is set/validated.
	private        ActivationStatus status       = ActivationStatus.INVALID;
	// The current license if non-null.
	private        License license               = null;
	// Whether the current license location is the global location or user specific
	private        boolean installedForUser      = false;
	// Whether the server has been contacted
	private static boolean serverContacted       = false;

	/*******************************************************************************************************************
	 * Singleton constructor.
	 *
	 ******************************************************************************************************************/
	private Activation() {
	}


	/*******************************************************************************************************************
	 * Creates the singleton and applies the license from the server or, if the server wasn't reached, the local one.
	 *
	 ******************************************************************************************************************/
	public static void initialize() {
		// Same thread assertion as the other methods here that read license files and may block.
		FxThread.assertThread(false);

		// Only one initialization is allowed. The instance is assigned before activation runs so
		// that getInstance() works inside setLicense and isUserLicenseWritable.
		if (instance != null) {
			throw new IllegalStateException("Activation has already been initialized");
		}

		instance = new Activation();

		Map<String, Object> activationMap = LicenseActivator.activateLicense();

		License license = (License) activationMap.get("license");
		String error = (String) activationMap.get("error");

		// Unboxing throws a NullPointerException if the activator's map has no "serverContacted"
		// entry.
		serverContacted = (Boolean) activationMap.get("serverContacted");

		if (serverContacted)
		{
			if (license != null) {
				// validate & set the main/global/user local license
				instance.setLicense(license);

				if ("none".equals(error)) {
					if (error.toLowerCase().contains("expired")) {
						instance.status = ActivationStatus.EXPIRED;
					}
				}
			}
			else {
				if (error.toLowerCase().contains("invalid")) {
					instance.status = ActivationStatus.INVALID;
				}
			}

			// Any outcome other than OK discards the temporary license, whether the status came
			// from setLicense or was overridden above.
			if (instance.status != ActivationStatus.OK) {
				LicenseActivator.deleteTemporaryLicense();
			}
		}
		else
		{
			// try to read/apply the local license
			instance.setLicense((License)null);

			// The local license from setLicense(null) is used only when the server could not be
			// contacted.
			if (instance.status != ActivationStatus.OK) {
				LicenseActivator.deleteTemporaryLicense();

				// INVALID here means there is neither a server answer nor a usable local file.
				// EXPIRED and the bad-key statuses are kept as they are.
				if (instance.status == ActivationStatus.INVALID) {
					// the local license is not good either
					instance.status = ActivationStatus.SERVER_NOT_REACHABLE;
				}

			} else {
				// the expiration date holds the timeout of the grace period
				int noOfHoursLeft = (int)((instance.getExpiration()-System.currentTimeMillis())/(3600*1000.0));

				// The hour count is truncated toward zero. For example, 29.9 hours to expiry shows
				// as 29, and a negative count is possible if the expiry has just passed.
				MessageDialog.showWarning(
						null,
						ApplicationMessages.printf(ApplicationMessages.activationContactServerSoonWarning$, noOfHoursLeft),
						ApplicationMessages.activationContactServerErrorTitle$,
						true
				);

			}
		}
	}



	/*******************************************************************************************************************
	 * Stores the shutdown time and the issue date of the current license.
	 *
	 ******************************************************************************************************************/
	public static void shutdown() {

		// Requires initialize() to have run first, since instance is dereferenced directly.
		// Nothing is recorded unless the status is OK.
		if (instance.status == ActivationStatus.OK) {
			// store the time of the shutdown event
			Prefs.setLong("platform.activation.last.shutdown", System.currentTimeMillis());
			// The issue date is stored together with the shutdown time. validateLicense uses both
			// to detect a clock that was set back.
			Prefs.setLong("platform.activation.last.license", instance.license.getIssueDate());
		}
	}



	/*******************************************************************************************************************
	 *
	 * Returns the singleton instance (must be initialized).
	 *
	 * @return The singleton instance.
	 *
	 ******************************************************************************************************************/
	public static Activation getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Activation must be initialized first!");
		}
		return instance;
	}



	/*******************************************************************************************************************
	 *
	 * Return the activation key generated for the current machine.
	 *
	 * @return The activation key.
	 *
	 ******************************************************************************************************************/
	public ProductKey getActivationKey() {
		// A new key is generated on every call; nothing is cached.
		return ProductKey.generate();
	}



	/*******************************************************************************************************************
	 *
	 * @return The holder name of the current license, or an empty string.
	 *
	 ******************************************************************************************************************/
	public String getLicenseKey() {
		// Returns the holder name, not a key, and an empty string when no license is set.
		return (license == null ? "" : license.getHolderName());
	}



	/*******************************************************************************************************************
	 *
	 * Returns the expiration date (long). <code>Long.MAX_VALUE</code> represents a license that doesn't expire.
	 *
	 * @return The expiration data.
	 *
	 ******************************************************************************************************************/
	public long getExpiration() {
		// No license counts as never expiring, so hasExpiration() is false in that case.
		return (license == null ? Long.MAX_VALUE : license.getExpirationDate());
	}



	/*******************************************************************************************************************
	 * Whether the current license has an expiration date.
	 *
	 * @return Whether there is an expiration date.
	 *
	 ******************************************************************************************************************/
	public boolean hasExpiration() {
		return (getExpiration() != Long.MAX_VALUE);
	}



	/*******************************************************************************************************************
	 *
	 * Return the edition name.
	 *
	 * @return The edition name.
	 *
	 ******************************************************************************************************************/
	public String getEditionName() {
		String result = "";

		if (license != null) {
			// The spaces on both sides mean a word at the very start or end of the contact never
			// matches. For example, "X PRO Y" gives "Professional", but "PRO Y" gives "". The
			// checks run in order, so Benchtop wins over Pro when both are present.
			final String contact = license.getContact().toUpperCase();

			if (contact.contains(" BENCHTOP ")) {
				result = "Benchtop";
			}
			else if (contact.contains(" PRO ")) {
				result = "Professional";
			}
			else if (contact.contains(" STANDARD ")) {
				result = "Standard";
			}
			else if (contact.contains(" INTERNAL ")) {
				result = "Internal";
			}
		}

		return result;
	}



	/*******************************************************************************************************************
	 *
	 * Returns the seat count of the license.
	 *
	 * @return The number of seats (1 when there is no license).
	 *
	 ******************************************************************************************************************/
	public Integer getSeatCount() {
		// Falls back to one seat when no license is set.
		return license == null ? 1 : license.getCpuCount();
	}



	/*******************************************************************************************************************
	 *
	 * Whether the 'Debug Allowed' feature is available.
	 *
	 * @return Whether debugging is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isDebugAllowed() {
		return hasFeature(LicenseFeature.DEBUG_ALLOWED);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the 'Profiler Save' feature is available.
	 *
	 * @return Whether profile saving is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isProfilerSave() {
		return hasFeature(LicenseFeature.PROFILER_SAVE);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the 'Customizer Save' feature is available.
	 *
	 * @return Whether customizer saving is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isCustomizerSave() {
		return hasFeature(LicenseFeature.CUSTOMIZER_SAVE);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the 'Simulator Save' feature is available.
	 *
	 * @return Whether simulator saving is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isSimulatorSave() {
		return hasFeature(LicenseFeature.SIMULATOR_SAVE);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the 'Processor Save' feature is available.
	 *
	 * @return Whether processor saving is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isProcessorSave() {
		return hasFeature(LicenseFeature.PROCESSOR_SAVE);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the CMX authoring feature is available.
	 *
	 * @return Whether CMX authoring is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isCmxAuthoring() {
		return hasFeature(LicenseFeature.CMX_AUTHORING);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the CMX formula editing feature is available.
	 *
	 * @return Whether CMX formula editing is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isCmxFormulaEditing() {
		return hasFeature(LicenseFeature.CMX_FORMULA_EDITING);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the current license is a 'beta' license.
	 *
	 * @return Whether this is a beta license.
	 *
	 ******************************************************************************************************************/
	public boolean isBeta() {
		return hasFeature(LicenseFeature.BETA);
	}



	/*******************************************************************************************************************
	 *
	 * Whether introductions (one-time hints) are shown every time instead of once: so under a beta license, for
	 * its testers.
	 *
	 * @return Whether introductions are forced.
	 *
	 ******************************************************************************************************************/
	public boolean isIntroductionForced() {
		return isBeta();
	}



	/*******************************************************************************************************************
	 *
	 * Whether the internal updater feature is available.
	 *
	 * @return Whether the internal updater is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isInternalUpdater() {
		return hasFeature(LicenseFeature.INTERNAL_UPDATER);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the processor batch import feature is available.
	 *
	 * @return Whether batch import is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isProcessorBatchImport() {
		return hasFeature(LicenseFeature.PROCESSOR_BATCH_IMPORT);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the processor batch process feature is available.
	 *
	 * @return Whether batch processing is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isProcessorBatchProcess() {
		return hasFeature(LicenseFeature.PROCESSOR_BATCH_PROCESS);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the profiler spectral binning feature is available.
	 *
	 * @return Whether spectral binning is allowed by the current license.
	 *
	 ******************************************************************************************************************/
	public boolean isProfilerSpectralBinning() {
		return hasFeature(LicenseFeature.PROFILER_SPECTRAL_BINNING);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the profiler batch edit feature is available.
	 *
	 * @return Whether batch editing is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isProfilerBatchEdit() {
		return hasFeature(LicenseFeature.PROFILER_BATCH_EDIT);
	}



	/*******************************************************************************************************************
	 *
	 * Whether restricted profiler fitting is available. The unlicensed license includes this feature.
	 *
	 * @return Whether the license is allowed to do restricted profile fitting.
	 *
	 ******************************************************************************************************************/
	public boolean isProfilerRestrictedFitting() {
		return hasFeature(LicenseFeature.PROFILER_RESTRICTED_FITTING);
	}



	/*******************************************************************************************************************
	 *
	 * Whether the profiler DM export feature is available.
	 *
	 * @return whether restricted profile export is allowed.
	 *
	 ******************************************************************************************************************/
	public boolean isProfilerDmExport() {
		return hasFeature(LicenseFeature.PROFILER_DM_EXPORT);
	}



	/*******************************************************************************************************************
	 *
	 * Whether a feature exists in the current license.
	 *
	 * @param feature
	 * 		The feature to check.
	 *
	 * @return Whether the feature exists.
	 *
	 ******************************************************************************************************************/
	public boolean hasFeature(final LicenseFeature feature) {
		// With no license, every feature is absent. UNLICENSED carries only SIMULATOR_SAVE and
		// PROFILER_RESTRICTED_FITTING.
		return (license == null ? false : license.hasFeature(feature) );
	}

	public static boolean isServerContacted() {
		return serverContacted;
	}


	/*******************************************************************************************************************
	 *
	 * Whether the current license has the restricted benchtop feature.
	 *
	 * @return Whether the license is the restricted benchtop edition.
	 *
	 ******************************************************************************************************************/
	public boolean isBenchtopRestricted() {
		return hasFeature(LicenseFeature.BENCHTOP_RESTRICTED);
	}



	/*******************************************************************************************************************
	 * Whether the current license is the unlicensed license.
	 *
	 * @return Whether the current license is the unlicensed license.
	 *
	 ******************************************************************************************************************/
	public boolean isUnlicensed() {
		// This is an identity comparison, so only the UNLICENSED instance itself counts, not an
		// equal copy.
		return (license == UNLICENSED);
	}



	/*******************************************************************************************************************
	 *
	 * Adds a listener that is notified when the license changes.
	 *
	 * @param listener
	 * 		The listener to track.
	 *
	 ******************************************************************************************************************/
	public void addListener(final LicenseListener listener) {
		listeners.addWildcard(listener);
	}



	/*******************************************************************************************************************
	 *
	 * Removes a listener.
	 *
	 * @param listener
	 * 		The listener to remove.
	 *
	 ******************************************************************************************************************/
	public void removeListener(final LicenseListener listener) {
		listeners.removeListener(listener);
	}



	/*******************************************************************************************************************
	 *
	 * For debugging/logging purposes.
	 *
	 * @return A display string.
	 *
	 ******************************************************************************************************************/
	public String describe() {
		String licenseText = "NONE";

		if (license != null) {
			// Wraps at 65 columns and indents continuation lines by 17 spaces so they line up
			// under the label column.
			licenseText = StringUtils2.wrapText(license.toString(), 65, 0);
			licenseText = licenseText.replaceAll("\n", "\n                 ");
		}

		return "  Status:        " + status + "\n" +
				"  Location:      " + (isUnlicensed() ? "N/A" : (installedForUser ? "USER" : "SYSTEM")) + "\n" +
				(license == null ? "" : "  Activ. Key:    " + ProductKey.fromString(license.getCompany()).toString() + "\n") +
				"  License:       " + (license == null ? "NONE" : licenseText);
	}



	/*******************************************************************************************************************
	 *
	 * Validates a license:
	 * - NULL is not valid
	 * - The license must not be expired, issued in the future or older than a shutdown recorded in the future.
	 * - The license key must match the one of this build.
	 * - The activation key must match the generated activation key for the current machine.
	 *
	 * @param candidate
	 * 		The license to check.
	 *
	 * @return The validation status.
	 *
	 ******************************************************************************************************************/
	static ActivationStatus validateLicense(final License candidate) {
		FxThread.assertThread(false);
		// A null candidate stays INVALID. Any non-null candidate starts as OK and may be
		// downgraded below.
		ActivationStatus result = ActivationStatus.INVALID;

		if (candidate != null) {
			result = ActivationStatus.OK;
			long current = candidate.getExpirationDate();

			// check the expiration:
			if ((new Date()).after(new Date(current))) {
				result = ActivationStatus.EXPIRED;
			}
			else if (current != Long.MAX_VALUE) {
				final DateFormat format = new SimpleDateFormat("MMM d yyyy");
				Calendar nowStart;

				// check that the license wasn't issued in the future
				current = DateUtils.toStartOfDay(System.currentTimeMillis());
				nowStart = Calendar.getInstance();
				nowStart.setTimeInMillis(current);

				Calendar licenseTimeSubOneDay = Calendar.getInstance();
				current = DateUtils.toStartOfDay(candidate.getIssueDate());
				licenseTimeSubOneDay.setTimeInMillis(current);
				// Both sides are rounded to the start of the day, and two days of tolerance are
				// allowed. For example, with a license issued on day 10, running on day 7 is
				// rejected while day 8 is accepted.
				licenseTimeSubOneDay.add(Calendar.DAY_OF_YEAR, -2);

				if (nowStart.before(licenseTimeSubOneDay)) {
					Log.logObject(StringUtils2.centerWithChar("Activation Warning", '*'));
					Log.logObject("  Supplied license is from the future.");
					Log.logObject("  Current Time: " + format.format(nowStart.getTime()));
					Log.logObject("  License Time: " + format.format(new Date(candidate.getIssueDate())));
					Log.logObject(StringUtils2.centerWithChar("", '*'));
					result = ActivationStatus.EXPIRED;
				}
				else {
					// check that the last recorded shutdown isn't in the future
					final long lastShutdownTime = Prefs.getLong("platform.activation.last.shutdown");
					final long lastShutdownLicenseTime = Prefs.getLong("platform.activation.last.license");
					Calendar lastShutdownTimePlusOneDay = Calendar.getInstance();

					current = DateUtils.toStartOfDay(lastShutdownTime);
					lastShutdownTimePlusOneDay.setTimeInMillis(current);
					lastShutdownTimePlusOneDay.add(Calendar.DAY_OF_YEAR, -2);

					// Both conditions must hold: the clock is more than two days behind the last
					// recorded shutdown, and the license is no newer than the one in use at that
					// shutdown. A newer license issued since then passes this check.
					if ((nowStart.before(lastShutdownTimePlusOneDay)) && (candidate.getIssueDate() <= lastShutdownLicenseTime)) {
						Log.logObject(StringUtils2.centerWithChar("Activation Warning", '*'));
						Log.logObject("  Last shutdown happened in the future.");
						Log.logObject("  Current Time : " + format.format(nowStart.getTime()));
						Log.logObject("  Last Shutdown: " + format.format(new Date(lastShutdownTime)));
						Log.logObject(StringUtils2.centerWithChar("", '*'));
						result = ActivationStatus.EXPIRED;
					}
				}
			}

			// check the license key of the build...
			if (!BuildInfo.getLicenseKey().equals(candidate.getLevel())) {
				result = ActivationStatus.BAD_LICENSE_KEY;
			}

			// check activation key...
			final ProductKey generated = ProductKey.generate();
			final ProductKey contained = ProductKey.fromString(candidate.getCompany());

			if (contained == null) {
				// the license does not contain a valid activation key!
				Log.logObject("WARNING: license contains an invalid activation key!");
			}

			// A null parsed key never equals the generated one, so an unparsable key ends up as
			// BAD_ACTIVATION_KEY.
			if (!generated.equals(contained)) {
				result = ActivationStatus.BAD_ACTIVATION_KEY;
			}
		}

		return result;
	}



	/*******************************************************************************************************************
	 *
	 * Validates and installs a license, either for the user or in the system location (with an elevated helper when
	 * the system location isn't writable), then reloads the installed license.
	 *
	 * @param license
	 * 		The license to install.
	 * @param userOnly
	 * 		Whether to install to the user location.
	 *
	 * @return Whether the install succeeded, or <code>null</code> if the user cancelled the elevated install.
	 *
	 ******************************************************************************************************************/
	Boolean installLicense(final License license, final boolean userOnly) {
		// A null license is rejected outright. Use UNLICENSED for evaluation mode instead.
		if (license == null) {
			throw new IllegalArgumentException();
		}
		
		Boolean result = Boolean.TRUE;

		FxThread.assertThread(false);

		// The unlicensed license is only validated and set, never written to a file.
		if (license == UNLICENSED) {
			// UNLICENSED embeds a key generated on this machine and this build's license key, so
			// it is expected to validate. If it does not, an IllegalStateException is thrown.
			Preconditions.checkState(validateLicense(license) == ActivationStatus.OK, "The unlicensed license is not valid!");
			setLicense(UNLICENSED);
			result = true;
		}
		else if (validateLicense(license) == ActivationStatus.OK) {
			Path dir, file;
			// an elevated install is needed if the system location isn't writable
			final boolean elevated = !userOnly && !isUserLicenseWritable();

			// create the license directory (if needed)
			file = getLicensePath(userOnly);
			dir = file.getParent();

			// Directories are created only for direct writes. For elevated installs, the helper
			// script writes to the system location.
			if (!elevated && (dir != null) && !Files.exists(dir)) {
				try {
					Files.createDirectories(dir);
				}
				catch (IOException ex) {
					Log.logObjectWithThrowable("Warning: unable to create license file directories", ex);
					result = false;
				}
			}

			if (result) {
				if (elevated) {
					// write to a temporary file that the elevated helper copies into place
					try {
						// From here on, file points at the temporary copy. The real system target
						// is computed again before the helper runs.
						file = FileUtils.createTempFile("cnxlic");
					}
					catch (IOException ex) {
						result = false;
						Log.logObjectWithThrowable("ERROR: problem writing license!", ex);
					}
				}

				// The write result replaces any earlier failure flag.
				result = (new LicenseBinding()).writeFile(license, file);

				// now ensure that it is readable by everyone
				if (result && !userOnly) {
					// The view is null on non-POSIX file systems, and in that case permissions are
					// left unchanged.
					PosixFileAttributeView attr = Files.getFileAttributeView(file, PosixFileAttributeView.class);

					if (attr != null) {
						try {
							Set<PosixFilePermission> perms = attr.readAttributes().permissions();

							// Adds group and other read access so that every user can read the
							// system license.
							if (!perms.contains(PosixFilePermission.OTHERS_READ)) {
								perms.add(PosixFilePermission.GROUP_READ);
								perms.add(PosixFilePermission.OTHERS_READ);
								attr.setPermissions(perms);
							}
						}
						catch (IOException ex) {
							Log.logObjectWithThrowable("Error encountered reading/setting posix license file permissions: ", ex);
						}
					}
				}

				if (result & elevated) {
					try {
						Path script = AppPaths.getInstallLicenseScript();
						Path target = getLicensePath(false);
						ArrayList<String> cmd = Lists.newArrayList(script.toAbsolutePath().toString(), file.toAbsolutePath().toString(), target.toAbsolutePath().toString());
						
						if ( OperatingSystem.isLinux() ) {
							// On Linux, pkexec prompts for elevation. Exit code 126 is treated as
							// the user refusing authorization.
							cmd.add(0, "pkexec");
							
							ProcessBuilder pb = new ProcessBuilder(cmd);
							pb.redirectErrorStream(true);
							Process p = pb.start();
							int errcode = p.waitFor();
							
							// A null result tells the caller the user cancelled, which is distinct
							// from a failure.
							if ( errcode == 126 ) { // The user did not authorize the operation
								result = null;
								Log.logObject("User cancelled Linux sudo gui.");
							}
							else if ( errcode != 0 ) {
								result = false;
								String outstr = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
								Log.logFormat("ERROR: sudo gui returned failure (%d): %s", errcode, outstr);
							}
						}
						else if ( OperatingSystem.isMac()) {
							Privilege priv = new Privilege("system.privilege.admin");
							Authorization auth = new MacOSXAuthorization();
							
							auth.authorize(priv, true);
							
							Process p = auth.execPrivileged(cmd.toArray(new String [0]));
							
							// Draining the output waits for the helper to finish. Its exit code is
							// not examined on macOS.
							p.getInputStream().readAllBytes();
						}
					}
					catch ( UnauthorizedCancellation ex) {
						result = null;
						Log.logObject("User cancelled macOS sudo gui.");
					}
					catch ( Throwable ex) {
						result = false;
						Log.logObjectWithThrowable("ERROR: problem using sudo gui to install system license file: ", ex);
					}
				}
			}

			// After this block, setLicense(null) reloads whichever file is now installed, so
			// listeners see the license from disk rather than the argument.
			Path userLicenseFile = getLicensePath(true);
			
			// if copied to the system location, delete any existing user location license
			if ((result != null) && result && !userOnly && Files.exists(userLicenseFile)) {
				if (!FileUtils.delete(userLicenseFile)){
					Log.logObject("Warnning: unable to delete existing user license: " + userLicenseFile.toAbsolutePath());
					result = false;
				}
			}

			// reload the installed license from disk
			setLicense((License) null);
		}
		else {
			Log.logObject("Warning: attempted to install a bad license: " + license);
			result = false;
		}

		return result;
	}

	/*******************************************************************************************************************
	 *
	 * Checks whether the system license file, or else its nearest existing parent directory, is writable.
	 *
	 * @return Whether the system license location is writable.
	 *
	 ******************************************************************************************************************/
	private boolean isUserLicenseWritable() {
		Path dir;
		boolean result;


		// validate we have been initialized
		getInstance();

		// check the expected license location...
		dir = getLicensePath(false);

		// An existing license file is checked for writability directly.
		if (Files.exists(dir)) {
			result = Files.isWritable(dir);
		}
		else {
			// find the nearest existing parent directory
			dir = dir.getParent();

			// Otherwise the nearest existing ancestor decides whether the file could be created.
			while ((dir != null) && !Files.exists(dir)) {
				dir = dir.getParent();
			}

			result = Files.isWritable(dir);

			if (!result) {
				Log.logObject("WARNING: System profile unusable, cannot write to: " + dir);
			}
		}

		return result;
	}



	/*******************************************************************************************************************
	 * The status of the activation. When there is a valid current license, the status will be OK.
	 *
	 * @return The status of the activation.
	 *
	 ******************************************************************************************************************/
	ActivationStatus getStatus() {
		return status;
	}



	/*******************************************************************************************************************
	 * Whether the application is currently activated.
	 *
	 * @return Whether a license is valid and exists.
	 *
	 ******************************************************************************************************************/
	boolean isActivated() {
		// Both a license and an OK status are required. A license that was set but failed
		// validation does not count.
		return ((license != null) && (status == ActivationStatus.OK));
	}



	/*******************************************************************************************************************
	 * The path of the license file for the current license key, in the user or the system location.
	 *
	 * @param user
	 * 		Flag indicating whether the target is the user location or the system location
	 *
	 * @return The path of the designated license location
	 *
	 ******************************************************************************************************************/
	static Path getLicensePath(boolean user) {
		// For example, a build license key of "PRO" gives "licensePro.cnxlic". An empty key throws
		// at charAt(0).
		final String edition = BuildInfo.getLicenseKey().toString().toLowerCase();
		final String folder = Character.toUpperCase(edition.charAt(0)) + edition.substring(1);
		final String file = StringUtils2.format("license%s.cnxlic", folder);

		return AppPaths.getLicensesDir(user).resolve(file);
	}



	/*******************************************************************************************************************
	 *
	 * Set the current license, or read it from the user or system location when <code>null</code>. Listeners are
	 * notified when the license changes.
	 *
	 * @param newLicense The new license to set.
	 *
	 ******************************************************************************************************************/
	private void setLicense(final License newLicense) {
		License tmp;
		FxThread.assertThread(false);

		// A null argument means reading from disk, with the user location taking precedence over
		// the system location.
		if (newLicense == null) {
			boolean found = false;

			// check the user location first, then the system location
			if (Files.exists(getLicensePath(true))) {
				found = true;

				// if the user license isn't valid, fall back to the system license
				boolean outRanked = (validateLicense((new LicenseBinding()).readFile(getLicensePath(true))) != ActivationStatus.OK);

				if (outRanked && Files.exists(getLicensePath(false))) {
					FileUtils.delete(getLicensePath(true));
					tmp = (new LicenseBinding()).readFile(getLicensePath(false));
					installedForUser = false;
				}
				else {
					tmp = (new LicenseBinding()).readFile(getLicensePath(true));
					installedForUser = true;
				}
			}
			else if (Files.exists(getLicensePath(false))) {
				found = true;
				tmp = (new LicenseBinding()).readFile(getLicensePath(false));
				installedForUser = false;
			}
			else {
				tmp = null;
				// When no file is found, the license becomes null and the location is reported as
				// user.
				installedForUser = true;
			}

			// reject a local license whose expiration or file creation time is too far from now
			if (found) {
				// A local license must expire within two days of now (its expiry is rounded to the
				// start of the day), and its file must have been created no more than two days
				// ago. For example, an expiry three days ahead is rejected.
				final long now = ZonedDateTime.now().toInstant().toEpochMilli();
				final long expirationDiff = DateUtils.toStartOfDay(tmp.getExpirationDate()) - now;
				long creationDiff = 0;
				final long DAY_MILLIS = 1000 * 60 * 60 * 24;
				final long ALLOWED_TIME_UNSYNCHRONIZED = 2 * DAY_MILLIS;

				try {
					// If the creation time can't be read, creationDiff stays 0 and the age check
					// passes.
					creationDiff = now - Files.readAttributes(getLicensePath(installedForUser), BasicFileAttributes.class).creationTime().toMillis();
				}
				catch (IOException e) {
					Log.printThrowable(e);
				}

				Log.logObject("expirationDateDiff= " + expirationDiff);

				if (expirationDiff > ALLOWED_TIME_UNSYNCHRONIZED) {
					Log.logObject("THE LICENSE EXPIRATION DATE EXCEEDS 48 HOURS FROM NOW!");
					Log.logObject("time difference= " + expirationDiff);
					tmp = null;
					LicenseActivator.deleteTemporaryLicense();
				}
				else if (creationDiff > ALLOWED_TIME_UNSYNCHRONIZED) {
					Log.logObject("LOCAL LICENSE FILE CREATION TIME TOO OLD!");
					MessageDialog.showWarning(
							null,
							ApplicationMessages.activationLicenseNotValidatedWithServer$ +
									"\ncreationDateDiff= " + creationDiff,
							ApplicationMessages.activationLicenseValidationPeriodErrorTitle$,
							true
					);
					tmp = null;
					LicenseActivator.deleteTemporaryLicense();
				}
				else if (creationDiff < 0) {
					Log.logObject("LOCAL LICENSE FILE CREATION TIME IS IN THE FUTURE!");
					LicenseActivator.deleteTemporaryLicense();
				}
			}
		}
		else {
			tmp = newLicense;
		}

		// Status is recomputed and listeners are fired only when the license actually changes.
		// Setting an equal license keeps the previous status.
		if (!ObjectUtils.equal(tmp, license)) {
			license = tmp;
			status = validateLicense(license);
			listeners.fireAll(LicenseListener::licenseChanged);
		}
	}



	/*******************************************************************************************************************
	 * Activation status enumeration.
	 *
	 ******************************************************************************************************************/
	enum ActivationStatus
	{
		/** The license is valid and currently active. */
		OK,
		/** The current license is invalid (or doesn't exist). */
		INVALID,
		/** The server is not reachable and no valid local license exists. */
		SERVER_NOT_REACHABLE,
		/** The license's {@link ProductKey} doesn't match the ProductKey of the current machine. */
		BAD_ACTIVATION_KEY,
		/** The license has expired. */
		EXPIRED,
		/** The license's key doesn't match the license key of this build. */
		BAD_LICENSE_KEY
	}
}
