package bratenia.ccma.album.template;

/**
 * The state data of a coupling level (J level) of a multiplet: its index, its multiplicity
 * (splitting factor) and its coupling constant.
 */
public interface CouplingData
{
    /**
     * Level 0 is the multiplet's own level; deserialize never inserts a level for it.
     */
    int getJLevelIndex();

    void setJLevelIndex(int value);

    /** Sets the level index from its text form. */
    void setJLevelIndex(String value);

    /**
     * The multiplicity of this level.
     */
    int getSplittingFactor();

    void setSplittingFactor(int value);

    /** Sets the splitting factor from its text form. */
    void setSplittingFactor(String value);

    /** @return the coupling constant in Hz */
    double getJCouplingHz();

    void setJCouplingHz(double value);

    /** Sets the coupling constant from its text form. */
    void setJCouplingHz(String value);

    /** @return whether the data is complete and within range */
    boolean isValid();
}
