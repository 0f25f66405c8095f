package bratenia.ccma.g.legend;

import bratenia.ccma.core.domain.compound.key.CompoundId;

import com.google.common.base.Preconditions;

/** Foreign key to reference legend items for a compound. */
public final class CompoundKey {
	private final CompoundId compound;

	// -- Construction -------------------------------------------------------

	public CompoundKey(final CompoundId compound) {
		// A null compound is rejected so equals and hashCode can use the field directly.
		Preconditions.checkNotNull(compound);

		this.compound = compound;
	}

	// -- Operations ---------------------------------------------------------

	public CompoundId getCompound() {
		return compound;
	}

	// -- Object Overrides ---------------------------------------------------

	@Override
	public boolean equals(final Object o) {
		// Two keys are equal when their compounds are equal, which lets a fresh key find an
		// existing legend item.
		if (o instanceof CompoundKey) {
			return compound.equals(((CompoundKey) o).compound);
		}

		// Any other type falls back to identity equality.
		return super.equals(o);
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
