package bratenia.ccma.common.data.annotation;

import java.io.Serializable;

/**
 * Profile of some compounds as dragged from one compound table to another: the pH of the spectrum
 * it was made on, the marshalled meta-profile and the file it came from.
 */
public final class ProfileTransferData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Double ph;
    private final String profileData;
    private final String sourcePath;

    /**
     * @param ph pH of the source spectrum
     * @param profileData the marshalled meta-profile
     * @param sourcePath path of the source document
     */
    public ProfileTransferData(Number ph, String profileData, String sourcePath) {
        // Any Number is stored as a Double, e.g. Integer 7 becomes 7.0, so the field is a
        // serializable type whatever the caller passes. Null means no pH.
        this.ph = ph == null ? null : ph.doubleValue();
        this.profileData = profileData;
        this.sourcePath = sourcePath;
    }

    public Double getPh() {
        return ph;
    }

    public String getProfileData() {
        return profileData;
    }

    public String getSourcePath() {
        return sourcePath;
    }
}
