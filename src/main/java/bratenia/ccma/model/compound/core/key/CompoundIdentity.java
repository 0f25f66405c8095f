package bratenia.ccma.model.compound.core.key;

import bratenia.ccma.cluster.key.CompoundKey;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Immutable, thread-safe identity of a compound: its UUID, its creation time and its name.
 */
public final class CompoundIdentity
{
    private final UUID uuid;
    private final long timestamp;
    private final String name;

    /** The key for this identity, created when first asked for. */
    private volatile CompoundKey key;

    public CompoundIdentity(UUID uuid, long timestamp, String name)
    {
        this.uuid = Preconditions.checkNotNull(uuid);
        this.timestamp = timestamp;
        this.name = Preconditions.checkNotNull(name);
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the compound key that stands for this identity
     */
    public CompoundKey getKey()
    {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        CompoundKey result = key;
        if (result == null)
        {
            // Two threads may both get here and each build a key. Either result is kept, and both
            // come from the same final fields.
            result = new CompoundKey(uuid, timestamp, name);
            key = result;
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CompoundIdentity))
        {
            return false;
        }
        CompoundIdentity that = (CompoundIdentity) o;
        return uuid.equals(that.uuid) && timestamp == that.timestamp && name.equals(that.name);
    }

    @Override
    public int hashCode()
    {
        // Hashing on the uuid alone agrees with equals, which also compares the uuid. Identities
        // that differ only in time or name share a hash.
        return uuid.hashCode();
    }

    @Override
    public String toString()
    {
        return name + " [" + uuid + ", " + timestamp + "]";
    }
}
