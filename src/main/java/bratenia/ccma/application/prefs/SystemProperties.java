/*
 * Builds a preference layer from JVM system properties. load() empties the map, copies each
 * property whose trimmed, lower-cased name PrefDefaults reports as known, converted to its typed
 * value, and then adds the debug flags; save() writes nothing back.
 */
package bratenia.ccma.application.prefs;

import bratenia.utils.StringUtils2;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

public final class SystemProperties extends TreeMap<String,Object> implements PrefLayer {

    SystemProperties() { }

    @Override
    public void load() {
        // Clearing first means a second load() drops entries whose system property has since been
        // removed.
        clear();

        final Properties sysProps = System.getProperties();

        // Memorize known sys props (A bit more complicated as we need to convert strings back to respective types.)
        Enumeration<?> e = sysProps.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key != null) {
                key = key.trim().toLowerCase();
                if (PrefDefaults.isKnown(key)) {
                    final String value = (String) sysProps.get(key);
                    if (!StringUtils2.isBlank(value)) {
                        final Object parsedValue = PrefDefaults.parseValue(key, value);
                        // A null parse result leaves the key out rather than storing null.
                        if (parsedValue != null) {
                            put(key, parsedValue);
                        }
                    }
                }
            }
        }

        // -Ddebug, -DDEBUG and -DDebug all enable debugging mode.
        final boolean isDebugMode = ((System.getProperty("debug") != null) ||
                                    (System.getProperty("DEBUG") != null) ||
                                    (System.getProperty("Debug") != null));
        // These puts run after the loop, so they replace any value parsed for the same key.
        if (isDebugMode) {
            put("platform.debug.mode", true);
        }

        // -Ddebugmem and -DDEBUGMEM both enable "debug.mem" mode.
        final boolean isDebugMemMode = ((System.getProperty("debugmem") != null) ||
                                        (System.getProperty("DEBUGMEM") != null));
        if (isDebugMemMode) {
            put("platform.debug.mem", true);
        }
    }

    @Override
    public void save() {
        // Read-Only layer
    }
}
