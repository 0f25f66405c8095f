package bratenia.ccma.albumfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

import bratenia.ccma.album.rules.AlbumRuleSet;
import bratenia.ccma.album.template.PhSnapshot;
import bratenia.ccma.album.template.PhSnapshotRecord;
import bratenia.ccma.experiment.PhValue;
import bratenia.utils.StringUtils2;

/**
 * Container which holds the multiplets of one PH snapshot of a compound, together with the coupling links between their
 * levels.  A PH snapshot is described by its [concentration, calcium ion concentration, pH] values.  These values are not
 * unique for each PH snapshot, so the snapshot ID is used to tell snapshots with equal values apart.
 */
final public class PHSnapShot implements ClusterSet, Comparable
{
	/**
	 * The owning profile is never null once constructed; peaks reach it through their spectrum to
	 * get the frequency used for unit conversion.
	 */
	private Profile owner = null;
	/**
	 * Holds the ID, pH, concentration, calcium concentration and acquisition time; final so
	 * listeners always see the same record, while its fields change through the setters.
	 */
	private final PhSnapshotRecord state;

	// Sorted set of the multiplets
	private SortedSet<Spectrum> multiplets = new TreeSet<>();
	// This Map holds the coupling links in both directions
	private Map<JLevel, JLevel> links = Maps.newHashMap();
	//Holds the listeners
	private EventListenerList listeners = new EventListenerList();

	//------------------
	// Public Interface
	//------------------
	/**
	 * Class constructor
	 * @param profile the owning profile
	 * @param other the snapshot whose state, multiplets and links are copied
	 */
	public PHSnapShot(Profile profile, ClusterSet other) {
		// Both arguments are checked before anything is assigned, so a failed construction leaves
		// no half-copied snapshot.
		if ((profile == null) || (other == null)) {
			throw new IllegalArgumentException("received null argument");
		}

		owner = profile;
		// The state is copied rather than shared, so changing this snapshot's ID or pH never
		// changes the source.
		state = new PhSnapshotRecord(other.getClusterTable());

		// Copy all j-spectra
		for (Spectrum multiplet : other) {
			Spectrum copy = createMultiplet(multiplet);
			// Each copy is reset after creation, so it starts from the copied data and not from
			// any derived values the source had computed.
			copy.reset();
			multiplets.add(copy);
		}

		// Copy the linkmap setting the correct Spectra for the JLevels.
		for (JLevel fromLink : other.getLinkMap().keySet()) {
			JLevel toLink = other.getLinkMap().get(fromLink);
			Spectrum fromJ = findMultipletById(fromLink.getMultiplet().getId());
			Spectrum toJ = findMultipletById(toLink.getMultiplet().getId());
			JLevel fromEntry = fromJ.getLevel(fromLink.getIndex());
			JLevel toEntry = toJ.getLevel(toLink.getIndex());
			links.put(fromEntry, toEntry);
			links.put(toEntry, fromEntry);
		}
	}

	@Override
	public Profile getProfile() {
		return this.owner;
	}

	@Override
	public PhSnapshot getClusterTable() {
		// A new record is returned each call, so callers cannot change this snapshot's state
		// through the result.
		return new PhSnapshotRecord(state);	// $codepro.audit.disable defensiveCopying
	}

	/**
	 * @return Retrieves the ID for this PHSnapShot
	 */
	public int getId() {
		return state.getPHSnapShotID();
	}

	/**
	 * IDs must be zero or greater. Listeners are told only when the value really changes, so
	 * setting the same ID twice fires nothing.
	 */
	public void setId(int id) {
		if (id < 0) {
			throw new IllegalArgumentException("All PH IDs must be >= 0");
		}

		if (state.getPHSnapShotID() != id) {
			state.setPHSnapShotID(id);
			this.fireIdChanged();
		}
	}

	@Override
	public PhValue getPH() {
		return new PhValue(state.getPH());
	}

	public void setPH(PhValue pH) {
		if (pH == null) {
			throw new IllegalArgumentException("received null argument");
		}

		// The comparison is done on PhValue objects, so equality follows PhValue's equals rather
		// than a raw double compare.
		if (!new PhValue(state.getPH()).equals(pH)) {
			state.setPH(pH.getValue());
			this.firePhChanged();
		}
	}

	@Override
	public double getConcentration() {
		return state.getConcentration();
	}

	/**
	 * Concentration must be finite and strictly positive. Double.compare is used, so re-setting
	 * the same value, including -0.0 versus 0.0 handled by its rules, fires no event.
	 */
	public void setConcentration(double cc) {
		if (Double.isInfinite(cc) || Double.isNaN(cc) || (cc <= 0.0)) {
			throw new IllegalArgumentException("invalid double value");
		}

		if (Double.compare(state.getConcentration(), cc) != 0) {
			state.setConcentration(cc);
			this.fireConcentrationChanged();
		}
	}

