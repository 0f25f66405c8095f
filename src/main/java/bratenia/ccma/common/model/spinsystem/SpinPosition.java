package bratenia.ccma.common.model.spinsystem;

import com.google.common.base.Preconditions;

/**
 * Position of a spin definition in a simulation: the index of its spin system and its index
 * within that system. Positions order by spin system, then by spin definition.
 */
public final class SpinPosition implements Comparable<SpinPosition> {

    private final int spinSystemIndex;
    private final int spinDefIndex;

    public SpinPosition(final int spinSystemIndex, final int spinDefIndex) {
        // Negative indexes are rejected.
        Preconditions.checkArgument(spinSystemIndex >= 0);
        Preconditions.checkArgument(spinDefIndex >= 0);
        this.spinSystemIndex = spinSystemIndex;
        this.spinDefIndex = spinDefIndex;
    }

    public int getSpinSystemIndex() {
        return spinSystemIndex;
    }

    public int getSpinDefIndex() {
        return spinDefIndex;
    }

    @Override
    public int compareTo(final SpinPosition other) {
        // Orders by spin system first, so 1:5 sorts before 2:0.
        final int bySystem = Integer.compare(spinSystemIndex, other.spinSystemIndex);
        return bySystem != 0 ? bySystem : Integer.compare(spinDefIndex, other.spinDefIndex);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof SpinPosition)) {
            return false;
        }
        final SpinPosition other = (SpinPosition) obj;
        return spinSystemIndex == other.spinSystemIndex && spinDefIndex == other.spinDefIndex;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Collisions such as 0:31 and 1:0, which both give 31, are
        // allowed.
        return 31 * spinSystemIndex + spinDefIndex;
    }

    @Override
    public String toString() {
        // Written as system:definition, e.g. "2:0".
        return spinSystemIndex + ":" + spinDefIndex;
    }
}
