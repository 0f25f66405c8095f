package bratenia.ccma.compounds;

import bratenia.ccma.compounds.keys.CompoundKeyConverter;
import bratenia.ccma.compound.Compound;
import bratenia.utils.persist.Persister;

import java.util.Set;

/*
 * Persists a set of compound keys as xml through a CompoundKeyConverter.
 */
public final class CompoundKeysSerializer extends Persister<Set<Compound>> {

	/**
	 * Parsing and writing both go through CompoundKeyConverter; strict mode is turned on here
	 * rather than left to the caller.
	 */
	public CompoundKeysSerializer() {
		super(CompoundKeyConverter.class);
		setLenient(false);
	}

}
