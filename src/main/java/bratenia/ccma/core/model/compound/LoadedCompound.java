package bratenia.ccma.core.model.compound;

import bratenia.ccma.annotation.MetaProfile;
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

    /**
     * Readies a copy fresh from the library: it starts with an empty profile, so that no transform
     * of an earlier use is evaluated into its peaks.
     */
    public void prepare()
    {
        // Replaces whatever profile the copy holds, so calling it again discards everything
        // evaluated since the last call.
        setProfile(new MetaProfile());
    }
}
