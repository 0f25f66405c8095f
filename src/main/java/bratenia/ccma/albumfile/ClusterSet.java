package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.PhSnapshot;
import bratenia.ccma.experiment.PhValue;

import java.util.Iterator;
import java.util.Map;

/**
 * A clusterSet is a set of clusters belonging to a profile.
 * 
 */
public interface ClusterSet extends Iterable<Spectrum> {
    /**
     * The getter returns the parent profile.
     * 
     * @return parent profile
     */
    
    public Profile getProfile();
    
    /**
     * The getter returns the pH of this set.
     * 
     * @return pH value
     */
    public PhValue getPH();
    
    /**
     * The getter returns the concentration of this set.
     * @return concentration
     */
    public double getConcentration();
    
    /**
     * The getter returns the calcium concentration of this set.
     * 
     * @return calcium concentration
     */
    public double getCalciumConcentration();    
    
    /**
     * The getter returns the acquisition time.
     * @return the acquisition time.
     */
    public double getAcquisitionTime(); 

    
    /**
     * 
     * Provides access to the clusters of this set.
     * 
     * @return iterator over clusters
     */
    @Override public Iterator<Spectrum> iterator();
    
    
    /**
     * Links two couplings in the set.
     * 
     * @param source first coupling
     * @param target second coupling
     */
    public void linkCouplings(JLevel source, JLevel target);
    
    /**
     * Returns the target of {@code source} or null if none exists.
     * @param source coupling to look up
     * @return linked coupling or null
     */
    public JLevel findLinkedCoupling(JLevel source);
    
    
    /**
     * Removes the link from the coupling {@code coup} in the set.
     * 
     * @param coup the coupling to unlink
     */
    public void unlinkCoupling(JLevel coup); 
    
    /**
     * Maps each coupling to the coupling it is linked to, as read by onLinkUpdated through the
     * cluster's link map.
     */
    public Map<JLevel, JLevel> getLinkMap();

    /**
     * Refreshes this set; called when the profile frequency changes.
     */
    public void refresh();

    /**
     * The getter returns the cluster table.
     *
     * @return clusterTable
     */
    public PhSnapshot getClusterTable();

    /**
     * Adds a cluster to this snapshot.
     *
     * @param multiplet - the Cluster to add
     */
    public void addCluster(Spectrum multiplet);

    /**
     * Modifies a cluster in this snapshot.
     *
     * @param multiplet - the Cluster to modify
     */
    public void updateCluster(Spectrum multiplet);

    /**
     * Removes a cluster from this snapshot.
     *
     * @param multiplet - the Cluster to remove
     */
    public void removeCluster(Spectrum multiplet);

    /**
     * Resets a cluster in this snapshot.
     *
     * @param multiplet - the Cluster to reset
     */
    public void resetCluster(Spectrum multiplet);

    /**
     * Refreshes a cluster's view in this snapshot.
     *
     * @param multiplet - the Cluster view to refresh
     */
    public void refreshCluster(Spectrum multiplet);

    /**
     * Removes a coupling from this snapshot.
     *
     * @param coupling - the coupling to remove
     */
    public void removeCoupling(JLevel coupling);

    /**
     * Sets whether a coupling of a cluster is linked.
     *
     * @param multiplet the cluster
     * @param coupling the coupling
     * @param linked whether the coupling is linked
     */
    public void setLinkedCoupling(Spectrum multiplet, JLevel coupling, boolean linked);

    /**
     * Adds a peak to this snapshot.
     *
     * @param p the peak to add
     */
    public void addPeak(Peak p);

    /**
     * Updates a peak in this snapshot.
     *
     * @param p the peak to update
     */
    public void updatePeak(Peak p);

    /**
     * Removes a peak from this snapshot.
     *
     * @param p the peak to remove
     */
    public void removePeak(Peak p);

    /**
     * Clears the links of a cluster.
     *
     * @param src the cluster
     */
    public void clearClusterLinks(Spectrum src);

    /**
     * Marks a cluster as changed.
     *
     * @param spec the cluster
     */
    public void markClusterChanged(Spectrum spec);

    /**
     * Notifies that a cluster has changed.
     */
    public void notifyClusterChanged(Spectrum spec);
}
