package bratenia.ccma.compounds.keys;

import bratenia.ccma.compound.Compound;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

/*
 * Collects all of the compound keys that the parsing is finding in the xml file.
 */
@KeepPublicClassMembers
public final class CompoundKeyCollector {

	/**
	 * Sentinel for a set spoiled by a bad key; because it is null, a check against it is a null
	 * check.
	 */
	private static final Set<Compound> INVALID_KEYS = null;

	private Set<Compound> keys;

	public CompoundKeyCollector() {
		keys = Sets.newHashSet();
	}

	/**
	 * All three values come from the xml as text. A malformed uuid, a non-numeric date or a
	 * failing Compound constructor turns the whole set invalid, and later keys are then ignored.
	 */
	public final void addCompoundKey(final String backupName, final String uuid, final String saveDateMs) {
		try {
			if (keys != INVALID_KEYS) {
				final Compound ck = new Compound(UUID.fromString(uuid), Long.parseLong(saveDateMs), backupName);
				keys.add(ck);
			}
		} catch (Throwable ex) {
			// one bad key invalidates the whole set
			keys = INVALID_KEYS;
		}
	}

	private boolean isValid() {
		boolean valid = true;
		if (keys == INVALID_KEYS) {
			Log.logObject(" * illegal compoundkey (one or more)");
			valid = false;
		}
		return valid;
	}

	/*
	 * This method is package private so that the only way to get to it should be via a
	 * converter (CompoundKeyConverter).
	 * 
	 * Since it is possible that the data that was being read may have turned out to be
	 * invalid, the method to retrieve the data has a sniff-test read to make sure that
	 * things looked legit, and if yes, it will return a reference to the data,
	 * and if no, it will return null.
	 */
	Set<Compound> getKeys() {
		// Callers get null for an invalid set, so they must treat null as a failed read.
		if (isValid()) {
			return keys;
		} else {
			return null;
		}
	}

}