	@Override
	public double getCalciumConcentration() {
		return state.getCalciumConcentration();
	}

	/**
	 * Unlike the concentration, a calcium concentration of exactly 0.0 is accepted; only negative,
	 * infinite or NaN values are rejected.
	 */
	public void setCalciumConcentration(double calCC) {
		if (Double.isInfinite(calCC) || Double.isNaN(calCC) || (calCC < 0.0)) {
			throw new IllegalArgumentException("invalid double value");
		}

		if (Double.compare(state.getCalciumConcentration(), calCC) != 0) {
			state.setCalciumConcentration(calCC);
			this.fireCalciumChanged();
		}
	}

	@Override
	public double getAcquisitionTime() {
		return state.getAcquisitionTime();
	}

	/**
	 * This setter has no range check and fires acquisitionTimeChanged on every call, even when the
	 * value is unchanged.
	 */
	public void setAcquisitionTime(double time) {
		state.setAcquisitionTime(time);
		this.fireAcquisitionChanged();
	}

	@Override
	public String toString() {
		return StringUtils2.format("[PHSnapShot: ID = %d, pH = %f]", getId(), getPH().getValue());
	}

	//------------------
	// Spectrum-related
	//------------------
	/**
	 * Creates an empty Spectrum. The new Spectrum is set as belonging to this PHSnapShot and can be sorted correctly.
	 * @return a new empty Spectrum
	 */
	public Spectrum newEmptyMultiplet() {
		// The new spectrum is given this snapshot as its parent but is not added to the multiplet
		// set; addMultiplet must be called for that.
		return new ClusterSnapShot(this);
	}

	public Spectrum createMultiplet(Spectrum other) {
		if (other == null) {
			throw new IllegalArgumentException("received null argument");
		}

		return new ClusterSnapShot(this, other);
	}

	/**
	 * Adds the given Spectrum object to this PHSnapShot.
	 * @param multiplet a Spectrum.j object.
	 * @return <code>true</code> if the Spectrum.j was added to this PHSnapShot.
	 */
	public boolean addMultiplet(Spectrum multiplet) {
		if (multiplet == null) {
			throw new IllegalArgumentException("received null argument");
		}

		// The TreeSet decides duplicates through compareTo. A spectrum that compares equal to one
		// already held is not added, no event fires, and false is returned.
		boolean added = multiplets.add(multiplet);
		if (added) {
			this.fireMultipletAdded(multiplet);
		}
		return added;
	}

	/**
	 * Removes the Spectrum and its couplings from this PHSnapShot.
	 * @param multiplet a Spectrum.j object.
	 * @return <code>true</code> is removed, else <code>false</code>
	 */
	public boolean removeMultiplet(Spectrum multiplet) {
		if (multiplet == null) {
			throw new IllegalArgumentException("received null argument");
		}

		// Links are removed only when the spectrum was really in the set, and before the removal
		// event, so listeners never see links to a spectrum that is gone.
		boolean removed = multiplets.remove(multiplet);
		if (removed) {
			unlinkMultiplet(multiplet);
			this.fireMultipletRemoved(multiplet);
		}
		return removed;
	}

	public void clearMultiplets() {
		// Links are cleared before the multiplets, so no link outlives its spectrum. An already
		// empty snapshot fires neither linksCleared nor cleared.
		if (this.getMultipletCount() > 0) {
			clearLinks();
			multiplets.clear();
			this.fireCleared();
		}
	}

	public int getMultipletCount() {
		return multiplets.size();
	}

	@Override
	public Iterator<Spectrum> iterator() {
		return multiplets.iterator();
	}

	/**
	 * Retrieves the Spectrum.j associated with the given J index ID.
	 * @param multipletId a Spectrum.j's J index ID
	 * @return a Spectrum.j object - <code>null</code> if not found
	 */
	public Spectrum findMultipletById(int multipletId) {
		// This is a linear scan matching on getId. The first match wins, and null is returned
		// when nothing matches.
		Spectrum j = null;
		for (Spectrum spectra : this) {
			if (spectra.getId() == multipletId) {
				j = spectra;
				break;
			}
		}
		return j;
	}

