package bratenia.ccma.core.model.compound;

import bratenia.ccma.compound.Compound;

/**
 * A compound loaded from a library for use in a project: a copy of the library compound that
 * holds the values evaluated for the project's spectrum and profile.
 */
public class LoadedCompound extends CompoundEntry
{
    /**
     * @param compound the compound to load; it is copied
     */
    public LoadedCompound(Compound compound)
    {
        super(compound);
    }
}
