/*
 * Holds one sample-condition snapshot of a profile: a sorted set of cluster snapshots, symmetric
 * links between J-coupling levels of those clusters, and pH, concentration, calcium concentration
 * and acquisition time kept in a SampleConditions object. The setters, addMultiplet, linkCouplings
 * and unlinkCoupling change that state and notify registered ProfileObserver listeners. Other
 * objects also call the fire methods to report cluster and peak changes, as the peak snapshots do
 * from their offset setters. Events about a cluster or peak, other than multipletAdded, are
 * dropped unless the cluster belongs to this snapshot. The copy constructor rebuilds a snapshot
 * from another ClusterSet in two passes, clusters first and links second. Snapshots order
 * themselves by their sample conditions, and conversion to and from lists is delegated to
 * TemplateSnapShotSerializer.
 */
package bratenia.ccma.albumfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

import bratenia.ccma.album.rules.TemplateSnapShotSerializer;
import bratenia.ccma.album.template.PhSnapshot;
import bratenia.ccma.album.template.SampleConditions;
import bratenia.ccma.experiment.PhValue;
import bratenia.utils.StringUtils2;

/*
 * TemplatePHSnapShot
 */
public class TemplatePHSnapShot implements ClusterSet, Comparable {

    /**
     * The profile given at construction; getProfile returns it, and nothing in this class
     * reassigns it.
     */
    private Profile template;
    /**
     * Backs every sample-condition getter and is what the setters write; compareSnapShot reads it
     * directly on both sides.
     */
    private SampleConditions parameters;
    /**
     * A TreeSet, so clusters are held in their natural order, and a cluster that compares equal to
     * one already held is not added; iteration, findMultipletById and refresh all follow that
     * order.
     */
    private SortedSet<Spectrum> multiplets;
    /**
     * Holds each link twice, once in each direction, so findLinkedCoupling answers from either
     * end; linkCouplings and unlinkCoupling always put or remove both entries together.
     */
    private Map<JLevel,JLevel> links;
    /**
     * Swing listener list storing type/listener pairs; only ProfileObserver entries are ever
     * added, and the fire methods walk it in registration order.
     */
    private EventListenerList listeners;
    
    /**
     * Starts empty: no clusters, no links, no listeners, and conditions taken from a fresh
     * SampleConditions.
     */
    public TemplatePHSnapShot (Profile profile) {
        
        multiplets = new TreeSet<>();
        links = Maps.newHashMap();
        listeners = new EventListenerList();
        
        template = profile;
        parameters = new SampleConditions();
    }

    /**
     * Copies the conditions and the clusters from source, then recreates source's links between
     * the copied levels.
     */
    public TemplatePHSnapShot (Profile profile, ClusterSet source) {
        
        multiplets = new TreeSet<>();
        links = Maps.newHashMap();
        listeners = new EventListenerList();
        
        template = profile;
        parameters = new SampleConditions();
        // These setters fire events, but listeners is still empty, so no observer can receive
        // them; the same holds for the multipletAdded and linkCreated events fired further down.
        this.setPH(source.getPH());
        this.setConcentration(source.getConcentration());
        this.setCalciumConcentration(source.getCalciumConcentration());
        this.setAcquisitionTime(source.getAcquisitionTime());
        
        // Copies every cluster of the source before any links are made, because linkCouplings
        // rejects levels whose cluster is not already in multiplets.
        for (Spectrum cluster : source) {
            this.addMultiplet(new LevelSnapShot(this, cluster));
        }
        
        // Link the new snapshot:
        
        Map<JLevel,JLevel> sourceLinks = source.getLinkMap();
        
        // getLinkMap gives each pair once, so each pair is linked once here; a pair listed in both
        // directions would make the second linkCouplings call throw, because both levels would
        // already be linked.
        for (JLevel source1 : sourceLinks.keySet()) {
            JLevel source2 = sourceLinks.get(source1);
            
            // Levels are found again by cluster id and level index rather than reused, because
            // linkCouplings accepts only the exact level objects held by this snapshot's own
            // clusters.
            int indexA = source1.getIndex();
            // The cluster's id is its key: findMultipletById(id) finds the copied cluster with
            // the same id, and a missing one leaves null and fails on getLevel.
            int clusterA = source1.getCluster().getId();
            int indexB = source2.getIndex();
            int clusterB = source2.getCluster().getId();
            
            Spectrum clusterSetA = this.findMultipletById(clusterA);
            Spectrum clusterSetB = this.findMultipletById(clusterB);
            
            // Example: a source link between level 2 of cluster 5 and level 0 of cluster 7 becomes
            // a link between level 2 and level 0 of the copies whose ids are 5 and 7.
            this.linkCouplings(clusterSetA.getLevel(indexA), clusterSetB.getLevel(indexB));
        }
     }

