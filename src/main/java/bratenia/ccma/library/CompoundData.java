/*
 * Mutable record of a compound's identity (CCID, name, InChI, SMILES), molecular weight, library
 * concentration expression and transform groups, filled by setters that validate values or parse
 * them from text. Transform groups come from a call sequence: addClusterToCurrentTransformGroup
 * opens a group on first use and adds IDs to it, then closeCurrentTransformGroup merges it with
 * every stored group it overlaps. Each cluster ID thus ends up in at most one stored group.
 * isValid logs and reports each required field that is still unset.
 */
package bratenia.ccma.library;

import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ParseError;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class CompoundData {

	/**
	 * Both sentinels are null and isValid compares against them by reference, so those checks mean
	 * the field was never set.
	 */
	private static final String unsetName = null;
	private static final Expression unsetConc = null;
	public static final String UNKNOWN_INCHI = "";
	public static final String UNKNOWN_SMILES = "";
	/**
	 * -1 marks an unset CCID; the setters only accept values of zero or more.
	 */
	private long ccid = -1;
	private String name = unsetName;
	private String inchi = UNKNOWN_INCHI;
	private String smiles = UNKNOWN_SMILES;
	/**
	 * 0 also serves as the unset marker, so isValid rejects a weight of exactly 0 even though
	 * setMolecularWeight accepts it.
	 */
	private double molecularWeight = 0;
	private Expression libraryConc = unsetConc;
	/**
	 * Stored groups stay pairwise disjoint after each close, because overlapping groups are
	 * merged; groups stored on close are unmodifiable views.
	 */
	private final Set<SortedSet<Integer>> transformGroups = Sets.newHashSet();
	/**
	 * The group being filled between the first add and closeCurrentTransformGroup; null while no
	 * group is open.
	 */
	private SortedSet<Integer> currentGroup = null;

	public CompoundData() {
	}

	public CompoundData(final CompoundData data) {
		if (data == null) {
			throw new IllegalArgumentException("received null argument");
		}

		// straight copy

		this.ccid = data.ccid;
		this.name = data.name;
		this.inchi = data.inchi;
		this.smiles = data.smiles;
		this.molecularWeight = data.molecularWeight;
		this.libraryConc = data.libraryConc;
		this.transformGroups.clear();
		for (Set<Integer> group : data.transformGroups) {
			// Each group is copied into a new TreeSet, so the copy shares no group set with the
			// source, while the library concentration expression stays shared.
			this.transformGroups.add(new TreeSet<Integer>(group));
		}

	}

	public boolean isValid() {

		boolean valid = true;

		if (this.ccid == -1) {
			Log.logObject(" * missing CCID");
			valid = false;
		}

		if (this.name == unsetName) {
			Log.logObject(" * missing display name");
			valid = false;
		}

		if (this.molecularWeight == 0.0) {
			Log.logObject(" * missing molecular weight");
			valid = false;
		}

		if (this.libraryConc == unsetConc) {
			Log.logObject(" * missing library concentration ");
			valid = false;
		}

		return valid;
	}

	public long getCCID() {
		assert this.ccid >= 0;
		return this.ccid;
	}

	public void setCCID(final long ccid) {

		if (ccid < 0) {
			throw new IllegalArgumentException("got bad CCID: " + ccid);
		}

		this.ccid = ccid;
	}

	public void setCCID(final String ccidEx) {

		try {
			// A parse failure becomes IllegalArgumentException; a negative value is rejected by
			// the long overload.
			final long ccid = Long.parseLong(ccidEx);

			setCCID(ccid);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("can't parse CCID: " + ccidEx);
		}

	}

	public String getInchi() {
		return this.inchi;
	}

	public void setInchi(final String inchi) {
		if (inchi == null) {
			// null maps to UNKNOWN_INCHI, so getInchi never returns null; setSmiles follows the
			// same rule.
			this.inchi = CompoundData.UNKNOWN_INCHI;
		} else {
			this.inchi = inchi;
		}
	}

	public String getSmiles() {
		return this.smiles;
	}

	public void setSmiles(String smiles) {
		if (smiles == null) {
			smiles = CompoundData.UNKNOWN_SMILES;
		}

		this.smiles = smiles;
	}

	public double getMolecularWeight() {

		return this.molecularWeight;
	}

	public void setMolecularWeight(final double molecularWeight) {

		// Negative, infinite and NaN weights are rejected; zero passes here but still counts as
		// missing in isValid.
		if ((molecularWeight < 0) || Double.isInfinite(molecularWeight) || Double.isNaN(molecularWeight)) {

			throw new IllegalArgumentException("bad " + getName() + " molecular weight: " + molecularWeight);
		}

		this.molecularWeight = molecularWeight;
	}

	public void setMolecularWeight(final String text) {

		try {

			final double molecularWeight = Double.parseDouble(text);

			setMolecularWeight(molecularWeight);
		}

		catch (final NumberFormatException e) {

			throw new IllegalArgumentException("can't parse " + getName() + " molecular weight: " + text);
		}
	}

	public Expression getLibraryConcExpnMM() {
		return this.libraryConc;
	}

	public void setLibraryConcExpnMM(final Expression libraryConc) {

		if (libraryConc == null) {
			throw new IllegalArgumentException("library conc expression (" + getName() + ") can't be null");
		}

		this.libraryConc = libraryConc;
	}

	public void setLibraryConcExpnMM(final String text) {

		final ParseError[] exceptions = new ParseError[1];

		final Expression libraryConc = Expression.parse(text, exceptions);

		if (libraryConc == null) {

			throw new IllegalArgumentException("couldn't compile " + getName() + " library conc expression: " + text +
					", because: " + exceptions[0]);
		}

		setLibraryConcExpnMM(libraryConc);
	}

	public String getName() {

		return this.name;
	}

	public void setName(final String name) {

		// A name made only of whitespace is rejected as well, which keeps isValid's name check
		// meaningful.
		if ((name == null) || "".equals(name.trim())) {

			throw new IllegalArgumentException("compound display name cannot be empty!");
		}

		this.name = name;
	}

	private void startTransformGroup() {

		if (this.currentGroup != null) {
			throw new IllegalStateException(
					"Called startNewTransformGroup twice without calling closeCurrentTransformGroup in between!");
		}

		this.currentGroup = Sets.newTreeSet();
	}

	public void addClusterToCurrentTransformGroup(final String clusterId) {

		if (clusterId == null) {
			throw new NullPointerException("can't add null cluster to transform group");
		}

		try {
			Integer newClusterId = Integer.valueOf(clusterId);

			// Opens a group lazily, so a run of adds needs no explicit start. The group is opened
			// before the sign check, so a rejected negative ID still leaves it open.
			if (currentGroup == null) {
				startTransformGroup();
			}
			assert currentGroup != null;

			if (newClusterId < 0) {
				throw new IllegalArgumentException(getName() + " can't have a negative transform group number: " +
						newClusterId);
			}
			currentGroup.add(newClusterId);
		} catch (final NumberFormatException e) {
			// A non-numeric ID surfaces as IllegalStateException, unlike the
			// IllegalArgumentException thrown by the other text setters.
			throw new IllegalStateException("can't parse " + getName() + "  transform group number: " + clusterId);
		}
	}

	public void closeCurrentTransformGroup() {
		if (currentGroup == null) {
			throw new IllegalStateException(
					"can't closeTransformGroup() without first calling startNewTransformGroup()!");
		}

		// A group with one member or none is dropped rather than stored. Example: stored {1, 2}
		// and {5, 6} with current {2, 3}: {1, 2} overlaps and is absorbed, leaving {1, 2, 3} and
		// {5, 6}.
		if (currentGroup.size() > 1) {
			Set<SortedSet<Integer>> newTransformGroups = Sets.newHashSet();
			boolean add;
			for (SortedSet<Integer> e : transformGroups) {
				add = false;
				for (Integer i : e) {
					if (currentGroup.contains(i)) {
						add = true;
						break;
					}
				}

				if (add) {
					currentGroup.addAll(e);
				} else {
					newTransformGroups.add(Collections.unmodifiableSortedSet(e));
				}

			}
			newTransformGroups.add(Collections.unmodifiableSortedSet(currentGroup));

			transformGroups.clear();
			transformGroups.addAll(newTransformGroups);
		}

		// Reset in every case, so the next add opens a fresh group.
		currentGroup = null;
	}

	private Set<SortedSet<Integer>> getTransformGroupSets() {
		return Collections.unmodifiableSet(transformGroups);
	}

	/**
	 * Returns the stored unmodifiable group itself, or null for a null or ungrouped ID; it throws
	 * if two groups hold the ID, which merging on close keeps from happening.
	 */
	public SortedSet<Integer> getTransformGroup(final Integer cluster) {
		SortedSet<Integer> ret = null;

		if (cluster != null) {
			for (SortedSet<Integer> group : transformGroups) {
				for (Integer curCluster : group) {
					if (curCluster.equals(cluster)) {
						if (ret == null) {
							ret = group;
						} else {
							throw new IllegalStateException("cluster is in two transform groups");
						}
					}
				}
			}
		}

		return ret;

	}

	@Override
	public String toString() {
		return StringUtils2.format("[CompoundData: %s (%d) ]", getName(), getCCID());
	}

	public String toDebugString() {
		StringBuffer ret = new StringBuffer();

		ret.append("\n" + StringUtils2.centerWithDashes(" COMPOUND DATA "));

		ret.append("\nname: " + getName() + " (cid: " + getCCID() + ")\n");
		ret.append("inchi: " + getInchi() + "\n");
		ret.append("smiles: " + getSmiles() + "\n");
		ret.append("molecular weight: " + getMolecularWeight() + "\n");
		ret.append("library conc: " + getLibraryConcExpnMM() + "\n");

		// Groups come from a HashSet, so their order in the output is unspecified.
		for (Set<Integer> group : getTransformGroupSets()) {

			ret.append("Transform Group: \n");
			for (Integer i : group) {
				ret.append(" --- " + i + "\n");
			}
		}

		ret.append(StringUtils2.centerWithDashes(null));

		return ret.toString();
	}
}