	@Override
	public void linkCouplings(JLevel fromEntry, JLevel toEntry) {
		if ((fromEntry == null) || (toEntry == null)) {
			throw new IllegalArgumentException("received null parameter");
		}

		// Each end must belong to a multiplet held here, and must be the exact instance that
		// multiplet returns for its index. Otherwise a stale or foreign JLevel could enter the
		// map.
		if (!multiplets.contains(fromEntry.getMultiplet()) || !multiplets.contains(toEntry.getMultiplet())) {
			throw new IllegalArgumentException("one or more of the given JLevels was not found in this PHSnapShot");
		}
		if ((fromEntry.getMultiplet().getLevel(fromEntry.getIndex()) != fromEntry) || (toEntry.getMultiplet().getLevel(toEntry.getIndex()) != toEntry)) {
			throw new IllegalArgumentException("one or more of the given JLevels was not found in this PHSnapShot");
		}
		// A JLevel may take part in only one link. A second link on either end throws, rather than
		// overwriting the first and leaving a one-way entry behind.
		if ((findLinkedCoupling(fromEntry) != null) || (findLinkedCoupling(toEntry) != null)) {
			throw new IllegalArgumentException("cannot assign more than one link for a particular JLevel");
		}
		
		links.put(fromEntry, toEntry);
		links.put(toEntry, fromEntry);
		this.fireLinkAdded(fromEntry, toEntry);
	}

	@Override
	public void unlinkCoupling(JLevel entry) {
		if (entry == null) {
			throw new IllegalArgumentException("received null parameter");
		}

		// Remove entry and whatever is linked to it
		JLevel link = findLinkedCoupling(entry);
		// Both directions are removed together. An entry with no link is ignored without an event.
		if (link != null) {
			links.remove(link);
			links.remove(entry);
			this.fireLinkRemoved(entry, link);
		}
	}

	public void unlinkMultiplet(Spectrum multiplet) {
		if (multiplet == null) {
			throw new IllegalArgumentException("received null parameter");
		}

		Iterator<JLevel> couplings = multiplet.levelIterator();
		while (couplings.hasNext()) {
			JLevel entry = couplings.next();

			// Remove entry from linkMap
			unlinkCoupling(entry);
		}
	}

	public void clearLinks() {
		// This always fires linksCleared, even if the map was already empty.
		links.clear();
		this.fireLinksCleared();
	}

	@Override
	public JLevel findLinkedCoupling(JLevel entry) {
		if (entry == null) {
			throw new IllegalArgumentException("received null parameter");
		}

		return links.get(entry);
	}

	@Override
	public Map<JLevel, JLevel> getLinkMap() {
		// Each link is returned once, in one direction only. When a key is emitted, its partner is
		// recorded so that the reverse entry is skipped. With links A↔B and C↔D, two of the four
		// stored entries come back. The result is a new map, so editing it does not change this
		// snapshot.
		Map<JLevel, JLevel> lhm = Maps.newHashMap();
		ArrayList<JLevel> temp = Lists.newArrayList();

		for (JLevel link1 : links.keySet()) {
			JLevel link2 = links.get(link1);
			if (!temp.contains(link1)) {
				lhm.put(link1, link2);
				temp.add(link2);
			}
		}

		return lhm;
	}

	@Override
	public void refresh() {
		for (Spectrum multiplet : this) {
			multiplet.reset();
		}
	}

	/**
	 * Allows the comparison of <code>PhSnapshot</code> objects.
	 * @param phSnapShot the snapshot to compare with
	 * @return <code>0</code> if this and the phSnapShot have the same ID; <code>1</code> if this is greater than the
	 * phSnapShot; <code>-1</code> if this is less than the phSnapShot
	 */
	public int compareSnapShots(PHSnapShot phSnapShot) {
		// Equal IDs give 0 whatever the other values are. Otherwise snapshots are ordered by pH,
		// then concentration, then calcium concentration, with the ID breaking ties. This ordering
		// is what the TreeSet in a profile would use, so changing pH, concentration or calcium
		// concentration while the snapshot is held in a sorted set could misplace it.
		int compare;

		if (state.getPHSnapShotID() == phSnapShot.state.getPHSnapShotID()) {
			compare = 0;
		}
		else {
			compare = Double.compare(state.getPH(), phSnapShot.state.getPH());
			if (compare == 0) {
				compare = Double.compare(state.getConcentration(), phSnapShot.state.getConcentration());
				if (compare == 0) {
					compare = Double.compare(state.getCalciumConcentration(), phSnapShot.state.getCalciumConcentration());
					if (compare == 0) {
						if (state.getPHSnapShotID() < phSnapShot.state.getPHSnapShotID()) {
							compare = -1;
						}
						else if (state.getPHSnapShotID() > phSnapShot.state.getPHSnapShotID()) {
							compare = 1;
						}
					}
				}
			}
		}

		return compare;
	}

