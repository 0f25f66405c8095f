package bratenia.ccma.album.template;

import bratenia.ccma.application.AppVersion;
import bratenia.ccma.albumfile.CompoundAlbumFile;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Handles data recorded at the album file level: the album format version
 * and the software build.
 *
 */
@KeepPublicClassMembers
public final class AlbumHeader
{
    //-- public class attributes
    public static final Double UNKNOWN_ALBUM_FORMAT_VERSION = 0.0;
    public static final Long UNKNOWN_SOFTWARE_BUILD = 0L;

    //-- private attributes
    private Double albumFormatVersion = UNKNOWN_ALBUM_FORMAT_VERSION;
    private Long softwareBuild = UNKNOWN_SOFTWARE_BUILD;

    //-- public methods
    public AlbumHeader()
    {
        // set the current version
        this.albumFormatVersion = CompoundAlbumFile.DEFAULT_SCALE;
        this.softwareBuild = AppVersion.getBuildNumber();
    }

    public AlbumHeader(AlbumHeader other)
    {
        // The boxed values are immutable, so sharing them is fine.
        this.albumFormatVersion = other.albumFormatVersion;
        this.softwareBuild = other.softwareBuild;
    }

    /**
     * Sets the album format version, e.g. when parsing the legacy format.
     * Throws IllegalArgumentException if the value is null, infinite, NaN
     * or negative.
     */
    public void setAlbumFormatVersion(Double value)
    {
        if ( value == null || value.isInfinite() || value.isNaN() || value<0)
            throw new IllegalArgumentException("bad version argument");

        this.albumFormatVersion = value;
    }

    public void setAlbumFormatVersion(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException("bad version argument");
        // Double.valueOf throws NumberFormatException on bad text, which is not caught.
        setAlbumFormatVersion(Double.valueOf(value));
    }

    public Double getAlbumFormatVersion()
    {
        return this.albumFormatVersion;
    }

    public void setSoftwareBuild(Long buildNumber)
    {
        // Zero is allowed and equals UNKNOWN_SOFTWARE_BUILD.
        if ( buildNumber == null || buildNumber < 0 )
            throw new IllegalArgumentException("received bad build number");

        this.softwareBuild = buildNumber;
    }

    public void setSoftwareBuild(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        setSoftwareBuild(Long.valueOf(value));
    }

    public Long getSoftwareBuild()
    {
        return this.softwareBuild;
    }

}
