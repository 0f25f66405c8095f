package bratenia.ccma.g.legend;

import bratenia.ccma.compound.Compound;

import com.google.common.base.Preconditions;

/**
 * A light-weight legend key for a pinned compound.
 *
 */
public final class CompoundKey2 {
    private final Compound compound;

    public CompoundKey2(Compound compound) {
        // A null compound is rejected, so equals, hashCode and toString can use it without checks.
        Preconditions.checkNotNull(compound);
        this.compound = compound;
    }

    public Compound getCompound() {
        return compound;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CompoundKey2) {
            return compound.equals(((CompoundKey2) obj).compound);
        }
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