	//
	// --- Observer Interface ---
	//
	public void fireIdChanged() {
		// The listener array is fetched once per event; the fire methods below all follow this
		// pattern.
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).idChanged(this);
			}
		}
	}

	public void firePhChanged() {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).phChanged(this);
			}
		}
	}

	public void fireConcentrationChanged() {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).concentrationChanged(this);
			}
		}
	}

	public void fireCalciumChanged() {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).calciumConcentrationChanged(this);
			}
		}
	}

	public void fireAcquisitionChanged() {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).acquisitionTimeChanged(this);
			}
		}
	}

	public void fireMultipletAdded(Spectrum multiplet) {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).multipletAdded(this, multiplet);
			}
		}
	}

	public void fireMultipletRemoved(Spectrum multiplet) {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).multipletRemoved(this, multiplet);
			}
		}
	}

	public void fireCleared() {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).multipletsCleared(this);
			}
		}
	}

	@Override
	public void fireClusterIdChanged(Spectrum cluster) {
		// The cluster and peak notifications that follow forward events only for clusters held in
		// this snapshot; events for other clusters are dropped without notice.
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).clusterIdChanged(this, cluster);
				}
			}
		}
	}

	@Override
	public void fireClusterCenterChanged(Spectrum cluster) {
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).clusterCenterChanged(this, cluster);
				}
			}
		}
	}

	@Override
	public void fireClusterHeightChanged(Spectrum cluster) {
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).clusterHeightChanged(this, cluster);
				}
			}
		}
	}

	@Override
	public void fireClusterWidthChanged(Spectrum cluster) {
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).clusterWidthChanged(this, cluster);
				}
			}
		}
	}

	@Override
	public void fireTransformWindowChanged(Spectrum cluster) {
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).transformWindowChanged(this, cluster);
				}
			}
		}
	}

	@Override
	public void fireCouplingInserted(JLevel entry) {
		// Here entry must not be null, since its multiplet is read before any check.
		Spectrum multiplet = entry.getMultiplet();

		if (multiplets.contains(multiplet)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).couplingInserted(this, entry);
				}
			}
		}
	}

	@Override
	public void fireCouplingChanged(Spectrum multiplet, JLevel entry, boolean multiplicityChanged) {
		if (multiplets.contains(multiplet)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).couplingChanged(this, multiplet, entry, multiplicityChanged);
				}
			}
		}
	}

	public void fireLinkAdded(JLevel fromEntry, JLevel toEntry) {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).linkAdded(this, fromEntry, toEntry);
			}
		}
	}

	public void fireLinkRemoved(JLevel fromEntry, JLevel toEntry) {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).linkRemoved(this, fromEntry, toEntry);
			}
		}
	}

	public void fireLinksCleared() {
		Object[] listeners = this.listeners.getListenerList();
		// Each listener occupies two elements - the first is the listener class and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ProfileObserver.class) {
				((ProfileObserver) listeners[i + 1]).linksCleared(this);
			}
		}
	}

	@Override
	public void firePeakAdded(Peak peak) {
		Spectrum multiplet = peak.getCluster();

		// A peak event is forwarded only when the peak's spectrum is held here and that spectrum
		// still lists the peak.
		if (multiplets.contains(multiplet) && multiplet.getPeaks().contains(peak)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).peakAdded(this, peak);
				}
			}
		}
	}

	@Override
	public void firePeakUpdated(Peak peak) {
		Spectrum multiplet = peak.getCluster();

		if (multiplets.contains(multiplet) && multiplet.getPeaks().contains(peak)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).peakUpdated(this, peak);
				}
			}
		}
	}

	@Override
	public void firePeakRemoved(Peak peak) {
		Spectrum multiplet = peak.getCluster();

		if (multiplets.contains(multiplet) && multiplet.getPeaks().contains(peak)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).peakRemoved(this, peak);
				}
			}
		}
	}

	@Override
	public void fireExchangeFactorChanged(Spectrum cluster) {
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).exchangeFactorChanged(this, cluster);
				}
			}
		}
	}

	@Override
	public void fireAFactorChanged(Spectrum cluster) {
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).aFactorChanged(this, cluster);
				}
			}
		}
	}

	@Override
	public void fireT2Changed(Spectrum cluster) {
		if (multiplets.contains(cluster)) {
			Object[] listeners = this.listeners.getListenerList();
			// Each listener occupies two elements - the first is the listener class and the second is the listener instance
			for (int i = 0; i < listeners.length; i += 2) {
				if (listeners[i] == ProfileObserver.class) {
					((ProfileObserver) listeners[i + 1]).t2Changed(this, cluster);
				}
			}
		}
	}

	/**
	 * Building is delegated to AlbumRuleSet; this method adds no checks of its own.
	 */
	public static PHSnapShot buildSnapShot(List<Object> records, Profile pObj) {
		return AlbumRuleSet.buildSnapShot(records, pObj);
	}

	@Override
	public int compareTo(Object other) {
		// This throws ClassCastException when other is not a PHSnapShot.
		return this.compareSnapShots((PHSnapShot) other);
	}
}
