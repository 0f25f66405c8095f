package bratenia.ccma.device;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * The system compound set of the reference compounds profiled for one spectrometer (device): the
 * valid ones whose profile frequency, in MHz, is the device's.
 */
public final class ProfiledCompound extends CompoundSet
{
    private final int device;
    private final Integer series;

    /**
     * @param device the spectrometer frequency, in MHz
     * @param series the version of the device's reference pack, or null if not known
     */
    public ProfiledCompound(int device, Integer series)
    {
        super(uuidForDevice(device), ReferencePacks.describeReference(device, series), false);
        this.device = device;
        this.series = series;
    }

    /**
     * @param device the spectrometer frequency, in MHz
     * @return the UUID of the set of the compounds profiled for the device
     */
    public static UUID uuidForDevice(int device)
    {
        // Only the frequency goes into the name, so the UUID is the same for every series. For 400
        // the name is "profiled-compounds-400".
        return UUID.nameUUIDFromBytes(("profiled-compounds-" + device).getBytes(StandardCharsets.UTF_8));
    }

    public int getDevice()
    {
        return device;
    }

    public Integer getSeries()
    {
        return series;
    }

    /**
     * @return the number of library compounds in the set
     */
    public int getCount()
    {
        // Queries the library on each call; nothing is cached.
        return LibraryDatabase.getCompounds().findKeys(this, false).size();
    }

    /**
     * @return the library compounds that the set matches. Requires the FX thread.
     */
    @Override
    public Set<Compound> getMembers()
    {
        return LibraryDatabase.getCompounds().findKeys(this, false);
    }

    @Override
    public boolean matches(Compound key)
    {
        final BaseCompound item = LibraryDatabase.getCompounds().getItem(key);
        // The score is truncated to an int, so a score of 400.9 matches device 400 but 399.9 does
        // not.
        return (item != null) && item.isValid() && ((int) item.getScore() == device);
    }
}
