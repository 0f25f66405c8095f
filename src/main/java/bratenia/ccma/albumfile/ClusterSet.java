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
     * Maps each coupling to the coupling it is linked to, as read by onCouplingInserted through the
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
     * Tells the listeners that the id of a cluster of this snapshot changed.
     *
     * @param multiplet - the Cluster whose id changed
     */
    public void fireClusterIdChanged(Spectrum multiplet);

    /**
     * Tells the listeners that the center of a cluster of this snapshot changed.
     *
     * @param multiplet - the Cluster whose center changed
     */
    public void fireClusterCenterChanged(Spectrum multiplet);

    /**
     * Tells the listeners that the height of a cluster of this snapshot changed.
     *
     * @param multiplet - the Cluster whose height changed
     */
    public void fireClusterHeightChanged(Spectrum multiplet);

    /**
     * Tells the listeners that the width of a cluster of this snapshot changed.
     *
     * @param multiplet - the Cluster whose width changed
     */
    public void fireClusterWidthChanged(Spectrum multiplet);

    /**
     * Tells the listeners that the transform window of a cluster of this snapshot changed.
     *
     * @param multiplet - the Cluster whose transform window changed
     */
    public void fireTransformWindowChanged(Spectrum multiplet);

    /**
     * Tells the listeners that a coupling was inserted into a cluster of this snapshot.
     *
     * @param coupling - the inserted coupling
     */
    public void fireCouplingInserted(JLevel coupling);

    /**
     * Tells the listeners that a coupling of a cluster of this snapshot changed.
     *
     * @param multiplet the cluster
     * @param coupling the coupling
     * @param multiplicityChanged whether the multiplicity of the coupling changed
     */
    public void fireCouplingChanged(Spectrum multiplet, JLevel coupling, boolean multiplicityChanged);

    /**
     * Tells the listeners that a peak was added to a cluster of this snapshot.
     *
     * @param p the added peak
     */
    public void firePeakAdded(Peak p);

    /**
     * Tells the listeners that a peak of a cluster of this snapshot changed.
     *
     * @param p the changed peak
     */
    public void firePeakUpdated(Peak p);

    /**
     * Tells the listeners that a peak was removed from a cluster of this snapshot.
     *
     * @param p the removed peak
     */
    public void firePeakRemoved(Peak p);

    /**
     * Tells the listeners that the exchange factor of a cluster of this snapshot changed.
     *
     * @param src the cluster
     */
    public void fireExchangeFactorChanged(Spectrum src);

    /**
     * Tells the listeners that the A factor of a cluster of this snapshot changed.
     *
     * @param spec the cluster
     */
    public void fireAFactorChanged(Spectrum spec);

    /**
     * Tells the listeners that the T2 of a cluster of this snapshot changed.
     */
    public void fireT2Changed(Spectrum spec);
}
