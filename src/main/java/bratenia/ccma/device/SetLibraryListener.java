package bratenia.ccma.device;

import bratenia.ccma.compoundset2.CompoundSet;

/**
 * Listens to the compound sets of the set library. The notifications pass each event on to the
 * methods that listeners override; every method has a default, so a listener implements only the
 * events it cares about.
 */
public interface SetLibraryListener
{
    /** A set was added. */
    default void compoundSetAdded(CompoundSet set, String source)
    {
        // Each notification runs down its chain to the on* method, so overriding that last method
        // catches the event whatever name it was sent under.
        setAdded(set, source);
    }

    /** A set was added. */
    default void setAdded(CompoundSet set, String source)
    {
        onAdded(set, source);
    }

    /** A set was added. */
    default void onAdded(CompoundSet set, String source)
    {
        // nothing to do by default
    }

    /** A set was removed. */
    default void compoundSetRemoved(CompoundSet set, String source)
    {
        setRemoved(set, source);
    }

    /** A set was removed. */
    default void setRemoved(CompoundSet set, String source)
    {
        onRemoved(set, source);
    }

    /** A set was removed. */
    default void onRemoved(CompoundSet set, String source)
    {
        // nothing to do by default
    }

    /** A set was changed. */
    default void compoundSetChanged(CompoundSet set, String source)
    {
        // Changes pass through four links; overriding setModified or setChanged without calling
        // the default stops onChanged from running.
        setModified(set, source);
    }

    /** A set was changed. */
    default void setModified(CompoundSet set, String source)
    {
        setChanged(set, source);
    }

    /** A set was changed. */
    default void setChanged(CompoundSet set, String source)
    {
        onChanged(set, source);
    }

    /** A set was changed. */
    default void onChanged(CompoundSet set, String source)
    {
        // nothing to do by default
    }
}
