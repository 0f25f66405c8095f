package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.AlbumHeader;
import bratenia.ccma.album.template.CompoundProfile;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.log.Log;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Top-level collection of the {@code PHSnapShots} of a single compound.
 * 
 * All pH levels share one template titration, which is kept
 * in sync with them by an observer.
 */
public final class Profile implements Iterable<PHSnapShot> {
    
    /**
     * The default frequency if no frequency is given.
     * 
     * @return default settings
     */
    public static Spectrum2 defaultFrequency() {
        return Spectrum2.withFrequency(800);
    }
    
    private Spectrum2 frequency;        // frequency and settings
    private AlbumHeader template;                 // header information
    private CompoundProfile info;               // compound information
    private final SortedSet<PHSnapShot> phLevels = Sets.newTreeSet();
    private TemplatePHSnapShot titration;          // template shared by all pH levels
    private final ProfileObserver observer;     // keeps pH levels in sync with template
    
    /**
     * Constructs an empty {@code Profile} with default settings.
     * 
     * @see AlbumHeader
     * @see #defaultFrequency()
     */
    public Profile() {
        frequency = defaultFrequency();
        template = new AlbumHeader();
        info = new CompoundProfile();
        titration = new TemplatePHSnapShot(this);   // Maps profile to template
        observer = new TemplateSync();          // Observes the template
        // Must run after titration is created; otherwise attachObserver sees null and no listener
        // is added.
        attachObserver();
    }
   
    
    private void attachObserver() {
        if (titration != null) {
            titration.addListener(observer);
        }
    }
    
    private void detachObserver() {
        if (titration != null) {
            titration.removeListener(observer);
        }
    }
    
