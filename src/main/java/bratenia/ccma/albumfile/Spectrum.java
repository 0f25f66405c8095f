package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.ClusterData;
import bratenia.ccma.experiment.Unit;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * A multiplet (cluster) of a {@link ClusterSet}: its coupling levels (J levels) and the peaks
 * that they split it into.
 */
public interface Spectrum extends Iterable<Peak> {

    /**
     * @return the profile that the cluster set of this multiplet belongs to
     */
    Profile getProfile();

    /**
     * @return the cluster set this multiplet belongs to
     */
    ClusterSet getClusterSet();

    /**
     * @return the cluster id of this multiplet
     */
    int getId();

    /**
     * @return the number of protons of this multiplet
     */
    int getProtonNumber();

    /**
     * @return the height of this multiplet
     */
    double getHeight();

    /**
     * @return the width of this multiplet
     */
    double getWidth();

    /**
     * Restores the multiplet's state from its template.
     */
    void reset();

    /**
     * Changes a coupling level.
     *
     * @param index index of the level to change
     * @param splittingFactor multiplicity of the level
     * @param coupling coupling constant of the level
     * @param unit unit of the coupling constant
     * @param linkedLevel a level to link the new one with, or null
     */
    void updateLevel(int index, int splittingFactor, double coupling, Unit unit, JLevel linkedLevel);

    /**
     * @return the coupling levels of this multiplet, in order
     */
    Iterator<JLevel> levelIterator();

    /**
     * @param index index of a level
     * @return the coupling level at the index
     */
    JLevel getLevel(int index);

    /**
     * @return the links between this multiplet's levels and the levels they are linked with
     */
    Map<JLevel, JLevel> getLinkMap();

    /**
     * @return the peaks of this multiplet, sorted
     */
    SortedSet<Peak> getPeaks();

    /**
     * Redeclared from Iterable so that the peaks of a multiplet can be walked with a for-each
     * loop.
     */
    @Override
    Iterator<Peak> iterator();

    /**
     * @return the number of peaks of this multiplet
     */
    int getPeakCount();

    /**
     * @return a copy of the state data of this multiplet
     */
    ClusterData copyState();

}
