package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.SortedMap;

/**
 * Reads and writes preferences
 */
final class PropertyFile {

	private static final String HEADER = "// WARNING:  AUTOMATICALLY GENERATED FILE -- DO NOT EDIT!" + FileUtils.NEWLINE +
										"//" + FileUtils.NEWLINE +
										"// If you want to manually override some preferences, copy the ones you want" + FileUtils.NEWLINE +
										"// to change into a file called '" + FileUtils.displayName(AppPaths.getPreferencesOverrideFile()) + "', " + "and edit them there." + FileUtils.NEWLINE +
										FileUtils.NEWLINE;

	/**
	 * Write the given properties to the file at path.
	 * @param path - Fully qualified filename to save preferences
	 * @param props - Map of key-value pairs representing preferences to be saved
	 * @param groupBySection - boolean to separate prefs by categories delimited by the first period in the pref key
	 * @return true if write succeeds, otherwise false
	 */
	public static boolean write(final Path path, final SortedMap<String, String> props, final boolean groupBySection) {
		Preconditions.checkNotNull(path);
		Preconditions.checkNotNull(props);
		boolean result = false;
		try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			writer.write(HEADER);
			String lastSection = "";
			for (final String key : props.keySet()) {
				final String valueAsString = props.get(key).trim();
				final String trimmedKey = key.trim();
				if (("".equals(trimmedKey)) || ("".equals(valueAsString))) {
					continue;
				}
				if (groupBySection) {
					final int lastIndexOfDot = trimmedKey.indexOf('.');
					if (lastIndexOfDot > 0) {
						final String section = trimmedKey.substring(0, lastIndexOfDot);
						if (!section.equals(lastSection)) {
							writer.write(FileUtils.NEWLINE);
							lastSection = section;
						}
					}
				}
				writer.write(trimmedKey + "=" + valueAsString + FileUtils.NEWLINE);
			}
			result = true;
		} catch (final Exception e) {
			Log.logObjectWithThrowable("ERROR saving property file: " + path, e);
		}
		return result;
	}

	/**
	 * Read pref file or return empty.
	 * @param path - path of file containing preferences
	 * @return Map of  key-value pairs in file
	 */
	public static SortedMap<String, String> read(final Path path) {
		Preconditions.checkNotNull(path);
		final SortedMap<String, String> result = Maps.newTreeMap();
		try (Reader reader = FileUtils.openReader(path, StandardCharsets.UTF_8)) {
			result.putAll(PropertyFile.parseLines(reader));
		} catch (final Exception e) {
			Log.logObjectWithThrowable("ERROR reading property file: " + path, e);
		}
		return result;
	}

	/**
	 * Get prefs line by line from prefs file.
	 * The expectation is that prefs file will contain single key-value pairs per line.
	 * @param reader - reader over the preference lines
	 * @return Map of  key-value pairs contained in reader
	 */
	public static Map<String, String> parseLines(final Reader reader) {
		final Map<String, String> result = Maps.newHashMap();
		final LineNumberReader in = new LineNumberReader(reader);
		try {
			String line = null;
			do {
				line = in.readLine();
				if (line != null) {
					line = line.trim();
					if (("".equals(line)) || (line.startsWith("//"))) {
						continue;
					}
					final int indexOfEqualSign = line.indexOf('=');
					final int indexOfLastCharacter = line.length();
					if ((indexOfEqualSign > 0) && (indexOfEqualSign <= (indexOfLastCharacter - 2))) {
						final String name = line.substring(0, indexOfEqualSign);
						final String value = line.substring(indexOfEqualSign + 1, indexOfLastCharacter);
						result.put(name.trim(), value.trim());
					}
				}
			} while (line != null);
		} catch (final Exception e) {
			Log.logObjectWithThrowable("ERROR parsing properties:", e);
			result.clear(); // may be partially full, so blank it
		}
		return result;
	}
}
