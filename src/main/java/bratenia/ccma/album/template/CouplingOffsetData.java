package bratenia.ccma.album.template;

/**
 * The state data of a peak of a multiplet: its coupling index (J index), its coupling center and
 * the offsets of its center, height and width.
 */
public interface CouplingOffsetData
{
    /**
     * Identifies the peak within its multiplet; deserialize looks the peak up by it.
     */
    int getJIndexID();

    void setJIndexID(int id);

    /** Sets the J index from its text form. */
    void setJIndexID(String value);

    /** @return the height offset in standardized intensity */
    double getHeightOffsetSi();

    void setHeightOffsetSi(double height);

    /** Sets the height offset from its text form. */
    void setHeightOffsetSi(String value);

    /** @return the coupling center in Hz */
    double getJCouplingCenterHz();

    /**
     * Stored and read by the rules, but deserialize does not apply it when rebuilding a template.
     */
    void setJCouplingCenterHz(double centerHz);

    /** Sets the coupling center from its text form. */
    void setJCouplingCenterHz(String value);

    /** @return the center offset in Hz */
    double getCenterOffsetHz();

    /**
     * Takes the offset in Hz.
     */
    void setCenterOffsetHz(double centerHz);

    /** Sets the center offset from its text form. */
    void setCenterOffsetHz(String value);

    /** @return the width offset */
    double getWidthOffsetSw();

    /**
     * Sets the width offset in the same units as getWidthOffsetSw.
     */
    void setWidthOffsetSw(double width);

    /** Sets the width offset from its text form. */
    void setWidthOffsetSw(String value);

    /** @return whether the data is complete and within range */
    boolean isValid();
}
