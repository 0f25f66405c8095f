/*
 * Wraps a non-null compound as a legend key whose equality and hash code are those of the
 * compound. A fresh key built for the same compound therefore finds an existing legend line.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.compound.Compound;

import com.google.common.base.Preconditions;

/**
 * A light-weight legend key for a pinned compound.
 *
 */
public final class PinnedCompoundKey {
    private final Compound compound;

    public PinnedCompoundKey(Compound compound) {
        Preconditions.checkNotNull(compound);
        this.compound = compound;
    }

    public Compound getCompound() {
        return compound;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PinnedCompoundKey) {
            return compound.equals(((PinnedCompoundKey) obj).compound);
        }
        // Here obj is not a PinnedCompoundKey, so it cannot be this instance, and Object identity
        // answers false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return compound.hashCode();
    }

    @Override
    public String toString() {
        return String.format("[ CompKey: %s ]", compound);
    }
}
