package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * A pref layer that comes directly from the user's written preferences in a file if they exist.
 * Layer exactly under system properties, which override these user prefs.
 *
 */

@SuppressWarnings("serial")
public final class FilePrefs extends TreeMap<String, Object> implements PrefLayer {

	/**
	 * Null means there is no override file; the raw text is kept so the file can be saved back
	 * exactly as it was set.
	 */
	private String fileContents = null;

	FilePrefs() {
		super();
	}

	/**
	 * Load prefs from file
	 */
	@Override
	public void load() {
		final Path path = AppPaths.getPreferencesOverrideFile();
		try {

			if (Files.exists(path)) {
				// Reading is capped at 1024 * 1024 characters by FileUtils.readFile.
				this.fileContents = FileUtils.readFile(path, StandardCharsets.UTF_8, (1024 * 1024));
			}
		} catch (final Throwable e) {
			Log.logObjectWithThrowable("Couldn't read " + path, e);
			// A failed read is treated like an absent file, so parse leaves this layer empty.
			this.fileContents = null;
		}
		// Runs even when the file does not exist, so clear still removes entries left from an
		// earlier load.
		this.parse();
	}

	/**
	 * Save prefs to file; the file is deleted when there is nothing to store.
	 */
	@Override
	public void save() {
		// The argument false requires that this runs off the FX thread, because it does file I/O.
		FxThread.assertThread(false);
		final Path path = AppPaths.getPreferencesOverrideFile();
		if (StringUtils2.isBlank(this.fileContents)) {
			FileUtils.deleteFile(path);
		} else {
			try{
				FileUtils.writeFile(path, StandardCharsets.UTF_8, this.fileContents);
			} catch (final Throwable e) {
				Log.logObjectWithThrowable("WARNING: couldn't write file: " + path, e);
			}
		}
	}

	/**
	 * Overwrite prefs file store with given string
	 * @param fileContents String to be saved in the prefs file
	 */
	public void setFileContents(final String fileContents) {
		this.fileContents = fileContents;
		parse();
	}

	/**
	 * @return Stored prefs file as string
	 */
	public String getFileContents() {
		return (this.fileContents == null) ? "" : this.fileContents;
	}

	/**
	 * Return true if the specified preference key should be treated as
	 * a system property rather than as an entry for PrefDefaults.
	 * @param key - the preference key to be tested
	 * @return true if the preference is a system property, false otherwise.
	 */
	public static boolean isSystemPref(final String key) {
		// Keys starting with "system." in any letter case are passed on to the JVM as system
		// properties.
		return key.matches("(?i)^system\\..*");
	}

	/**
	 * Unknown keys that are not system keys are dropped, as are known keys whose values fail to
	 * parse.
	 */
	private void parse() {
		this.clear();
		if (!StringUtils2.isBlank(this.fileContents)) {
			final StringReader in = new StringReader(this.fileContents);
			final Map<String, String> props = PropertyFile.parseLines(in);
			for (final String key : props.keySet()) {
				if (PrefDefaults.isKnown(key)) {
					final Object value = PrefDefaults.parseValue(key, props.get(key));
					if (value != null) {
						assert PrefDefaults.isKnown(key);
						this.put(key, value);
					}
				} else if (FilePrefs.isSystemPref(key)) {
					final String baseKey = key.replaceFirst("(?i)^system\\.", "");
					final String value = props.get(key);
					// System properties are set as a side effect while parsing and are not undone
					// when the contents change later.
					System.setProperty(baseKey, value);
				}
			}
			in.close();
		}
	}
}
