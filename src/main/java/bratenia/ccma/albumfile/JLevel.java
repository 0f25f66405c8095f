package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.CouplingData;

/**
 * A coupling level (J level) of a multiplet: its multiplicity (splitting factor) and coupling
 * constant.
 */
public interface JLevel {

    /**
     * @return the multiplet this level belongs to
     */
    Spectrum getCluster();

    /**
     * @return the index of this level in its multiplet
     */
    int getIndex();

    /**
     * Reads this level's index again from its multiplet.
     */
    void updateIndex();

    /**
     * @return the multiplicity of this level
     */
    int getSplittingFactor();

    /**
     * @param value the multiplicity of this level
     */
    void setSplittingFactor(int value);

    /**
     * @return the coupling constant in Hz
     */
    double getJCouplingHz();

    /**
     * @param value the coupling constant in Hz
     */
    void setJCouplingHz(double value);

    /**
     * @return a copy of the state data of this level
     */
    CouplingData copyState();

    /**
     * Brings the level up to date with its multiplet; by default its index is read again.
     */
    default void recalculate() {
        // The default only rereads the index; an implementation whose level holds other state
        // derived from its multiplet must override this to keep it current.
        updateIndex();
    }

    /** @see #getCluster() */
    default Spectrum getMultiplet() {
        // An alias: overriding getCluster changes both names, while overriding getMultiplet alone
        // leaves getCluster as it was.
        return getCluster();
    }

    /** @see #getSplittingFactor() */
    default int getMultiplicity() {
        // Multiplicity and splitting factor are one value; both alias methods go through the
        // splitting-factor pair.
        return getSplittingFactor();
    }

    /** @see #setSplittingFactor(int) */
    default void setMultiplicity(int value) {
        setSplittingFactor(value);
    }

}
