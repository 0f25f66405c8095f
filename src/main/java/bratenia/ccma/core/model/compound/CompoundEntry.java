package bratenia.ccma.core.model.compound;

import bratenia.ccma.compound.Compound;

/**
 * A compound as an entry of a project's collections (its compound cache, compound table and
 * legend): a copy of the library or project compound it stands for.
 */
public class CompoundEntry extends Compound
{
    /**
     * @param compound the compound the entry stands for; it is copied
     */
    public CompoundEntry(Compound compound)
    {
        // The copying is done by the Compound constructor; the entry adds no state of its own.
        super(compound);
    }
}
