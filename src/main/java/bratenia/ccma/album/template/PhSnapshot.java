package bratenia.ccma.album.template;

import bratenia.ccma.experiment.PhValue;

/**
 * Holds template info relevant to specific pH/Ca setting.
 */
public interface PhSnapshot
{

    //-- public class attributes
    public static final double DEFAULT_PH = PhValue.defaultValue();

    //-- public methods
    int getPHSnapShotID();

    double getPH();

    double getConcentration();

    double getCalciumConcentration();

    double getAcquisitionTime();

}