    @Override
    public Profile getProfile() { return template; }
 
    @Override
    public double getAcquisitionTime() { // Acquisition Time
        return parameters.getAcquisitionTime();
    }
    
    @Override
    public double getCalciumConcentration() { // cCa
        return (parameters.getCalciumConcentration());
    }
    
    @Override
    public double getConcentration() {  // Concentration
        return (parameters.getConcentration());
    }
    
    /**
     * Fixed at -1 for every snapshot; toString prints it, and it plays no part in ordering.
     */
    public int getId() { return -1; }
    
    /**
     * Builds a new PhValue from the stored double on each call.
     */
    @Override
    public PhValue getPH() { return new PhValue(parameters.getPH()); }
    
    /**
     * Unlike setPH, this setter and the two below notify observers even when the value is
     * unchanged.
     */
    public void setAcquisitionTime (double time) {
      
        parameters.setAcquisitionTime(time);
        this.fireAcquisitionChanged();
    }

    public void setCalciumConcentration(double calcium) {
      
        parameters.setCalciumConcentration(calcium);
        this.fireCalciumChanged();
    }
    
    public void setConcentration (double concentration) {
        
        parameters.setConcentration(concentration);
        this.fireConcentrationChanged();
    }
    
    /**
     * Notifies observers only when the stored pH, wrapped as a PhValue, is not equal to the given
     * one under PhValue.equals.
     */
    public void setPH (PhValue ph) {
        
        if (ph == null) { throw new IllegalArgumentException("received null argument"); }
        
        if (!(new PhValue(parameters.getPH())).equals(ph)) {
            
            parameters.setPH(ph.getValue());
            this.firePHChanged();
        }
    }
   
    /**
     * Null observers are ignored; registering the same observer twice leaves two entries in
     * EventListenerList, so it is notified twice per event.
     */
    public void addListener (ProfileObserver observer) {
        
        if (observer != null) { listeners.add( ProfileObserver.class, observer ); }
    }
    
    public void removeListener (ProfileObserver observer) {
        
        if (observer != null) { listeners.remove( ProfileObserver.class, observer ); }
    }
    
    ///////////////////////
    // ClusterSet:     //
    ///////////////////////
    
    @Override
    public Iterator<Spectrum> iterator() { return multiplets.iterator(); }
    
    /**
     * Linear scan in sort order; returns the first cluster whose id matches, or null when none
     * does.
     */
    public Spectrum findMultipletById (int index) {
        
        Spectrum found = null;
        for (Spectrum peak : this) {
            if (peak.getId() == index) { found = peak; break; }
        }
        return found;
    }
    
    /**
     * Returns false, and fires nothing, when the sorted set already holds a cluster that compares
     * equal to this one.
     */
    public boolean addMultiplet (Spectrum cluster) {
        
        if (cluster == null) { throw new IllegalArgumentException("received null argument"); }
        
        // Checked only when assertions are enabled; otherwise any Spectrum is accepted.
        assert (cluster instanceof LevelSnapShot);
        
        final boolean add = multiplets.add(cluster);
        if (add) { this.fireMultipletAdded(cluster); }
        
        return add;
    }

