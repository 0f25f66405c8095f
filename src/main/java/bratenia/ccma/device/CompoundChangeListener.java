package bratenia.ccma.device;

import bratenia.ccma.compoundset2.CompoundSet;

/**
 * A {@link SetLibraryListener} that handles every change of a compound set, whether added,
 * removed or changed, in one method.
 */
public interface CompoundChangeListener extends SetLibraryListener
{
    /**
     * A set was added, removed or changed.
     *
     * @param set the set
     * @param source what made the change
     */
    void onCompoundChanged(CompoundSet set, String source);

    /**
     * All three events funnel into one method, so an implementer cannot tell an add, a removal or
     * a change apart from the call.
     */
    @Override
    default void onAdded(CompoundSet set, String source)
    {
        onCompoundChanged(set, source);
    }

    @Override
    default void onRemoved(CompoundSet set, String source)
    {
        onCompoundChanged(set, source);
    }

    @Override
    default void onChanged(CompoundSet set, String source)
    {
        onCompoundChanged(set, source);
    }
}
