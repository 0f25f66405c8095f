package bratenia.ccma.core.model.spin;

/**
 * Immutable reference to one spin definition of a simulation: the index of its spin system and
 * its index within that system.
 */
public final class SpinDefinitionRef
{
    private final int spinSystemIndex;
    private final int spinDefinitionIndex;

    /**
     * @param spinSystemIndex      index of the spin system; may not be negative
     * @param spinDefinitionIndex  index of the spin definition in that system; may not be negative
     */
    public SpinDefinitionRef(final int spinSystemIndex, final int spinDefinitionIndex)
    {
        // Both indices must be zero or more; the exception carries no message.
        if ((spinSystemIndex < 0) || (spinDefinitionIndex < 0))
        {
            throw new IllegalArgumentException();
        }
        this.spinSystemIndex = spinSystemIndex;
        this.spinDefinitionIndex = spinDefinitionIndex;
    }

    public int getSpinSystemIndex()
    {
        return spinSystemIndex;
    }

    public int getSpinDefinitionIndex()
    {
        return spinDefinitionIndex;
    }

    @Override
    public boolean equals(final Object object)
    {
        // The instanceof test also rejects null. Since the class is final, equals stays symmetric.
        if (!(object instanceof SpinDefinitionRef))
        {
            return false;
        }
        final SpinDefinitionRef other = (SpinDefinitionRef) object;
        return (spinSystemIndex == other.spinSystemIndex) && (spinDefinitionIndex == other.spinDefinitionIndex);
    }

    @Override
    public int hashCode()
    {
        // Example: (1, 2) hashes to 33, as does (0, 33); equals tells such pairs apart.
        return 31 * spinSystemIndex + spinDefinitionIndex;
    }

    @Override
    public String toString()
    {
        return "[SpinDefinitionRef: " + spinSystemIndex + "/" + spinDefinitionIndex + "]";
    }
}