    /**
     * Both levels must be the very objects stored in clusters of this snapshot, and neither may be
     * linked yet; every check runs before links is touched, so a failure leaves the map unchanged.
     */
    @Override
    public void linkCouplings(JLevel jA, JLevel jB) {
        
        if ((jA == null) || (jB == null)) { throw new IllegalArgumentException("received null parameter"); }
        
        Spectrum csA = jA.getCluster();
        Spectrum csB = jB.getCluster();
        
        // contains uses the TreeSet's ordering, so this looks for a cluster that compares equal,
        // not necessarily the same object.
        if (!multiplets.contains(csA) || !multiplets.contains(csB)) {
            throw new IllegalArgumentException("one or more of the given J-coupling levels was not found in this snapshot");
        }
        
        int indexA = jA.getIndex();
        int indexB = jB.getIndex();

        // Identity check: a level that carries the right index but is not the object the cluster
        // holds at that index is rejected.
        if ((csA.getLevel(indexA) != jA) || (csB.getLevel(indexB) != jB)) {
            throw new IllegalArgumentException("one or more of the given J-coupling levels was not found in this snapshot");
        }
        
        // One link per level: an existing link must be removed with unlinkCoupling before either
        // level can be linked again.
        if ((this.findLinkedCoupling(jA) != null) || (this.findLinkedCoupling(jB) != null)) {
            throw new IllegalArgumentException("cannot assign more than one link for a particular J-coupling level");
        }
        
        // Both directions are stored so that either level finds the other.
        links.put(jA, jB);
        links.put(jB, jA);
        this.fireLinkCreated(jA, jB);
    }
    
    /**
     * Does nothing when the level has no link; otherwise removes both directions and reports the
     * pair with the given level first.
     */
    @Override
    public void unlinkCoupling (JLevel jA ) {
        
        if (jA == null) { throw new IllegalArgumentException("received null parameter"); }
        
        JLevel jB = this.findLinkedCoupling(jA);
        if (jB != null) {
            
            links.remove(jB);
            links.remove(jA);
            this.fireLinkRemoved(jA, jB);
        }
    }
    
    @Override
    public JLevel findLinkedCoupling (JLevel coupling) {
        
        // Returns null when the level has no link.
        if (coupling == null) { throw new IllegalArgumentException();  }
        return links.get(coupling);
    }
    
    @Override
    public Map<JLevel,JLevel> getLinkMap() {
    
        // Create a map with no reciprocal relations, i.e. {A, B}, not {A, B}, {B,A}.
        
        Map<JLevel,JLevel> map = Maps.newHashMap();
        // Levels already taken as a value; an entry whose key appears here is the reverse of a
        // pair already kept.
        List<JLevel> partners = Lists.newArrayList();
        
        // Example: links holding A→B, B→A, C→D and D→C. If A is met first, A→B is kept and B is
        // recorded, so B→A is skipped; C and D go the same way, giving two entries. Which end
        // becomes the key depends on HashMap iteration order.
        for (JLevel entry : links.keySet()) {
            
            JLevel link = links.get(entry);
            if (!partners.contains(entry)) {
                
                map.put(entry, link);
                partners.add(link);
            }
        }
        return map;
    }
    
    @Override
    public void refresh() {
        
        // Calls reset on every cluster in sort order; links and sample conditions are left as they
        // are.
        for (Spectrum peak : this) { peak.reset(); }
    }
    
    ///////////////////
    // MODEL GEN:    //
    ///////////////////
    
    @Override
    public PhSnapshot getClusterTable() { return new SampleConditions(parameters); }
    
    @Override
    public String toString() {
        
        // Prints the fixed id -1 and the current pH.
        return StringUtils2.format("[TemplatePHSnapShot: ID = %d, pH = %f ]",
                new Object[]{this.getId(), this.getPH().getValue()});
    }
    
    ///////////////////////////
    //  ProfileObserver:    //
    ///////////////////////////
    
    public void firePHChanged () {
        
        // getListenerList returns a flat array of alternating listener class and listener, which
        // is why the loop steps by two.
        Object[] list = listeners.getListenerList();
        for (int loop = 0; loop < list.length; loop += 2) {
            
            // index 'loop' holds the listener type, index 'loop+1' the listener.
            if (list[loop] == ProfileObserver.class) {
                
               ((ProfileObserver)list[loop+1]).phChanged( this );
            }
        }
    }
    
