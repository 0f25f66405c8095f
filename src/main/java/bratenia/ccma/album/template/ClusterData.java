package bratenia.ccma.album.template;

import bratenia.utils.range.DoubleRange;

/**
 * The state data of a multiplet (cluster) of a compound album: its id, proton number, center,
 * height, width, transform window and relaxation parameters. The string setters read the text
 * form of a value.
 */
public interface ClusterData
{
    /**
     * The id that links and offsets use to refer to this cluster.
     */
    int getClusterID();

    void setClusterID(int value);

    /**
     * Takes the text form of the id, as the album rules pass it.
     */
    void setClusterID(String value);

    int getProtonNumber();

    void setProtonNumber(int value);

    void setProtonNumber(String value);

    /** @return the center in ppm */
    double getCenterPPM();

    void setCenterPPM(double value);

    void setCenterPPM(String value);

    /** @return the height in standardized intensity */
    double getHeightSi();

    void setHeightSi(double value);

    void setHeightSi(String value);

    /** @return the width */
    double getWidthSw();

    void setWidthSw(double value);

    void setWidthSw(String value);

    /** @return the lower end of the transform window in ppm */
    double getLowerTransformRangePPM();

    /** @return the upper end of the transform window in ppm */
    double getUpperTransformRangePPM();

    /** @return the transform window in ppm */
    DoubleRange getTransformWindowPPM();

    /**
     * Takes the lower end first.
     */
    void setTransformWindowPPM(double lower, double upper);

    /**
     * Sets both ends from the range.
     */
    void setTransformWindowPPM(DoubleRange value);

    /**
     * Both ends in text form, lower end first.
     */
    void setTransformWindowPPM(String lower, String upper);

    double getExchangeFactor();

    void setExchangeFactor(double value);

    void setExchangeFactor(String value);

    double getAFactor();

    void setAFactor(double value);

    void setAFactor(String value);

    double getT2();

    void setT2(double value);

    void setT2(String value);

    /** @return whether the data is complete and within range */
    boolean isValid();
}
