package bratenia.ccma.device;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.core.CommonMessages;

import java.util.Set;
import java.util.UUID;

/**
 * The system compound set of the user's own compounds: the library compounds that are not valid
 * reference compounds.
 */
public final class CurrentCompoundSet extends CompoundSet
{
    private static final CurrentCompoundSet INSTANCE = new CurrentCompoundSet();

    private CurrentCompoundSet()
    {
        // The name is fixed, so the set has the same UUID on every run and stored references to it
        // still resolve.
        super(UUID.nameUUIDFromBytes("user-compounds".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
            CommonMessages.userCompoundSetName$, false);
    }

    /**
     * @return the set of the user's compounds
     */
    public static CurrentCompoundSet get()
    {
        return INSTANCE;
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
        // Compounds missing from the library are never members, and valid ones never are either.
        return (item != null) && !item.isValid();
    }
}