    public void fireConcentrationChanged () {
        
        Object[] list = listeners.getListenerList();
        for (int loop = 0; loop < list.length; loop += 2) {
            
            // index 'loop' holds the listener type, index 'loop+1' the listener.
            if (list[loop] == ProfileObserver.class) {
                
               ((ProfileObserver)list[loop+1]).concentrationChanged( this );
            }
        }
    }
    
    public void fireCalciumChanged () {
        
        Object[] list = listeners.getListenerList();
        for (int loop = 0; loop < list.length; loop += 2) {
            
            // index 'loop' holds the listener type, index 'loop+1' the listener.
            if (list[loop] == ProfileObserver.class) {
                
               ((ProfileObserver)list[loop+1]).calciumChanged( this );
            }
        }
    }
    
    public void fireAcquisitionChanged () {
        
        Object[] list = listeners.getListenerList();
        for (int loop = 0; loop < list.length; loop += 2) {
            
            // index 'loop' holds the listener type, index 'loop+1' the listener.
            if (list[loop] == ProfileObserver.class) {
                
               ((ProfileObserver)list[loop+1]).acquisitionChanged( this );
            }
        }
    }
  
    @Override
    public void fireClusterIdChanged (Spectrum cluster) {
        
        // It only tells listeners, and only when the cluster is already
        // in this snapshot; multiplets itself is unchanged. The methods below follow the same pattern.
        if (multiplets.contains(cluster)) {
            
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).clusterIdChanged(this, cluster);
                }
            }            
        }
    }

    /**
     * Same membership guard as fireClusterIdChanged: a cluster not in multiplets produces no
     * notification.
     */
    public void fireProtonNumberChanged (Spectrum cluster) {
        
        if (multiplets.contains(cluster)) {
            
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).protonNumberChanged(this, cluster);
                }
            } 
        }
    }
    
    @Override
    public void fireClusterCenterChanged (Spectrum cluster) {
        
        if (multiplets.contains(cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).clusterCenterChanged(this, cluster);
                }
            }
        }
    }
    
    @Override
    public void fireClusterHeightChanged(Spectrum cluster) {

        if (multiplets.contains(cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).clusterHeightChanged(this, cluster);
                }
            } 
        }
        
    }

    @Override
    public void fireClusterWidthChanged(Spectrum cluster) {
    
        if (multiplets.contains(cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).clusterWidthChanged(this, cluster);
                }
            } 
        }
        
    }

    @Override
    public void fireTransformWindowChanged(Spectrum cluster) {
    
        if (multiplets.contains(cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).transformWindowChanged(this, cluster);
                }
            } 
        }
    }
    
    @Override
    public void fireExchangeFactorChanged(Spectrum cluster) {
    
        if (multiplets.contains(cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).exchangeFactorChanged(this, cluster);
                }
            } 
        }
    }

    @Override
    public void fireAFactorChanged(Spectrum cluster) {
    
        if (multiplets.contains(cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).aFactorChanged(this, cluster);
                }
            } 
        }
    }
    
    @Override
    public void fireT2Changed(Spectrum cluster) {

        if (multiplets.contains( cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).t2Changed(this, cluster);
                }
            } 
        }
    }
    
    /**
     * No membership check: observers are told even about a cluster that is not in multiplets;
     * addMultiplet calls it only after a successful add.
     */
    public void fireMultipletAdded(Spectrum cluster) {
        
        Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).multipletAdded(this, cluster);
                }
         } 
    }
    
    @Override
    public void fireCouplingInserted (JLevel coupling) {
    
        // A null coupling throws NullPointerException here, before the membership check.
        Spectrum cluster = coupling.getCluster();
        if (multiplets.contains( cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).couplingInserted(this, coupling);
                }
            } 
        }
    }
    
    /**
     * Only the cluster argument is checked for membership; the coupling is passed on as given.
     */
    @Override
    public void fireCouplingChanged (Spectrum cluster, JLevel coupling, boolean multiplicityChanged) {
        
        if (multiplets.contains( cluster)) {
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).couplingChanged(this, cluster, coupling, multiplicityChanged);
                }
            } 
        }
    }
    
    /**
     * linkCouplings calls this after both map entries are in place, so observers can already see
     * the new link through findLinkedCoupling.
     */
    public void fireLinkCreated (JLevel jA, JLevel jB) {
        
        Object[] list = listeners.getListenerList();
        for (int loop = 0; loop < list.length; loop += 2) {

            // index 'loop' holds the listener type, index 'loop+1' the listener.
            if (list[loop] == ProfileObserver.class) {

               ((ProfileObserver)list[loop+1]).linkCreated( this, jA, jB );
            }
        } 
    }
    
    /**
     * unlinkCoupling calls this after both entries are removed, so observers already see neither
     * level as linked.
     */
    public void fireLinkRemoved (JLevel jA, JLevel jB) {
        
        Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                   ((ProfileObserver)list[loop+1]).linkRemoved( this, jA, jB );
                }
        } 
    }

    @Override
    public void firePeakAdded(Peak peak) {

        Spectrum cluster = peak.getCluster();
        // Fires only when the peak's cluster belongs to this snapshot and the peak is present in
        // that cluster's peaks.
        if (multiplets.contains( cluster) && cluster.getPeaks().contains(peak) ) {

            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                    ((ProfileObserver)list[loop+1]).peakAdded(this, peak);
                }
            } 
        }      
    }
    
    /**
     * The peak snapshots' center, height and width offset setters call this, and only when the
     * stored value actually changes.
     */
    @Override
    public void firePeakUpdated(Peak peak) {
       
        Spectrum cluster = peak.getCluster();
        if ( multiplets.contains( cluster) && cluster.getPeaks().contains( peak) ) {
            
            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                    ((ProfileObserver)list[loop+1]).peakUpdated(this, peak);
                }
            }
        }
    }

    @Override
    public void firePeakRemoved(Peak peak) {
        
        // Because the peak must still be among its cluster's peaks, this has to be called before
        // the peak is taken out of the cluster, or nothing is sent.
        Spectrum cluster = peak.getCluster();
        if (multiplets.contains( cluster) && cluster.getPeaks().contains( peak) ) {

            Object[] list = listeners.getListenerList();
            for (int loop = 0; loop < list.length; loop += 2) {

                // index 'loop' holds the listener type, index 'loop+1' the listener.
                if (list[loop] == ProfileObserver.class) {

                    ((ProfileObserver)list[loop+1]).peakRemoved(this, peak);
                }
            } 
        }
    }
    
    /////////////////////////////////////////////////////
    // CONVENIENCE                                    //
    ///////////////////////////////////////////////////
    
    public int compareSnapShot (TemplatePHSnapShot o) {
        
        // Each later field is compared only on a tie. Example: pH 7.0 against 7.4 gives a negative
        // result at once; equal pH with concentrations 1.0 and 0.5 gives a positive result.
        // Double.compare orders NaN above every number and -0.0 below 0.0.
        int compare = Double.compare(parameters.getPH(), o.parameters.getPH());
        if (compare == 0) {
            compare = Double.compare(parameters.getConcentration(), o.parameters.getConcentration());
        }
        if (compare == 0) {
            compare = Double.compare(parameters.getCalciumConcentration(), o.parameters.getCalciumConcentration());
        }
        if (compare == 0) {
            // T2 takes part in the order even though this class has no getter or setter for it.
            compare = Double.compare(parameters.getT2(), o.parameters.getT2());
        }
        if (compare == 0) {
            compare = Double.compare(parameters.getAcquisitionTime(), o.parameters.getAcquisitionTime());
        }
        // Zero only when all five values compare equal, so such snapshots count as equal in any
        // sorted collection.
        return compare;
    }
    
    /**
     * Serialization and its reverse are both handled entirely by TemplateSnapShotSerializer.
     */
    public List<Object> toList() { return TemplateSnapShotSerializer.serialize(this); }
    
    public static TemplatePHSnapShot fromList (List<Object> element) {
        
        return TemplateSnapShotSerializer.deserialize(element);
    }
    
    /**
     * Comparable: orders by pH, concentration, calcium concentration, T2 and acquisition time.
     */
    @Override
    public int compareTo (Object object) {
        
        // An argument that is not a TemplatePHSnapShot fails the cast with ClassCastException, and
        // null makes compareSnapShot throw NullPointerException.
        return this.compareSnapShot((TemplatePHSnapShot) object);
    }
}
