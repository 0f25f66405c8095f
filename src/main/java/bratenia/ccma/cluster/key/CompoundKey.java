package bratenia.ccma.cluster.key;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSource;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * An immutable key that identifies a compound by its UUID and serial (creation time); it keeps
 * the name for display. Keys are equal when their UUIDs and serials are.
 */
public class CompoundKey extends Compound
{
    /**
     * Creates a key.
     *
     * @param uuid UUID of the compound
     * @param serial creation time of the compound
     * @param name name of the compound
     */
    public CompoundKey(UUID uuid, long serial, String name)
    {
        super(uuid, serial, name);
        // Read-only from construction on, so a key cannot change while it sits in a hash set or
        // map.
        makeReadOnly();
    }

    /**
     * Creates the key of the given compound.
     *
     * @param source compound to take the key of
     */
    public CompoundKey(PeakClusterSource source)
    {
        this(source.getUuid(), source.getCreationTime(), source.getName());
    }

    /** A key is its own base model. */
    @Override
    public CompoundKey getBaseModel()
    {
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        // The name takes no part, so keys with equal UUID and serial but different names are
        // equal.
        if (!(o instanceof CompoundKey))
        {
            return false;
        }
        CompoundKey that = (CompoundKey) o;
        return getUuid().equals(that.getUuid()) && getSerial() == that.getSerial();
    }

    @Override
    public int hashCode()
    {
        // The serial is left out, so all versions of one compound share a hash. This still agrees
        // with equals.
        return getUuid().hashCode();
    }

    /**
     * Compares the versions of two keys of a compound: a later save date is a newer version.
     *
     * @param other key to compare with
     * @return a negative number, zero or a positive number as this key is older than, as old as
     *         or newer than {@code other}
     */
    public int compareVersion(CompoundKey other)
    {
        // Only serials are compared, not UUIDs, so the result has meaning only for keys of the
        // same compound.
        return Long.compare(getSaveDate(), other.getSaveDate());
    }

    /**
     * @return the save date of the compound, which is its serial
     */
    public long getSaveDate()
    {
        return getSerial();
    }

    /**
     * @param compounds compounds, in the order wanted
     * @return the keys of the compounds, in the same order
     */
    public static Set<CompoundKey> keysOf(Collection<? extends Compound> compounds)
    {
        // LinkedHashSet keeps the order of first occurrence and drops duplicate keys, so the set
        // can be smaller than the collection.
        Set<CompoundKey> keys = new LinkedHashSet<>();
        for (Compound compound : compounds)
        {
            keys.add(compound.getKey());
        }
        return keys;
    }
}
