/*
 * Gathers a pack's name, fingerprint and entries from parsed strings, turns bad input into markers
 * that isValid logs, and builds PackDetails. Each entry maps a CompoundKey made of UUID, date and
 * label to an entry name.
 */
package bratenia.ccma.core.io.pack.parse;

import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.pack.PackDetails;
import bratenia.utils.log.Log;
import bratenia.utils.StringUtils2;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Collects a pack's name, seal and entries.
 */
@KeepPublicClassMembers
public final class CompoundRecordBuilder {
    /**
     * The marker is a random UUID compared by reference, so only the instance stored by a failed
     * setSeal matches it; a parsed UUID is always a separate object.
     */
    private static final UUID unsetSeal = UUID.randomUUID();

    private String name = null;
    private BiMap<CompoundKey, String> entries = HashBiMap.create();
    private UUID seal = null;


    public boolean isValid() {
        boolean okay = true;

        if (this.name == null) {
            Log.logObject(" * bad name");
            okay = false;
        }

        if (this.entries == null) {
            Log.logObject(" * bad entry map");
            okay = false;
        }

        if (this.seal == CompoundRecordBuilder.unsetSeal) {
            Log.logObject(" * bad seal/fingerprint");
            okay = false;
        }

        return okay;
    }


    public void setName(final String name) {
        this.name = name;
    }


    public void addEntry(final String id, final String date, final String label, final String entryName) {
        // Once the map is null, later entries are ignored, so the failure stays visible to
        // isValid.
        if (this.entries != null) {
            try {
                if (StringUtils2.isBlank(entryName)) {
                    throw new IOException("invalid entryName");
                }

                final CompoundKey key = new CompoundKey(UUID.fromString(id), Long.parseLong(date), label);
                // The map is a Guava BiMap, so putting an entry name that is already bound to
                // another key throws, and the catch then clears the whole map.
                this.entries.put(key, entryName);
            }
            catch (final Throwable t) {
                // any bad entry invalidates the whole map
                this.entries = null;
            }
        }
    }


    public void setSeal(final String fingerprint) {
        try {
            this.seal = UUID.fromString(fingerprint);
        }
        catch (final Throwable t) {
            this.seal = CompoundRecordBuilder.unsetSeal;
        }
    }


    public PackDetails getDetails() {
        // The assert runs only when JVM assertions are enabled; otherwise PackDetails is built
        // without checking the fields.
        assert (this.isValid());
        return new PackDetails(this.name, this.seal, this.entries);
    }

}
