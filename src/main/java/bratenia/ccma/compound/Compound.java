package bratenia.ccma.compound;

import java.util.UUID;

/**
 * A compound of a project or library: its identity, its properties and its peak clusters.
 * A compound built from a UUID, a serial and a name stands as a key for that compound.
 */
public class Compound extends PageModel
{
    /** An empty compound, for places that need a compound when none is loaded. */
    public static final Compound UNKNOWN = new Compound();

    /** The default compound, for peaks that belong to no compound. */
    public static final Compound DEFAULT = new Compound();

    /**
     * Creates a new compound with a random UUID, the current time and the default name.
     */
    public Compound()
    {
        super();
    }

    /**
     * Copy-constructs a compound, its identity, properties and peak clusters.
     *
     * @param other compound to copy
     */
    public Compound(Compound other)
    {
        super(other);
    }

    /**
     * Creates a compound with the given identity.
     *
     * @param uuid UUID of the compound
     * @param serial creation time (serial) of the compound
     * @param name name of the compound
     */
    public Compound(UUID uuid, long serial, String name)
    {
        super();
        setUuid(uuid);
        setTimestamp(serial);
        setName(name);
    }

    /**
     * @return the serial of this compound, which is its creation time
     */
    public long getSerial()
    {
        return getCreationTime();
    }

    /**
     * Orders compounds by UUID, then by serial.
     *
     * @param that compound to compare with
     * @return a negative integer, zero or a positive integer as this compound sorts before, with
     *         or after that one
     */
    public int compareKey(Compound that)
    {
        int result = getUuid().compareTo(that.getUuid());
        if (result == 0)
        {
            result = Long.compare(getSerial(), that.getSerial());
        }
        return result;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