    /**
     * Sets the header information for this {@code Profile}.
     * A copy of the header is stored.
     * 
     * @param albumHeader header information
     */
    public void setTemplate(AlbumHeader albumHeader) {
        if (albumHeader == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        // Stored as a copy so that later changes to the caller's header do not reach this profile.
        template = new AlbumHeader(albumHeader);
    }
    
    /**
     * The frequency setter sets the frequency and NMR settings
     * and refreshes the template and all pH levels.
     * 
     * @param spectrum spectrum settings and frequency
     */
    public void setFrequency(Spectrum2 spectrum) {
        if (spectrum == null) {
            throw new IllegalArgumentException("received null argument");
        }
        // Compared by reference, so passing the same settings object again after changing it in
        // place triggers no refresh.
        if (frequency != spectrum) {
            frequency = spectrum;

            // The template is refreshed before the pH levels, so every level refreshes against the
            // new frequency.
            getTitration().refresh();
            for (PHSnapShot snapshot : this) {
                snapshot.refresh();
            }
        }
    }
    
    /**
     * The frequency getter returns the settings object,
     * which contains current settings.
     * 
     * @return frequency settings
     */
    public Spectrum2 getFrequency() {
        return frequency;
    }

    /** @see #getFrequency() */
    public Spectrum2 getConverter() {
        return frequency;
    }
    
/**
 * Compound info methods
 */
    
    /**
     * The setter stores a copy of the compound information.
     * 
     * @param compoundProfile compound information
     */
    public void setInfo(CompoundProfile compoundProfile) {
        if (compoundProfile == null) {
            throw new IllegalArgumentException("received null argument");
        }
        info = new CompoundProfile(compoundProfile);
    }
    
    /**
     * The getter returns a copy of the compound information.
     * 
     * @return copy of the compound information
     */
    public CompoundProfile getInfo() {
        // A copy is returned so callers cannot change the stored compound information.
        return new CompoundProfile(info);
    }

    /**
     * The getter returns the CCID of the compound information.
     * 
     * @return CCID
     */
    public long getCCID() {
        return info.getCCID();
    }
    
    /**
     * The getter returns the name of the compound information.
     * 
     * @return compound name
     */
    public String getName() {
        return info.getName();
    }

    public double getSpecFrequency() {
        return info.getSpecFrequency();
    }
    
    /**
     * The getter returns the template titration shared
     * by all pH levels.
     * 
     * @return template titration
     */
    public TemplatePHSnapShot getTitration() {
        return titration;
    }
    
    /**
     * Replaces the template titration. All pH levels are removed
     * and the observer is moved to the new template.
     * 
     * @param phSnapshot titration template
     */
    public void setTitration(TemplatePHSnapShot phSnapshot) {
        // The observer is detached first so nothing reaches it while the pH levels are cleared. It
        // is re-attached after the swap, to the new template only.
        detachObserver();
        
        // Clear the pH levels when installing a new template.
        for (PHSnapShot clusterSet : new ArrayList<>(phLevels)) {
            this.removePhLevel(clusterSet);
        }
        // A null template is accepted; attachObserver then does nothing and getTitration returns
        // null.
        titration = phSnapshot;
        
        attachObserver();
    }
    
/**
 * Miscellaneous methods
 */
    
    /**
     * Lists the compound information followed by
     * each pH level in sorted order.
     * 
     * @return profile as text
     */
    @Override public String toString() {
        String s;
        s = info.toString();
        for (PHSnapShot phLevel : this) {
            s += phLevel.toString();
        }
        return s;
    }
    
    /**
     * This factory produces a new pH level that uses
     * the template titration of this profile.
     * 
     * @return new pH level
     */
    public PHSnapShot newPhLevel() {
        return new PHSnapShot(this, titration);
    }
    
    /**
     * The setter adds a phLevel to this profile.
     * 
     * @param phSnapshot pH level to add
     * 
     * @return true if add succeeded
     */
    public boolean addPhLevel(PHSnapShot phSnapshot) {
        if (phSnapshot == null) {
            throw new IllegalArgumentException("received null argument");
        }
        // The sorted set decides what counts as a duplicate. Adding a level that compares equal to
        // one already present returns false and leaves the set unchanged.
        return phLevels.add(phSnapshot);
    }
    
    /**
     * The setter removes a phLevel from this profile.
     * 
     * @param clusterSet pH level to remove
     * @return true if phLevel was removed
     */
    public boolean removePhLevel(ClusterSet clusterSet) {
        if (clusterSet == null) {
            throw new IllegalArgumentException("received null argument");
        }
        return phLevels.remove(clusterSet);
    }
    
    /**
     * Returns an iterator over the pH levels in sorted order.
     * 
     * @return pH level iterator
     */
    @Override public Iterator<PHSnapShot> iterator() {
        // The iterator is on the live set, so adding or removing pH levels while iterating fails.
        return phLevels.iterator();
    }
    
    /**
     * Returns an unmodifiable view of the pH levels.
     * 
     * @return phLevels set (unmodifiable)
     */
    public SortedSet<PHSnapShot> getPhLevels() {
        // Read-only view over the live set; it shows later changes, but it cannot be used to
        // change them.
        return Collections.unmodifiableSortedSet(phLevels);
    }


    /**
     * Observes the template titration of the parent {@code Profile}
     * and keeps all {@code PHSnapShots} in sync with it.
     */
    private class TemplateSync extends ProfileAdapter {
        
        final Profile profile;
        
        private TemplateSync() {
            this.profile = Profile.this;
        }
        
        @Override public void onClusterAdded(ClusterSet src, Spectrum multiplet) {
            if (src == null || multiplet == null) {
                throw new IllegalArgumentException();
            }
            // Iterating the profile walks the pH levels only; the template titration is not part
            // of that set.
            for (PHSnapShot phLevel : profile) {
                ClusterSnapShot cluster;
                cluster = new ClusterSnapShot(phLevel, multiplet);
                // Multiplets are matched across pH levels by getId(), so an existing one with
                // that id is removed before the new cluster is added.
                Spectrum existing = phLevel.findMultipletById(multiplet.getId());
                if (existing != null) {
                    // The new cluster is still added after this warning, replacing the one that
                    // was there.
                    Log.logObject("This cluster should not already exist in pH " + phLevel.getPH());
                            phLevel.removeMultiplet(existing);
                }
                if (!phLevel.addMultiplet(cluster)) {
                    Log.logObject("Failed to add cluster to pH " + phLevel.getPH());
                }
            }
        }

        /**
         * Cluster ID changes are not expected and only logged.
         */
        @Override public void onClusterIdChanged(ClusterSet cluster, Spectrum spec) {
            Log.logObject("WARNING! Cluster ID changed. Should not happen here!");
        }
        
        @Override public void onClusterRemoved(ClusterSet src, Spectrum multiplet) {
            if (src == null || multiplet == null) {
                throw new IllegalArgumentException();
            }
            for (PHSnapShot phLevel : profile) {
                // A pH level without this multiplet is logged and skipped, so the other pH levels
                // are still updated.
                Spectrum existing = phLevel.findMultipletById(multiplet.getId());
                if (existing == null) {
                    Log.logObject("This cluster should already exist in pH " + phLevel.getPH());
                    continue;
                }
                if (!phLevel.removeMultiplet(existing)) {
                    Log.logObject("Failed to remove cluster from pH " + phLevel.getPH());
                }
            }            
        }
        
        @Override public void onClustersCleared(ClusterSet src) {
            Log.logObject("WARNING! Clusters should not be cleared in template"); 
        }
        
        @Override public void onLinkAdded(ClusterSet src, JLevel coupling1, JLevel coupling2) {
            if (src == null || coupling1 == null || coupling2 == null) {
                throw new IllegalArgumentException();
            }
            // Cluster ids and coupling indexes are read once from the template couplings. Each pH
            // level is then matched by the same id and index, not by object identity.
            int cid1 = coupling1.getCluster().getId();
            int cid2 = coupling2.getCluster().getId();
            int indx1 = coupling1.getIndex();
            int indx2 = coupling2.getIndex();
            for (PHSnapShot phLevel : profile) {
                Spectrum clust1 = phLevel.findMultipletById(cid1);
                Spectrum clust2 = phLevel.findMultipletById(cid2);
                // Any missing cluster or coupling at one pH level is logged and that level
                // skipped; the rest still receive the link.
                if (clust1 == null) {
                    Log.logObject("Cluster " + cid1 + " does not exist at pH " + phLevel.getPH());
                    continue;
                }
                if (clust2 == null) {
                    Log.logObject("Cluster " + cid2 + " does not exist at pH " + phLevel.getPH());
                    continue;
                }
                JLevel coup1 = clust1.getLevel(indx1);
                JLevel coup2 = clust2.getLevel(indx2);
                if (coup1 == null) {
                    Log.logObject("C" + cid1 + "J" + indx1 + " does not exist at pH " + phLevel.getPH());
                    continue;
                }
                if (coup2 == null) {
                    Log.logObject("C" + cid2 + "J" + indx2 + " does not exist at pH " + phLevel.getPH());
                    continue;
                }
                // The level and frequency already stored at this pH level are kept; only the
                // partner coupling coup2 is added as a link.
                clust1.updateLevel(indx1, coup1.getSplittingFactor(), coup1.getJCouplingHz(), Unit.HZ, coup2);
            }
        }

        @Override public void onLinkRemoved(ClusterSet src, JLevel coupling1, JLevel coupling2) {
            if (src == null || coupling1 == null || coupling2 == null) {
                throw new IllegalArgumentException();
            }
            int cid1 = coupling1.getCluster().getId();
            int cid2 = coupling2.getCluster().getId();
            int indx1 = coupling1.getIndex();
            int indx2 = coupling2.getIndex();
            for (PHSnapShot phLevel : profile) {
                Spectrum clust1 = phLevel.findMultipletById(cid1);
                Spectrum clust2 = phLevel.findMultipletById(cid2);
                if (clust1 == null) {
                    Log.logObject("Cluster " + cid1 + " does not exist at pH " + phLevel.getPH());
                    continue;
                }
                if (clust2 == null) {
                    Log.logObject("Cluster " + cid2 + " does not exist at pH " + phLevel.getPH());
                    continue;
                }
                JLevel coup1 = clust1.getLevel(indx1);
                JLevel coup2 = clust2.getLevel(indx2);
                // Only a link that actually pairs coup1 with coup2 at this pH level is removed; a
                // missing or different link is logged and the level is left as it is.
                if (phLevel.findLinkedCoupling(coup1) != coup2) {
                    Log.logObject("WARNING! There is no link to C" + cid1 + "J" + indx1 + " at pH " + phLevel.getPH());
                    continue;
                }
                // The link is dropped by updating the coupling at the same index with a null
                // partner. The level comes from the template coupling and the frequency from this
                // pH level's own coupling.
                clust1.updateLevel(indx1, coupling1.getSplittingFactor(), coup1.getJCouplingHz(), Unit.HZ, null);   // Remove link                
            }
        }

        @Override public void onCouplingChanged(ClusterSet src, Spectrum cluster, JLevel coupling, boolean multiplicityChanged) {
            if (src == null || cluster == null || coupling == null) {
                throw new IllegalArgumentException();
            }
            if (multiplicityChanged) {  
                // Only the level is taken over; each pH level keeps its own frequency
                int indx = coupling.getIndex();
                JLevel coup;
                for (PHSnapShot phLevel : profile) {
                    // The cast assumes every multiplet stored in a pH level is a ClusterSnapShot.
                    ClusterSnapShot clust2d = (ClusterSnapShot)phLevel.findMultipletById(cluster.getId());
                    if (clust2d == null) {
                        Log.logObject("Cluster " + cluster.getId() + " does not exist in pH " + phLevel.getPH());
                        continue;
                    }
                    coup = clust2d.getLevel(indx);
                    if (coup == null) {
                        Log.logObject("No C" + cluster.getId() + "J" + indx + " in pH " + phLevel.getPH());
                        continue;
                    }
                    double freq = coup.getJCouplingHz();
                    // The coupling is looked up before it is replaced, so the partner found here
                    // is this pH level's current link rather than the template's.
                    coup = phLevel.findLinkedCoupling(coup);
                    // The level comes from the template coupling, the frequency stays this pH level's
                    // own value, and the existing partner link is carried over so the update does
                    // not drop it.
                    clust2d.updateLevel(indx, coupling.getSplittingFactor(), freq, Unit.HZ, coup);
               }
            }
        }
       
        @Override public void onLinksCleared(ClusterSet src) {
            Log.logObject("WARNING! J-coupling links cleared in template");
        }
        
        @Override public void onCouplingInserted(ClusterSet src, JLevel coupling) {
            if (src == null || coupling == null) {
                throw new IllegalArgumentException();
            }
            Spectrum multiplet = coupling.getCluster();
            int cid;
            for (PHSnapShot phLevel : profile) {
                ClusterSnapShot clust2d = (ClusterSnapShot)phLevel.findMultipletById(multiplet.getId());
                if (clust2d != null) {
                    // The peer is found in the template cluster's link map, then replaced with the
                    // coupling at the same cluster id and index in this pH level, so the inserted
                    // link points inside this pH level.
                    JLevel peer = coupling.getCluster().getLinkMap().get(coupling);
                    if (peer != null) {
                        cid = peer.getCluster().getId();
                        // A pH level that lacks the peer's cluster is logged and skipped.
                        Spectrum peerClust = phLevel.findMultipletById(cid);
                        if (peerClust == null) {
                            Log.logObject("Cluster " + cid + " does not exist in pH " + phLevel.getPH());
                            continue;
                        }
                        peer = peerClust.getLevel(peer.getIndex());
                    }
                    clust2d.insertLevel(coupling.getIndex(), coupling.getSplittingFactor(), coupling.getJCouplingHz(), Unit.HZ, peer);
                } else {
                    Log.logObject("Cluster " + multiplet.getId()+ " does not exist in pH " + phLevel.getPH());
                }
            }
        }
    }

    /**
     * This factory creates a new {@code Profile} from a serialized list.
     * @param list serialized profile object.
     * 
     * @return new profile, or null if the list is malformed
     */
    public static final Profile fromList(List<Object> list) {
        if (list == null) {
            throw new IllegalArgumentException();
        }
        // Slots 0 to 2 are required: header, compound info and template.
        if (list.size() < 3) {
            return null;
        }
        
        Profile profile = new Profile();
        
        if (list.get(0) instanceof AlbumHeader) {
            AlbumHeader albumHeader = (AlbumHeader)list.get(0);
            profile.setTemplate(albumHeader);
        } else {
            Log.logObject("Bad version");
            return null;
        }
        if (!(list.get(1) instanceof CompoundProfile)) {
            Log.logObject("Bad profile");
            return null;
        }
        profile.setInfo((CompoundProfile)list.get(1));
        
        TemplatePHSnapShot templatePhSnapshot;
        PHSnapShot phSnapshot;
        
        if (list.get(2) instanceof List) {
            templatePhSnapshot = TemplatePHSnapShot.fromList((List)list.get(2));
            if (templatePhSnapshot == null) {
                Log.logObject("Bad template list");
                return null;
            }
            
            // The template read from the list is wrapped again so that it belongs to this profile
            // before it is installed.
            templatePhSnapshot = new TemplatePHSnapShot(profile, templatePhSnapshot);
            // setTitration clears all pH levels, so it must run before the pH levels below are
            // added.
            profile.setTitration(templatePhSnapshot);
        } else {
            Log.logObject("Bad template");
            return null;
        }
        
        // Everything from index 3 on is a pH level; one bad item makes the whole load return null.
        for (int i=3; i<list.size(); i++) {
            if (list.get(i) instanceof List) {
                phSnapshot = PHSnapShot.buildSnapShot((List)list.get(i), profile);
                if (phSnapshot == null) {
                    Log.logObject("Bad pH list");
                    return null;
                }
                profile.addPhLevel(phSnapshot);
            } else {
                Log.logObject("Bad list album list item");
                return null;
            }
        }
        return profile;
    }
}
