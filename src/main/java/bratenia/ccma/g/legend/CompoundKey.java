/*
 * Wraps a non-null compound as a legend key whose equality and hash come from the compound alone,
 * so two keys built for the same compound find the same legend item.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.compound.Compound;

import com.google.common.base.Preconditions;

/** Foreign key to reference legend items for a compound. */
public final class CompoundKey {
	private final Compound compound;

	// -- Construction -------------------------------------------------------

	public CompoundKey(final Compound compound) {
		Preconditions.checkNotNull(compound);

		this.compound = compound;
	}

	// -- Operations ---------------------------------------------------------

	public Compound getCompound() {
		return compound;
	}

	// -- Object Overrides ---------------------------------------------------

	@Override
	public boolean equals(final Object o) {
		if (o instanceof CompoundKey) {
			return compound.equals(((CompoundKey) o).compound);
		}

		// Any other type falls back to identity comparison, so a key never equals a bare compound.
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
